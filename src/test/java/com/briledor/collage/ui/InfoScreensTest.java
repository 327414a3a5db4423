/*
 * Opens two screens directly and checks them. ConfirmUploadActivity is started through its static
 * start helper; the test checks the topic id carried by the intent, then builds the screen and
 * reads the title as its layout's first child. InfoDialogFragment is shown on a
 * ConfirmUploadActivity host, and clicking its confirm view must remove it from the fragment
 * manager.
 */
package com.briledor.collage.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briledor.collage.AppRunner;
import com.briledor.collage.R;
import com.melbera.camera.ui.community.ConfirmUploadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload confirmation screen and the info dialog, which no screen of the app opens yet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreensTest {

    @Test
    public void confirmUploadStartOpensItsScreen() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The picture url and topic id 7 go into the intent; only the topic id is checked, read
        // with a default of 0 so a missing extra fails.
        ConfirmUploadActivity.start(caller, "http://127.0.0.1/picture.jpg", 7);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(7, intent.getIntExtra("topicId", 0));
        ConfirmUploadActivity screen = Robolectric.buildActivity(ConfirmUploadActivity.class, intent).setup().get();
        AppRunner.save(screen, "confirm-upload");
        // The layout is the content view's first child, and the title is that layout's first
        // child.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.entrance_upload_title), ((TextView) layout.getChildAt(0)).getText().toString());
        assertTrue(layout.isShown());
    }

    @Test
    public void infoDialogShowsTitleMessageAndConfirmThatCloses() throws Exception {
        // ConfirmUploadActivity is used here only as a FragmentActivity host and is built without
        // an intent.
        FragmentActivity host = Robolectric.buildActivity(ConfirmUploadActivity.class).setup().get();
        InfoDialogFragment dialog = new InfoDialogFragment();
        dialog.show(host.getSupportFragmentManager(), "info");
        // Running pending transactions makes show() take effect at once, so getDialog() is
        // non-null on the next line.
        host.getSupportFragmentManager().executePendingTransactions();
        View root = dialog.getDialog().getWindow().getDecorView();
        assertEquals("Notice", ((TextView) root.findViewById(R.id.x2)).getText().toString());
        assertEquals(host.getString(R.string.entrance_info_message), ((TextView) root.findViewById(R.id.x4)).getText().toString());
        TextView confirm = root.findViewById(R.id.x5);
        assertEquals("OK", confirm.getText().toString());
        confirm.performClick();
        // The dismissal also goes through a transaction; without running it, isAdded could still
        // be true when checked.
        host.getSupportFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
    }
}
