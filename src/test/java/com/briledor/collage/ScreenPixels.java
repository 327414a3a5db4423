package com.briledor.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melbera.camera.R;
import com.melbera.camera.model.BitmapBean;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Where views stand in the window, touches there and the colours a saved screen shows, and the test
 * pictures handed to the editors, for the editor tests.
 */
final class ScreenPixels {

    private ScreenPixels() {
    }

    static int left(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[0];
    }

    static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    static int right(View view) {
        return left(view) + view.getWidth();
    }

    static int bottom(View view) {
        return top(view) + view.getHeight();
    }

    static float[] centre(View view) {
        return new float[]{left(view) + view.getWidth() / 2f, top(view) + view.getHeight() / 2f};
    }

    static int pixel(Bitmap screen, View view, float fx, float fy) {
        return screen.getPixel((int) (left(view) + fx * view.getWidth()), (int) (top(view) + fy * view.getHeight()));
    }

    /** One finger's touch event at (x, y) of the window, sent to the decor view. */
    static void touch(Activity activity, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A finger put down at from and held past the long press, then moved in ten steps to x at the
     * same height, the main looper running between; it is not let go.
     */
    static void holdAndDrag(Activity activity, long down, float[] from, float x) {
        touch(activity, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        for (int step = 1; step <= 10; step++) {
            touch(activity, down, MotionEvent.ACTION_MOVE, from[0] + (x - from[0]) * step / 10, from[1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A one-finger tap at a point of the window, then the main looper runs for settle ms. */
    static void tap(Activity activity, float[] at, long settle) throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(activity, down, MotionEvent.ACTION_UP, at[0], at[1]);
        AppRunner.settle(settle);
    }

    static void tap(Activity activity, View view, long settle) throws Exception {
        tap(activity, centre(view), settle);
    }

    /** Taps the editor's Save and waits for the screen it starts, at most the given tries of 100 ms. */
    static Intent saveForShare(Activity editor, int tries) throws Exception {
        editor.findViewById(R.id.save).performClick();
        Intent share = null;
        for (int i = 0; i < tries && share == null; i++) {
            AppRunner.settle(100);
            share = shadowOf(editor).getNextStartedActivity();
        }
        assertNotNull(share);
        return share;
    }

    static Bitmap screen(Activity activity, String name) throws Exception {
        return BitmapFactory.decodeFile(AppRunner.save(activity, name).getPath());
    }

    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 40
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 40;
    }

    static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected #%08x, was #%08x", expected, actual), near(expected, actual));
    }

    /** A 300 x 300 picture: one colour fills it, four colours are its quarters (left to right, top to bottom). */
    static Bitmap quarters(int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i % colors.length]);
            canvas.drawRect(i % 2 * 150, i / 2 * 150, i % 2 * 150 + 150, i / 2 * 150 + 150, paint);
        }
        return bitmap;
    }

    /** The picture written to name.png in the app's files, as the gallery hands a picture on. */
    static BitmapBean png(String name, Bitmap picture) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bean(file);
    }

    static BitmapBean bean(File file) {
        BitmapBean bean = new BitmapBean();
        bean.path = file.getPath();
        bean.uri = Uri.fromFile(file);
        return bean;
    }
}
