/*
 * Turns raw touch events into up, down, left or right swipe callbacks. ACTION_DOWN arms tracking
 * and posts a delayed timeout message. If the press is still armed at ACTION_UP, the total
 * raw-coordinate travel and fling speed are checked against fixed thresholds, and at most one
 * listener method is called. readyToSwipe is false while a press is tracked, and true when idle,
 * timed out or canceled. onTouchEvent returns the listener's result, or false when no swipe fired.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.ox.component.utils.DensityUtils;

public class SwipeDetector {
    private static final String TAG = SwipeDetector.class.getSimpleName();
    /**
     * Read once from the platform defaults; added to tapTimeout, this sets when an armed press
     * expires.
     */
    private final static int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private final static int tapTimeout = ViewConfiguration.getTapTimeout();
    private VelocityTracker velocityTracker;
    /**
     * Raw screen coordinates, so travel is measured regardless of where the receiving view sits or
     * moves.
     */
    private float downX, downY, lastX, lastY;
    private boolean readyToSwipe = true;
    /**
     * Travel floors are in pixels, and the speed floors are compared against pixels per second.
     * The maxima cap the velocity the tracker computes.
     */
    private int minDistanceX, minVelocityX, maxVelocityX;
    private int minDistanceY, minVelocityY, maxVelocityY;
    private Context context;
    private OnSwipeListener listener;
    // A press held past the long-press timeout stops being tracked as a swipe
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            readyToSwipe = true;
        }
    };

    /**
     * Whatever boolean a method returns becomes the result of onTouchEvent for the releasing
     * event.
     */
    public interface OnSwipeListener {
        // 上滑
        boolean onSwipeUp();

        // 下滑
        boolean onSwipeDown();

        // 左滑
        boolean onSwipeLeft();

        // 右滑
        boolean onSwipeRight();
    }

    public SwipeDetector(Context context, OnSwipeListener listener) {
        this.listener = listener;
        init(context);
    }

    /**
     * Both axes get the same travel and speed floors, and the caps use the platform's scaled fling
     * limit.
     */
    private void init(Context context) {
        this.context = context;
        ViewConfiguration configuration = ViewConfiguration.get(this.context);
        minDistanceX = DensityUtils.dp2px(context, 15.0F);
        minVelocityX = DensityUtils.dp2px(context, 150.0F);
        maxVelocityX = configuration.getScaledMaximumFlingVelocity();
        minDistanceY = DensityUtils.dp2px(context, 15.0F);
        minVelocityY = DensityUtils.dp2px(context, 150.0F);
        maxVelocityY = configuration.getScaledMaximumFlingVelocity();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        boolean canceled = false;
        // Every event, DOWN included, is fed to the tracker first, so the velocity computed on UP
        // includes the release point. The tracker is re-created lazily here after each recycle.
        addMovement(ev);
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Dropping any pending timeout first stops a stale message from an earlier press
                // from disarming this one.
                timeoutHandler.removeMessages(0);
                readyToSwipe = false;
                downX = lastX = ev.getRawX();
                downY = lastY = ev.getRawY();
                long time = ev.getDownTime();
                // Measured from the event's down time on the uptime clock that
                // sendEmptyMessageAtTime uses. For example, with 500 + 100, a release more than
                // 600 ms after touch-down yields no swipe.
                timeoutHandler.sendEmptyMessageAtTime(0, time + longPressTimeout + tapTimeout);
                break;
            case MotionEvent.ACTION_UP:
                if (!readyToSwipe) {
                    readyToSwipe = true;
                    timeoutHandler.removeMessages(0);

                    lastX = ev.getRawX();
                    lastY = ev.getRawY();
                    int absDeltaX = Math.abs((int) (lastX - downX));
                    int absDeltaY = Math.abs((int) (lastY - downY));
                    int absVelocityX = computeVelocityX();
                    int absVelocityY = computeVelocityY();

                    // Horizontal is tested first and needs strictly more X than Y travel. For
                    // example, dx 80 and dy 20 with enough X speed fire right when lastX > downX.
                    // When dx equals dy, neither branch passes and nothing fires.
                    if (absDeltaX > minDistanceX && ((float) absDeltaX) > 1.0f * absDeltaY
                            && absVelocityX > minVelocityX) {
                        if (listener != null) {
                            canceled = lastX > downX ? listener.onSwipeRight() : listener.onSwipeLeft();
                        }
                        recycleVelocityTracker();
                    } else if (absDeltaY > minDistanceY
                            && ((float) absDeltaY) > 1.0f * absDeltaX
                            && absVelocityY > minVelocityY) {
                        if (listener != null) {
                            canceled = lastY > downY ? listener.onSwipeDown() : listener.onSwipeUp();
                        }
                        recycleVelocityTracker();
                    } else {
                        recycleVelocityTracker();
                    }
                } else {
                    // A release after a timeout or cancel still recycles the tracker, so the next
                    // press starts with a fresh one.
                    recycleVelocityTracker();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!readyToSwipe) {
                    float currentX = ev.getRawX();
                    float currentY = ev.getRawY();

                    int deltaX = (int) (currentX - lastX);
                    int deltaY = (int) (currentY - lastY);
                    int absDeltaX = Math.abs(deltaX);
                    int absDeltaY = Math.abs(deltaY);

                    if (absDeltaX < 0) {
                        readyToSwipe = true;
                        timeoutHandler.removeMessages(0);
                    }

                    // These follow the finger, but UP overwrites them with the release point
                    // before comparing against the down point.
                    lastX = ev.getRawX();
                    lastY = ev.getRawY();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Disarms without calling the listener; the next DOWN clears any timeout still
                // pending.
                readyToSwipe = true;
                break;
            default:
                break;
        }

        return canceled;
    }

    private void addMovement(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * A unit of 1000 yields pixels per second, clamped to the cap. Taking the absolute value drops
     * direction, which is taken from displacement instead.
     */
    private int computeVelocityX() {
        velocityTracker.computeCurrentVelocity(1000, maxVelocityX);
        return Math.abs((int) velocityTracker.getXVelocity());
    }

    private int computeVelocityY() {
        velocityTracker.computeCurrentVelocity(1000, maxVelocityY);
        return Math.abs((int) velocityTracker.getYVelocity());
    }
}
