package com.briledor.collage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import static org.junit.Assert.assertTrue;

/** Where views stand in the window and the colours a saved screen shows there, for the editor tests. */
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
}
