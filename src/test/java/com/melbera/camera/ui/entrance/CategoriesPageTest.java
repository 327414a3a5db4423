/*
 * Robolectric test of the home screen's categories page and the CategoriesActivity its cards open.
 * The test switches tabs through the bottom buttons, checks the card names and opens the Travel
 * group. It then triggers a download dialog from the group list, goes back, and checks that the
 * home pager fades from alpha 0 to 1.
 */
package com.melbera.camera.ui.entrance;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briledor.collage.AppRunner;
import com.briledor.collage.StoreFixture;
import com.melbera.camera.R;
import com.melbera.camera.widget.SwipeViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The categories page of the home screen and the CategoriesActivity its cards open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
public class CategoriesPageTest {

    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();

    @Test
    public void theTabsSwitchPagesTheCardsOpenTheirItemsAndBackAnimatesHomeIn() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        StoreFixture.nextStarted(home);
        SwipeViewPager pager = home.findViewById(R.id.pager);

        home.findViewById(R.id.lly_categories).performClick();
        AppRunner.settle(500);
        // The categories tab moves the pager to item 1 and shows the local-files button.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_local_file).getVisibility());
        CategoriesFragment categories = StoreFixture.fragment(home, CategoriesFragment.class);
        RecyclerView cards = categories.getView().findViewById(R.id.list_view);
        assertEquals(Arrays.asList("Love", "Travel", "Party", "Backgrounds"), StoreFixture.texts(cards, R.id.tv_name));
        AppRunner.save(home, "categories-page");

        // Card 1 is Travel, so its tap starts CategoriesActivity, which is built from that intent.
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rly_content).performClick();
        Intent open = StoreFixture.nextStarted(home);
        assertEquals(CategoriesActivity.class.getName(), open.getComponent().getClassName());
        CategoriesActivity group = Robolectric.buildActivity(CategoriesActivity.class, open).setup().get();
        AppRunner.settle(500);
        assertEquals("Travel", ((TextView) group.findViewById(R.id.tv_head_text)).getText().toString());
        assertEquals(Arrays.asList("Trip Trio", "Road Movie", "Suitcase"),
                StoreFixture.texts((RecyclerView) group.findViewById(R.id.list_view), R.id.tv_name));
        AppRunner.save(group, "categories-activity-Travel");
        // an item's button reaches the group list's handler: its download dialog opens
        ((RecyclerView) group.findViewById(R.id.list_view)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.download_propress).performClick();
        group.getFragmentManager().executePendingTransactions();
        assertNotNull(group.getFragmentManager().findFragmentByTag("download_dialog"));
        AppRunner.settle(500);

        group.findViewById(R.id.iv_back).performClick();
        assertTrue(group.isFinishing());
        // Robolectric's onBackPressed finishes in its shadow and leaves out the activity's own
        // finish(), which the platform calls on this path: call it as the platform does
        group.finish();
        // Idling runs the return to home, which sets the pager's alpha to 0. After 500 ms of
        // animation it is back to 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, pager.getAlpha(), 0f);
        AppRunner.settle(500);
        assertEquals(1f, pager.getAlpha(), 0f);

        // The feed tab returns the pager to item 0 and hides the local-files button again.
        home.findViewById(R.id.lly_feed).performClick();
        AppRunner.settle(300);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, home.findViewById(R.id.img_local_file).getVisibility());
    }
}
