/*
 * Robolectric tests of the screens that list downloaded store items, run against the served store
 * fixture. Each test first downloads the chosen items through DownloadManager, waiting for each in
 * turn. It then opens a screen and reads its ViewPager through the helpers: page finds a laid-out
 * page of a given class, names reads that page's grid, choose taps a grid cell and title reads the
 * header. The first test reaches MyDownLoadFileActivity from the home screen's local-files button
 * and checks the result that back returns. The second builds the filter, background and template
 * screens directly and checks the page each opens on and the result it returns.
 */
package com.melbera.camera.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.briledor.collage.AppRunner;
import com.briledor.collage.StoreFixture;
import com.melbera.camera.R;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.store.view.LocalPackagePage;
import com.melbera.camera.store.view.MyBackgroundPage;
import com.melbera.camera.store.view.MyFilterPage;
import com.melbera.camera.store.view.MyStickerPage;
import com.melbera.camera.store.view.MyTemplatePage;
import com.melbera.camera.ui.entrance.EntranceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloaded-items screens: MyDownLoadFileActivity and the one-type screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyDownLoadFileActivityTest {

    /**
     * Store fixture rule shared by every test; serve must be called on it before the home screen
     * starts.
     */
    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();

    /**
     * Serves the store, starts home, then downloads the named items one after another, so any
     * screen opened afterwards finds them installed.
     */
    private EntranceActivity homeWithDownloads(String... items) throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        // Takes the intent home starts on its own at launch, so later nextStarted calls return
        // only the intents the test triggers.
        StoreFixture.nextStarted(home);
        for (String item : items) {
            StoreOnlineBean bean = StoreFixture.item(item);
            // The item's category is mapped to a type by its position in the list plus one: filter
            // gives 1, sticker 3, background 4 and template 5. For example, "background" is at
            // index 3, so its type is 4. The second slot only keeps that numbering. A category not
            // in the list gives indexOf -1 and so type 0.
            int type = Arrays.asList("filter", "", "sticker", "background", "template").indexOf(bean.getCategory()) + 1;
            DownloadManager.getInstance().download(bean, type);
            // The download runs asynchronously, so this waits until the item counts as downloaded
            // before starting the next one.
            StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(bean));
        }
        return home;
    }

    /**
     * Searches only the pager's current children, which are the pages it has laid out. A page
     * outside that range is not found, and the test then fails with an AssertionError naming the
     * page class.
     */
    private static <T extends LocalPackagePage> T page(Activity screen, Class<T> type) {
        ViewPager pager = screen.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " laid out");
    }

    /** The names a page lists; none when its empty text shows. */
    private static List<String> names(LocalPackagePage page) {
        if (page.findViewById(R.id.local_empty).getVisibility() == View.VISIBLE) {
            return Collections.emptyList();
        }
        GridView grid = page.findViewById(R.id.local_grid);
        List<String> names = new ArrayList<>();
        // Only the grid's child views are read, which are the cells laid out on screen, so items
        // scrolled out of view would not be listed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.local_item_name)).getText().toString());
        }
        return names;
    }

    private static void choose(LocalPackagePage page, int position) {
        GridView grid = page.findViewById(R.id.local_grid);
        // Passes the position as both the click position and the row id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.filter_store_top_name)).getText().toString();
    }

    @Test
    public void theLocalFilesButtonListsEachTypesDownloadsAndBackReturnsTheChosenFilter() throws Exception {
        // Heart Duo shows up on the template page and Warm Tones on the filter page, so together
        // they cover two page types.
        EntranceActivity home = homeWithDownloads("Heart Duo", "Warm Tones");
        // The local-files button is shown on the categories page, so the test switches to that
        // page before tapping it.
        home.findViewById(R.id.lly_categories).performClick();
        AppRunner.settle(300);
        home.findViewById(R.id.img_local_file).performClick();
        // The screen is built from the intent the button started, so it gets the same extras the
        // app passes.
        MyDownLoadFileActivity mine = Robolectric.buildActivity(MyDownLoadFileActivity.class, StoreFixture.nextStarted(home)).setup().get();
        AppRunner.settle(300);
        ViewPager pager = mine.findViewById(R.id.pager);

        // The screen opens on its first page, which lists the downloaded template. The sticker
        // page is empty because no sticker was downloaded.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Arrays.asList("Heart Duo"), names(page(mine, MyTemplatePage.class)));
        assertEquals(Collections.emptyList(), names(page(mine, MyStickerPage.class)));
        AppRunner.save(mine, "my-downloads-templates");

        ((ViewGroup) mine.findViewById(R.id.tabs)).getChildAt(2).performClick();
        // Tapping the third tab moves the pager to item 2, and the header switches to the filter
        // title.
        AppRunner.settle(500);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(mine.getString(R.string.store_my_filter), title(mine));
        MyFilterPage filters = page(mine, MyFilterPage.class);
        assertEquals(Arrays.asList("Warm Tones"), names(filters));
        // Choosing a cell records it as the pick that back returns.
        choose(filters, 0);
        AppRunner.save(mine, "my-downloads-filters");

        // Only an ACTION_DOWN back event is sent, and that alone finishes the screen. The result
        // carries RESULT_OK, the filter's name and package, and return type 1, which matches the
        // filter number used in homeWithDownloads.
        mine.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(mine.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        Intent result = shadowOf(mine).getResultIntent();
        assertEquals("Warm Tones", result.getStringExtra("extra_name"));
        assertEquals("com.briledor.collage.store.filter.warm", result.getStringExtra("extra_package_name"));
        assertEquals(1, result.getIntExtra("extra_return_type", -1));
    }

    @Test
    public void theFilterBackgroundAndTemplateScreensOpenOnTheirPage() throws Exception {
        // Solo Frame is a template and Confetti a background, so the filter screen below has
        // nothing to list.
        EntranceActivity home = homeWithDownloads("Solo Frame", "Confetti");

        // The extra_first_page value of 1 makes the screen open on pager item 1, the filter page,
        // whose empty text shows.
        MyFilterActivity filters = Robolectric.buildActivity(MyFilterActivity.class,
                new Intent(home, MyFilterActivity.class).putExtra("extra_first_page", 1)).setup().get();
        assertEquals(1, ((ViewPager) filters.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(filters.getString(R.string.store_my_filter), title(filters));
        assertEquals(Collections.emptyList(), names(page(filters, MyFilterPage.class)));

        MyBackgroundActivity backgrounds = Robolectric.buildActivity(MyBackgroundActivity.class,
                new Intent(home, MyBackgroundActivity.class)).setup().get();
        AppRunner.settle(300);
        // The single-type background screen hides its tab strip.
        assertEquals(View.GONE, backgrounds.findViewById(R.id.tabs).getVisibility());
        MyBackgroundPage confetti = page(backgrounds, MyBackgroundPage.class);
        assertEquals(Arrays.asList("Confetti"), names(confetti));
        choose(confetti, 0);
        // The header back button returns the chosen background's package with return type 4.
        backgrounds.findViewById(R.id.filter_store_top_back).performClick();
        assertEquals("com.briledor.collage.store.background.confetti", shadowOf(backgrounds).getResultIntent().getStringExtra("extra_package_name"));
        assertEquals(4, shadowOf(backgrounds).getResultIntent().getIntExtra("extra_return_type", -1));

        MyTemplateActivity templates = Robolectric.buildActivity(MyTemplateActivity.class,
                new Intent(home, MyTemplateActivity.class)).setup().get();
        AppRunner.settle(300);
        MyTemplatePage solo = page(templates, MyTemplatePage.class);
        assertEquals(Arrays.asList("Solo Frame"), names(solo));
        choose(solo, 0);
        templates.findViewById(R.id.filter_store_top_back).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(templates).getResultCode());
        // For templates, the screen returns RESULT_OK with an Intent that has no extras, even
        // after an item was chosen.
        assertEquals(null, shadowOf(templates).getResultIntent().getExtras());
    }
}
