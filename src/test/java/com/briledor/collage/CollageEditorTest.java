/*
 * Exercises the grid collage editor through its user interface: each test writes solid or
 * quartered PNG pictures, launches CollageActivity with the intent launchWithMainEntrance fires
 * from a blank caller, and waits until the editor's bitmapList is loaded. It then taps, drags,
 * slides and clicks views, and checks the outcome through screen pixels, the editor's bitmap list,
 * started intents, dialogs and toasts. The private helpers at the end share this flow: open turns
 * colours into one-colour pictures for openPictures, which drives the activity to visible and
 * settles it. cells and find walk the view tree, and ScreenPixels supplies the drawing, touch and
 * colour helpers. ShadowMediaScanner stands in for the media scanner in every test.
 */
package com.briledor.collage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.collage.CollageActivity;
import com.melbera.camera.ui.collage.CollageRelativeLayout;
import com.melbera.camera.ui.collage.CollageView;
import com.melbera.camera.ui.collage.MagazineChildRectfView;
import com.melbera.camera.ui.collage.ProgressBarView;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.ui.share.ShareActivity;
import com.melbera.camera.util.media.MediaFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.briledor.collage.ScreenPixels.saveForShare;
import static com.briledor.collage.ScreenPixels.left;
import static com.briledor.collage.ScreenPixels.top;
import static com.briledor.collage.ScreenPixels.right;
import static com.briledor.collage.ScreenPixels.bottom;
import static com.briledor.collage.ScreenPixels.centre;
import static com.briledor.collage.ScreenPixels.pixel;
import static com.briledor.collage.ScreenPixels.png;
import static com.briledor.collage.ScreenPixels.quarters;
import static com.briledor.collage.ScreenPixels.screen;
import static com.briledor.collage.ScreenPixels.near;
import static com.briledor.collage.ScreenPixels.assertColor;
import static com.briledor.collage.ScreenPixels.holdAndDrag;
import static com.briledor.collage.ScreenPixels.tap;
import static com.briledor.collage.ScreenPixels.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The grid collage editor, opened as the gallery opens it (CollageActivity.launchWithMainEntrance)
 * with solid-colour pictures written to the app's files, and used by touches and clicks on its views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMediaScanner.class)
public class CollageEditorTest {
    /**
     * Opaque orange (alpha FF, red FF, green 80, blue 00), a colour none of the other pictures
     * uses, so a cell showing it can only hold the ninth or the replacement picture.
     */
    private static final int ORANGE = 0xFFFF8000;

    @Test
    public void threePicturesOpenInAThreeCellGrid() throws Exception {
        CollageActivity editor = open(Color.RED, Color.GREEN, Color.BLUE);
        List<View> cells = cells(editor);
        assertEquals(3, cells.size());
        Bitmap screen = screen(editor, "editor-three-pictures");
        assertColor(Color.RED, pixel(screen, cells.get(0), 0.5f, 0.5f));
        assertColor(Color.GREEN, pixel(screen, cells.get(1), 0.5f, 0.5f));
        assertColor(Color.BLUE, pixel(screen, cells.get(2), 0.5f, 0.5f));
        // the first templet of three: three columns, left to right
        assertTrue(left(cells.get(0)) < left(cells.get(1)) && left(cells.get(1)) < left(cells.get(2)));
        // The bar is searched as a subtree; four CollageView thumbnails must be offered for three
        // pictures.
        assertEquals(4, find(editor.findViewById(R.id.template_bar), CollageView.class).size());
    }

    @Test
    public void oneAndNinePicturesOpenTooEachPictureInItsCell() throws Exception {
        CollageActivity one = open(Color.RED);
        assertEquals(1, cells(one).size());
        assertColor(Color.RED, pixel(screen(one, "editor-one-picture"), cells(one).get(0), 0.5f, 0.5f));

        // All nine colours differ, so a picture landing in the wrong cell fails its check.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.BLACK,
                Color.GRAY, ORANGE};
        CollageActivity nine = open(colors);
        List<View> cells = cells(nine);
        assertEquals(9, cells.size());
        Bitmap screen = screen(nine, "editor-nine-pictures");
        for (int i = 0; i < 9; i++) {
            assertColor(colors[i], pixel(screen, cells.get(i), 0.5f, 0.5f));
        }
    }

    @Test
    public void twelvePicturesOpenInALongCollageAndSaveWritesThemAll() throws Exception {
        int[] colors = new int[12];
        // Hues step by 30 degrees (0 to 330) and value alternates 1 and 0.5; for example i = 1
        // gives hue 30 at half value, so neighbours always differ.
        for (int i = 0; i < 12; i++) {
            colors[i] = Color.HSVToColor(new float[]{i * 30, 1, i % 2 == 0 ? 1 : 0.5f});
        }
        CollageActivity editor = open(colors);
        List<View> cells = cells(editor);
        assertEquals(12, cells.size());
        Bitmap screen = screen(editor, "editor-twelve-pictures");
        // the collage runs on below the editor's picture area; the first rows show
        View area = editor.findViewById(R.id.image_content);
        assertTrue(bottom(cells.get(11)) > bottom(area));
        // Rows past the second lie below the visible area, so only the first six are read from the
        // screen; the saved JPEG checks all twelve below.
        for (int i = 0; i < 6; i++) {
            assertColor(colors[i], pixel(screen, cells.get(i), 0.5f, 0.5f));
        }

        Intent share = saveForShare(editor, 100);
        Bitmap jpeg = BitmapFactory.decodeFile(share.getStringExtra("path"));
        assertTrue(jpeg.getHeight() > jpeg.getWidth());
        // three pictures a row, rows of square cells
        for (int i = 0; i < 12; i++) {
            // Cells are square with three to a row, so each is width/3 on a side and a cell's
            // centre lies at (2k+1)/6 of the width along both axes. For example, i = 4 reads (w/2,
            // w/2), and i = 11 (column 2, row 3) reads (5w/6, 7w/6), which fits because four rows
            // make the image 4w/3 tall.
            assertColor(colors[i], jpeg.getPixel(jpeg.getWidth() * (i % 3 * 2 + 1) / 6, jpeg.getWidth() * (i / 3 * 2 + 1) / 6));
        }
    }

    @Test
    public void templetBarSwitchesTheTempletAndTheRatio() throws Exception {
        CollageActivity editor = open(Color.RED, Color.GREEN, Color.BLUE);
        // The second thumbnail in the bar selects the second templet.
        find(editor.findViewById(R.id.template_bar), CollageView.class).get(1).performClick();
        settle();
        List<View> cells = cells(editor);
        // the second templet: three rows, top to bottom
        assertTrue(top(cells.get(0)) < top(cells.get(1)) && top(cells.get(1)) < top(cells.get(2)));
        // Rows share one left edge.
        assertEquals(left(cells.get(0)), left(cells.get(2)));

        ratioButton(editor, "4:3").performClick();
        settle();
        cells = cells(editor);
        // One column is as wide as its cell, and the height runs from the first cell's top to the
        // third's bottom; for example, 600 by 450 gives 1.333.
        float width = right(cells.get(0)) - left(cells.get(0));
        float height = bottom(cells.get(2)) - top(cells.get(0));
        assertEquals(4f / 3f, width / height, 0.05f);
        Bitmap screen = screen(editor, "editor-rows-4-3");
        assertColor(Color.RED, pixel(screen, cells.get(0), 0.5f, 0.5f));
        assertColor(Color.BLUE, pixel(screen, cells.get(2), 0.5f, 0.5f));
    }

    @Test
    public void borderAndCornerSlidersChangeSpacingAndRounding() throws Exception {
        CollageActivity editor = open(Color.RED, Color.GREEN, Color.BLUE);
        // The gap before any slider moves, for comparison afterwards.
        int gap = left(cells(editor).get(1)) - right(cells(editor).get(0));
        // This click opens the slider panel; the first ProgressBarView in the window's tree is
        // taken as that panel.
        editor.findViewById(R.id.frame_layout).performClick();
        settle();
        ProgressBarView sliders = (ProgressBarView) find(editor.getWindow().getDecorView(), ProgressBarView.class).get(0);
        assertEquals(View.VISIBLE, sliders.getVisibility());

        SeekBar distance = sliders.findViewById(R.id.distance_seekbar);
        // the slider starts at the spacing the editor starts with
        assertEquals(15, distance.getProgress());
        // slide itself asserts the thumb reached the maximum.
        slide(distance);
        List<View> cells = cells(editor);
        // The gap must widen by more than 5 pixels, not just change.
        assertTrue(left(cells.get(1)) - right(cells.get(0)) > gap + 5);
        Bitmap square = screen(editor, "editor-wide-border");
        // A point 2% in and 1% down sits at the cell's corner; with square corners it is still
        // red.
        assertColor(Color.RED, pixel(square, cells.get(0), 0.02f, 0.01f));

        slide((SeekBar) sliders.findViewById(R.id.round_seekbar));
        cells = cells(editor);
        Bitmap round = screen(editor, "editor-round-corners");
        assertColor(Color.RED, pixel(round, cells.get(0), 0.5f, 0.5f));
        // Once rounded, the same corner point shows the white behind the cell, while the centre
        // stays red.
        assertColor(Color.WHITE, pixel(round, cells.get(0), 0.02f, 0.01f));
    }

    @Test
    public void cellMenuRotatesFlipsAndMirrorsTheTappedCellAndCloses() throws Exception {
        // picture 0 in quarters: red top left, green top right, blue bottom left, yellow bottom right
        CollageActivity editor = openPictures(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW},
                new int[]{Color.CYAN}, new int[]{Color.MAGENTA});
        View cell = cells(editor).get(0);
        // The tap opens the cell menu, so the toolbar must now be visible.
        tap(editor, cell, 600);
        assertEquals(View.VISIBLE, editor.toolbarView.getVisibility());
        assertQuarters(editor, "editor-menu", cell, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);

        editor.findViewById(R.id.rotate_layout).performClick();
        settle();
        // turned clockwise: the top left quarter goes to the top right
        assertQuarters(editor, "editor-rotated", cell, Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN);
        // Each step acts on the previous result: flipping upside down turns blue, red, yellow,
        // green into yellow, green, blue, red.
        editor.findViewById(R.id.flip_layout).performClick();
        settle();
        assertQuarters(editor, "editor-flipped", cell, Color.YELLOW, Color.GREEN, Color.BLUE, Color.RED);
        // Mirroring swaps left and right: yellow, green, blue, red becomes green, yellow, red,
        // blue.
        editor.findViewById(R.id.mirror_layout).performClick();
        settle();
        assertQuarters(editor, "editor-mirrored", cell, Color.GREEN, Color.YELLOW, Color.RED, Color.BLUE);
        // the other cells are as they were
        assertColor(Color.CYAN, pixel(screen(editor, "editor-mirrored"), cells(editor).get(1), 0.5f, 0.5f));

        editor.findViewById(R.id.close_layout).performClick();
        settle();
        // Not visible accepts either GONE or INVISIBLE.
        assertTrue(editor.toolbarView.getVisibility() != View.VISIBLE);
    }

    @Test
    public void twoCellsSwapByDragAndBySwapButton() throws Exception {
        CollageActivity editor = open(Color.RED, Color.GREEN, Color.BLUE);
        List<View> cells = cells(editor);
        // References are kept so that identity checks after the swap prove the list entries
        // themselves moved.
        Bitmap red = editor.bitmapList.get(0);
        Bitmap blue = editor.bitmapList.get(2);
        // long press on the first cell, drag the picture onto the third one, let go
        float[] from = centre(cells.get(0));
        float[] to = centre(cells.get(2));
        // All events of the gesture share this down time, which keeps them one gesture.
        long down = SystemClock.uptimeMillis();
        holdAndDrag(editor, down, from, to[0]);
        // the drag preview (the collage cover) shows the dragged picture, at alpha 200, under the finger
        assertEquals(View.VISIBLE, editor.findViewById(R.id.collage_cover).getVisibility());
        Bitmap dragging = screen(editor, "editor-dragging");
        // Red at alpha 200 over the blue cell beneath mixes to red 255*200/255 = 200 and blue
        // 255*55/255 = 55; the point is read 30 pixels above the finger.
        assertColor(Color.rgb(200, 0, 55), dragging.getPixel((int) to[0], (int) to[1] - 30));
        // The three cells sit side by side here, so the start's y still lies over the third cell
        // when the finger is lifted.
        touch(editor, down, MotionEvent.ACTION_UP, to[0], from[1]);
        settle();
        Bitmap swapped = screen(editor, "editor-swapped-by-drag");
        assertColor(Color.BLUE, pixel(swapped, cells.get(0), 0.5f, 0.5f));
        assertColor(Color.RED, pixel(swapped, cells.get(2), 0.5f, 0.5f));
        assertTrue(editor.bitmapList.get(0) == blue && editor.bitmapList.get(2) == red);

        // swap button of the cell menu, then a tap on the cell to swap with
        tap(editor, cells.get(1), 600);
        editor.findViewById(R.id.change_layout).performClick();
        assertEquals(editor.getString(R.string.swap_hint), ShadowToast.getTextOfLatestToast());
        // Tapping cell 0 after the swap button exchanges it with cell 1; after the drag they held
        // blue and green, so green and blue are expected now.
        tap(editor, cells.get(0), 600);
        settle();
        Bitmap swappedAgain = screen(editor, "editor-swapped-by-button");
        assertColor(Color.GREEN, pixel(swappedAgain, cells.get(0), 0.5f, 0.5f));
        assertColor(Color.BLUE, pixel(swappedAgain, cells.get(1), 0.5f, 0.5f));
    }

    @Test
    public void replaceAsksTheGalleryForAPictureAndPutsItInTheCell() throws Exception {
        CollageActivity editor = open(Color.RED, Color.GREEN, Color.BLUE);
        View cell = cells(editor).get(1);
        tap(editor, cell, 600);
        editor.findViewById(R.id.replace_layout).performClick();
        // The replace button must start the gallery for a result, with the change-image action.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("com.melbera.camera.action.CHANGE_IMAGE_TO_COLLAGE", request.intent.getAction());

        // the gallery's answer in change-image mode: the picked picture as a bean under "images"
        BitmapBean picked = png("picked", quarters(ORANGE));
        Bundle bundle = new Bundle();
        bundle.putParcelable("images", picked);
        Intent answer = new Intent().setData(picked.uri).putExtra("images", bundle);
        // Delivers the answer to the editor as the result of the request it made.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, answer);
        // Polls up to 50 times 100 ms (5 s) until picture 1's corner turns orange, since the
        // replacement loads in the background.
        for (int i = 0; i < 50 && !near(ORANGE, editor.bitmapList.get(1).getPixel(0, 0)); i++) {
            AppRunner.settle(100);
        }
        settle();
        assertColor(ORANGE, pixel(screen(editor, "editor-replaced"), cell, 0.5f, 0.5f));
        // The first cell keeps its red picture.
        assertColor(Color.RED, pixel(screen(editor, "editor-replaced"), cells(editor).get(0), 0.5f, 0.5f));
    }

    @Test
    public void saveWritesTheCollageAsJpegAndTheShareScreenHandsItToAnInstalledApp() throws Exception {
        CollageActivity editor = open(Color.RED, Color.GREEN, Color.BLUE);
        // the third templet (a big left half, two right quarters) in 4:3
        find(editor.findViewById(R.id.template_bar), CollageView.class).get(2).performClick();
        ratioButton(editor, "4:3").performClick();
        settle();
        // The collage's output size is read before saving, so it can be compared with the JPEG's
        // dimensions.
        Rect size = ((CollageRelativeLayout) editor.findViewById(R.id.collage_layout)).getOutputSize();

        Intent share = saveForShare(editor, 100);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File saved = new File(share.getStringExtra("path"));
        // The JPEG must sit directly in the save folder, named Collage_ ... .jpg.
        assertEquals(new File(MediaFileUtils.getSavePath()), saved.getParentFile());
        assertTrue(saved.getName().startsWith("Collage_") && saved.getName().endsWith(".jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(size.width(), jpeg.getWidth());
        assertEquals(size.height(), jpeg.getHeight());
        assertEquals(4f / 3f, jpeg.getWidth() / (float) jpeg.getHeight(), 0.01f);
        // The left half holds red; its centre is (w/4, h/2). The right column's quarters are green
        // above and blue below.
        assertColor(Color.RED, jpeg.getPixel(jpeg.getWidth() / 4, jpeg.getHeight() / 2));
        assertColor(Color.GREEN, jpeg.getPixel(jpeg.getWidth() * 3 / 4, jpeg.getHeight() / 4));
        assertColor(Color.BLUE, jpeg.getPixel(jpeg.getWidth() * 3 / 4, jpeg.getHeight() * 3 / 4));
        // scanned: the share screen gets the media store uri the scanner answered
        Uri uri = share.getParcelableExtra("shareUri");
        assertEquals("media", uri.getAuthority());

        // Registers a fake app that accepts image sends, so the share screen's list has an entry
        // to tap.
        ComponentName target = installShareTarget("com.example.chat");
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // the preview loads the picture through the uri in the background
        ImageView preview = screen.findViewById(R.id.share_picture_iv);
        int shown = 0;
        // Polls up to 40 times 250 ms (10 s), reading the preview a quarter of the way across,
        // where the collage's red half shows.
        for (int i = 0; i < 40 && !near(Color.RED, shown); i++) {
            AppRunner.settle(250);
            shown = pixel(screen(screen, "share-screen"), preview, 0.25f, 0.5f);
        }
        assertColor(Color.RED, shown);

        RecyclerView row = screen.findViewById(R.id.share_rv);
        // Tapping the first entry must send the scanned uri to the fake app's activity, which is
        // started through the application.
        row.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(target, sent.getComponent());
        assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savingWhereNoFolderCanBeMadeSaysSoAndCloses() throws Exception {
        // A plain file named blocker; a Camera folder beneath it cannot be made. createNewFile
        // returns false if the file already exists, so the assertion also proves it is fresh.
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blocker");
        assertTrue(blocker.createNewFile());
        String folder = AppPrefs.getPhotoSaveLocation();
        // the preferences outlive the test in this process: the folder is put back at the end
        AppPrefs.setPhotoSaveLocation(new File(blocker, "Camera").getPath());
        try {
            CollageActivity editor = open(Color.RED, Color.GREEN);
            editor.findViewById(R.id.save).performClick();
            // Waits up to 5 s for the failed save to finish the editor.
            StoreFixture.settleUntil(5_000, editor::isFinishing);
            assertTrue(editor.isFinishing());
            assertEquals(editor.getString(R.string.image_edit_save_fail), ShadowToast.getTextOfLatestToast());
            // No share screen is started after the failure.
            assertNull(shadowOf(editor).getNextStartedActivity());
        } finally {
            AppPrefs.setPhotoSaveLocation(folder);
        }
    }

    @Test
    public void noPicturesOrAnUnreadableOneCloseTheEditor() throws Exception {
        // finishing in onCreate: the system goes on to onDestroy
        ActivityController<CollageActivity> empty = launch(new ArrayList<BitmapBean>());
        assertTrue(empty.get().isFinishing());
        empty.destroy();
        // the template entrance too
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CollageActivity.launchWithTemplate(home, new ArrayList<BitmapBean>(), "template", 108, "home");
        empty = Robolectric.buildActivity(CollageActivity.class, shadowOf(home).getNextStartedActivity()).create();
        assertTrue(empty.get().isFinishing());
        empty.destroy();

        // A file that has a .png name but holds text, so decoding it fails.
        File notAPicture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.png");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        ArrayList<BitmapBean> beans = new ArrayList<>();
        beans.add(png("readable", quarters(Color.RED)));
        BitmapBean unreadable = new BitmapBean();
        unreadable.path = notAPicture.getPath();
        unreadable.uri = Uri.fromFile(notAPicture);
        beans.add(unreadable);
        // One readable picture beside the unreadable one is not enough: the editor finishes and
        // shows no cells.
        CollageActivity editor = launch(beans).start().postCreate(null).resume().visible().get();
        StoreFixture.settleUntil(5_000, editor::isFinishing);
        assertTrue(editor.isFinishing());
        assertTrue(cells(editor).isEmpty());
    }

    @Test
    public void closingTheEditorEndsItsSaveThread() throws Exception {
        // Threads are compared by name against a snapshot taken before launch, so threads left by
        // other tests are not counted; exactly one new thread must appear.
        List<Thread> before = saveThreads();
        ArrayList<BitmapBean> beans = new ArrayList<>();
        beans.add(png("one", quarters(Color.RED)));
        ActivityController<CollageActivity> editor = launch(beans);
        List<Thread> started = saveThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        editor.destroy();
        // After destroy, the thread gets up to 5 s to end and must no longer be alive.
        started.get(0).join(5_000);
        assertFalse(started.get(0).isAlive());
    }

    private static List<Thread> saveThreads() {
        // Thread.getAllStackTraces covers every live thread; its keys are filtered by name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MergeVideoThread"))
                .collect(Collectors.toList());
    }

    @Test
    public void backKeyAndExitButtonAskBeforeLeaving() throws Exception {
        CollageActivity editor = open(Color.RED, Color.GREEN);
        // A full press, down then up, is sent; the back key must show a confirmation dialog
        // instead of leaving.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button dismisses the dialog and keeps the editor open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertFalse(editor.isFinishing());

        editor.findViewById(R.id.exit).performClick();
        // The exit button must show that same dialog object again; its positive button then
        // finishes the editor.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(editor.isFinishing());
    }

    // ---- the editor as the gallery starts it ----

    /**
     * Each argument is one picture: one colour fills it, four colours are its quarters.
     */
    private static CollageActivity openPictures(int[]... pictures) throws Exception {
        ArrayList<BitmapBean> beans = new ArrayList<>();
        for (int i = 0; i < pictures.length; i++) {
            beans.add(png("picture" + i, quarters(pictures[i])));
        }
        CollageActivity editor = launch(beans).start().postCreate(null).resume().visible().get();
        // Waits for the background load before the first settle; callers can then read bitmapList
        // and cells at once.
        StoreFixture.settleUntil(() -> editor.bitmapList != null);
        settle();
        return editor;
    }

    /**
     * Returns the controller right after create, so each caller chooses how much further to run
     * the lifecycle.
     */
    private static ActivityController<CollageActivity> launch(ArrayList<BitmapBean> beans) {
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        CollageActivity.launchWithMainEntrance(gallery, beans, 106, "collage");
        return Robolectric.buildActivity(CollageActivity.class, shadowOf(gallery).getNextStartedActivity()).create();
    }

    private static CollageActivity open(int... colors) throws Exception {
        int[][] pictures = new int[colors.length][];
        for (int i = 0; i < colors.length; i++) {
            pictures[i] = new int[]{colors[i]};
        }
        return openPictures(pictures);
    }

    static ComponentName installShareTarget(String pkg) {
        ComponentName target = new ComponentName(pkg, pkg + ".ShareActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            // addDataType throws a checked exception for malformed types; it is rethrown
            // unchecked.
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        packages.addIntentFilterForActivity(target, filter);
        return target;
    }

    // ---- views, touches and pixels ----

    private static void settle() throws Exception {
        // One fixed 600 ms settle follows each action in these tests.
        AppRunner.settle(600);
    }

    /**
     * Cells come in view tree order, which the tests use as picture order.
     */
    private static List<View> cells(CollageActivity editor) {
        return find(editor.findViewById(R.id.collage_layout), MagazineChildRectfView.class);
    }

    /**
     * Depth-first and pre-order: a matching root is listed before its descendants, and siblings
     * keep their child order.
     */
    private static List<View> find(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static View ratioButton(CollageActivity editor, String name) {
        for (View view : find(editor.findViewById(R.id.template_bar), TextView.class)) {
            // contentEquals compares the text even when getText returns a styled CharSequence
            // instead of a String.
            if (name.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        // Failing here names the missing ratio instead of failing on a null view later.
        throw new AssertionError("no ratio " + name);
    }

    /**
     * Drags the slider's thumb from its start to its end.
     */
    private static void slide(SeekBar bar) throws Exception {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Touches run along the bar's vertical centre in window coordinates, starting just inside
        // its left padding.
        float y = at[1] + bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        Activity activity = (Activity) bar.getContext();
        touch(activity, down, MotionEvent.ACTION_DOWN, at[0] + bar.getPaddingLeft(), y);
        for (int step = 1; step <= 10; step++) {
            // Ten moves reach the full width in tenths; for example, a 300-pixel bar gets moves
            // every 30 pixels.
            touch(activity, down, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() * step / 10f, y);
        }
        touch(activity, down, MotionEvent.ACTION_UP, at[0] + bar.getWidth(), y);
        settle();
        assertEquals(bar.getMax(), bar.getProgress());
    }

    private static void assertQuarters(Activity activity, String name, View cell, int topLeft, int topRight,
            int bottomLeft, int bottomRight) throws Exception {
        Bitmap screen = screen(activity, name);
        // Fractions of 0.3 and 0.7 across and 0.25 and 0.75 down keep each sample well inside its
        // quarter, away from the lines dividing them.
        assertColor(topLeft, pixel(screen, cell, 0.3f, 0.25f));
        assertColor(topRight, pixel(screen, cell, 0.7f, 0.25f));
        assertColor(bottomLeft, pixel(screen, cell, 0.3f, 0.75f));
        assertColor(bottomRight, pixel(screen, cell, 0.7f, 0.75f));
    }

}
