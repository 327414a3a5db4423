package com.briledor.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.melbera.camera.R;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.ui.collage.freestyle.FreeStyleActivity;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.ui.stash.container.module.BitmapModule;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.util.media.MediaFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The freestyle screen over the pictures of the stand-in media provider (solid colours: IMG_01 red,
 * IMG_02 orange, IMG_04 green, IMG_05 blue...), opened with the intent its caller builds. Positions are
 * on the screen, where the canvas keeps its pictures and gets its touches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeStyleTest {
    private static final int RED = 0xFFE53935, ORANGE = 0xFFFB8C00, GREEN = 0xFF43A047, BLUE = 0xFF1E88E5;

    private Activity caller;

    @Before
    public void setUp() {
        AppRunner.registerMediaProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void opensOneToNinePicturesScatteredInsideTheBoundOfTheRatio() throws Exception {
        FreeStyleContainerView canvas = canvas(open("DCIM/Camera/IMG_01.png"));
        RectF bound = canvas.getContentRectOfScreen();
        assertEquals(bound.width(), bound.height(), 0.5f);
        ContainerElement only = canvas.getBeans().get(0);
        assertEquals(bound.centerX(), only.getBound().centerX(), 0.5f);
        assertEquals(bound.centerY(), only.getBound().centerY(), 0.5f);
        assertInside(bound, canvas.getBeans());

        FreeStyleActivity activity = open("DCIM/Camera/IMG_01.png", "DCIM/Camera/IMG_02.png", "DCIM/Camera/IMG_03.png",
                "DCIM/Camera/IMG_04.png", "DCIM/Camera/IMG_05.png", "Download/sea.png", "Download/sun.png",
                "Pictures/Screenshots/Screenshot_1.png", "Pictures/Screenshots/Screenshot_2.png");
        canvas = canvas(activity);
        List<ContainerElement> beans = canvas.getBeans();
        assertEquals(9, beans.size());
        assertInside(canvas.getContentRectOfScreen(), beans);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < i; j++) {
                assertTrue(distance(center(beans.get(i)), center(beans.get(j))) > 20);
            }
        }
        // the top picture shows its colour in its middle
        assertEquals(0xFF00897B, pixel(activity, center(beans.get(8))));

        // a wide ratio: the bound takes its shape inside the canvas, and the pictures follow it
        GalleryTest.tap(activity, R.id.freestyle_ratio_tab);
        ((ViewGroup) activity.findViewById(R.id.freestyle_ratio_bar)).getChildAt(3).performClick();
        bound = canvas.getContentRectOfScreen();
        assertEquals(16f / 9f, bound.width() / bound.height(), 0.01f);
        assertEquals(canvas.getRect().width(), bound.width(), 0.5f);
        assertInside(bound, beans);
    }

    @Test
    public void touchSelectsMovesScalesTurnsResizesAndDeletesPictures() throws Exception {
        FreeStyleActivity activity = open("DCIM/Camera/IMG_01.png", "DCIM/Camera/IMG_05.png", "DCIM/Camera/IMG_02.png");
        FreeStyleContainerView canvas = canvas(activity);
        List<ContainerElement> beans = canvas.getBeans();
        ContainerElement red = beans.get(0), blue = beans.get(1), orange = beans.get(2);

        // where red and blue overlap, blue lies on top and is picked; it comes to the end of the list
        PointF both = overlap(canvas, red, blue);
        tap(activity, both);
        assertSame(blue, canvas.getCurrentBean());
        assertSame(blue, beans.get(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pop_menu).getVisibility());

        // the body moves with the finger
        PointF start = center(blue);
        drag(activity, start, new PointF(start.x - 20, start.y + 30));
        assertEquals(start.x - 20, center(blue).x, 0.5f);
        assertEquals(start.y + 30, center(blue).y, 0.5f);

        // the corner handle scales and turns about the middle: the corner follows the finger
        float width = blue.getBound().width(), rotation = blue.getRotation();
        PointF corner = at(blue, 1, 1);
        drag(activity, corner, turn(corner, center(blue), 1.25f, 20));
        assertEquals(width * 1.25f, blue.getBound().width(), 1f);
        assertEquals(rotation + 20, blue.getRotation(), 0.5f);

        // two fingers scale and turn it the same way
        width = blue.getBound().width();
        rotation = blue.getRotation();
        pinch(activity, center(blue), 50, 0.8f, -25);
        assertEquals(width * 0.8f, blue.getBound().width(), 1f);
        assertEquals(rotation - 25, blue.getRotation(), 0.5f);

        // the right edge goes out along the picture's own axis; the left edge stays
        width = blue.getBound().width();
        float height = blue.getBound().height();
        PointF left = at(blue, 0, 0.5f);
        PointF right = at(blue, 1, 0.5f);
        drag(activity, right, turn(right, left, (width + 24) / width, 0));
        assertEquals(width + 24, blue.getBound().width(), 1f);
        assertEquals(height, blue.getBound().height(), 0.01f);
        assertEquals(left.x, at(blue, 0, 0.5f).x, 0.5f);
        assertEquals(left.y, at(blue, 0, 0.5f).y, 0.5f);

        // a tap on empty space drops the selection and the menu
        tap(activity, emptyPoint(canvas));
        assertNull(canvas.getCurrentBean());
        assertEquals(View.GONE, activity.findViewById(R.id.pop_menu).getVisibility());

        // dragged straight down out of the bound, orange slides back where the drag began
        RectF before = orange.getBound();
        float top = Math.min(before.top, Math.min(Math.min(corners(orange)[1], corners(orange)[3]), Math.min(corners(orange)[5], corners(orange)[7])));
        PointF grip = own(canvas, orange);
        drag(activity, grip, new PointF(grip.x, grip.y + canvas.getContentRectOfScreen().bottom - top + 10));
        assertEquals(before, orange.getBound());

        // the close handle deletes the selected picture, but never the last one
        tap(activity, own(canvas, orange));
        tap(activity, at(orange, 0, 0));
        assertEquals(2, beans.size());
        assertFalse(beans.contains(orange));
        tap(activity, own(canvas, red));
        tap(activity, at(red, 0, 0));
        assertEquals(1, beans.size());
        tap(activity, center(blue));
        tap(activity, at(blue, 0, 0));
        assertEquals(1, beans.size());
        // nor is it left armed: with a picture added, a tap on blue, still selected, deletes nothing
        canvas.setBeans(Arrays.asList(new BitmapBean()), Arrays.asList(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        tap(activity, center(blue));
        assertEquals(2, beans.size());
    }

    @Test
    public void barsSetBackgroundColourOrPictureAndTheBorder() throws Exception {
        FreeStyleActivity activity = open("DCIM/Camera/IMG_01.png", "DCIM/Camera/IMG_05.png");
        FreeStyleContainerView canvas = canvas(activity);
        PointF empty = emptyPoint(canvas);
        assertEquals(Color.WHITE, pixel(activity, empty));

        GalleryTest.tap(activity, R.id.freestyle_background_tab);
        ((ViewGroup) activity.findViewById(R.id.background_bar_colors)).getChildAt(1).performClick();
        assertEquals(Color.BLACK, pixel(activity, empty));

        // a picture from the gallery fills the background
        GalleryTest.tap(activity, R.id.background_bar_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.intent.action.GET_CONTENT", pick.intent.getAction());
        GalleryActivity gallery = gallery(pick.intent);
        GalleryTest.cell(GalleryTest.photos(gallery), "IMG_04.png").performClick();
        returnResult(activity, pick, gallery);
        assertEquals(GREEN, pixel(activity, empty));

        // a border as wide as half the largest, in red, around each picture
        GalleryTest.tap(activity, R.id.freestyle_border_tab);
        ((SeekBar) activity.findViewById(R.id.freestyle_border_width)).setProgress(50);
        ((ViewGroup) activity.findViewById(R.id.freestyle_border_colors)).getChildAt(2).performClick();
        assertTrue(canvas.isBorderEnabled());
        ContainerElement top = canvas.getBeans().getLast();
        PointF outside = turn(at(top, 0.5f, 1), center(top), 1 + 4 / (top.getBound().height() / 2), 0);
        assertEquals(0xFFF44336, pixel(activity, outside));
    }

    @Test
    public void cellMenuTurnsFlipsAndReplacesTheSelectedPicture() throws Exception {
        FreeStyleActivity activity = open(halfPicture(), "DCIM/Camera/IMG_05.png");
        FreeStyleContainerView canvas = canvas(activity);
        ContainerElement half = canvas.getBeans().get(0);
        tap(activity, own(canvas, half));
        // the left quarter is red, the right one blue; mirrored they swap
        assertEquals(RED, pixel(activity, at(half, 0.25f, 0.5f)));
        GalleryTest.tap(activity, R.id.mirror_layout);
        AppRunner.settle(300);
        assertEquals(-1f, half.getScaleX(), 0);
        assertEquals(BLUE, pixel(activity, at(half, 0.25f, 0.5f)));
        GalleryTest.tap(activity, R.id.flip_layout);
        float rotation = half.getRotation();
        GalleryTest.tap(activity, R.id.rotate_layout);
        AppRunner.settle(300);
        assertEquals(-1f, half.getScaleY(), 0);
        assertEquals(rotation + 90, half.getRotation(), 0.01f);

        // replace from the gallery's change-for-freestyle mode: the picture takes IMG_04's place and aspect
        PointF middle = center(half);
        GalleryTest.tap(activity, R.id.replace_layout);
        ShadowActivity.IntentForResult change = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(change.intent.getBooleanExtra("com.melbera.camera.extra.EXTRA_SUPPORT_GIF", false));
        GalleryActivity gallery = gallery(change.intent);
        assertTrue(gallery.isChangeForFreestyle());
        GalleryTest.cell(GalleryTest.photos(gallery), "IMG_04.png").performClick();
        returnResult(activity, change, gallery);
        assertTrue(((BitmapModule) half).getBitmapBean().path.endsWith("IMG_04.png"));
        assertEquals(half.getBound().width(), half.getBound().height(), 0.5f);
        assertEquals(middle.x, center(half).x, 0.5f);
        assertEquals(GREEN, pixel(activity, center(half)));

        // the screen's release while a flip still runs stops the flip with the rest
        tap(activity, own(canvas, half));
        activity.findViewById(R.id.mirror_layout).performClick();
        canvas.releaseAll();
        AppRunner.settle(300);
        assertTrue(canvas.getBeans().isEmpty());
    }

    @Test
    public void filtersGoToAllPicturesOrToTheSelectedOneAndAddBringsMore() throws Exception {
        FreeStyleActivity activity = open("DCIM/Camera/IMG_01.png", "DCIM/Camera/IMG_05.png");
        FreeStyleContainerView canvas = canvas(activity);
        ContainerElement red = canvas.getBeans().get(0), blue = canvas.getBeans().get(1);

        // the filter bar's first filter goes over all pictures
        GalleryTest.tap(activity, R.id.freestyle_filter_tab);
        ViewGroup categories = (ViewGroup) activity.findViewById(R.id.filter_bar_categories);
        categories.getChildAt(1).performClick();
        ((ViewGroup) activity.findViewById(R.id.filter_bar_filters)).getChildAt(0).performClick();
        idle(activity);
        int filteredRed = pixel(activity, own(canvas, red));
        assertTrue(filteredRed != RED && pixel(activity, own(canvas, blue)) != BLUE);

        // the selected picture's menu opens the bar for it alone: the original comes back on blue only
        GalleryTest.tap(activity, R.id.freestyle_filter_tab);
        tap(activity, own(canvas, blue));
        GalleryTest.tap(activity, R.id.filter_layout);
        categories.getChildAt(0).performClick();
        idle(activity);
        assertEquals(BLUE, pixel(activity, own(canvas, blue)));
        assertEquals(filteredRed, pixel(activity, own(canvas, red)));

        // add two pictures from the gallery's add-for-freestyle mode: 13 more at most, 4 GIFs
        GalleryTest.tap(activity, R.id.freestyle_add_tab);
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(13, add.intent.getIntExtra("com.melbera.camera.extra.IMAGE_NUM", 0));
        assertEquals(4, add.intent.getIntExtra("com.melbera.camera.extra.EXTRA_SUPPORT_GIF_COUNT", 0));
        GalleryActivity gallery = gallery(add.intent);
        GalleryTest.cell(GalleryTest.photos(gallery), "IMG_04.png").performClick();
        GalleryTest.cell(GalleryTest.photos(gallery), "IMG_02.png").performClick();
        GalleryTest.tap(gallery, R.id.select_next);
        returnResult(activity, add, gallery);
        List<ContainerElement> beans = canvas.getBeans();
        assertEquals(4, beans.size());
        // blue, still selected, is drawn on top until a tap elsewhere
        tap(activity, emptyPoint(canvas));
        assertInside(canvas.getContentRectOfScreen(), beans);
        assertEquals(GREEN, pixel(activity, own(canvas, beans.get(2))));
        assertEquals(ORANGE, pixel(activity, own(canvas, beans.get(3))));
    }

    /**
     * The run: freestyle from the gallery with three pictures; one moved, scaled and turned,
     * another deleted, a colour background; the saved JPEG shows the canvas as on screen, flips and
     * filters included.
     */
    @Test
    public void savedJpegShowsTheCanvasAsOnScreen() throws Exception {
        halfPicture();
        GalleryActivity.startSelectToFreestyleFrom(caller, "home");
        GalleryActivity gallery = gallery(shadowOf(caller).getNextStartedActivity());
        for (String name : new String[]{"IMG_01.png", "half.png", "IMG_02.png"}) {
            GalleryTest.cell(GalleryTest.photos(gallery), name).performClick();
        }
        GalleryTest.tap(gallery, R.id.select_next);
        FreeStyleActivity activity = Robolectric.buildActivity(FreeStyleActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        idle(activity);
        FreeStyleContainerView canvas = canvas(activity);
        List<ContainerElement> beans = canvas.getBeans();
        ContainerElement red = beans.get(0), half = beans.get(1), orange = beans.get(2);

        // red: moved, scaled and turned, and filtered alone
        tap(activity, own(canvas, red));
        drag(activity, center(red), new PointF(center(red).x + 15, center(red).y + 25));
        drag(activity, at(red, 1, 1), turn(at(red, 1, 1), center(red), 0.8f, 30));
        GalleryTest.tap(activity, R.id.filter_layout);
        ((ViewGroup) activity.findViewById(R.id.filter_bar_categories)).getChildAt(1).performClick();
        ((ViewGroup) activity.findViewById(R.id.filter_bar_filters)).getChildAt(0).performClick();
        idle(activity);
        GalleryTest.tap(activity, R.id.freestyle_filter_tab);
        // orange deleted, half mirrored, a black background
        tap(activity, own(canvas, orange));
        tap(activity, at(orange, 0, 0));
        assertEquals(2, beans.size());
        tap(activity, own(canvas, half));
        GalleryTest.tap(activity, R.id.mirror_layout);
        GalleryTest.tap(activity, R.id.freestyle_background_tab);
        ((ViewGroup) activity.findViewById(R.id.background_bar_colors)).getChildAt(1).performClick();
        tap(activity, emptyPoint(canvas));
        assertTrue(activity.findViewById(R.id.save).isEnabled());

        // the save folder is a preference, which an earlier test of this JVM may have filled
        List<File> before = jpegs();
        GalleryTest.tap(activity, R.id.save);
        idle(activity);
        List<File> saved = jpegs();
        saved.removeAll(before);
        assertEquals(1, saved.size());
        Bitmap jpeg = BitmapFactory.decodeFile(saved.get(0).getPath());
        RectF bound = canvas.getContentRectOfScreen();
        assertEquals(1f, jpeg.getWidth() / (float) jpeg.getHeight(), 0.01f);
        float scale = jpeg.getWidth() / bound.width();
        Bitmap screen = shot(activity);
        // every point of the bound away from an edge has the colour the screen shows there
        int compared = 0;
        for (float y = bound.top + 2; y < bound.bottom - 2; y += 4) {
            for (float x = bound.left + 2; x < bound.right - 2; x += 4) {
                int shown = screen.getPixel((int) x, (int) y);
                if (shown == screen.getPixel((int) x - 2, (int) y - 2) && shown == screen.getPixel((int) x + 2, (int) y + 2)) {
                    int exported = jpeg.getPixel((int) ((x - bound.left) * scale), (int) ((y - bound.top) * scale));
                    assertTrue(String.format("%.0f,%.0f: %08x on screen, %08x saved", x, y, shown, exported), near(shown, exported));
                    compared++;
                }
            }
        }
        assertTrue(compared > 2000);
        assertEquals(Color.BLACK, pixel(activity, emptyPoint(canvas)));
        assertTrue(pixel(activity, own(canvas, red)) != RED);
        assertEquals(BLUE, pixel(activity, at(half, 0.25f, 0.5f)));

        // saved: the button waits for the next edit, which a drag is; the gallery behind closes
        assertFalse(activity.findViewById(R.id.save).isEnabled());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        drag(activity, center(half), new PointF(center(half).x + 30, center(half).y));
        assertTrue(activity.findViewById(R.id.save).isEnabled());
    }

    private FreeStyleActivity open(String... paths) throws Exception {
        ArrayList<BitmapBean> beans = new ArrayList<>();
        for (String path : paths) {
            BitmapBean bean = new BitmapBean();
            bean.path = new File(Environment.getExternalStorageDirectory(), path).getPath();
            beans.add(bean);
        }
        FreeStyleActivity.startForResult(caller, beans, 106, "home");
        FreeStyleActivity activity = Robolectric.buildActivity(FreeStyleActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        idle(activity);
        return activity;
    }

    /** A picture red on its left half and blue on its right one, the newest of the provider's camera folder. */
    private static String halfPicture() throws Exception {
        Bitmap half = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        half.eraseColor(BLUE);
        Paint red = new Paint();
        red.setColor(RED);
        new Canvas(half).drawRect(0, 0, 40, 60, red);
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/half.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            half.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "DCIM/Camera/half.png";
    }

    private static GalleryActivity gallery(Intent intent) throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        AppRunner.settle(1500);
        return gallery;
    }

    private static void returnResult(Activity activity, ShadowActivity.IntentForResult request, Activity from) throws Exception {
        assertTrue(from.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle(activity);
    }

    /** Runs the main looper until the screen's background work (loading, filtering, saving) is done. */
    private static void idle(Activity activity) throws Exception {
        AppRunner.settle(200);
        for (int i = 0; i < 300 && activity.findViewById(R.id.loading_progress).getVisibility() == View.VISIBLE; i++) {
            AppRunner.settle(100);
        }
    }

    private static FreeStyleContainerView canvas(Activity activity) {
        return (FreeStyleContainerView) activity.findViewById(R.id.free_style_layout);
    }

    private static Bitmap shot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        return bm;
    }

    private static int pixel(Activity activity, PointF p) {
        return shot(activity).getPixel(Math.round(p.x), Math.round(p.y));
    }

    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
                && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
    }

    /** The point at (fx, fy) of the element's rect, turned with it. */
    private static PointF at(ContainerElement element, float fx, float fy) {
        RectF r = element.getBound();
        float[] p = {r.left + fx * r.width(), r.top + fy * r.height()};
        Matrix turn = new Matrix();
        turn.setRotate(element.getRotation(), r.centerX(), r.centerY());
        turn.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    private static PointF center(ContainerElement element) {
        return at(element, 0.5f, 0.5f);
    }

    /** The four corners as drawn, x and y in turn. */
    private static float[] corners(ContainerElement element) {
        float[] c = new float[8];
        for (int i = 0; i < 4; i++) {
            PointF p = at(element, i == 1 || i == 2 ? 1 : 0, i >= 2 ? 1 : 0);
            c[2 * i] = p.x;
            c[2 * i + 1] = p.y;
        }
        return c;
    }

    private static void assertInside(RectF bound, List<ContainerElement> elements) {
        for (ContainerElement element : elements) {
            float[] c = corners(element);
            for (int i = 0; i < 8; i += 2) {
                assertTrue(element.getBound() + " out of " + bound, bound.contains(c[i], c[i + 1]));
            }
        }
    }

    private static boolean contains(ContainerElement element, PointF p) {
        float[] q = {p.x, p.y};
        element.getMatrix().mapPoints(q);
        return element.getBound().contains(q[0], q[1]);
    }

    /** A point of element that no picture above it covers. */
    private static PointF own(FreeStyleContainerView canvas, ContainerElement element) {
        List<ContainerElement> beans = canvas.getBeans();
        float[] fractions = {0.5f, 0.3f, 0.7f, 0.15f, 0.85f};
        for (float fy : fractions) {
            for (float fx : fractions) {
                PointF p = at(element, fx, fy);
                boolean covered = false;
                for (ContainerElement above : beans.subList(beans.indexOf(element) + 1, beans.size())) {
                    covered |= contains(above, p);
                }
                if (!covered) {
                    return p;
                }
            }
        }
        throw new AssertionError("covered");
    }

    /** A point where a and b overlap, and no other picture. */
    private static PointF overlap(FreeStyleContainerView canvas, ContainerElement a, ContainerElement b) {
        for (float t = 0; t <= 1; t += 0.02f) {
            PointF p = new PointF(center(a).x + (center(b).x - center(a).x) * t, center(a).y + (center(b).y - center(a).y) * t);
            int in = 0;
            for (ContainerElement each : canvas.getBeans()) {
                in += contains(each, p) ? 1 : 0;
            }
            if (contains(a, p) && contains(b, p) && in == 2) {
                return p;
            }
        }
        throw new AssertionError("no overlap");
    }

    /** A point of the bound that no picture covers. */
    private static PointF emptyPoint(FreeStyleContainerView canvas) {
        RectF bound = canvas.getContentRectOfScreen();
        for (float y = bound.top + 3; y < bound.bottom; y += 4) {
            for (float x = bound.left + 3; x < bound.right; x += 4) {
                PointF p = new PointF(x, y);
                boolean covered = false;
                for (ContainerElement element : canvas.getBeans()) {
                    RectF r = element.getBound();
                    r.inset(-30, -30);
                    float[] q = {x, y};
                    element.getMatrix().mapPoints(q);
                    covered |= r.contains(q[0], q[1]);
                }
                if (!covered) {
                    return p;
                }
            }
        }
        throw new AssertionError("no empty point");
    }

    private static float distance(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }

    /** p scaled by factor and turned by degrees about o. */
    private static PointF turn(PointF p, PointF o, float factor, float degrees) {
        double a = Math.toRadians(degrees);
        float dx = (p.x - o.x) * factor, dy = (p.y - o.y) * factor;
        return new PointF(o.x + (float) (dx * Math.cos(a) - dy * Math.sin(a)), o.y + (float) (dx * Math.sin(a) + dy * Math.cos(a)));
    }

    private static void tap(Activity activity, PointF p) throws Exception {
        drag(activity, p, p);
    }

    /** One finger from a to b, in a few steps. */
    private static void drag(Activity activity, PointF a, PointF b) throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.x, a.y, 0));
        for (int i = 1; i <= 4 && !a.equals(b); i++) {
            touch(activity, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, a.x + (b.x - a.x) * i / 4, a.y + (b.y - a.y) * i / 4, 0));
        }
        touch(activity, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, b.x, b.y, 0));
        AppRunner.settle(300);
    }

    /** Two fingers r apart from o on either side, spread by factor and turned by degrees. */
    private static void pinch(Activity activity, PointF o, float r, float factor, float degrees) throws Exception {
        long t = SystemClock.uptimeMillis();
        PointF[] start = {new PointF(o.x - r, o.y), new PointF(o.x + r, o.y)};
        touch(activity, fingers(t, t, MotionEvent.ACTION_DOWN, start[0]));
        touch(activity, fingers(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), start));
        for (int i = 1; i <= 4; i++) {
            float f = 1 + (factor - 1) * i / 4, d = degrees * i / 4;
            touch(activity, fingers(t, t + i * 10, MotionEvent.ACTION_MOVE, turn(start[0], o, f, d), turn(start[1], o, f, d)));
        }
        PointF[] end = {turn(start[0], o, factor, degrees), turn(start[1], o, factor, degrees)};
        touch(activity, fingers(t, t + 50, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), end));
        touch(activity, fingers(t, t + 60, MotionEvent.ACTION_UP, end[0]));
        AppRunner.settle(300);
    }

    private static MotionEvent fingers(long down, long time, int action, PointF... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i].x;
            coords[i].y = points[i].y;
        }
        return MotionEvent.obtain(down, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void touch(Activity activity, MotionEvent event) {
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static List<File> jpegs() {
        File[] files = new File(MediaFileUtils.getSavePath()).listFiles((dir, name) -> name.endsWith(".jpg"));
        return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    }
}
