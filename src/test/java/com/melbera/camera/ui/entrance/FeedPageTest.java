/*
 * Starts the home screen with the store data served through StoreFixture and checks the feed page.
 * The tests cover the served cards, the banner picture, label filtering in place, and the error
 * layout and retry when the server is down. They also cover opening the detail screen and the
 * download dialog, applying each template, a sticker card added to the served module list, and a
 * module list that holds only the feed with no labels. The last test checks that the loader
 * threads end when the home screen is destroyed. Several tests call nextStarted right after
 * startHome to take the intent the screen starts by itself, so that later calls return the intents
 * the taps start. serveAFeedSticker and assertBothTapsOpenTheStickerCollage are shared with
 * FeedLabelFilterActivityTest.
 */
package com.melbera.camera.ui.entrance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briledor.collage.AppRunner;
import com.briledor.collage.StoreFixture;
import com.melbera.camera.R;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.store.activity.TemplateDetailActivity;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The feed page of the home screen with the store server's stand-in serving its data set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
public class FeedPageTest {

    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();

    /**
     * Scans only the attached children, so a label scrolled out of view is not found and raises an
     * AssertionError naming it; contentEquals compares the chip's CharSequence without converting
     * it to a String.
     */
    static void tapLabel(RecyclerView labels, String name) {
        for (int i = 0; i < labels.getChildCount(); i++) {
            TextView chip = labels.getChildAt(i).findViewById(R.id.tv_name);
            if (name.contentEquals(chip.getText())) {
                chip.performClick();
                return;
            }
        }
        throw new AssertionError("no label " + name);
    }

    @Test
    public void feedShowsTheServedItemsWithBannersAndItsLabelsFilterTheGridInPlace() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        FeedFragment feed = StoreFixture.fragment(home, FeedFragment.class);
        RecyclerView grid = feed.getListView();
        RecyclerView labels = feed.getView().findViewById(R.id.label_list);

        assertEquals(View.GONE, feed.getView().findViewById(R.id.error_layout).getVisibility());
        // All comes first, followed by the served labels in their served order.
        assertEquals(Arrays.asList("All", "Love", "Travel", "Party"), StoreFixture.texts(labels, R.id.tv_name));
        assertEquals(Arrays.asList("Heart Duo", "Trip Trio", "Gold Trio", "Road Movie", "Solo Frame", "Party Four",
                "Neon Frame"), StoreFixture.texts(grid, R.id.tv_name));
        // the first card's banner is the served picture (template_heart_duo.png, solid E91E63)
        View banner = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_preview);
        // The banner is drawn into a bitmap of its own size and its centre pixel is compared; this
        // depends on the NATIVE graphics mode set on the class.
        Bitmap drawn = Bitmap.createBitmap(banner.getWidth(), banner.getHeight(), Bitmap.Config.ARGB_8888);
        banner.draw(new Canvas(drawn));
        assertEquals(0xFFE91E63, drawn.getPixel(banner.getWidth() / 2, banner.getHeight() / 2));
        AppRunner.save(home, "feed-all");

        tapLabel(labels, "Love");
        AppRunner.settle(500);
        assertEquals(Arrays.asList("Heart Duo", "Solo Frame"), StoreFixture.texts(grid, R.id.tv_name));
        // After the tap, the Love chip at position 1 takes the label_first colour and All at
        // position 0 takes label_other; tapping All later moves label_first back to position 0.
        int selected = home.getResources().getColor(R.color.label_first);
        assertEquals(selected, ((TextView) labels.getChildAt(1).findViewById(R.id.tv_name)).getCurrentTextColor());
        assertEquals(home.getResources().getColor(R.color.label_other),
                ((TextView) labels.getChildAt(0).findViewById(R.id.tv_name)).getCurrentTextColor());
        AppRunner.save(home, "feed-label-Love");

        tapLabel(labels, "All");
        AppRunner.settle(500);
        assertEquals(7, StoreFixture.texts(grid, R.id.tv_name).size());
        assertEquals(selected, ((TextView) labels.getChildAt(0).findViewById(R.id.tv_name)).getCurrentTextColor());
    }

    @Test
    public void withTheServerDownTheErrorLayoutShowsAndRetryLoads() throws Exception {
        // Resets the fixture instead of serving, then starts a server and stops it at once, so the
        // url given to StoreModuleManager names an address where nothing answers.
        StoreFixture.reset();
        StoreServer down = StoreServer.start(new File(StoreServer.DATA_DIR), 0);
        down.stop();
        StoreModuleManager.setServerUrl(down.getUrl());
        EntranceActivity home = StoreFixture.startHome();
        FeedFragment feed = StoreFixture.fragment(home, FeedFragment.class);
        View error = feed.getView().findViewById(R.id.error_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(0, StoreFixture.texts(feed.getListView(), R.id.tv_name).size());

        // A new server on the same port as the stopped one means the url already set reaches it,
        // so the retry tap loads all seven cards and hides the error layout.
        store.keep(StoreServer.start(new File(StoreServer.DATA_DIR), new URL(down.getUrl()).getPort()));
        feed.getView().findViewById(R.id.retry_btn).performClick();
        AppRunner.settle(1000);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(7, StoreFixture.texts(feed.getListView(), R.id.tv_name).size());
    }

    @Test
    public void aCardOpensTheDetailScreenAndItsButtonReachesTheDownload() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        RecyclerView grid = StoreFixture.fragment(home, FeedFragment.class).getListView();
        StoreFixture.nextStarted(home);

        View card = grid.findViewHolderForAdapterPosition(0).itemView;
        card.findViewById(R.id.rly_content).performClick();
        // The card's content opens TemplateDetailActivity with the tapped item as a serialized
        // StoreOnlineBean under EXTRA_STORE_ONLINE_BEAN.
        Intent detail = StoreFixture.nextStarted(home);
        assertEquals(TemplateDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Heart Duo", ((StoreOnlineBean) detail.getSerializableExtra("EXTRA_STORE_ONLINE_BEAN")).getName());

        // the feed's handler opens the download dialog (StoreDownloadTest follows the download)
        card.findViewById(R.id.download_propress).performClick();
        // Fragment transactions are committed later, so they are executed here before the dialog
        // is looked up by its tag.
        home.getFragmentManager().executePendingTransactions();
        assertNotNull(home.getFragmentManager().findFragmentByTag("download_dialog"));
        AppRunner.settle(1000);
    }

    @Test
    public void everyFeedCardIsATemplateAndAppliesForItsNumberOfPictures() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        RecyclerView grid = StoreFixture.fragment(home, FeedFragment.class).getListView();
        List<String> names = StoreFixture.texts(grid, R.id.tv_name);

        for (String name : names) {
            StoreOnlineBean bean = StoreFixture.item(name);
            assertEquals(name, "template", bean.getCategory());
            // Items that need a reward are skipped; the rest are downloaded directly, and the test
            // waits until the module reports downloaded.
            if (AdRewardManager.isRewardRequired(bean, 5)) {
                continue;
            }
            DownloadManager.getInstance().download(bean, 5);
            StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(bean));
            // With the module on disk, the card's button applies it instead of downloading: the
            // gallery intent carries the package name and the picture count parsed from the item's
            // param.
            grid.findViewHolderForAdapterPosition(names.indexOf(name)).itemView.findViewById(R.id.download_propress).performClick();
            AppRunner.settle(100);
            Intent gallery = StoreFixture.nextStarted(home);
            assertEquals("com.melbera.camera.action.SELECT_IMAGE_TO_TEMPLATE", gallery.getAction());
            assertEquals(bean.getPkgName(), gallery.getStringExtra("com.melbera.camera.extra.PACKAGE_NAME"));
            assertEquals(Integer.parseInt(bean.getParam()), gallery.getIntExtra("com.melbera.camera.extra.IMAGE_NUM", 0));
        }
    }

    /** Serves the feed with the store's Hearts sticker as its last card. */
    static void serveAFeedSticker(StoreFixture.Served store) throws Exception {
        // Takes Hearts from the first child of the first child of the fourth module and appends it
        // to the feed module's children, so the seven served cards become eight with Hearts at
        // position 7.
        store.serveModules(list -> {
            JSONArray modules = list.getJSONArray("modules");
            JSONObject hearts = modules.getJSONObject(3).getJSONArray("childModules").getJSONObject(0)
                    .getJSONArray("childModules").getJSONObject(0);
            modules.getJSONObject(0).getJSONArray("childModules").put(hearts);
        });
    }

    /** Taps the Hearts card's button: once to download it, once more when downloaded; each opens its sticker collage. */
    static void assertBothTapsOpenTheStickerCollage(Activity screen, View button) throws Exception {
        button.performClick();
        // The first tap starts the download; the test waits until Hearts is on disk and then gives
        // the collage time to open.
        StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(StoreFixture.item("Hearts")));
        AppRunner.settle(500);
        assertStickerCollage(StoreFixture.nextStarted(screen));
        // The second tap finds Hearts already downloaded and opens the collage straight away, so a
        // short settle is enough.
        button.performClick();
        AppRunner.settle(100);
        assertStickerCollage(StoreFixture.nextStarted(screen));
    }

    private static void assertStickerCollage(Intent gallery) {
        assertEquals("com.melbera.camera.action.SELECT_IMAGE_TO_COLLAGE", gallery.getAction());
        assertEquals("com.briledor.collage.store.sticker.hearts", gallery.getStringExtra("com.melbera.camera.extra.EXTRA_STICKER_PKG_NAME"));
    }

    @Test
    public void aFeedStickerOpensTheStickerCollageOnceDownloadedAndWhenTappedAgain() throws Exception {
        serveAFeedSticker(store);
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        RecyclerView grid = StoreFixture.fragment(home, FeedFragment.class).getListView();
        assertEquals(8, StoreFixture.texts(grid, R.id.tv_name).size());
        View button = grid.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.download_propress);
        assertBothTapsOpenTheStickerCollage(home, button);
    }

    @Test
    public void aListOfTheFeedModuleAloneWithoutLabelsShowsItsCardsAndAnEmptyCategoriesPage() throws Exception {
        // A loader thread's exception would not fail the test by itself, so every uncaught
        // exception is collected here; the old handler is restored in finally and the list must
        // end up empty.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            store.serveModules(list -> {
                // Keeps only the first module, the feed, and drops its labelList, so the label
                // list and the categories page have no data to show.
                JSONObject feed = list.getJSONArray("modules").getJSONObject(0);
                feed.remove("labelList");
                list.put("modules", new JSONArray().put(feed));
            });
            EntranceActivity home = StoreFixture.startHome();
            FeedFragment feed = StoreFixture.fragment(home, FeedFragment.class);
            assertEquals(7, StoreFixture.texts(feed.getListView(), R.id.tv_name).size());
            assertEquals(0, ((RecyclerView) feed.getView().findViewById(R.id.label_list)).getChildCount());
            RecyclerView categories = StoreFixture.fragment(home, CategoriesFragment.class).getView().findViewById(R.id.list_view);
            assertEquals(0, categories.getAdapter().getItemCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void closingTheHomeScreenEndsTheThreadsItsPagesLoadOn() throws Exception {
        store.serve();
        int before = dataThreads();
        ActivityController<EntranceActivity> home = Robolectric.buildActivity(EntranceActivity.class).setup();
        AppRunner.settle(1000);
        // Setup adds exactly two live threads named entrance_data_init_thread.
        assertEquals(before + 2, dataThreads());
        home.pause().stop().destroy();
        // Destroying the home screen has to end both threads; settleUntil waits because they do
        // not end in the same call.
        StoreFixture.settleUntil(() -> dataThreads() == before);
    }

    /**
     * Counts live threads by name across the whole JVM, which is why the test compares against the
     * count taken before setup rather than against zero.
     */
    private static int dataThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.isAlive() && "entrance_data_init_thread".equals(thread.getName()) ? 1 : 0;
        }
        return count;
    }
}
