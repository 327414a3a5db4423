package com.melbera.camera.util;

import android.graphics.RectF;
import android.view.View;

/**
 * A view's rectangle in its parent or on the screen.
 */
public class ViewRectUtil {

    /**
     * The view's bounds in its parent's coordinates.
     */
    public static RectF getViewRect(View view) {
        return new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * The view's bounds in screen coordinates.
     */
    public static RectF getRectOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
