/*
 * Turns a touch point into a square region and maps it into another coordinate space.
 * computeCropRect sizes the square from the canvas, centres it on the touch and clamps it inside
 * the canvas. It then maps it through the given matrix and rounds the result with roundToRect.
 */
package com.melbera.camera.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class CropRectUtils {

    public static Rect computeCropRect(int touchX, int touchY, float sizeFactor, int canvasW, int canvasH,
                                       Matrix bitmapMatrix) {
        // Example: a 1080x1920 canvas, sizeFactor 1 and touch (50, 1000) give side 240. tempX -70
        // clamps to 0 and top is 880, so the square is (0, 880, 240, 1120) before mapping.
        int maxDimenEighth = getMaxDimensionEighth(canvasW, canvasH);
        int sizeEighth = (int) (maxDimenEighth * sizeFactor);
        int tempX = touchX - sizeEighth / 2;
        int left = clamp(tempX, 0, canvasW - sizeEighth);
        int tempY = touchY - sizeEighth / 2;
        int top = clamp(tempY, 0, canvasH - sizeEighth);
        RectF tempRect = new RectF(left, top, left + sizeEighth, top + sizeEighth);
        Rect vpportRect = new Rect();
        // mapRect rewrites tempRect in place, so the rounding reads the mapped coordinates.
        bitmapMatrix.mapRect(tempRect);
        roundToRect(tempRect, vpportRect);
        return vpportRect;
    }

    private static int getMaxDimensionEighth(int w, int h) {
        int result;
        if (w > h) { // Landscape
            result = w / 8;
        } else { // Portrait
            result = h / 8;
        }
        return result;
    }

    /**
     * max is tested first, so when min exceeds max the result is max, for example when the square
     * is wider than the canvas.
     */
    public static int clamp(int pos, int min, int max) {
        if (pos > max) {
            return max;
        } else if (pos < min) {
            return min;
        } else {
            return pos;
        }
    }

    public static void roundToRect(RectF srcRect, Rect dstRect) {
        dstRect.left = Math.round(srcRect.left);
        dstRect.top = Math.round(srcRect.top);
        dstRect.right = Math.round(srcRect.right);
        dstRect.bottom = Math.round(srcRect.bottom);
    }
}
