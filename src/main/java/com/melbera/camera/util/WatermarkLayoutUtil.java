package com.melbera.camera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melbera.camera.ui.image.watermark.Watermark;
import com.melbera.camera.ui.image.watermark.WatermarkHelper;

/**
 * Places the chosen watermark on a picture and draws it: at the bottom right, 30% of the
 * picture's width wide, 3% of its width from the edges.
 */
public class WatermarkLayoutUtil {

    private static final float WIDTH_RATIO = 0.3f;
    private static final float MARGIN_RATIO = 0.03f;

    /**
     * The watermark's rectangle inside the content rectangle; empty for the "none" watermark.
     */
    public static RectF computeLayout(Context context, RectF contentRect, Watermark watermark) {
        if (watermark == null || watermark.isNone()) {
            return new RectF();
        }
        return layout(contentRect, watermark.getBitmap(context));
    }

    /** The rectangle of a watermark of that picture inside the content rectangle. */
    private static RectF layout(RectF contentRect, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0) {
            return new RectF();
        }
        float width = contentRect.width() * WIDTH_RATIO;
        float height = width * bitmap.getHeight() / bitmap.getWidth();
        float margin = contentRect.width() * MARGIN_RATIO;
        float right = contentRect.right - margin;
        float bottom = contentRect.bottom - margin;
        return new RectF(right - width, bottom - height, right, bottom);
    }

    /**
     * Draws the helper's chosen watermark onto the whole canvas of a saved picture.
     */
    public static void drawWatermark(Context context, Canvas canvas, WatermarkHelper helper) {
        Watermark selected = helper.getSelected();
        if (helper.isNoneWatermark(selected)) {
            return;
        }
        Bitmap bitmap = helper.getWatermarkBitmap(selected);
        if (bitmap == null) {
            return;
        }
        RectF dst = layout(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), bitmap);
        canvas.drawBitmap(bitmap, null, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }
}
