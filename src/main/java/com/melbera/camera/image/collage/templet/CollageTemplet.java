package com.melbera.camera.image.collage.templet;

import android.graphics.RectF;

/**
 * The cells of a collage as fractions (0..1) of its content rect, in drawing order.
 */
public class CollageTemplet {
    protected final RectF[] rects;

    public CollageTemplet(RectF[] rects) {
        this.rects = rects;
    }

    public int getSize() {
        return rects.length;
    }

    public RectF getRect(int index) {
        return rects[index];
    }
}
