/*
 * Drives the collage editor under Robolectric with native graphics: each test opens
 * CollageActivity from the intent that a gallery-side starter builds, using solid-colour PNG
 * pictures. It then works one tool bar through clicks, taps and synthetic drags, saves the collage
 * and checks colours of the decoded JPEG. Points are kept relative to the picture area's corner.
 * screen() shifts them by the area's on-screen rectangle for touches, while at() and count() scale
 * them by the JPEG width over the area width to read the saved picture. Store packages are
 * recorded through ControllerManager before the editor that must see them is opened.
 */
package com.briledor.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.event.SortCategoryEvent;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.collage.CollageActivity;
import com.melbera.camera.ui.collage.CollageRelativeLayout;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.ui.stash.container.module.StickerTransferBean;
import com.melbera.camera.ui.stash.container.module.TextModule;

import imagesearch.ImageSearchServer;

import org.greenrobot.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

import static com.briledor.collage.ScreenPixels.saveForShare;
import static com.briledor.collage.ScreenPixels.near;
import static com.briledor.collage.ScreenPixels.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collage editor's tools (stickers, text, doodle, filters, watermark, background), used
 * through the editor's bars as the gallery opens it, each seen in the saved picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMediaScanner.class)
public class CollageToolsTest {
    /**
     * The colour expected inside the bundled sticker at index 0 in the saved picture; both the
     * sticker test and the long-collage test check for it.
     */
    private static final int STICKER_ORANGE = 0xFFFF7043;

    /**
     * Each test's editor gets an event bus of its own: the editors of the other tests in this
     * process are never destroyed, stay registered and would take the events first.
     */
    @Before
    public void setUp() {
        // With the field null, the next EventBus.getDefault() builds a fresh bus, so only the
        // editor opened next registers on it; the SortCategoryEvent test posts on that same fresh
        // bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /**
     * The later checks aim at moved, the bound before the corner drag. The second orange check
     * sits 0.6 of that width left of its centre, beyond the unscaled sticker's half width of 0.5,
     * so it passes only on the enlarged sticker.
     */
    @Test
    public void stickerBarAddsAStickerThatMovesScalesTurnsAndDeletes() throws Exception {
        // Two blue pictures, so any point of the saved collage not under a sticker reads blue.
        CollageActivity editor = open(Color.BLUE, Color.BLUE);
        ContainerView layer = editor.findViewById(R.id.collage_container_view);
        addBundledSticker(editor, 0);
        ContainerElement sticker = layer.getSelectedElement();
        // Element bounds are in picture-area coordinates, so every touch point built from them
        // goes through screen() first.
        RectF start = sticker.getBound();
        // drag it 50 px left, then pull its corner handle outwards: bigger and turned
        drag(editor, screen(editor, start.centerX(), start.centerY()), screen(editor, start.centerX() - 50, start.centerY()));
        RectF moved = sticker.getBound();
        drag(editor, screen(editor, moved.right, moved.bottom), screen(editor, moved.right + 25, moved.bottom + 5));
        // The corner drag ends 25 px right of and 5 px below the corner; 1.3 is only a lower bound
        // on the growth it must cause.
        assertTrue(sticker.getBound().width() > moved.width() * 1.3f);
        assertTrue(sticker.getRotation() != 0);
        // a tap on the selected sticker opens its settings, which mirror it
        ScreenPixels.tap(editor, screen(editor, moved.centerX(), moved.centerY()), 300);
        View settings = editor.findViewById(R.id.sticker_setting_flip_h);
        assertEquals(View.VISIBLE, ((View) settings.getParent()).getVisibility());
        settings.performClick();
        // A horizontal mirror shows as a scaleX of exactly -1, compared with zero tolerance.
        assertEquals(-1f, sticker.getScaleX(), 0f);
        click(editor, R.id.sticker_setting_done);
        // Done hands the screen back to the editor's bottom tools.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bottom_layout_outside).getVisibility());
        // a second sticker in the middle, deleted by its close handle
        addBundledSticker(editor, 0);
        RectF second = layer.getSelectedElement().getBound();
        ScreenPixels.tap(editor, screen(editor, second.left, second.top), 300);
        // No element is selected afterwards, which is what shows the second sticker has gone.
        assertNull(layer.getSelectedElement());

        Bitmap jpeg = save(editor, "sticker");
        assertColor(STICKER_ORANGE, at(editor, jpeg, moved.centerX(), moved.centerY()));
        assertColor(STICKER_ORANGE, at(editor, jpeg, moved.centerX() - moved.width() * 0.6f, moved.centerY()));
        // Right of where the deleted sticker was, the saved picture must read blue, so the removed
        // element leaves nothing behind.
        assertColor(Color.BLUE, at(editor, jpeg, second.centerX() + second.width() * 0.3f, second.centerY()));
    }

    @Test
    public void aStickerHeldAtTheBottomOfALongCollageScrollsItUntilLetGo() throws Exception {
        // Twelve pictures make a collage taller than the image_content area; the sticker then
        // starts inside the part that is shown.
        int[] blue = new int[12];
        Arrays.fill(blue, Color.BLUE);
        CollageActivity editor = open(blue);
        ContainerView layer = editor.findViewById(R.id.collage_container_view);
        addBundledSticker(editor, 0);
        RectF start = layer.getSelectedElement().getBound();
        View place = editor.findViewById(R.id.image_content);
        int[] corner = new int[2];
        place.getLocationInWindow(corner);
        // The bottom edge of image_content in window coordinates, less the picture area's top,
        // gives the lowest shown row in picture-area coordinates; e.g. area top 100, height 1000
        // and content top 150 give 950.
        float shown = corner[1] + place.getHeight() - content(editor).top;
        assertTrue(start.bottom < shown);

        // taken by its top (the sticker bar covers the rest) and moved in the middle of the picture
        // area, the collage stays; held at the area's bottom, it scrolls up
        View collage = editor.findViewById(R.id.collage_layout);
        float[] from = screen(editor, start.centerX(), start.top + 2);
        // The hold point is 5 px above image_content's bottom edge, in window coordinates, at the
        // grab's x.
        float[] bottom = {from[0], corner[1] + place.getHeight() - 5};
        // Every event shares this down time, so they form one gesture from ACTION_DOWN to
        // ACTION_UP.
        long down = SystemClock.uptimeMillis();
        ScreenPixels.touch(editor, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        ScreenPixels.touch(editor, down, MotionEvent.ACTION_MOVE, from[0], from[1] - 20);
        AppRunner.settle(300);
        assertEquals(0f, collage.getTranslationY(), 0f);
        // The same move is sent again after the wait, so the sticker's bound is read after a move
        // that comes once the collage has scrolled.
        ScreenPixels.touch(editor, down, MotionEvent.ACTION_MOVE, bottom[0], bottom[1]);
        AppRunner.settle(300);
        ScreenPixels.touch(editor, down, MotionEvent.ACTION_MOVE, bottom[0], bottom[1]);
        float scrolled = collage.getTranslationY();
        assertTrue(scrolled < 0);
        // the sticker stays under the finger, on a part of the collage that was not shown
        RectF held = layer.getSelectedElement().getBound();
        // Finger y must equal the area's top plus the sticker's top plus the 2 px grab offset,
        // within 1 px.
        assertEquals(bottom[1], content(editor).top + held.top + 2, 1f);
        assertTrue(held.centerY() > shown);
        ScreenPixels.touch(editor, down, MotionEvent.ACTION_UP, bottom[0], bottom[1]);
        AppRunner.settle(300);
        // The translation is unchanged after release and a wait, so scrolling stops when the
        // finger lifts.
        assertEquals(scrolled, collage.getTranslationY(), 0f);

        // held is in picture-area coordinates, so at() finds the sticker in the saved picture even
        // though it was off screen when dropped.
        assertColor(STICKER_ORANGE, at(editor, save(editor, "long-collage"), held.centerX(), held.centerY()));
    }

    @Test
    public void textBarAddsATextAndSetsItsColourAndFont() throws Exception {
        CollageActivity editor = open(Color.BLUE, Color.BLUE);
        click(editor, R.id.ll_collage_text);
        EditText input = editor.findViewById(R.id.text_bar_input);
        // Typing into the text bar edits the new text element, which the layer keeps selected as a
        // TextModule.
        input.setText("HELLO");
        AppRunner.settle(300);
        ContainerView layer = editor.findViewById(R.id.collage_container_view);
        TextModule text = (TextModule) layer.getSelectedElement();
        assertEquals("HELLO", text.getText());
        // the third colour swatch is red; then the serif font
        ((ViewGroup) editor.findViewById(R.id.text_bar_colors)).getChildAt(2).performClick();
        click(editor, R.id.text_bar_font_serif);
        assertEquals(Color.RED, text.getTextColor());
        assertEquals("serif", text.getFontName());

        Bitmap jpeg = save(editor, "text");
        RectF bound = text.getBound();
        // count() samples every fourth pixel each way, so the threshold of 50 counts samples, not
        // pixels.
        assertTrue(count(editor, jpeg, bound, Color.RED) > 50);
        // The band from the area's top down to the text's top must hold no red samples, so the
        // colour stays inside the text.
        assertEquals(0, count(editor, jpeg, new RectF(0, 0, content(editor).width(), bound.top), Color.RED));
    }

    @Test
    public void aTextOnABoxHandedToTheEditorKeepsItsBoxColour() throws Exception {
        ArrayList<StickerTransferBean> stickers = new ArrayList<>();
        // One text element, "HI", with white and black among its values, handed in under
        // IMAGE_STICKER_BEANS beside the images bundle.
        stickers.add(new StickerTransferBean(112, null, 0, 100, 100, 0, 0, 0, "HI", Color.WHITE, Color.BLACK, 40));
        Bundle images = new Bundle();
        images.putParcelableArrayList("images", pictures(Color.BLUE, Color.BLUE));
        // This starter builds the editor's intent by hand instead of through one of
        // CollageActivity's launch helpers.
        CollageActivity editor = open(starter -> starter.startActivity(new Intent(starter, CollageActivity.class)
                .putExtra("images", images).putParcelableArrayListExtra("IMAGE_STICKER_BEANS", stickers)));
        // The handed element is selected once the editor opens, which is how its bound is found.
        RectF box = ((ContainerView) editor.findViewById(R.id.collage_container_view)).getSelectedElement().getBound();
        Bitmap jpeg = save(editor, "text-box");
        // the box's corner, beside the letters
        assertColor(Color.BLACK, at(editor, jpeg, box.left + 3, box.top + 3));
        // More than five white samples inside the box show the letters drawn over the black box.
        assertTrue(count(editor, jpeg, box, Color.WHITE) > 5);
    }

    @Test
    public void tappingATextStickerBeforeTheTextBarWasOpenedOpensItOnThatText() throws Exception {
        CollageActivity editor = open(Color.BLUE, Color.BLUE);
        click(editor, R.id.ll_collage_sticker);
        // the first group holds the text and image elements; the first is a plain text
        stickerGroups(editor, 2).getChildAt(0).performClick();
        GridView grid = editor.findViewById(R.id.sticker_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRunner.settle(300);
        ContainerView layer = editor.findViewById(R.id.collage_container_view);
        RectF bound = layer.getSelectedElement().getBound();
        // a tap beside it leaves it; the first tap on it selects it, the second edits it
        ScreenPixels.tap(editor, screen(editor, bound.centerX(), bound.top - 20), 300);
        assertNull(layer.getSelectedElement());
        ScreenPixels.tap(editor, screen(editor, bound.centerX(), bound.centerY()), 300);
        ScreenPixels.tap(editor, screen(editor, bound.centerX(), bound.centerY()), 300);
        View textBar = (View) editor.findViewById(R.id.text_bar_input).getParent();
        assertEquals(View.VISIBLE, textBar.getVisibility());
        ((EditText) editor.findViewById(R.id.text_bar_input)).setText("WORLD");
        assertEquals("WORLD", ((TextModule) layer.getSelectedElement()).getText());
    }

    @Test
    public void doodleBarDrawsAStroke() throws Exception {
        CollageActivity editor = open(Color.BLUE, Color.BLUE);
        click(editor, R.id.ll_collage_graffiti);
        // yellow, the large brush
        ((ViewGroup) editor.findViewById(R.id.doodle_bar_colors)).getChildAt(1).performClick();
        click(editor, R.id.doodle_bar_size_large);
        RectF content = content(editor);
        // The stroke runs across the picture area at its vertical centre, from 20 px inside the
        // left edge to 20 px inside the right.
        drag(editor, new float[]{content.left + 20, content.centerY()}, new float[]{content.right - 20, content.centerY()});
        // AppRunner.save here only writes an image for inspection; the assertions read the saved
        // collage.
        AppRunner.save(editor, "tools-doodle");

        Bitmap jpeg = save(editor, "doodle");
        // Half the area height in picture-area coordinates is the row the drag used on screen as
        // content.centerY().
        float y = content.height() / 2;
        assertColor(Color.YELLOW, at(editor, jpeg, 40, y));
        assertColor(Color.YELLOW, at(editor, jpeg, content.width() - 40, y));
        // 20 px above the line, at a third of the width, must still be blue, so the large stroke's
        // half thickness is under 20 px.
        assertColor(Color.BLUE, at(editor, jpeg, content.width() / 3, y - 20));
    }

    @Test
    public void filterBarAppliesAFilterAtHalfIntensity() throws Exception {
        CollageActivity editor = open(Color.BLUE, Color.GRAY);
        click(editor, R.id.ll_collage_filter);
        // categories: Original, the two built-in ones, More; the first filter of the first one
        ((ViewGroup) editor.findViewById(R.id.filter_bar_categories)).getChildAt(1).performClick();
        AppRunner.settle(300);
        ((ViewGroup) editor.findViewById(R.id.filter_bar_filters)).getChildAt(0).performClick();
        whileLoading(editor);
        SeekBar slider = editor.findViewById(R.id.bottom_bar_seekbar);
        assertEquals(View.VISIBLE, slider.getVisibility());
        slide(editor, slider, 0.5f);
        // Half of the track gives progress 50, so the slider's range ends at 100.
        assertEquals(50, slider.getProgress());
        whileLoading(editor);
        AppRunner.save(editor, "tools-filter-half");
        // the slider takes the place of the tools until confirm
        assertEquals(View.GONE, editor.findViewById(R.id.edit_operation_view).getVisibility());
        click(editor, R.id.confirm);
        assertEquals(View.GONE, ((View) slider.getParent()).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_operation_view).getVisibility());

        // The top-left pixel of R.raw.veggie, decoded, is the colour each picture is blended with
        // at full strength in these checks.
        int table = BitmapFactory.decodeResource(editor.getResources(), R.raw.veggie).getPixel(0, 0);
        Bitmap jpeg = save(editor, "filter");
        RectF content = content(editor);
        // A quarter of the width lies in the blue cell and three quarters in the gray one; each is
        // expected to be the channel average of its colour and that pixel.
        assertColor(mix(Color.BLUE, table), at(editor, jpeg, content.width() / 4, content.height() / 2));
        assertColor(mix(Color.GRAY, table), at(editor, jpeg, content.width() * 3 / 4, content.height() / 2));
    }

    @Test
    public void cancellingTheFilterPutsTheOriginalPicturesBack() throws Exception {
        CollageActivity editor = open(Color.BLUE, Color.GRAY);
        click(editor, R.id.ll_collage_filter);
        ((ViewGroup) editor.findViewById(R.id.filter_bar_categories)).getChildAt(2).performClick();
        AppRunner.settle(300);
        ((ViewGroup) editor.findViewById(R.id.filter_bar_filters)).getChildAt(0).performClick();
        whileLoading(editor);
        RectF content = content(editor);
        // pixel() reads the screen image in screen coordinates, so the point is the area's left
        // edge plus 20 px at its vertical centre, not run through at().
        int filtered = pixel(AppRunner.save(editor, "tools-filtered"), content.left + 20, content.centerY());
        assertTrue(!near(Color.BLUE, filtered));
        click(editor, R.id.cancel);
        assertEquals(View.GONE, editor.findViewById(R.id.filter_bar_panel).getVisibility());
        // After cancel the shown picture is blue again, and the saved picture keeps the gray cell
        // unfiltered.
        assertColor(Color.BLUE, pixel(AppRunner.save(editor, "tools-filter-cancelled"), content.left + 20, content.centerY()));
        assertColor(Color.GRAY, at(editor, save(editor, "filter-cancelled"), content.width() * 3 / 4, content.height() / 2));
    }

    @Test
    public void watermarkBarChoosesTheWatermarkOfTheSavedPictureOrNone() throws Exception {
        CollageActivity editor = open(Color.BLUE, Color.BLUE);
        click(editor, R.id.ll_collage_watermark);
        ViewGroup marks = editor.findViewById(R.id.watermark_bar_layout);
        // none, then the bundled ones
        marks.getChildAt(3).performClick();
        AppRunner.settle(300);
        RectF content = content(editor);
        // bottom right, 30% of the width wide, 3% in from the edges
        float x = content.width() * 0.85f;
        float y = content.height() * 0.955f;
        // The drawable's own pixel at (80, 24) is the colour expected at that point of the saved
        // picture.
        int mark = BitmapFactory.decodeResource(editor.getResources(), R.drawable.watermark_3).getPixel(80, 24);
        assertColor(mark, at(editor, save(editor, "watermark"), x, y));

        marks.getChildAt(0).performClick();
        AppRunner.settle(300);
        // With none chosen, the same point shows the blue picture.
        assertColor(Color.BLUE, at(editor, save(editor, "no-watermark"), x, y));
    }

    @Test
    public void backgroundBarPutsAColourBehindTheCollage() throws Exception {
        CollageActivity editor = open(Color.BLUE, Color.BLUE);
        click(editor, R.id.menu_background_layout);
        // the fourth colour is amber
        ((ViewGroup) editor.findViewById(R.id.background_bar_colors)).getChildAt(3).performClick();
        AppRunner.settle(300);
        AppRunner.save(editor, "tools-background");
        Bitmap jpeg = save(editor, "background");
        // Pixel (2, 2) of the JPEG is in the corner outside the cells, where only the background
        // shows.
        assertColor(Color.rgb(0xFF, 0xC1, 0x07), jpeg.getPixel(2, 2));
    }

    @Test
    public void searchFindsAPictureThatGoesBehindTheCollage() throws Exception {
        // The server starts on the URL the app reads from its search_server_url string and is
        // stopped in finally, so a failing assertion does not leave it running.
        ImageSearchServer server = ImageSearchServer.start(RuntimeEnvironment.getApplication().getString(R.string.search_server_url));
        try {
            CollageActivity editor = open(Color.BLUE, Color.BLUE);
            click(editor, R.id.menu_background_layout);
            click(editor, R.id.background_bar_search);
            ((EditText) editor.findViewById(R.id.search_input)).setText("sea");
            click(editor, R.id.search_button);
            ViewGroup found = editor.findViewById(R.id.search_results);
            // Results arrive asynchronously, so this waits up to 30000 for the first child before
            // asserting there is exactly one.
            StoreFixture.settleUntil(30_000, () -> found.getChildCount() != 0);
            AppRunner.save(editor, "tools-search");
            assertEquals(1, found.getChildCount());
            found.getChildAt(0).performClick();
            AppRunner.settle(100);
            whileLoading(editor);
            // The expected colour is the top-left pixel of the server's sea.png under
            // ImageSearchServer.PICTURES.
            int sea = BitmapFactory.decodeFile(new File(ImageSearchServer.PICTURES, "Download/sea.png").getPath()).getPixel(0, 0);
            assertColor(sea, save(editor, "background-search").getPixel(2, 2));
        } finally {
            server.stop();
        }
    }

    @Test
    public void stickerPanelShowsABlurredStripOfTheCollage() throws Exception {
        CollageActivity editor = open(Color.RED, Color.GREEN);
        click(editor, R.id.ll_collage_sticker);
        View panel = (View) editor.findViewById(R.id.sticker_grid).getParent();
        // The panel's background must be a BitmapDrawable; its bitmap is the strip that is
        // checked.
        Bitmap strip = ((android.graphics.drawable.BitmapDrawable) panel.getBackground()).getBitmap();
        int w = strip.getWidth();
        int y = strip.getHeight() / 2;
        AppRunner.save(editor, "tools-sticker-panel");
        int left = strip.getPixel(w / 10, y);
        int right = strip.getPixel(w * 9 / 10, y);
        int middle = strip.getPixel(w / 2, y);
        // At a tenth of the width red must beat green by over 40, and at nine tenths green must
        // beat red by over 40, matching the red picture on the left and the green one on the
        // right.
        assertTrue(Color.red(left) > Color.green(left) + 40);
        assertTrue(Color.green(right) > Color.red(right) + 40);
        // blurred: the middle takes from both sides
        assertTrue(Math.abs(Color.red(middle) - Color.green(middle)) < 40);
    }

    @Test
    public void stickerStarterOpensTheEditorOnTheStickerBarAtThatPackage() throws Exception {
        // The stickers fixture is recorded as a sticker package named Shapes, with no child
        // modules.
        install("stickers", "com.example.stickers", "Shapes", ControllerManager.TYPE_STICKER);
        CollageActivity editor = open(starter -> CollageActivity.launchWithSticker(starter, pictures(Color.BLUE, Color.BLUE),
                "com.example.stickers", 106));
        // text elements, bundled stickers, then the package's group, which is shown
        ViewGroup tabs = stickerGroups(editor, 3);
        AppRunner.save(editor, "tools-sticker-starter");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sticker_grid).getVisibility());
        assertEquals("Shapes", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertTrue(tabs.getChildAt(2).isSelected());
        GridView grid = editor.findViewById(R.id.sticker_grid);
        // The grid holds the fixture's two drawables, sticker_0 and sticker_1.
        assertEquals(2, grid.getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRunner.settle(300);
        ContainerView layer = editor.findViewById(R.id.collage_container_view);
        RectF sticker = layer.getSelectedElement().getBound();
        // The yellow expected at the sticker's centre is sticker_0's colour.
        assertColor(Color.rgb(0xFF, 0xEE, 0x58), at(editor, save(editor, "sticker-package"), sticker.centerX(), sticker.centerY()));
    }

    @Test
    public void filterStarterOpensTheEditorOnTheFilterBarAtThatCategory() throws Exception {
        CollageActivity editor = open(starter -> CollageActivity.launchWithFilter(starter, pictures(Color.BLUE, Color.BLUE),
                "com.melbera.camera.imagefilter.plugins.smile", "3", 106));
        AppRunner.save(editor, "tools-filter-starter");
        View panel = editor.findViewById(R.id.filter_bar_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ViewGroup filters = editor.findViewById(R.id.filter_bar_filters);
        assertEquals("Smile", ((TextView) filters.getChildAt(0)).getText().toString());
        // The Smile category opens with five filters shown in the filter bar.
        assertEquals(5, filters.getChildCount());
    }

    @Test
    public void aDownloadedFilterPackageJoinsTheFilterBarOnSortCategoryEvent() throws Exception {
        CollageActivity editor = open(Color.BLUE, Color.BLUE);
        click(editor, R.id.ll_collage_filter);
        ViewGroup categories = editor.findViewById(R.id.filter_bar_categories);
        // Four categories before the install: Original, the two built-in ones and More.
        assertEquals(4, categories.getChildCount());
        install("stickers", "com.example.retro", "Retro", ControllerManager.TYPE_FILTER);
        // The event goes to this test's fresh bus, on which the editor registered.
        EventBus.getDefault().post(new SortCategoryEvent());
        AppRunner.settle(300);
        assertEquals(5, categories.getChildCount());
        // The new package is fourth, at index 3, after the two built-in categories.
        assertEquals("Retro", ((TextView) categories.getChildAt(3)).getText().toString());
    }

    @Test
    public void backgroundStarterPutsThePackagesPictureBehindTheCollage() throws Exception {
        // Two child modules, pink and teal; the starter below asks for the teal one by package
        // name.
        install("backgrounds", "com.example.backgrounds", "Pastels", ControllerManager.TYPE_BACKGROUND,
                "com.example.backgrounds.pink", "com.example.backgrounds.teal");
        CollageActivity editor = open(starter -> CollageActivity.launchWithBackground(starter, pictures(Color.BLUE, Color.BLUE),
                "Pastels", "com.example.backgrounds.teal", 106));
        AppRunner.save(editor, "tools-background-starter");
        // the background is applied without opening the background bar
        assertEquals(View.GONE, ((View) editor.findViewById(R.id.background_bar_colors).getParent().getParent()).getVisibility());
        Bitmap jpeg = save(editor, "background-package");
        // the picture shows in the border around the cells
        assertColor(Color.rgb(0x00, 0x96, 0x88), jpeg.getPixel(2, jpeg.getHeight() / 2));
        assertColor(Color.BLUE, jpeg.getPixel(jpeg.getWidth() / 4, jpeg.getHeight() / 2));
    }

    @Test
    public void backgroundBarTakesAPictureFromTheGallery() throws Exception {
        CollageActivity editor = open(Color.BLUE, Color.BLUE);
        click(editor, R.id.menu_background_layout);
        click(editor, R.id.background_bar_gallery);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(editor).getNextStartedActivity();
        // The answer's data is the uri of a magenta picture made by pictures(), delivered with
        // RESULT_OK as the chooser's result.
        Intent answer = new Intent().setData(pictures(Color.MAGENTA).get(0).uri);
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, answer);
        whileLoading(editor);
        AppRunner.save(editor, "tools-background-gallery");
        assertColor(Color.MAGENTA, save(editor, "background-gallery").getPixel(2, 2));
    }

    // ---- the editor as the gallery starts it, its views and its saved picture

    private static CollageActivity open(int... colors) throws Exception {
        // Opens the editor the way the gallery's main entrance does, on pictures of the given
        // colours.
        return open(starter -> CollageActivity.launchWithMainEntrance(starter, pictures(colors), 106, "collage"));
    }

    /**
     * A starter receives the plain gallery activity and starts the editor from it; it may throw
     * checked exceptions, which Runnable-style lambdas cannot.
     */
    interface Starter {
        void start(Activity gallery) throws Exception;
    }

    /** Opens the editor from the intent that one of the gallery's starters builds. */
    private static CollageActivity open(Starter starter) throws Exception {
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        starter.start(gallery);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        CollageActivity editor = Robolectric.buildActivity(CollageActivity.class, intent).setup().get();
        StoreFixture.settleUntil(() -> editor.bitmapList != null);
        AppRunner.settle(600);
        return editor;
    }

    /** Solid-colour pictures in the app's files, as the gallery hands them on. */
    private static ArrayList<BitmapBean> pictures(int... colors) throws Exception {
        ArrayList<BitmapBean> beans = new ArrayList<>();
        for (int color : colors) {
            Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            beans.add(ScreenPixels.png(Integer.toHexString(color), bitmap));
        }
        return beans;
    }

    /**
     * A downloaded store package, as the store leaves it: the package file and its store bean.
     * The fixtures (src/test/resources/packages) are resource APKs made by aapt: stickers.apk has
     * the drawables sticker_0 (yellow) and sticker_1, backgrounds.apk background_0 (pink) and
     * background_1 (teal).
     */
    private static void install(String fixture, String pkg, String name, int type, String... children) throws Exception {
        File file = ControllerManager.getInstance().getPackageFile(pkg);
        try (InputStream in = CollageToolsTest.class.getResourceAsStream("/packages/" + fixture + ".apk")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        StoreOnlineBean bean = new StoreOnlineBean();
        ReflectionHelpers.setField(bean, "pkgName", pkg);
        ReflectionHelpers.setField(bean, "name", name);
        ReflectionHelpers.setField(bean, "id", pkg);
        for (String child : children) {
            StoreOnlineBean item = new StoreOnlineBean();
            ReflectionHelpers.setField(item, "pkgName", child);
            bean.getChildModules().add(item);
        }
        ControllerManager.getInstance().recordInstalled(bean, type);
    }

    /**
     * Tab 1 holds the bundled stickers; index is passed as both position and id of the item click.
     */
    private static void addBundledSticker(CollageActivity editor, int index) throws Exception {
        click(editor, R.id.ll_collage_sticker);
        stickerGroups(editor, 2).getChildAt(1).performClick();
        GridView grid = editor.findViewById(R.id.sticker_grid);
        grid.performItemClick(grid.getChildAt(index), index, index);
        AppRunner.settle(300);
    }

    /** The sticker bar's group tabs, once the sticker groups (loaded in the background) are there. */
    private static ViewGroup stickerGroups(CollageActivity editor, int count) throws Exception {
        ViewGroup tabs = editor.findViewById(R.id.sticker_group_tabs);
        for (int i = 0; i < 300 && tabs.getChildCount() < count; i++) {
            AppRunner.settle(100);
        }
        return tabs;
    }

    /** Lets the work behind the loading cover (filters, picture loads) end. */
    private static void whileLoading(CollageActivity editor) throws Exception {
        AppRunner.settle(300);
        for (int i = 0; i < 100 && editor.findViewById(R.id.loading_cover).getVisibility() == View.VISIBLE; i++) {
            AppRunner.settle(100);
        }
    }

    /**
     * Every click is followed by a wait of 600, so the bar it opens is laid out before the next
     * lookup.
     */
    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        AppRunner.settle(600);
    }

    /** The collage's picture area on the screen. */
    private static RectF content(CollageActivity editor) {
        // The rectangle comes from CollageRelativeLayout and is the base for every conversion in
        // screen(), at() and count().
        return ((CollageRelativeLayout) editor.findViewById(R.id.collage_layout)).getContentRectOfScreen();
    }

    /** A point of the picture area (relative to its corner) on the screen. */
    private static float[] screen(CollageActivity editor, float x, float y) {
        RectF content = content(editor);
        return new float[]{content.left + x, content.top + y};
    }

    /** The saved picture's pixel at a point of the picture area. */
    private static int at(CollageActivity editor, Bitmap jpeg, float x, float y) {
        float scale = jpeg.getWidth() / content(editor).width();
        return jpeg.getPixel((int) (x * scale), (int) (y * scale));
    }

    /** How many pixels of a region of the picture area are near a colour in the saved picture. */
    private static int count(CollageActivity editor, Bitmap jpeg, RectF region, int color) {
        float scale = jpeg.getWidth() / content(editor).width();
        int n = 0;
        for (int y = (int) (region.top * scale); y < (int) (region.bottom * scale); y += 4) {
            for (int x = (int) (region.left * scale); x < (int) (region.right * scale); x += 4) {
                if (near(color, jpeg.getPixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Reads the image AppRunner.save wrote at screen coordinates, truncated to whole pixels.
     */
    private static int pixel(File screen, float x, float y) {
        return BitmapFactory.decodeFile(screen.getPath()).getPixel((int) x, (int) y);
    }

    /** Saves the collage and reads the JPEG the share screen is handed. */
    private static Bitmap save(CollageActivity editor, String name) throws Exception {
        Intent share = saveForShare(editor, 300);
        Bitmap jpeg = BitmapFactory.decodeFile(share.getStringExtra("path"));
        try (FileOutputStream out = new FileOutputStream(new File("target/screens/tools-saved-" + name + ".png"))) {
            jpeg.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return jpeg;
    }

    /**
     * Ten moves at tenths of the way, then ACTION_UP at the target, all under one down time; e.g.
     * (100, 200) to (150, 200) moves through x = 105, 110, … 150.
     */
    private static void drag(Activity activity, float[] from, float[] to) throws Exception {
        long down = SystemClock.uptimeMillis();
        ScreenPixels.touch(activity, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int step = 1; step <= 10; step++) {
            ScreenPixels.touch(activity, down, MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * step / 10, from[1] + (to[1] - from[1]) * step / 10);
        }
        ScreenPixels.touch(activity, down, MotionEvent.ACTION_UP, to[0], to[1]);
        AppRunner.settle(300);
    }

    /** Drags the slider's thumb from its start to a fraction of its track. */
    private static void slide(Activity activity, SeekBar bar, float fraction) throws Exception {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        float left = at[0] + bar.getPaddingLeft();
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        drag(activity, new float[]{left, y}, new float[]{left + track * fraction, y});
    }

    /**
     * Channel-wise average with integer division, dropping alpha; e.g. mix(0xFF0000FF, 0xFF204060)
     * gives rgb(16, 32, 175).
     */
    private static int mix(int a, int b) {
        return Color.rgb((Color.red(a) + Color.red(b)) / 2, (Color.green(a) + Color.green(b)) / 2,
                (Color.blue(a) + Color.blue(b)) / 2);
    }

}
