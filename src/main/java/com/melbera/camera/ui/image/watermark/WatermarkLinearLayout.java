/*
 * Keeps one thumbnail of the row selected: a WatermarkSelectView's click hands itself to
 * setSelectView, which clears the previous view's selected state and marks the new one.
 */
package com.melbera.camera.ui.image.watermark;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of watermark thumbnails; one of them is shown selected.
 */
public class WatermarkLinearLayout extends LinearLayout {

    private WatermarkSelectView selectView;

    public WatermarkLinearLayout(Context context) {
        super(context);
    }

    public WatermarkLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * view must not be null, as it is dereferenced; passing the current view again deselects then
     * reselects it, so it stays selected.
     */
    public void setSelectView(WatermarkSelectView view) {
        if (selectView != null) {
            selectView.setSelected(false);
        }
        selectView = view;
        view.setSelected(true);
    }
}
