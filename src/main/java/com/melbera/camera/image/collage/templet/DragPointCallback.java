package com.melbera.camera.image.collage.templet;

/**
 * Receives the offset of a picked drag point from the touch.
 */
public interface DragPointCallback {
    void onDragOffset(float dx, float dy);
}
