/*
 * Tests the sticker store as the collage editor reaches it. Each test that starts a server through
 * StoreFixture.serve stops it in a finally block. The test for an unreachable store points the
 * store address at a closed loopback port and clears it in its own finally block. openEditor
 * builds the editor the way the gallery launches it: it writes a 300×300 blue PNG, wraps its path
 * in a BitmapBean, launches from a bare Activity and waits until the editor has loaded its
 * pictures.
 */
package com.briledor.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.store.activity.StickerDetailActivity;
import com.melbera.camera.store.activity.StoreActivity;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.collage.CollageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker store the editor's sticker bar opens, over the store server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerStoreTest {

    @Test
    public void stickerBarStoreButtonListsTheStoreStickersAndOpensOnesDetail() throws Exception {
        // serve resets the singletons, starts the server on a free port and sets the store
        // address, so the server must be stopped whatever the assertions do.
        StoreServer server = StoreFixture.serve();
        try {
            CollageActivity editor = openEditor();
            // Opens the sticker bar; the settle after it lets the bar's views, including the store
            // button, be laid out before the next click.
            editor.findViewById(R.id.ll_collage_sticker).performClick();
            AppRunner.settle(600);
            editor.findViewById(R.id.sticker_store).performClick();
            Intent intent = StoreFixture.nextStarted(editor);
            assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
            // Read with a default of -1, so a missing extra shows up as -1 rather than as a
            // plausible value.
            assertEquals(21, intent.getIntExtra("extra_store_entrance", -1));

            StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
            // the content is the store page, its list first
            ViewGroup page = (ViewGroup) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
            RecyclerView list = (RecyclerView) page.getChildAt(0);
            // Waits for an adapter and at least two laid-out children (the spacer and the row),
            // then settles 3 s more before the screenshot.
            StoreFixture.settleUntil(() -> list.getAdapter() != null && list.getChildCount() > 1);
            AppRunner.settle(3000);
            AppRunner.save(store, "sticker-store");
            // a spacer, then one row of the two served sticker items
            assertEquals(2, list.getAdapter().getItemCount());
            ViewGroup row = (ViewGroup) list.getChildAt(1);
            List<String> names = new ArrayList<>();
            // Names are read in the row's child order, which gives their order across the row.
            for (int i = 0; i < row.getChildCount(); i++) {
                names.add(((TextView) row.getChildAt(i).findViewById(R.id.local_item_name)).getText().toString());
            }
            assertEquals(Arrays.asList("Hearts", "Suitcase"), names);

            // Child 1 of the row is Suitcase, per the names asserted just above.
            row.getChildAt(1).performClick();
            Intent detail = StoreFixture.nextStarted(store);
            assertEquals(StickerDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("com.briledor.collage.store.sticker.suitcase",
                    ((StoreOnlineBean) detail.getSerializableExtra("EXTRA_STORE_ONLINE_BEAN")).getPkgName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStickerAppliedFromTheStoreComesBackToTheOpenEditorOnItsStickerBar() throws Exception {
        StoreServer server = StoreFixture.serve();
        try {
            CollageActivity editor = openEditor();
            // No store page is opened here, so the module list is loaded directly; item() needs
            // getModules to be non-null.
            StoreModuleManager.getInstance().refresh();
            StoreFixture.settleUntil(() -> StoreModuleManager.getInstance().getModules() != null);
            StoreOnlineBean suitcase = StoreFixture.item("Suitcase");
            // 21 is the same entrance value the sticker bar passed to the store in the first test,
            // so the detail screen returns as it would on that path.
            StickerDetailActivity.start(editor, suitcase, 21);
            StickerDetailActivity detail = Robolectric.buildActivity(StickerDetailActivity.class, StoreFixture.nextStarted(editor)).setup().get();
            detail.findViewById(R.id.iv_category_download).performClick();
            // The download counts as finished once ModuleUtils reports the package as downloaded;
            // the extra 500 ms lets the detail screen start the editor afterwards.
            StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(suitcase));
            AppRunner.settle(500);
            // the open editor comes forward (no gallery, no second editor) on its sticker bar at the package
            Intent back = StoreFixture.nextStarted(detail);
            assertEquals(CollageActivity.class.getName(), back.getComponent().getClassName());
            // FLAG_ACTIVITY_CLEAR_TOP brings the existing editor forward instead of stacking a new
            // one.
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            // nextStarted skips intents with no component, so null here means no further app
            // activity, such as the gallery, was started.
            assertNull(StoreFixture.nextStarted(detail));
            ViewGroup tabs = editor.findViewById(R.id.sticker_group_tabs);
            // Waits until the bar's last tab reads Suitcase, because the downloaded package is
            // added at the end of the tabs.
            StoreFixture.settleUntil(() -> tabs.getChildCount() > 0 && ((TextView) tabs.getChildAt(tabs.getChildCount() - 1)).getText().toString().equals("Suitcase"));
            AppRunner.save(editor, "sticker-store-applied");
            assertEquals(View.VISIBLE, editor.findViewById(R.id.sticker_grid).getVisibility());
            assertTrue(tabs.getChildAt(tabs.getChildCount() - 1).isSelected());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withTheStoreUnreachableThePageShowsItsEmptyState() throws Exception {
        StoreFixture.reset();
        // Port 1 on loopback refuses the connection, so the page takes its failure path without
        // any server running.
        StoreModuleManager.setServerUrl("http://127.0.0.1:1");
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class).putExtra("extra_store_entrance", 21);
            StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
            ViewGroup page = (ViewGroup) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0);
            // Waits until the page's second child, the empty text, is shown; the list at child 0
            // must then be hidden.
            StoreFixture.settleUntil(() -> page.getChildAt(1).isShown());
            assertEquals(store.getString(R.string.store_empty), ((TextView) page.getChildAt(1)).getText().toString());
            assertFalse(page.getChildAt(0).isShown());
        } finally {
            // Clearing the address to null keeps later tests from using the dead port.
            StoreModuleManager.setServerUrl(null);
        }
    }

    /** The editor as the gallery opens it for a collage of one picture. */
    private static CollageActivity openEditor() throws Exception {
        // The picture is written to a real file because the editor is launched with a file path in
        // the BitmapBean, not with a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blue.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapBean bean = new BitmapBean();
        bean.path = file.getPath();
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        CollageActivity.launchWithMainEntrance(gallery, new ArrayList<>(Arrays.asList(bean)), 106, "");
        CollageActivity editor = Robolectric.buildActivity(CollageActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        // The bitmap list is filled in the background; waiting for it leaves the editor ready for
        // clicks.
        StoreFixture.settleUntil(() -> editor.bitmapList != null);
        return editor;
    }
}
