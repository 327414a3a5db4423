package com.melbera.camera.ui.stash.container.module;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * One element of a container: a sticker, a text or a GIF overlay of the editor's ContainerView, or
 * a picture of the freestyle canvas. Positions are in the owner's content coordinates; every
 * RectF returned is a new copy. The handle rects are in the element's unrotated frame, into which
 * getMatrix() maps a point of the content.
 */
public interface ContainerElement {

    /** A picture of the freestyle canvas; filters apply to it. */
    int TYPE_BITMAP = 1;
    /** A text; it has no edge handles. */
    int TYPE_TEXT = 2;
    /** A still image sticker. */
    int TYPE_STICKER = 3;
    /** An animated (GIF) element. */
    int TYPE_GIF = 5;

    int getType();

    RectF getBound();

    RectF getPositionRect();

    RectF getLeftHandleRect();

    RectF getRightHandleRect();

    RectF getTopHandleRect();

    RectF getBottomHandleRect();

    RectF getRotateHandleRect();

    RectF getCloseHandleRect();

    /** Maps a point of the content into the element's unrotated frame. */
    Matrix getMatrix();

    float getRotation();

    void setRotation(float degrees);

    /** Horizontal flip factor: 1 as placed, -1 mirrored. */
    float getScaleX();

    /** Vertical flip factor: 1 as placed, -1 mirrored. */
    float getScaleY();

    /** One step of a flip animation: the flip factor of that axis becomes value (1 to -1). */
    void animateFlip(boolean horizontal, float value);

    void setSelected(boolean selected);

    void rotate(float degrees);

    void scale(float factor);

    void translate(float dx, float dy);

    /** The corner handle moved from (x0, y0) to (x1, y1): scale and turn about the centre. */
    void scaleByCorner(float x0, float y0, float x1, float y1);

    void dragLeft(float dx);

    void dragRight(float dx);

    void dragTop(float dy);

    void dragBottom(float dy);

    /** Moves the element so that its bound is start moved by (dx, dy). */
    void translateBy(RectF start, float dx, float dy);

    Bitmap getBitmap();

    void release();
}
