package com.melbera.camera.ui.collage.freestyle;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.melbera.camera.db.FilterBean;
import com.melbera.camera.model.FilterModel;

/**
 * A still picture on the freestyle canvas, with the filter its bitmap was made with.
 */
public class BitmapBean2 extends FilterModel {
    private Bitmap bitmap;
    private FilterBean filter;

    public BitmapBean2(RectF bound, float scale, Bitmap bitmap, ItemLayoutInfo layoutInfo) {
        this.bitmap = bitmap;
        place(bound, layoutInfo, aspectOf(bitmap));
    }

    private static float aspectOf(Bitmap bitmap) {
        return bitmap != null && bitmap.getHeight() > 0 ? bitmap.getWidth() / (float) bitmap.getHeight() : 1f;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Fits the rect to the aspect of a new bitmap, keeping its centre and width.
     */
    public void refreshBitmap() {
        float aspect = aspectOf(bitmap);
        float cx = positionRect.centerX();
        float cy = positionRect.centerY();
        float w = positionRect.width() / 2;
        float h = w / aspect;
        positionRect.set(cx - w, cy - h, cx + w, cy + h);
    }

    public void setFilter(FilterBean filter) {
        this.filter = filter;
    }

    public FilterBean getFilter() {
        return filter;
    }

    public void updateLayout(RectF bound, float scale, ItemLayoutInfo layoutInfo) {
        place(bound, layoutInfo, aspectOf(bitmap));
    }

    /**
     * A still that takes colour filters.
     */
    @Override
    public int getType() {
        return TYPE_BITMAP;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void release() {
        bitmap = null;
    }
}
