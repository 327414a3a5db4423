/*
 * Feeds each touch event to Android's GestureDetector, for down, show-press, tap, long-press and
 * double-tap, and then to its own state machine for drags and two-finger scale and rotation.
 * ACTION_DOWN resets that state. A second pointer switches the gesture to multi-touch, where moves
 * report span ratios and angle changes. Otherwise moves report drags once the finger passes the
 * touch slop, or after a long press. Taps and long presses are suppressed once a gesture has gone
 * multi-touch.
 */
package com.melbera.camera.image.collage.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns touch events into taps, long presses, one-finger drags and two-finger scales and
 * rotations. Coordinates are the view's own.
 */
public class GestureHelper {

    public interface OnGestureListener {
        boolean onSingleTapUp(float x, float y);

        boolean onDown(float x, float y);

        boolean onShowPress(float x, float y);

        /**
         * x, y: the finger now; dx, dy: the move since the last call, taken as last minus now;
         * rawX, rawY: the finger on the screen.
         */
        boolean onDrag(float x, float y, float dx, float dy, float rawX, float rawY);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        boolean onDoubleTap(float x, float y);

        /**
         * factor: the change of the two-finger span since the last call, about (x, y).
         */
        boolean onScale(float x, float y, float factor);

        void onScaleEnd();

        boolean onScaleBegin();

        /**
         * degrees: whole degrees turned since the last call, counterclockwise on the screen.
         */
        boolean onRotate(float degrees);

        void onRotateEnd();

        void onPointerUp(float x, float y);

        void onUp(float x, float y);

        void onLongPress(float x, float y);
    }

    private final OnGestureListener listener;
    private final GestureDetector detector;
    private final int touchSlop;
    /**
     * A copy of the gesture's first event, passed as e1 to onScroll; it is recycled when the next
     * gesture begins.
     */
    private MotionEvent downEvent;
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private boolean longPressed;
    private boolean multiTouch;
    /**
     * lastSpan and lastAngle hold the previous two-finger distance and angle; pendingDegrees holds
     * the fraction of a degree not yet reported.
     */
    private float lastSpan, lastAngle, pendingDegrees;

    public GestureHelper(Context context, OnGestureListener l) {
        listener = l;
        // The distance in pixels, scaled for the display, that a finger must move before a drag
        // begins.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return listener.onDown(e.getX(), e.getY());
            }

            @Override
            public void onShowPress(MotionEvent e) {
                listener.onShowPress(e.getX(), e.getY());
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // multiTouch is reset only on ACTION_DOWN, so a pinch that ends quickly is not
                // taken for a tap.
                return !multiTouch && listener.onSingleTapUp(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // longPressed lets later moves report drags without first passing the slop.
                if (!multiTouch && !dragging) {
                    longPressed = true;
                    listener.onLongPress(e.getX(), e.getY());
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e.getX(), e.getY());
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, so its callbacks run before this method updates its
        // state for the same event.
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (downEvent != null) {
                    downEvent.recycle();
                }
                // Copied because the system reuses event objects after dispatch.
                downEvent = MotionEvent.obtain(event);
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                longPressed = false;
                multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second pointer sets the baselines; a third pointer leaves them as they
                // are.
                if (event.getPointerCount() == 2) {
                    multiTouch = true;
                    lastSpan = span(event);
                    lastAngle = angle(event);
                    pendingDegrees = 0;
                    listener.onScaleBegin();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch) {
                    if (event.getPointerCount() >= 2) {
                        float newSpan = span(event);
                        // Zero spans are skipped so the ratio never divides by zero; a span going
                        // from 100 to 120 gives a factor of 1.2.
                        if (lastSpan > 0 && newSpan > 0) {
                            listener.onScale((event.getX(0) + event.getX(1)) / 2,
                                    (event.getY(0) + event.getY(1)) / 2, newSpan / lastSpan);
                        }
                        lastSpan = newSpan;
                        float newAngle = angle(event);
                        float delta = lastAngle - newAngle;
                        // Wraps the change into -180..180; last 179 and new -179 give 358, which
                        // becomes -2.
                        if (delta > 180) {
                            delta -= 360;
                        } else if (delta < -180) {
                            delta += 360;
                        }
                        lastAngle = newAngle;
                        // Whole degrees are passed on; the remainder waits for the next move.
                        pendingDegrees += delta;
                        // The cast truncates toward zero: a pending 1.2 reports 1 and keeps 0.2,
                        // while -1.7 reports -1 and keeps -0.7.
                        int whole = (int) pendingDegrees;
                        if (whole != 0) {
                            pendingDegrees -= whole;
                            listener.onRotate(whole);
                        }
                    }
                    // Multi-touch moves never report drags, even after one of the two fingers has
                    // lifted.
                    break;
                }
                float x = event.getX();
                float y = event.getY();
                if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    dragging = true;
                }
                // After a long press the first drag delta is measured from the down point, because
                // lastX and lastY have not moved since then.
                if (dragging || longPressed) {
                    if (downEvent != null) {
                        listener.onScroll(downEvent, event, lastX - x, lastY - y);
                    }
                    // Deltas are last minus now, so a finger moving 10 pixels right gives dx =
                    // -10.
                    listener.onDrag(x, y, lastX - x, lastY - y, event.getRawX(), event.getRawY());
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                listener.onPointerUp(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
                // The lifting pointer is still counted at ACTION_POINTER_UP, so a count of 2 means
                // going from two fingers to one.
                if (multiTouch && event.getPointerCount() == 2) {
                    listener.onScaleEnd();
                    listener.onRotateEnd();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onUp(event.getX(), event.getY());
                // multiTouch is not cleared here; the next ACTION_DOWN does that.
                dragging = false;
                longPressed = false;
                break;
        }
        // Returning true consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float angle(MotionEvent event) {
        // Angle in degrees, between -180 and 180, of the line from pointer 1 to pointer 0, in view
        // coordinates where y grows downward.
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
    }
}
