/*
 * Opens FeedLabelFilterActivity directly with a labelName extra while the store data is served. It
 * checks the title and the item names the list shows for one label and for All. It also checks
 * that a sticker card under Love opens the sticker collage on both taps, using FeedPageTest's
 * shared helpers.
 */
package com.melbera.camera.ui.entrance;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briledor.collage.AppRunner;
import com.briledor.collage.StoreFixture;
import com.melbera.camera.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** FeedLabelFilterActivity: the feed items of one label, or of every label for "All". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
public class FeedLabelFilterActivityTest {

    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();

    /**
     * Runs the activity through its full setup with the label in the labelName extra, then settles
     * for 1000 ms so the list's data is loaded before callers read it.
     */
    private static FeedLabelFilterActivity open(String labelName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedLabelFilterActivity.class)
                .putExtra("labelName", labelName);
        FeedLabelFilterActivity activity = Robolectric.buildActivity(FeedLabelFilterActivity.class, intent).setup().get();
        AppRunner.settle(1000);
        return activity;
    }

    private static List<String> names(FeedLabelFilterActivity activity) {
        // Reads the tv_name text of each item in list_view, in list order.
        return StoreFixture.texts((RecyclerView) activity.findViewById(R.id.list_view), R.id.tv_name);
    }

    @Test
    public void showsTheFeedItemsOfTheLabelAndEveryItemForAll() throws Exception {
        store.serve();
        FeedLabelFilterActivity travel = open("Travel");
        // The header shows the label name exactly as it was passed in the extra.
        assertEquals("Travel", ((TextView) travel.findViewById(R.id.tv_head_text)).getText().toString());
        assertEquals(Arrays.asList("Trip Trio", "Road Movie"), names(travel));
        AppRunner.save(travel, "feed-label-filter-Travel");

        // All shows every one of the seven served feed items, the same count the home feed shows.
        assertEquals(7, names(open("All")).size());
    }

    @Test
    public void aStickerOfTheLabelOpensTheStickerCollageOnceDownloadedAndWhenTappedAgain() throws Exception {
        // serveAFeedSticker adds Hearts to the feed, so Love lists it third, after its two
        // templates; that is why adapter position 2 holds its button.
        FeedPageTest.serveAFeedSticker(store);
        FeedLabelFilterActivity love = open("Love");
        assertEquals(Arrays.asList("Heart Duo", "Solo Frame", "Hearts"), names(love));
        View button = ((RecyclerView) love.findViewById(R.id.list_view)).findViewHolderForAdapterPosition(2)
                .itemView.findViewById(R.id.download_propress);
        FeedPageTest.assertBothTapsOpenTheStickerCollage(love, button);
    }
}
