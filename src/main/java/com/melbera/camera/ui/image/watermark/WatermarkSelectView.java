package com.melbera.camera.ui.image.watermark;

import android.content.Context;
import android.widget.ImageView;

/**
 * A watermark's thumbnail in the watermark bar; shown selected while it is the chosen watermark.
 */
public class WatermarkSelectView extends ImageView {

    public WatermarkSelectView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void bindHelper(WatermarkHelper helper, Watermark watermark) {
        setSelected(helper.getSelected() == watermark);
    }

    @Override
    public boolean performClick() {
        if (getParent() instanceof WatermarkLinearLayout) {
            ((WatermarkLinearLayout) getParent()).setSelectView(this);
        }
        return super.performClick();
    }
}
