package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.RectF;

/**
 * The border drawn over a touched cell; its owner places it over the cell rect.
 */
public class BorderView extends MagazineTempletView {

    public BorderView(Context context, RectF rect) {
        super(context, null);
        setShow(true);
    }
}
