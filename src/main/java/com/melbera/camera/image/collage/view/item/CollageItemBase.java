package com.melbera.camera.image.collage.view.item;

import android.graphics.Bitmap;
import android.view.MotionEvent;

/**
 * The touch side of a collage cell: the layout hands each gesture of its GestureHelper to the
 * cell under the finger, in the cell's own coordinates.
 */
public interface CollageItemBase {
    boolean isTouched();

    boolean onDown(float x, float y);

    boolean isInited(float x, float y);

    boolean onPressHold(float x, float y);

    /**
     * Pans the picture; distanceX/Y are the finger's move taken as last minus now.
     */
    boolean onMove(float fromX, float fromY, float distanceX, float distanceY, float velocityX, float velocityY);

    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    boolean onDragStart(float x, float y);

    boolean onScale(float x, float y, float scaleFactor);

    void onDragEnd();

    boolean canScale();

    boolean onRotateBy(float rotation);

    void onResetGesture();

    void onFlingEnd(float x, float y);

    /**
     * The finger left the cell's picture at (x, y).
     */
    void onScrollEnd(float x, float y);

    void onLongPressEnd(float x, float y);

    /**
     * The frame a playing GIF shows now.
     */
    void setCurrentBitmap(Bitmap bitmap);
}
