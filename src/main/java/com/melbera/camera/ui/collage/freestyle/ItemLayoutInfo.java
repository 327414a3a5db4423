package com.melbera.camera.ui.collage.freestyle;

/**
 * Where one picture lies on the freestyle canvas: its centre as fractions of the bound, its width
 * as a fraction of the bound's shorter side, and its rotation in degrees.
 */
public class ItemLayoutInfo {
    public final float centerX;
    public final float centerY;
    public final float size;
    public final float rotation;

    public ItemLayoutInfo(float centerX, float centerY, float size, float rotation) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.size = size;
        this.rotation = rotation;
    }
}
