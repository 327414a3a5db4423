/*
 * Takes magazine templates from the served store through the gallery into CollageActivity under
 * Robolectric with native graphics, and checks screens and saved files by their pixel colours.
 * setUp starts the served store and the media provider and points the save location at
 * DCIM/Camera, and tearDown puts that back and destroys every editor it opened. install downloads
 * templates through the app's download manager and waits until each is on disk; open launches the
 * editor the way the gallery does and waits for its pictures to load. The pictures are drawn
 * bitmaps of known colours, so where each colour lands inside a cell shows how the picture is
 * placed, moved, turned or zoomed.
 */
package com.briledor.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briledor.collage.ui.TemplateStoreMoreActivity;
import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.image.magazine.MagazineImageLoader;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.collage.CollageActivity;
import com.melbera.camera.ui.collage.MagazineChildRectfView;
import com.melbera.camera.ui.collage.MagazineCollageRelativeLayout;
import com.melbera.camera.ui.collage.MagazineListItem;
import com.melbera.camera.ui.collage.MagazineTempletBar;
import com.melbera.camera.ui.entrance.EntranceActivity;
import com.melbera.camera.ui.entrance.FeedFragment;
import com.melbera.camera.ui.gallery.GalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.briledor.collage.ScreenPixels.saveForShare;
import static com.briledor.collage.ScreenPixels.left;
import static com.briledor.collage.ScreenPixels.top;
import static com.briledor.collage.ScreenPixels.right;
import static com.briledor.collage.ScreenPixels.bottom;
import static com.briledor.collage.ScreenPixels.centre;
import static com.briledor.collage.ScreenPixels.pixel;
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
 * Magazine templates from the store to the editor, with the packages the store server's stand-in
 * serves: Heart Duo (two cells side by side on pink, a white disc as its cover), Road Movie (two cells
 * one above the other on indigo), Solo Frame (one cell) and Neon Frame (one cell in a frame of four GIF
 * frames: red, yellow, green, blue), downloaded through the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowMediaScanner.class, qualifiers = "h1600dp")
public class MagazineTemplateTest {
    /**
     * Background and frame colours of the served templates, compared through ScreenPixels' near or
     * assertColor.
     */
    private static final int PINK = 0xFFEA1E63, INDIGO = 0xFF3F51B5, NEON_RED = 0xFFFF1744, NEON_YELLOW = 0xFFFFEA00,
            NEON_GREEN = 0xFF00E676, NEON_BLUE = 0xFF2979FF;
    /** The pictures IMG_01 and IMG_05 of the stand-in media provider. */
    private static final int IMG_01 = 0xFFE53935, IMG_05 = 0xFF1E88E5;

    /** The editors a test opened: destroyed after it, so that none stays on the event bus. */
    private static final List<ActivityController<CollageActivity>> editors = new ArrayList<>();
    /**
     * The rule that serves the store's packages for each test.
     */
    @Rule
    public final StoreFixture.Served store = new StoreFixture.Served();
    /**
     * The save location found before the test, restored in tearDown.
     */
    private String saveFolder;

    @Before
    public void setUp() throws Exception {
        // The store is served first, because install and the feed both fetch from it.
        store.serve();
        AppRunner.registerMediaProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the preferences outlive the test in this process: the folder is put back after it
        saveFolder = AppPrefs.getPhotoSaveLocation();
        // Saved collages go to DCIM/Camera on external storage during the test.
        AppPrefs.setPhotoSaveLocation(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").getPath());
    }

    @After
    public void tearDown() throws Exception {
        // Each editor is taken through pause, stop and destroy, and the static list is emptied so
        // the next test starts with none.
        for (ActivityController<CollageActivity> editor : editors) {
            editor.pause().stop().destroy();
        }
        editors.clear();
        AppPrefs.setPhotoSaveLocation(saveFolder);
    }

    @Test
    public void aTwoCellTemplateFromTheFeedOpensTheEditorWithItChosenAndSavesItsArtWithThePicturesInItsCells() throws Exception {
        EntranceActivity home = StoreFixture.startHome();
        // The first started intent is read and dropped, so the next one read from home comes from
        // the download.
        StoreFixture.nextStarted(home);
        StoreOnlineBean heartDuo = StoreFixture.item("Heart Duo");
        FeedFragment feed = (FeedFragment) home.getSupportFragmentManager().getFragments().get(0);
        // Taps the download control on the feed's first card, which is Heart Duo.
        feed.getListView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download_propress).performClick();
        // Waits until the package is on disk, then gives the ready call time to start the gallery.
        StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(heartDuo));
        AppRunner.settle(500);
        // the download dialog's ready call opened the gallery for the template's two pictures
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, StoreFixture.nextStarted(home)).setup().get();
        AppRunner.settle(1500);
        // The template's two pictures are picked, IMG_01 first.
        GalleryTest.cell(GalleryTest.photos(gallery), "IMG_01.png").performClick();
        GalleryTest.cell(GalleryTest.photos(gallery), "IMG_05.png").performClick();
        GalleryTest.tap(gallery, R.id.select_next);
        CollageActivity editor = open(shadowOf(gallery).getNextStartedActivity());

        assertEquals(heartDuo.getPkgName(), bar(editor).getCurrentMagazinePkgName());
        // Here the bar lists the two templates for two pictures and no "more" row.
        assertEquals(Arrays.asList("Heart Duo", "Road Movie"), names(editor));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.magazine_layout).getVisibility());
        List<View> cells = cells(editor);
        assertEquals(2, cells.size());
        // Side by side: the first cell ends left of where the second begins, and both share one
        // top.
        assertTrue(right(cells.get(0)) < left(cells.get(1)) && top(cells.get(0)) == top(cells.get(1)));
        Bitmap screen = screen(editor, "magazine-from-feed");
        // Each cell is sampled at half its width and 30% of its height, inside its picture.
        assertColor(IMG_01, pixel(screen, cells.get(0), 0.5f, 0.3f));
        assertColor(IMG_05, pixel(screen, cells.get(1), 0.5f, 0.3f));
        // Midway between the cells at mid-height lies the white cover disc, while 20 px below the
        // cells' top the gap shows the pink background.
        assertColor(Color.WHITE, screen.getPixel((right(cells.get(0)) + left(cells.get(1))) / 2, top(cells.get(0)) + cells.get(0).getHeight() / 2));
        assertColor(PINK, screen.getPixel((right(cells.get(0)) + left(cells.get(1))) / 2, top(cells.get(0)) + 20));

        // Saves the collage and returns the share intent with the file's path.
        Intent share = saveForShare(editor, 100);
        assertEquals("Heart Duo", share.getStringExtra("template_name"));
        Bitmap jpeg = BitmapFactory.decodeFile(share.getStringExtra("path"));
        int w = jpeg.getWidth(), h = jpeg.getHeight();
        // the background's 3:4, pink round the cells, the pictures in the cells, the cover over them
        assertEquals(0.75f, w / (float) h, 0.01f);
        // On a 900 by 1200 save these are (18, 24) in the corner and (450, 240) in the gap near
        // the top, both pink.
        assertColor(PINK, jpeg.getPixel(w / 50, h / 50));
        assertColor(PINK, jpeg.getPixel(w / 2, h / 5));
        // (225, 360) and (675, 360) fall in the left and right cells; (225, 840) is still the left
        // cell, lower down.
        assertColor(IMG_01, jpeg.getPixel(w / 4, h * 3 / 10));
        assertColor(IMG_05, jpeg.getPixel(w * 3 / 4, h * 3 / 10));
        assertColor(IMG_01, jpeg.getPixel(w / 4, h * 7 / 10));
        // The very centre, (450, 600) in that example, is the white cover over the cells.
        assertColor(Color.WHITE, jpeg.getPixel(w / 2, h / 2));
    }

    @Test
    public void theMagazineTabListsTheTemplatesForThePicturesOpensTheStoreAndDownloadsAStoreTemplateFromTheBar() throws Exception {
        // Heart Duo is for two pictures and Solo Frame for one; Road Movie stays in the store.
        install("Heart Duo", "Solo Frame");
        // A plain collage of two pictures, with no template passed.
        CollageActivity editor = open(null, quarters("a"), whiteSquare("b"));
        // the store has templates for two pictures: the editor opens on the magazine tab, no template chosen
        MagazineTempletBar bar = bar(editor);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(bar.hasSelection());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.collage_layout).getVisibility());
        // "more", the installed template for two pictures (not Solo Frame's one), the store's other one
        assertEquals(Arrays.asList(editor.getString(R.string.more), "Heart Duo", "Road Movie"), names(editor));
        MagazineListItem roadMovie = row(editor, "Road Movie");
        // A template not yet downloaded shows both its progress view and its download icon.
        assertEquals(View.VISIBLE, roadMovie.progressView.getVisibility());
        assertEquals(View.VISIBLE, roadMovie.downloadIcon.getVisibility());
        assertEquals(View.GONE, row(editor, "Heart Duo").progressView.getVisibility());

        row(editor, editor.getString(R.string.more)).performClick();
        Intent more = shadowOf(editor).getNextStartedActivity();
        assertEquals(TemplateStoreMoreActivity.class.getName(), more.getComponent().getClassName());
        // The store opens for the editor's picture count, two.
        assertEquals(2, more.getIntExtra("EXTRA_IMG_NUM", 0));
        // on another screen, the bar's more button opens the store for one picture
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A bar built on another activity has no pictures to count, so its more button asks the
        // store for one.
        new MagazineTempletBar(other).onClick(null);
        assertEquals(1, shadowOf(other).getNextStartedActivity().getIntExtra("EXTRA_IMG_NUM", 0));

        // Choosing the installed template switches the editor from the grid layout to the magazine
        // layout.
        row(editor, "Heart Duo").performClick();
        AppRunner.settle(1000);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.magazine_layout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.collage_layout).getVisibility());
        List<View> cells = cells(editor);
        assertTrue(right(cells.get(0)) < left(cells.get(1)) && top(cells.get(0)) == top(cells.get(1)));
        // the pictures in the order they were picked
        assertQuarters(screen(editor, "magazine-tab"), cells.get(0), 0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00);

        // the store template downloads from the bar; once in, the bar lists it as installed and the
        // chosen template stays
        StoreOnlineBean road = StoreFixture.item("Road Movie");
        // The row was captured before "more" was tapped; its click queues the download at once.
        roadMovie.performClick();
        assertEquals(DownloadManager.STATE_WAITING, DownloadManager.getInstance().getDownloadState(road.getPkgName()));
        StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(road));
        AppRunner.settle(1000);
        assertEquals(View.GONE, row(editor, "Road Movie").progressView.getVisibility());
        // Once downloaded, the bar's item at Road Movie's place is a MagazineBean, the installed
        // kind.
        assertTrue(bar.adapter.getItems().get(names(editor).indexOf("Road Movie")) instanceof MagazineBean);
        assertEquals("Heart Duo", bar.getCurrentMagazineName());
        assertEquals(2, cells(editor).size());
        // Only records a screenshot of the bar after the download.
        screen(editor, "magazine-tab-downloaded");

        // another installed template changes the layout: two cells one above the other on indigo
        row(editor, "Road Movie").performClick();
        AppRunner.settle(1000);
        cells = cells(editor);
        assertEquals(2, cells.size());
        // Stacked: the first cell ends above where the second begins, and both share one left
        // edge.
        assertTrue(bottom(cells.get(0)) < top(cells.get(1)) && left(cells.get(0)) == left(cells.get(1)));
        // 20 px in from the left edge, midway between the stacked cells, the indigo background
        // shows.
        assertColor(INDIGO, screen(editor, "magazine-tab-road-movie").getPixel(left(cells.get(0)) + 20,
                (bottom(cells.get(0)) + top(cells.get(1))) / 2));
    }

    @Test
    public void aTemplateAppliedFromTheEditorsStoreComesBackToTheOpenEditorWithItChosen() throws Exception {
        // Neither template for two pictures is installed, so both come from the editor's store.
        install("Solo Frame");
        CollageActivity editor = open(null, quarters("a"), whiteSquare("b"));
        // first from the grid, then, with the magazine mode on, a second one not yet downloaded
        for (String name : new String[]{"Heart Duo", "Road Movie"}) {
            row(editor, editor.getString(R.string.more)).performClick();
            TemplateStoreMoreActivity more = Robolectric.buildActivity(TemplateStoreMoreActivity.class,
                    shadowOf(editor).getNextStartedActivity()).setup().get();
            AppRunner.settle(500);
            StoreOnlineBean template = StoreFixture.item(name);
            // The store's card list, with an id from the collage module's R.
            RecyclerView cards = more.findViewById(com.briledor.collage.R.id.oj);
            // The card's position is the template name's index among the card names.
            cards.findViewHolderForAdapterPosition(StoreFixture.texts(cards, R.id.tv_name).indexOf(name)).itemView
                    .findViewById(R.id.download_propress).performClick();
            StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(template));
            AppRunner.settle(500);
            // the open editor comes forward (no gallery, no second editor) and takes the template
            Intent back = StoreFixture.nextStarted(more);
            assertEquals(CollageActivity.class.getName(), back.getComponent().getClassName());
            // The open editor is brought back with CLEAR_TOP, and the store starts nothing else.
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertNull(StoreFixture.nextStarted(more));
            AppRunner.settle(1000);
            assertEquals(template.getPkgName(), bar(editor).getCurrentMagazinePkgName());
            // The editor applies the template without starting anything itself.
            assertNull(shadowOf(editor).getNextStartedActivity());
            assertEquals(View.VISIBLE, editor.findViewById(R.id.magazine_layout).getVisibility());
            List<View> cells = cells(editor);
            assertEquals(2, cells.size());
            Bitmap screen = screen(editor, "magazine-applied");
            // Whichever part of the quartered picture lands at a quarter of the cell's width and
            // height, it is one of its four colours.
            assertTrue(isOneOf(pixel(screen, cells.get(0), 0.25f, 0.25f), 0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00));
            // The second cell's middle shows the white square of the other picture.
            assertColor(Color.WHITE, pixel(screen, cells.get(1), 0.5f, 0.5f));
        }
    }

    @Test
    public void aPictureMovesTurnsAndZoomsInItsCellAndTwoCellsSwapByLongPressAndDrag() throws Exception {
        install("Heart Duo", "Road Movie");
        BitmapBean quarters = quarters("quarters"), centre = whiteSquare("centre");
        // Opened with Heart Duo chosen: the tall left cell holds the quartered picture, the right
        // one the white square.
        CollageActivity editor = open(StoreFixture.item("Heart Duo").getPkgName(), quarters, centre);
        List<View> cells = cells(editor);
        View first = cells.get(0), second = cells.get(1);
        // Captured to check after the swap that the same Bitmap object moved to the second place.
        Bitmap firstBitmap = editor.bitmapList.get(0);
        // the quartered picture fills the tall cell: its middle column in the cell's middle
        assertQuarters(screen(editor, "magazine-cells"), first, 0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00);

        // one finger drags the picture 40 px to the right: its left half fills the cell's middle
        float[] at = centre(first);
        long down = SystemClock.uptimeMillis();
        touch(editor, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int i = 1; i <= 8; i++) {
            touch(editor, down, MotionEvent.ACTION_MOVE, at[0] + 5 * i, at[1]);
        }
        touch(editor, down, MotionEvent.ACTION_UP, at[0] + 40, at[1]);
        AppRunner.settle(300);
        assertQuarters(screen(editor, "magazine-moved"), first, 0xFFFF0000, 0xFFFF0000, 0xFF00FF00, 0xFF00FF00);

        // two fingers turn it a quarter turn clockwise: green comes top left, yellow bottom left
        down = SystemClock.uptimeMillis();
        // The first finger goes down 30 px left of the centre.
        twoFingers(editor, down, MotionEvent.ACTION_DOWN, at[0] - 30, at[1], at[0] + 30, at[1], 1);
        for (int i = 0; i <= 9; i++) {
            double a = Math.toRadians(10 * i);
            float dx = 30 * (float) Math.cos(a), dy = 30 * (float) Math.sin(a);
            // At i = 0 the second finger joins 30 px right; each step turns both fingers 10° about
            // the centre, so i = 3 puts them at about (∓26, ∓15), and i = 9 reaches 90°, one above
            // the other.
            twoFingers(editor, down, i == 0 ? pointer(MotionEvent.ACTION_POINTER_DOWN) : MotionEvent.ACTION_MOVE,
                    at[0] - dx, at[1] - dy, at[0] + dx, at[1] + dy, 2);
        }
        // The second finger lifts first, with pointer index 1, then the first one lifts alone.
        twoFingers(editor, down, pointer(MotionEvent.ACTION_POINTER_UP), at[0], at[1] - 30, at[0], at[1] + 30, 2);
        twoFingers(editor, down, MotionEvent.ACTION_UP, at[0], at[1] - 30, 0, 0, 1);
        AppRunner.settle(300);
        assertQuarters(screen(editor, "magazine-turned"), first, 0xFF00FF00, 0xFF00FF00, 0xFFFFFF00, 0xFFFFFF00);

        // two fingers spread apart on the other cell: its white middle grows over the black
        float[] at2 = centre(second);
        // A quarter down the cell lies above the white square, so it is black before the zoom.
        assertColor(Color.BLACK, pixel(screen(editor, "magazine-before-zoom"), second, 0.5f, 0.25f));
        down = SystemClock.uptimeMillis();
        twoFingers(editor, down, MotionEvent.ACTION_DOWN, at2[0], at2[1] - 20, 0, 0, 1);
        for (int i = 0; i <= 5; i++) {
            // The fingers start 40 px apart, 20 above and below the centre, and spread 4 px each
            // per step to 80 px apart at i = 5.
            twoFingers(editor, down, i == 0 ? pointer(MotionEvent.ACTION_POINTER_DOWN) : MotionEvent.ACTION_MOVE,
                    at2[0], at2[1] - 20 - 4 * i, at2[0], at2[1] + 20 + 4 * i, 2);
        }
        twoFingers(editor, down, pointer(MotionEvent.ACTION_POINTER_UP), at2[0], at2[1] - 40, at2[0], at2[1] + 40, 2);
        twoFingers(editor, down, MotionEvent.ACTION_UP, at2[0], at2[1] - 40, 0, 0, 1);
        AppRunner.settle(300);
        assertColor(Color.WHITE, pixel(screen(editor, "magazine-zoomed"), second, 0.5f, 0.25f));

        // a long press on the first cell, a drag onto the second, let go: the pictures swap
        down = SystemClock.uptimeMillis();
        // A long press on the first cell, then a drag to the second's x; during the drag the
        // editor shows its cover.
        holdAndDrag(editor, down, at, at2[0]);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.collage_cover).getVisibility());
        // Lifting over the second cell drops the picture there.
        touch(editor, down, MotionEvent.ACTION_UP, at2[0], at[1]);
        AppRunner.settle(600);
        Bitmap swapped = screen(editor, "magazine-swapped");
        assertColor(Color.BLACK, pixel(swapped, first, 0.5f, 0.1f));
        assertColor(0xFFFF0000, pixel(swapped, second, 0.3f, 0.25f));
        // The Bitmap object itself moved: the editor's second place now holds the first picture.
        assertTrue(editor.bitmapList.get(1) == firstBitmap);

        // pictures and their beans stay paired: another template lays them out in the swapped order,
        // and the top cell's picture is the one its bean names
        row(editor, "Road Movie").performClick();
        AppRunner.settle(1000);
        cells = cells(editor);
        // Tapping the top cell selects it, so the layout reports which bean it holds.
        tap(editor, cells.get(0), 300);
        MagazineCollageRelativeLayout layout = editor.findViewById(R.id.magazine_layout);
        assertEquals(centre.path, layout.getSelectBitmapBean().path);
        // Road Movie lays the pictures out in swapped order: white square on top, quartered
        // picture below.
        assertColor(Color.WHITE, pixel(screen(editor, "magazine-swapped-road-movie"), cells.get(0), 0.5f, 0.5f));
        assertColor(0xFFFF0000, pixel(screen(editor, "magazine-swapped-road-movie"), cells.get(1), 0.3f, 0.2f));
    }

    @Test
    public void animatedTemplatesPlayTheFramesOfTheirPackageOrTheGifBesideIt() throws Exception {
        // Neon Frame plays frames from its package; Solo Frame has none of its own.
        install("Neon Frame", "Solo Frame");
        CollageActivity editor = open(StoreFixture.item("Neon Frame").getPkgName(), whiteSquare("centre"));
        View cell = cells(editor).get(0);
        // the frame round the picture takes its four colours in turn
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            Bitmap screen = screen(editor, "magazine-neon-" + i);
            // 10 px left of the cell, at its mid-height, lies inside the animated frame.
            int frame = screen.getPixel(left(cell) - 10, top(cell) + cell.getHeight() / 2);
            assertTrue(String.format("#%08x", frame), isOneOf(frame, NEON_RED, NEON_YELLOW, NEON_GREEN, NEON_BLUE));
            colours.add(frame);
            assertColor(Color.BLACK, pixel(screen, cell, 0.5f, 0.1f));
            // Eight screens about 30 ms apart; at least two different frame colours must show.
            Thread.sleep(30);
        }
        assertTrue(colours.size() > 1);

        // a GIF named after a template's package beside it plays over that template
        MagazineBean solo = null;
        // The loop keeps the last listed template named Solo Frame.
        for (MagazineBean bean : ControllerManager.getInstance().getMagazineList(1, false)) {
            solo = "Solo Frame".equals(bean.getName()) ? bean : solo;
        }
        // Writes a two-colour GIF, red then blue, where the loader looks for Solo Frame's
        // animation.
        AnimatedCollageTest.writeGif(new File(MagazineImageLoader.getGifPath(editor, solo)), 100, 0xFFFF0000, 0xFF0000FF);
        row(editor, "Solo Frame").performClick();
        AppRunner.settle(1000);
        colours.clear();
        for (int i = 0; i < 6; i++) {
            int colour = pixel(screen(editor, "magazine-gif-" + i), cells(editor).get(0), 0.5f, 0.5f);
            assertTrue(String.format("#%08x", colour), isOneOf(colour, 0xFFFF0000, 0xFF0000FF));
            colours.add(colour);
            Thread.sleep(60);
        }
        // Six screens 60 ms apart must show both of the GIF's colours.
        assertEquals(2, colours.size());
    }

    @Test
    public void anAnimatedTemplateSavesAVideoWithItsFramesRoundThePicture() throws Exception {
        install("Neon Frame");
        CollageActivity editor = open(StoreFixture.item("Neon Frame").getPkgName(), whiteSquare("centre"));
        AppPrefs.markHasSaveGif();
        editor.findViewById(R.id.save).performClick();
        Intent share = AnimatedCollageTest.waitForShare(editor);
        // An animated template saves a video, with fromWhere 4; the plain-grid save below gives 0.
        assertEquals(4, share.getIntExtra("fromWhere", -1));
        // the frame round the cell takes the template's colours in turn; the picture stays in the cell
        List<Integer> frame = AnimatedCollageTest.colours(new File(share.getStringExtra("path")), 0.05f, 0.5f);
        assertTrue(AnimatedCollageTest.near(frame, NEON_RED) && AnimatedCollageTest.near(frame, NEON_BLUE));
        assertTrue(AnimatedCollageTest.near(AnimatedCollageTest.colours(new File(share.getStringExtra("path")), 0.5f, 0.5f), Color.WHITE));
    }

    @Test
    public void backOnTheGridAfterAnAnimatedTemplateSaveWritesAPicture() throws Exception {
        install("Neon Frame");
        CollageActivity editor = open(null, whiteSquare("centre"));
        row(editor, "Neon Frame").performClick();
        AppRunner.settle(1000);
        // Leaving the template for the grid layout makes the save a still picture.
        editor.findViewById(R.id.normal_puzzle_layout).performClick();
        AppRunner.settle(600);
        AppPrefs.markHasSaveGif();
        Intent share = saveForShare(editor, 100);
        assertEquals(0, share.getIntExtra("fromWhere", -1));
        // The still picture is written as a JPEG.
        assertTrue(share.getStringExtra("path").endsWith(".jpg"));
    }

    @Test
    public void theTemplateEntranceClosesWithoutATemplateForThePictures() throws Exception {
        install("Heart Duo");
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        // Three pictures with a template for two.
        CollageActivity.launchWithTemplate(gallery, new ArrayList<>(Arrays.asList(quarters("a"), quarters("b"), quarters("c"))),
                StoreFixture.item("Heart Duo").getPkgName(), 108, "home");
        // finishing in onCreate: the system goes on to onDestroy
        CollageActivity editor = Robolectric.buildActivity(CollageActivity.class, shadowOf(gallery).getNextStartedActivity()).create().get();
        // With no template for three pictures the editor finishes in onCreate, so only create() is
        // run.
        assertTrue(editor.isFinishing());
    }

    // ---- the store, the editor and its bar

    /** Downloads the served items' packages through the app's download manager. */
    private static void install(String... names) throws Exception {
        // Refreshes the store's module list and waits until it has arrived before any item is
        // downloaded.
        StoreModuleManager.getInstance().refresh();
        StoreFixture.settleUntil(() -> StoreModuleManager.getInstance().getModules() != null);
        for (String name : names) {
            StoreOnlineBean bean = StoreFixture.item(name);
            // Each template is downloaded as TYPE_TEMPLATE, waiting until it is on disk before the
            // next one.
            DownloadManager.getInstance().download(bean, ControllerManager.TYPE_TEMPLATE);
            StoreFixture.settleUntil(() -> ModuleUtils.isDownloaded(bean));
        }
    }

    /** The editor as the gallery opens it: with the template's package, or for a plain collage (null). */
    private static CollageActivity open(String template, BitmapBean... pictures) throws Exception {
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<BitmapBean> beans = new ArrayList<>(Arrays.asList(pictures));
        // null opens the plain collage entrance; otherwise the template entrance opens with that
        // package.
        if (template == null) {
            CollageActivity.launchWithMainEntrance(gallery, beans, 106, "collage");
        } else {
            CollageActivity.launchWithTemplate(gallery, beans, template, 108, "home");
        }
        return open(shadowOf(gallery).getNextStartedActivity());
    }

    private static CollageActivity open(Intent intent) throws Exception {
        // Each controller is registered for tearDown before anything can fail.
        ActivityController<CollageActivity> controller = Robolectric.buildActivity(CollageActivity.class, intent).setup();
        editors.add(controller);
        CollageActivity editor = controller.get();
        // Waits until the editor has loaded its pictures, then for the bar and layout to settle.
        StoreFixture.settleUntil(() -> editor.bitmapList != null);
        AppRunner.settle(1000);
        return editor;
    }

    private static MagazineTempletBar bar(CollageActivity editor) {
        // The bar is the parent of the magazine list view.
        return (MagazineTempletBar) editor.findViewById(R.id.collage_magazine_listview).getParent();
    }

    private static List<String> names(CollageActivity editor) {
        // The bar's row names in adapter order, read from each row's tv_name.
        return StoreFixture.texts(bar(editor).listView, R.id.tv_name);
    }

    private static MagazineListItem row(CollageActivity editor, String name) {
        // The name's index in names() serves as the row's adapter position.
        return (MagazineListItem) bar(editor).listView.findViewHolderForAdapterPosition(names(editor).indexOf(name)).itemView;
    }

    private static List<View> cells(CollageActivity editor) {
        List<View> found = new ArrayList<>();
        ViewGroup layout = editor.findViewById(R.id.magazine_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only MagazineChildRectfView children are cells, kept in child order.
            if (layout.getChildAt(i) instanceof MagazineChildRectfView) {
                found.add(layout.getChildAt(i));
            }
        }
        return found;
    }

    // ---- pictures

    /** Red, blue over green, yellow. */
    private static BitmapBean quarters(String name) throws Exception {
        // Four colours make a picture of four quarters.
        return picture(name, 0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFF00);
    }

    /** Black with a white square in the middle third. */
    private static BitmapBean whiteSquare(String name) throws Exception {
        // One colour takes picture()'s single-colour branch, which adds the white square.
        return picture(name, Color.BLACK);
    }

    private static BitmapBean picture(String name, int... colors) throws Exception {
        Bitmap bitmap = ScreenPixels.quarters(colors);
        // Only a single-colour picture gets the white square drawn over it.
        if (colors.length == 1) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            new Canvas(bitmap).drawRect(100, 100, 200, 200, paint);
        }
        // Saves the bitmap as a PNG and returns its bean.
        return ScreenPixels.png(name, bitmap);
    }

    // ---- views, touches and pixels

    private static int pointer(int action) {
        // Puts pointer index 1 into the action's index bits: ACTION_POINTER_DOWN (5) shifted with
        // index 1 becomes 0x105.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** A touch event of one finger at (x0, y0), or of two with the second at (x1, y1). */
    private static void twoFingers(Activity activity, long down, int action, float x0, float y0, float x1, float y1, int count) {
        // With count 1 only (x0, y0) is used; pointer ids stay 0 and 1, so moves follow the same
        // fingers.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[] xy = {x0, y0, x1, y1};
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Built at the current time, with a pressure and size of 1 for each finger.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatched from the decor view so the editor's own hit testing finds the cell; recycled
        // afterwards.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The cell's picture at the middle of its top and bottom halves, left and right of its middle. */
    private static void assertQuarters(Bitmap screen, View cell, int topLeft, int topRight, int bottomLeft, int bottomRight) {
        // Samples at 30% and 70% of the cell's width and 25% and 75% of its height, one point in
        // each quarter.
        assertColor(topLeft, pixel(screen, cell, 0.3f, 0.25f));
        assertColor(topRight, pixel(screen, cell, 0.7f, 0.25f));
        assertColor(bottomLeft, pixel(screen, cell, 0.3f, 0.75f));
        assertColor(bottomRight, pixel(screen, cell, 0.7f, 0.75f));
    }

    private static boolean isOneOf(int colour, int... candidates) {
        for (int candidate : candidates) {
            // Uses ScreenPixels.near, so colours within its tolerance match.
            if (near(candidate, colour)) {
                return true;
            }
        }
        return false;
    }

}
