/*
 * Tests the share screen as it opens after an editor's save. open() writes a small JPEG into the
 * app's files, has a plain Activity call ShareActivity.startWithTemplate, and builds the screen
 * from the intent that Activity's shadow recorded. Share apps come from
 * CollageEditorTest.installShareTarget, and each test clicks items and then checks the started
 * intents, the dialogs or the toasts.
 */
package com.briledor.collage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;

import com.melbera.camera.R;
import com.melbera.camera.ui.entrance.EntranceActivity;
import com.melbera.camera.ui.share.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share screen as the editor opens it after a save (ShareActivity.startWithTemplate); the
 * share apps are activities added to Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

    @Test
    public void moreOpensTheSheetOfEveryShareAppAndSharesFromIt() throws Exception {
        // Five apps are one more than the row's four app slots, so the row ends in its "more"
        // entry while the sheet lists all five.
        for (int i = 1; i <= 5; i++) {
            CollageEditorTest.installShareTarget("com.example.app" + i);
        }
        ShareActivity screen = open();
        RecyclerView row = screen.findViewById(R.id.share_rv);
        // four apps, then "more"
        assertEquals(5, row.getAdapter().getItemCount());
        // Position 4 is the row's last item, the "more" entry.
        row.findViewHolderForAdapterPosition(4).itemView.performClick();
        AppRunner.settle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        RecyclerView all = sheet.findViewById(R.id.rv_share);
        assertEquals(5, all.getAdapter().getItemCount());
        // The sheet's last entry is expected to be com.example.app5, the fifth one installed.
        all.findViewHolderForAdapterPosition(4).itemView.performClick();
        // The share intent is read from the application's shadow rather than the screen's.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.app5", sent.getComponent().getPackageName());
    }

    @Test
    public void anAppThatIsGoneGivesTheNotInstalledToast() throws Exception {
        ComponentName target = CollageEditorTest.installShareTarget("com.example.chat");
        ShareActivity screen = open();
        // The package is removed only after the screen has listed it, so the row still holds its
        // entry while the package manager no longer knows it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(target.getPackageName());
        ((RecyclerView) screen.findViewById(R.id.share_rv)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(screen.getString(R.string.not_install), ShadowToast.getTextOfLatestToast());
        // Besides the toast, no intent may have been started for the missing app.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backClosesTheScreenAndContinueGoesHome() throws Exception {
        ShareActivity screen = open();
        screen.findViewById(R.id.share_contitue_tv).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(EntranceActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Lets the work queued by the continue click run before back is tested on the same screen.
        AppRunner.settle(100);

        screen.findViewById(R.id.share_back_iv).performClick();
        assertTrue(screen.isFinishing());
    }

    private static ShareActivity open() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Collage_1.jpg");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            // Only a readable image file has to exist at the path; its 40 x 30 blank content is
            // never checked.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // fromWhere 0 goes with an image uri; the video case passes 4 through the public overload.
        return open("content://media/external/images/media/7", 0, saved);
    }

    /** The share screen as the editor opens it after saving the file under the uri (fromWhere 4 for a video). */
    static ShareActivity open(String uri, int fromWhere, File saved) throws Exception {
        // The plain Activity's shadow records the intent that startWithTemplate sends, and that
        // intent then builds the share screen.
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        ShareActivity.startWithTemplate(editor, Uri.parse(uri), fromWhere, saved.getPath(), null, false, "");
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, shadowOf(editor).getNextStartedActivity())
                .setup().get();
        // 300 ms lets the screen's posted work, such as filling its app row, finish before the
        // test looks.
        AppRunner.settle(300);
        return screen;
    }
}
