package com.melbera.camera.ui.image.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A watermark of the watermark bar: the image drawn on saved pictures and its thumbnail. The
 * "none" watermark has no image.
 */
public class Watermark {

    private final int imageResId;
    private final int demoResId;

    /** imageResId 0 makes the "none" watermark. */
    public Watermark(int imageResId, int demoResId) {
        this.imageResId = imageResId;
        this.demoResId = demoResId;
    }

    public boolean isNone() {
        return imageResId == 0;
    }

    /** The thumbnail shown in the bar. */
    public int getDemoResId() {
        return demoResId;
    }

    /** The image drawn on pictures, or null for the "none" watermark. */
    public Bitmap getBitmap(Context context) {
        return isNone() ? null : BitmapFactory.decodeResource(context.getResources(), imageResId);
    }
}
