/*
 * Robolectric tests of TemplateDetailActivity against the served store fixture. The first test
 * opens the screen from the first feed card, downloads the template, and checks the progress
 * dialog, the rate prompt, the apply icon and the gallery intent. Later tests use the open helper
 * to show a changed copy of a store item built with StoreFixture.with. These cover a plugin
 * version newer than the installed package, a reward lock when no ad is ready, a Play Store
 * template and a video preview. assertGalleryFor checks the gallery intent the screen starts when
 * a template is applied.
 */
package com.melbera.camera.store.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briledor.collage.AppRunner;
import com.briledor.collage.StoreFixture;
import com.melbera.camera.R;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.cache.CachePaths;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.controller.StoreLinks;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.EntranceActivity;
import com.melbera.camera.ui.entrance.FeedFragment;
import com.melbera.camera.util.PluginVersionChecker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TemplateDetailActivity, opened from a feed card's detail tap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
public class TemplateDetailActivityTest {

    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();

    @Test
    public void aCardOpensItDownloadsWithTheProgressCircleAndAppliesTheTemplate() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        // The feed is the first fragment of home's support fragment manager, and its first row is
        // the Heart Duo card.
        FeedFragment feed = (FeedFragment) home.getSupportFragmentManager().getFragments().get(0);
        feed.getListView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rly_content).performClick();
        // The detail screen is built from the intent the card tap started, so it reads the same
        // extras the feed passes.
        TemplateDetailActivity detail = Robolectric.buildActivity(TemplateDetailActivity.class, StoreFixture.nextStarted(home)).setup().get();
        AppRunner.settle(500);
        StoreOnlineBean heartDuo = StoreFixture.item("Heart Duo");

        assertEquals("Heart Duo", ((TextView) detail.findViewById(R.id.sticker_name)).getText().toString());
        assertEquals("Store team", ((TextView) detail.findViewById(R.id.author)).getText().toString());
        assertEquals(heartDuo.getStory(), ((TextView) detail.findViewById(R.id.story)).getText().toString());
        AppRunner.save(detail, "template-detail");

        detail.findViewById(R.id.iv_category_download).performClick();
        // Runs the pending fragment transactions so the download dialog fragment can be found by
        // its tag.
        detail.getFragmentManager().executePendingTransactions();
        DialogFragment progress = (DialogFragment) detail.getFragmentManager().findFragmentByTag("download_dialog");
        // The dialog shows 0% before any bytes arrive.
        assertEquals("0%", ((TextView) progress.getDialog().findViewById(R.id.download_percent)).getText().toString());
        // the day's counted download brings the rate prompt
        Dialog rate = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        // The rate prompt is the second-to-last dialog shown and the download dialog is the last.
        // The prompt's title is read through the appcompat alert title id.
        assertEquals(detail.getString(R.string.rate_title), ((TextView) rate.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(heartDuo));
        // The extra second lets the button's animations finish before the screen is saved and its
        // views are checked.
        AppRunner.settle(1000);
        AppRunner.save(detail, "template-detail-downloaded");
        // the progress circle is gone, whether the download ended before the button's hide animation or after it
        assertEquals(View.GONE, detail.findViewById(R.id.progress_view).getVisibility());
        // Once the template is downloaded, the button shows the apply icon, checked through the
        // resource the drawable was made from.
        assertEquals(R.drawable.store_icon_apply, shadowOf(((ImageView) detail.findViewById(R.id.iv_download)).getDrawable()).getCreatedFromResId());
        assertTrue(ControllerManager.getInstance().getPackageFile(heartDuo.getPkgName()).isFile());
        // Reaching the downloaded state starts the gallery for the template without a further tap.
        assertGalleryFor(StoreFixture.nextStarted(detail), heartDuo);

        // A second tap on the now-downloaded template starts the gallery again at once, with no
        // new download.
        detail.findViewById(R.id.iv_category_download).performClick();
        assertGalleryFor(StoreFixture.nextStarted(detail), heartDuo);
    }

    /**
     * Opens the detail screen for any bean through start, builds it from the intent that start
     * fires, and idles the main looper so work posted during setup has run.
     */
    private static TemplateDetailActivity open(EntranceActivity home, StoreOnlineBean bean) {
        TemplateDetailActivity.start(home, bean, 22, "", "feed");
        TemplateDetailActivity detail = Robolectric.buildActivity(TemplateDetailActivity.class, StoreFixture.nextStarted(home)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    @Test
    public void aTemplateNewerThanTheBundledPluginShowsTheUpdateDialogInsteadOfTheGallery() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        // Raises the item's versioncode to 2 and copies the built package into place. The template
        // then counts as present but newer than its installed plugin.
        StoreOnlineBean newer = StoreFixture.with(StoreFixture.item("Heart Duo"), "versioncode", 2);
        Files.copy(new File(StoreServer.BUILT_DIR, "store/packages/" + newer.getPkgName() + ".apk").toPath(),
                ControllerManager.getInstance().getPackageFile(newer.getPkgName()).toPath());
        TemplateDetailActivity detail = open(home, newer);

        // Tapping shows the update dialog instead of the gallery, and nothing is started.
        detail.findViewById(R.id.iv_category_download).performClick();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof PluginVersionChecker.UpdateDialog);
        assertTrue(update.isShowing());
        assertNull(StoreFixture.nextStarted(detail));
        // Update now starts a view intent for StoreLinks.updateUrl and dismisses the dialog.
        update.findViewById(R.id.update_now).performClick();
        assertEquals(StoreLinks.updateUrl, shadowOf(detail.getApplication()).getNextStartedActivity().getDataString());
        assertFalse(update.isShowing());
    }

    @Test
    public void aRewardLockedTemplateStaysLockedWithoutAnAdAndAPlayTemplateOpensItsStorePageOrItsApp() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        // With lockMain set, the screen shows the watch-ad button and hides the download button.
        StoreOnlineBean locked = StoreFixture.with(StoreFixture.item("Trip Trio"), "lockMain", true);
        TemplateDetailActivity detail = open(home, locked);
        View watchAd = detail.findViewById(R.id.btn_watch_ad);
        assertEquals(View.VISIBLE, watchAd.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_category_download).getVisibility());

        // No reward ad is ready, so the tap only shows the not-ready toast. The item still needs a
        // reward under type 5, stays idle in DownloadManager, and opens no download dialog.
        watchAd.performClick();
        AppRunner.settle(500);
        assertEquals(detail.getString(R.string.reward_ad_not_ready), ShadowToast.getTextOfLatestToast());
        assertTrue(AdRewardManager.isRewardRequired(locked, 5));
        assertEquals(DownloadManager.STATE_IDLE, DownloadManager.getInstance().getDownloadState(locked.getPkgName()));
        assertNull(detail.getFragmentManager().findFragmentByTag("download_dialog"));

        // With downloadOnGP set, the same button starts a Play Store view intent for the item's
        // package, with the referrer shown.
        StoreOnlineBean play = StoreFixture.with(StoreFixture.item("Party Four"), "downloadOnGP", true);
        detail = open(home, play);
        detail.findViewById(R.id.btn_watch_ad).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + play.getPkgName()
                        + "&referrer=utm_source%3DPhotoEditor%26utm_medium%3Dicon%26utm_campaign%3DDialog",
                shadowOf(detail.getApplication()).getNextStartedActivity().getDataString());

        // with the app installed, the card's detail tap launches it and no detail screen opens
        ComponentName app = new ComponentName(play.getPkgName(), play.getPkgName() + ".Main");
        // Registers an activity with a MAIN/LAUNCHER filter for the package, so the package
        // manager sees the app as installed and launchable.
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(app, launcher);
        TemplateDetailActivity.start(home, play, 22, "", "feed");
        // With the app installed, start launches its activity instead of a detail screen.
        assertEquals(app, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void aVideoPreviewIsDownloadedAndShownInPlaceOfThePicture() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        StoreFixture.hostFileDownloader();
        TemplateDetailActivity detail = open(home, StoreFixture.with(StoreFixture.item("Road Movie"), "isVideo", true));
        View video = detail.findViewById(R.id.textureVideoView);

        // The preview download runs asynchronously, so the test waits until the video view is
        // shown. The picture pager is then hidden.
        StoreFixture.settleUntil(() -> video.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.sticker_details_pager).getVisibility());
        // videoPath is a private field of the video view, read by reflection on its exact runtime
        // class.
        Field path = video.getClass().getDeclaredField("videoPath");
        path.setAccessible(true);
        assertEquals(new File(CachePaths.VIDEO_DIR, "road_movie.mp4").getPath(), path.get(video));
        // Equal lengths show that the whole preview file reached the video cache.
        assertEquals(new File(StoreServer.DATA_DIR, "store/videos/road_movie.mp4").length(),
                new File(CachePaths.VIDEO_DIR, "road_movie.mp4").length());
    }

    /**
     * The expected image count is the template's param parsed as an int, so a non-numeric param
     * would throw here.
     */
    private static void assertGalleryFor(Intent gallery, StoreOnlineBean template) {
        assertEquals("com.melbera.camera.action.SELECT_IMAGE_TO_TEMPLATE", gallery.getAction());
        assertEquals(template.getPkgName(), gallery.getStringExtra("com.melbera.camera.extra.PACKAGE_NAME"));
        assertEquals(Integer.parseInt(template.getParam()), gallery.getIntExtra("com.melbera.camera.extra.IMAGE_NUM", 0));
        assertEquals("", gallery.getStringExtra("EXTRA_MAIN_BTN_ENTRANCE"));
    }
}
