/*
 * Robolectric tests of the download button on store item cards, covering DownloadManager states,
 * the download dialog, installing the package and opening the gallery afterward. The first test
 * registers this class on EventBus and collects each DownloadFinishEvent in finished, which the
 * @After method unregisters. The ring helper reads private fields of the button view to check its
 * drawn state. downloadFrom repeats the tap, wait and gallery check for a named item on any list
 * screen. The last test builds a DownloadAnimProgressView in code and checks its text paint, its
 * redraw on reset and its finish callback.
 */
package com.melbera.camera.store.download;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.briledor.collage.AppRunner;
import com.briledor.collage.StoreFixture;
import com.briledor.collage.ui.TemplateStoreMoreActivity;
import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.event.DownloadFinishEvent;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.PackageReceiver;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.CategoriesActivity;
import com.melbera.camera.ui.entrance.EntranceActivity;
import com.melbera.camera.ui.entrance.FeedLabelFilterActivity;
import com.melbera.camera.ui.entrance.FeedFragment;
import com.melbera.camera.widget.DownloadAnimProgressView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A feed item's download button: DownloadManager, the download dialog, and applying the item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
public class StoreDownloadTest {

    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();
    /**
     * Filled by EventBus as finish events arrive; the first test waits on it becoming non-empty.
     */
    private final List<DownloadFinishEvent> finished = new ArrayList<>();

    @Subscribe
    public void onDownloadFinish(DownloadFinishEvent event) {
        finished.add(event);
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Row 0 of the first fragment's list, which is the Heart Duo card.
     */
    private static View firstCard(EntranceActivity home) {
        FeedFragment feed = (FeedFragment) home.getSupportFragmentManager().getFragments().get(0);
        return feed.getListView().findViewHolderForAdapterPosition(0).itemView;
    }

    /** The ring's state (0 idle, 1 progress, 2 done), progress, or whether its arrow gave way to the percentage (finished). */
    private static Object ring(View button, String field) throws Exception {
        // getDeclaredField looks only at the exact runtime class, so a field inherited from a
        // superclass would not be found.
        Field f = button.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(button);
    }

    @Test
    public void aFeedTemplateDownloadsWithItsProgressThenOpensTheGalleryForItsPictures() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        // Registered only after home is running, so finished holds only the download this test
        // starts.
        EventBus.getDefault().register(this);
        StoreOnlineBean heartDuo = StoreFixture.item("Heart Duo");
        View button = firstCard(home).findViewById(R.id.download_propress);

        button.performClick();
        home.getFragmentManager().executePendingTransactions();
        assertNotNull(home.getFragmentManager().findFragmentByTag("download_dialog"));
        // Right after the tap, the item is queued in the WAITING state, not yet downloading.
        assertEquals(DownloadManager.STATE_WAITING, DownloadManager.getInstance().getDownloadState(heartDuo.getPkgName()));
        AppRunner.save(home, "feed-download-dialog");
        StoreFixture.settleUntil(() -> !finished.isEmpty());
        AppRunner.settle(500);

        assertEquals(heartDuo.getPkgName(), finished.get(0).getPkgName());
        // A template's finish event carries type 5.
        assertEquals(5, finished.get(0).getType());
        File apk = ControllerManager.getInstance().getPackageFile(heartDuo.getPkgName());
        // The downloaded file must match the built package's length, and no open descriptor may
        // still point at it.
        assertEquals(new File(StoreServer.BUILT_DIR, "store/packages/" + heartDuo.getPkgName() + ".apk").length(), apk.length());
        assertFalse(heldOpen(apk));
        assertTrue(ModuleUtils.isDownloaded(heartDuo));
        assertTrue(PackageReceiver.isInstalled(heartDuo.getPkgName()));
        assertEquals("Heart Duo", ControllerManager.getInstance().getInstalled(5).get(0).getName());
        // A finished ring holds progress 100 and state 2.
        assertEquals(100, ring(button, "progress"));
        assertEquals(2, ring(button, "state"));
        AppRunner.save(home, "feed-downloaded");
        assertNull(home.getFragmentManager().findFragmentByTag("download_dialog"));
        // the dialog's ready call opens the gallery for the template and its number of pictures
        assertGalleryForHeartDuo(StoreFixture.nextStarted(home));

        // once downloaded, the button applies it at once
        button.performClick();
        AppRunner.settle(100);
        assertGalleryForHeartDuo(StoreFixture.nextStarted(home));
    }

    /** Whether the process still holds the file open (its descriptors, under /proc/self/fd). */
    private static boolean heldOpen(File file) throws Exception {
        // Relies on Linux's /proc. Each entry there is a link to an open file, so comparing
        // canonical paths finds any descriptor still open on the file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    private static void assertGalleryForHeartDuo(Intent gallery) {
        assertEquals("com.melbera.camera.action.SELECT_IMAGE_TO_TEMPLATE", gallery.getAction());
        assertEquals("com.briledor.collage.store.template.heartduo", gallery.getStringExtra("com.melbera.camera.extra.PACKAGE_NAME"));
        assertEquals(2, gallery.getIntExtra("com.melbera.camera.extra.IMAGE_NUM", 0));
        // The default is true, so this passes only if the extra is present and set to false.
        assertFalse(gallery.getBooleanExtra("com.melbera.camera.extra.SUPROTVIDEO", true));
    }

    /** Taps the download button of the list's item, lets the download run and returns the gallery it opens. */
    private static Intent downloadFrom(Activity screen, RecyclerView list, String item) throws Exception {
        StoreOnlineBean bean = StoreFixture.item(item);
        // Finds the row by the item's name among the list's visible names. A name not shown gives
        // -1, and the row lookup then fails.
        list.findViewHolderForAdapterPosition(StoreFixture.texts(list, R.id.tv_name).indexOf(item)).itemView
                .findViewById(R.id.download_propress).performClick();
        screen.getFragmentManager().executePendingTransactions();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("download_dialog"));
        StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(bean));
        AppRunner.settle(500);
        Intent gallery = StoreFixture.nextStarted(screen);
        assertEquals(bean.getPkgName(), gallery.getStringExtra("com.melbera.camera.extra.PACKAGE_NAME"));
        assertEquals(Integer.parseInt(bean.getParam()), gallery.getIntExtra("com.melbera.camera.extra.IMAGE_NUM", 0));
        return gallery;
    }

    @Test
    public void theGroupListTheLabelScreenAndTheMoreScreenDownloadTheirTemplatesAndOpenTheGallery() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);

        // The Travel group, reached by fixed indexes into the module tree, so this depends on the
        // served store's order.
        StoreOnlineBean travel = StoreModuleManager.getInstance().getModules().get(1).getChildModules().get(0).getChildModules().get(1);
        CategoriesActivity.start(home, travel, false);
        CategoriesActivity group = Robolectric.buildActivity(CategoriesActivity.class, StoreFixture.nextStarted(home)).setup().get();
        AppRunner.settle(500);
        downloadFrom(group, group.findViewById(R.id.list_view), "Trip Trio");

        FeedLabelFilterActivity label = Robolectric.buildActivity(FeedLabelFilterActivity.class,
                new Intent(home, FeedLabelFilterActivity.class).putExtra("labelName", "Party")).setup().get();
        AppRunner.settle(1000);
        downloadFrom(label, label.findViewById(R.id.list_view), "Party Four");

        TemplateStoreMoreActivity.start(home, "401", 1, false);
        TemplateStoreMoreActivity more = Robolectric.buildActivity(TemplateStoreMoreActivity.class, StoreFixture.nextStarted(home)).setup().get();
        AppRunner.settle(500);
        // The more screen's list comes from the other resource class, and its gallery intent also
        // carries an empty entrance extra.
        Intent gallery = downloadFrom(more, more.findViewById(com.briledor.collage.R.id.oj), "Solo Frame");
        assertEquals("", gallery.getStringExtra("EXTRA_MAIN_BTN_ENTRANCE"));
    }

    @Test
    public void aRewardLockedCardStaysLockedWhileAFreeCardDownloads() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        RecyclerView grid = StoreFixture.fragment(home, FeedFragment.class).getListView();
        StoreOnlineBean goldTrio = StoreFixture.item("Gold Trio");
        View button = grid.findViewHolderForAdapterPosition(StoreFixture.texts(grid, R.id.tv_name).indexOf("Gold Trio"))
                .itemView.findViewById(R.id.download_propress);

        // Gold Trio is reward-locked and no ad is ready. The tap only shows the toast: the state
        // stays idle, no file is written, the ring stays at state 0 with its arrow, and nothing is
        // started.
        button.performClick();
        AppRunner.settle(1000);
        assertEquals(home.getString(R.string.reward_ad_not_ready), ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadManager.STATE_IDLE, DownloadManager.getInstance().getDownloadState(goldTrio.getPkgName()));
        assertFalse(ControllerManager.getInstance().getPackageFile(goldTrio.getPkgName()).exists());
        assertFalse(ModuleUtils.isDownloaded(goldTrio));
        assertEquals(0, ring(button, "state"));
        assertEquals(false, ring(button, "finished"));
        assertNull(StoreFixture.nextStarted(home));

        // A free card on the same grid still downloads afterward.
        downloadFrom(home, grid, "Trip Trio");
    }

    @Test
    public void aFailedDownloadShowsTheFailureToastAndTheButtonComesBack() throws Exception {
        StoreServer server = store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        // The server is stopped after home has loaded its items, so the list shows them but any
        // download fails.
        server.stop();
        StoreOnlineBean heartDuo = StoreFixture.item("Heart Duo");
        View button = firstCard(home).findViewById(R.id.download_propress);
        // with no size, nothing is split into ranges
        assertNull(new DownloadTask<>(heartDuo.getDownloadUrl(), new File(home.getCacheDir(), "part").getPath(), 1, home,
                new Handler(Looper.getMainLooper()), heartDuo, 5).prepareDownload());

        // Waits until the failed download returns the item to IDLE, then lets the failure toast
        // and button reset run.
        button.performClick();
        StoreFixture.settleUntil(() -> DownloadManager.getInstance().getDownloadState(heartDuo.getPkgName()) == DownloadManager.STATE_IDLE);
        AppRunner.settle(500);

        assertEquals(home.getString(R.string.filter_download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ring(button, "state"));
        assertFalse(ModuleUtils.isDownloaded(heartDuo));
        // The partial download is written next to the package file with a .part suffix, and it is
        // removed on failure.
        assertFalse(new File(ControllerManager.getInstance().getPackageFile(heartDuo.getPkgName()).getPath() + ".part").exists());
        assertNull(home.getFragmentManager().findFragmentByTag("download_dialog"));
        assertNull(StoreFixture.nextStarted(home));
    }

    @Test
    public void aRingMadeInCodeDrawsItsPercentFilledRedrawsOnResetAndTellsTheEndOfEachCheck() throws Exception {
        // Built in code rather than inflated; layout gives it a 100 by 100 box to draw in.
        DownloadAnimProgressView ring = new DownloadAnimProgressView(Robolectric.buildActivity(Activity.class).setup().get());
        ring.layout(0, 0, 100, 100);
        List<Paint.Style> textStyles = new ArrayList<>();
        // This Canvas records the paint style of each call to this drawText overload and draws
        // nothing. Calls to other overloads are not recorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                textStyles.add(paint.getStyle());
            }
        };
        ring.showProgress(40);
        ring.draw(canvas);
        // At 40%, exactly one text is drawn, with FILL style.
        assertEquals("[FILL]", textStyles.toString());
        ring.resetToIdle();
        // Resetting invalidates the view, so it is marked dirty for a redraw.
        assertTrue(ring.isDirty());

        // A one-element array, so the lambda can change the count.
        int[] finishes = {0};
        ring.setDownLoadListener(() -> finishes[0]++);
        // Each round resets the ring and runs one check animation. Two rounds should call the
        // listener twice, once per round.
        for (int i = 0; i < 2; i++) {
            ring.resetToIdle();
            ring.startCheckAnimation();
            AppRunner.settle(1000);
        }
        assertEquals(2, finishes[0]);
    }
}
