package com.melbera.camera.widget;

import android.graphics.Matrix;

/**
 * Scales video frames into a view the way ImageView scale types do.
 */
public class ScaleManager {

    public enum ScaleType {
        /**
         * The video keeps its size, centred; larger videos are cropped.
         */
        CENTER,
        /**
         * The whole video fits the view, centred, keeping its ratio.
         */
        FIT_CENTER
    }

    /**
     * The matrix a TextureView applies to a video that the view first stretches over its whole
     * size.
     */
    public static Matrix getScaleMatrix(ScaleType type, int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        Matrix matrix = new Matrix();
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return matrix;
        }
        float sx;
        float sy;
        if (type == ScaleType.FIT_CENTER) {
            float scale = Math.min(viewWidth / (float) videoWidth, viewHeight / (float) videoHeight);
            sx = videoWidth * scale / viewWidth;
            sy = videoHeight * scale / viewHeight;
        } else {
            sx = videoWidth / (float) viewWidth;
            sy = videoHeight / (float) viewHeight;
        }
        matrix.setScale(sx, sy, viewWidth / 2f, viewHeight / 2f);
        return matrix;
    }
}
