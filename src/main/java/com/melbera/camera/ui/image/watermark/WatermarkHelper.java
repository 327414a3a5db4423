package com.melbera.camera.ui.image.watermark;

import android.content.Context;
import android.graphics.Bitmap;

import com.melbera.camera.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The watermarks offered ("none" first, then the bundled ones) and the chosen one, which is the
 * first bundled watermark until another is chosen. Decoded images are kept until release().
 */
public class WatermarkHelper {

    public interface Callback {
        void onWatermarkChanged();
    }

    private final Context context;
    private final List<Watermark> watermarks = new ArrayList<>();
    private final Map<Watermark, Bitmap> bitmaps = new HashMap<>();
    private Watermark selected;
    private Callback listener;

    public WatermarkHelper(Context context) {
        this.context = context.getApplicationContext();
        watermarks.add(new Watermark(0, R.drawable.watermark_none));
        watermarks.add(new Watermark(R.drawable.watermark_1, R.drawable.watermark_1));
        watermarks.add(new Watermark(R.drawable.watermark_2, R.drawable.watermark_2));
        watermarks.add(new Watermark(R.drawable.watermark_3, R.drawable.watermark_3));
        selected = watermarks.get(1);
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public List<Watermark> getWatermarks() {
        return watermarks;
    }

    public Watermark getSelected() {
        return selected;
    }

    public void select(Watermark watermark) {
        selected = watermark;
        if (listener != null) {
            listener.onWatermarkChanged();
        }
    }

    /** Whether a watermark other than "none" is chosen. */
    public boolean isEnabled() {
        return !isNoneWatermark(selected);
    }

    public boolean isNoneWatermark(Watermark watermark) {
        return watermark == null || watermark.isNone();
    }

    /** The image of watermark, or null for "none". */
    public Bitmap getWatermarkBitmap(Watermark watermark) {
        if (isNoneWatermark(watermark)) {
            return null;
        }
        Bitmap bitmap = bitmaps.get(watermark);
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = watermark.getBitmap(context);
            bitmaps.put(watermark, bitmap);
        }
        return bitmap;
    }

    /** Drops the decoded images (views still showing one keep it). */
    public void release() {
        bitmaps.clear();
    }
}
