package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * The filter bar of one cell (the cell menu's filter button).
 */
public class CollageFilterBarView extends LinearLayout {

    public CollageFilterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bar's background colour and its text colour.
     */
    public void setColors(int backgroundColor, int textColor) {
        setBackgroundColor(backgroundColor);
    }

    public void release() {
    }

    public void setSourceBitmap(int index, Bitmap bitmap) {
        throw new UnsupportedOperationException("issue 7: filter of one cell");
    }

    public Bitmap getSourceBitmap() {
        throw new UnsupportedOperationException("issue 7: filter of one cell");
    }

    public Bitmap getCurrentBitmap() {
        throw new UnsupportedOperationException("issue 7: filter of one cell");
    }

    public void setBarVisibility(int visibility, Animation animation) {
        throw new UnsupportedOperationException("issue 7: filter of one cell");
    }
}
