package com.melbera.camera.camera;

import android.graphics.RectF;

/**
 * What a collage preview draws: the layout's cells and the ratio it is shown at.
 */
public interface CollageHost {

    float getRatio();

    interface CollageLayout {
        RectF[] getCells();

        RectF getCellRect(int index);

        int getCurrentIndex();
    }
}
