package com.melbera.camera.image.collage.templet;

/**
 * A resize handle on a line between cells, in view coordinates.
 */
public class DragPoint {
    public enum Orientation {
        horizontal, vertical
    }

    public float x;
    public float y;
    public Orientation orientation;

    public DragPoint(float x, float y, Orientation orientation) {
        this.x = x;
        this.y = y;
        this.orientation = orientation;
    }
}
