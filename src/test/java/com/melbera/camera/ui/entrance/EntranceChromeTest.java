/*
 * Drives the home screen (EntranceActivity) under Robolectric with the store data served. One test
 * opens and closes the drawer from both menu buttons. It then scrolls the feed to fade the title
 * and tab bars, and follows the categories and local file buttons. The other test seeds the daily
 * counters in AppPrefs before the home screen starts, and checks which counters its start-up
 * resets and whether it asks for the storage permission. Both tests call serve() on the shared
 * rule before startHome, so the screen loads from the served data.
 */
package com.melbera.camera.ui.entrance;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;

import com.briledor.collage.AppRunner;
import com.briledor.collage.StoreFixture;
import com.melbera.camera.R;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.activity.MyDownLoadFileActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's chrome: drawer, title bars, local files button, daily bookkeeping. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntranceChromeTest {

    /**
     * JUnit needs a rule field to be public; both tests call serve() on it before the home screen
     * starts.
     */
    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();

    @Test
    public void menuButtonsOpenTheDrawerBackClosesItAndTheBarsFadeWithTheList() throws Exception {
        store.serve();
        EntranceActivity home = StoreFixture.startHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        View left = home.findViewById(R.id.view_left_drawer);

        // the drawer slides as frames are drawn: a picture between settles draws one
        for (int menu : new int[]{R.id.iv_menu, R.id.iv_menu_bottom}) {
            home.findViewById(menu).performClick();
            // 500 ms lets the open slide finish before the state is checked, and the same pattern
            // after onBackPressed lets the close finish.
            AppRunner.settle(500);
            AppRunner.save(home, "home-drawer-open");
            AppRunner.settle(100);
            assertTrue(drawer.isDrawerOpen(left));
            // Back closes the open drawer instead of finishing the activity; the isFinishing check
            // after the loop confirms this for both passes.
            home.onBackPressed();
            AppRunner.settle(500);
            AppRunner.save(home, "home-drawer-closed");
            AppRunner.settle(100);
            assertFalse(drawer.isDrawerOpen(left));
        }
        assertFalse(home.isFinishing());

        // the feed reports its scroll to the home screen (RatioListener): half the limit, half faded
        RecyclerView list = StoreFixture.fragment(home, FeedFragment.class).getListView();
        View top = home.findViewById(R.id.titlebar_top);
        View tabs = home.findViewById(R.id.navagation_bar_bg);
        // Scrolling half of SCROLL_LIMIT gives a ratio of 0.5, so both bars should be at about 0.5
        // alpha; the 0.02 tolerance allows for rounding when the limit is halved as an integer.
        list.scrollBy(0, FeedFragment.SCROLL_LIMIT / 2);
        assertEquals(0.5f, top.getAlpha(), 0.02f);
        assertEquals(0.5f, tabs.getAlpha(), 0.02f);
        // A further full SCROLL_LIMIT brings the total to 1.5 times the limit, past its end, so
        // the top bar is fully transparent and the tab bar is hidden rather than only faded.
        list.scrollBy(0, FeedFragment.SCROLL_LIMIT);
        assertEquals(0f, top.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, tabs.getVisibility());
        // Tapping rly_open puts both bars back to full alpha even though the list stays scrolled.
        home.findViewById(R.id.rly_open).performClick();
        assertEquals(1f, top.getAlpha(), 0f);
        assertEquals(1f, tabs.getAlpha(), 0f);

        home.findViewById(R.id.lly_categories).performClick();
        AppRunner.settle(300);
        // The intent started by the categories tap is taken here, so the next nextStarted returns
        // the one from img_local_file.
        StoreFixture.nextStarted(home);
        home.findViewById(R.id.img_local_file).performClick();
        Intent local = StoreFixture.nextStarted(home);
        assertEquals(MyDownLoadFileActivity.class.getName(), local.getComponent().getClassName());
        // The default of -1 makes a missing page extra fail instead of passing as 0.
        assertEquals(0, local.getIntExtra("page", -1));
    }

    @Test
    public void aNewDayResetsTheDailyCountersAndTheStoragePermissionIsAskedOnlyWhenMissing() throws Exception {
        store.serve();
        // The time is taken before startHome, so the first-in time written at start-up must be at
        // or after it.
        long before = System.currentTimeMillis();
        // Three days back puts the stored first-in time on an earlier day, so start-up has to
        // reset the counters.
        setCounters(before - 3 * DateUtils.DAY_IN_MILLIS);
        AppPrefs.setShowStoragePermissionDialog(true);
        EntranceActivity home = StoreFixture.startHome();
        assertTrue(AppPrefs.getFirstInTimeOfDay() >= before);
        // The open count reads 1, not 0, because the current opening is counted after the reset.
        assertEquals(1, AppPrefs.getOpenAppCntPerDay());
        assertEquals(0, AppPrefs.getTakePictureCount());
        assertEquals(0, AppPrefs.getEditCount());
        assertEquals(0, AppPrefs.getOperateAppCntPerDay());
        assertEquals(0, AppPrefs.getDownloadCntPerDay());
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The storage request goes out with request code 4008, and the dialog flag is cleared once
        // it has been asked.
        assertEquals(4008, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertFalse(AppPrefs.isShowStoragePermissionDialog());

        // the same day keeps the counters; a granted permission is not asked for. DateUtils.isToday
        // reads the platform clock, which under Robolectric starts at the epoch: "today" is its day
        long today = SystemClock.uptimeMillis();
        // With the first-in time set to today, the seeded values must survive start-up: opens stay
        // at 5 (not incremented) and downloads at 6.
        setCounters(today);
        AppPrefs.setShowStoragePermissionDialog(true);
        // Granting the permission on the application makes the home screen skip the request, so
        // none is recorded and the dialog flag stays true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EntranceActivity again = StoreFixture.startHome();
        assertEquals(today, AppPrefs.getFirstInTimeOfDay());
        assertEquals(5, AppPrefs.getOpenAppCntPerDay());
        assertEquals(6, AppPrefs.getDownloadCntPerDay());
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertTrue(AppPrefs.isShowStoragePermissionDialog());
    }

    /**
     * Seeds nonzero values that differ from one another, so a reset to 0 (or to 1 for opens) can
     * be told apart from the seeded state.
     */
    private static void setCounters(long firstInTimeOfDay) {
        AppPrefs.setFirstInTimeOfDay(firstInTimeOfDay);
        AppPrefs.setOpenAppCntPerDay(5);
        AppPrefs.setTakePictureCount(3);
        AppPrefs.setEditCount(2);
        AppPrefs.setOperateAppCntPerDay(4);
        AppPrefs.setDownloadCntPerDay(6);
    }
}
