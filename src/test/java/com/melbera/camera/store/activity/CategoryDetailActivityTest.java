/*
 * Walks filter, background and sticker items from a group list to their detail screens and through
 * a download. The qualifier h1000dp gives a screen 1000 dp tall. detailFromGroup opens
 * CategoriesActivity for a group, taps the named item and checks which detail class is started. It
 * then builds that screen and asserts the item's name on it. downloadAndApply taps the download
 * button, expects the download_dialog fragment and waits until the package is downloaded. It
 * returns the gallery intent whose action is SELECT_IMAGE_TO_COLLAGE, whose extras the test then
 * checks for each kind of item.
 */
package com.melbera.camera.store.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briledor.collage.AppRunner;
import com.briledor.collage.StoreFixture;
import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.CategoriesActivity;
import com.melbera.camera.ui.entrance.EntranceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The detail screens a group list opens for filter, sticker and background items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
public class CategoryDetailActivityTest {

    /**
     * After each test the rule stops the server that serve started and clears the store address.
     */
    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();

    /** The detail screen of the item as the group list opens it for the item's detail tap. */
    private static CategoryDetailActivity detailFromGroup(EntranceActivity home, StoreOnlineBean group, String item,
                                                          Class<? extends CategoryDetailActivity> screen) throws Exception {
        CategoriesActivity.start(home, group, false);
        CategoriesActivity list = Robolectric.buildActivity(CategoriesActivity.class, StoreFixture.nextStarted(home)).setup().get();
        AppRunner.settle(500);
        RecyclerView grid = list.findViewById(R.id.list_view);
        // texts returns names in adapter order, so the item's index is its adapter position; the
        // item must be among the laid-out items for its view holder to be found.
        List<String> names = StoreFixture.texts(grid, R.id.tv_name);
        grid.findViewHolderForAdapterPosition(names.indexOf(item)).itemView.findViewById(R.id.rly_content).performClick();
        Intent open = StoreFixture.nextStarted(list);
        assertEquals(screen.getName(), open.getComponent().getClassName());
        CategoryDetailActivity detail = Robolectric.buildActivity(screen, open).setup().get();
        AppRunner.settle(300);
        assertEquals(item, ((TextView) detail.findViewById(R.id.sticker_name)).getText().toString());
        return detail;
    }

    /** Taps the button: the download dialog runs the download, then the gallery opens with the item. */
    private static Intent downloadAndApply(CategoryDetailActivity detail, String item) throws Exception {
        StoreOnlineBean bean = StoreFixture.item(item);
        detail.findViewById(R.id.iv_category_download).performClick();
        // The dialog lives in the framework fragment manager, not the support one; running pending
        // transactions makes it findable at once.
        detail.getFragmentManager().executePendingTransactions();
        assertNotNull(detail.getFragmentManager().findFragmentByTag("download_dialog"));
        StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(bean));
        AppRunner.settle(300);
        Intent gallery = StoreFixture.nextStarted(detail);
        assertEquals("com.melbera.camera.action.SELECT_IMAGE_TO_COLLAGE", gallery.getAction());
        return gallery;
    }

    @Test
    public void filterStickerAndBackgroundItemsDownloadFromTheirDetailScreenAndOpenTheGalleryWithThem() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        // Groups are picked by position in the served list: both Warm Tones and Confetti come from
        // the group at childModules index 3, Hearts from the one at index 0.
        StoreOnlineBean backgrounds = StoreModuleManager.getInstance().getModules().get(1).getChildModules().get(0).getChildModules().get(3);
        StoreOnlineBean love = StoreModuleManager.getInstance().getModules().get(1).getChildModules().get(0).getChildModules().get(0);

        CategoryDetailActivity filter = detailFromGroup(home, backgrounds, "Warm Tones", CategoryDetailActivity.class);
        AppRunner.save(filter, "filter-detail");
        // without its package, a filter's icon is the picture at its url, kept once loaded
        for (ImageView icon : new ImageView[]{new ImageView(filter), new ImageView(filter)}) {
            // Each icon gets a fixed 64×64 size before its picture is set.
            icon.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
            FilterUtils.setFilterIcon(icon, filter, "com.briledor.collage.store.filter.warm.sunset", "", StoreFixture.item("Warm Tones").getPreview());
            AppRunner.settle(300);
            assertNotNull(icon.getDrawable());
        }
        Intent withFilter = downloadAndApply(filter, "Warm Tones");
        // the filter's package first, then its category: the filter starter's own order
        assertEquals("com.briledor.collage.store.filter.warm.sunset", withFilter.getStringExtra("com.melbera.camera.extra.EXTRA_FILTER_PKG_NAME"));
        // The category id travels as the string "3001", not as an int.
        assertEquals("3001", withFilter.getStringExtra("com.melbera.camera.extra.EXTRA_FILTER_CATEGORY_ID"));
        // the downloaded filter renders through its package's lookup picture
        Bitmap grey = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A uniform 4×4 grey input makes every pixel map through the same lookup entry, so one
        // pixel, (1,1), stands for the whole result.
        grey.eraseColor(0xFF808080);
        assertEquals(0xFFFF8A50, FilterUtils.createFilter(filter,
                ControllerManager.getInstance().getFilterById("com.briledor.collage.store.filter.warm.sunset")).render(grey, 0).getPixel(1, 1));

        // Confetti is in the same group but opens BackgroundDetailActivity, which the helper
        // accepts as a CategoryDetailActivity subclass.
        Intent withBackground = downloadAndApply(detailFromGroup(home, backgrounds, "Confetti", BackgroundDetailActivity.class), "Confetti");
        assertEquals("Confetti", withBackground.getStringExtra("com.melbera.camera.extra.EXTRA_BACKGROUND_CATEGORY_NAME"));
        assertEquals("com.briledor.collage.store.background.confetti.gold", withBackground.getStringExtra("com.melbera.camera.extra.EXTRA_BACKGROUND_ITEM_NAME"));

        // Hearts comes from the other group and opens StickerDetailActivity; its package name
        // comes back in the sticker extra.
        Intent withSticker = downloadAndApply(detailFromGroup(home, love, "Hearts", StickerDetailActivity.class), "Hearts");
        assertEquals("com.briledor.collage.store.sticker.hearts", withSticker.getStringExtra("com.melbera.camera.extra.EXTRA_STICKER_PKG_NAME"));
    }
}
