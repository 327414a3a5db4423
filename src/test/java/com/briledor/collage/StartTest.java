/*
 * Drives the app's launch path under Robolectric. The activity the launcher intent names is built
 * and must start EntranceActivity with EXTRA_FROM_SPLASH set, then finish itself. The home screen
 * is then built from that same intent and the loopers are settled. Its FeedFragment must be
 * visible, showing its error layout, with the splash layout gone.
 */
package com.briledor.collage;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melbera.camera.ui.entrance.EntranceActivity;
import com.melbera.camera.ui.entrance.FeedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsToEntranceShowingTheFeedPage() throws Exception {
        // Clears the store singletons and Glide, which Robolectric keeps from earlier tests in the
        // run, so the feed starts with no module list.
        StoreFixture.reset();
        Intent launch = AppRunner.launcherIntent();
        // The class is looked up by name from the launcher intent's component, so the test follows
        // whatever activity the launcher intent names rather than naming it itself.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTRA_FROM_SPLASH", false));
        assertTrue(splash.isFinishing());

        // Built from the intent the splash started, so the EXTRA_FROM_SPLASH flag it set reaches
        // the home screen.
        FragmentActivity home = Robolectric.buildActivity(EntranceActivity.class, next).setup().get();
        // 2.5 s of settling lets the splash layout be hidden and the feed's failed load finish
        // before the checks.
        AppRunner.settle(2500);
        FeedFragment feed = StoreFixture.fragment(home, FeedFragment.class);
        assertNotNull(feed);
        assertTrue(feed.isVisible());
        // no store content is served here: the feed page shows its error layout with the retry button
        assertEquals(View.VISIBLE, feed.getView().findViewById(com.melbera.camera.R.id.error_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(com.melbera.camera.R.id.splash_layout).getVisibility());
    }
}
