/*
 * Filters touch events before ViewPager sees them: with scrolling off every event is refused, and
 * with edge drags off a down inside the strip at either side is refused. A page change with a
 * custom duration is a fake drag driven by a ValueAnimator, ending with a non-smooth
 * setCurrentItem that settles on the exact page. setOnPageListener keeps one listener registered
 * at a time.
 */
package com.melbera.camera.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ox.component.utils.DensityUtils;

/**
 * ViewPager whose swiping can be turned off (setEnableScroll) and whose edge drags can be left to
 * the views beside it (setEdgesDragEnable). Pages can still be changed in code with scrollToPage.
 */
public class SwipeViewPager extends ViewPager {
    /** Width of the strip at each side where a drag counts as an edge drag. */
    private static final float EDGE_WIDTH_DP = 20f;
    /** Duration of a page change with speed factor 1. */
    private static final long PAGE_DURATION = 250;

    private boolean enableScroll = true;
    private boolean edgesDragEnable = true;
    private OnPageListener pageListener;

    public interface OnPageListener extends ViewPager.OnPageChangeListener {
    }

    public static class SimpleOnPageListener extends ViewPager.SimpleOnPageChangeListener implements OnPageListener {
    }

    public SwipeViewPager(Context context) {
        super(context);
    }

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPageListener(OnPageListener listener) {
        // Removing the previous listener first keeps repeated calls from stacking listeners on the
        // pager.
        if (pageListener != null) {
            removeOnPageChangeListener(pageListener);
        }
        pageListener = listener;
        if (listener != null) {
            addOnPageChangeListener(listener);
        }
    }

    public void setEnableScroll(boolean enable) {
        enableScroll = enable;
    }

    public void setEdgesDragEnable(boolean enable) {
        edgesDragEnable = enable;
    }

    public void scrollToPage(int page, boolean smooth) {
        setCurrentItem(page, smooth);
    }

    /**
     * Moves to the page; when smooth, the move takes the normal page duration times
     * durationFactor.
     */
    public void scrollToPage(final int page, boolean smooth, float durationFactor) {
        // With no adapter, no width yet, or a fake drag already running, the plain setCurrentItem
        // path is used instead.
        if (!smooth || getAdapter() == null || getWidth() == 0 || isFakeDragging()) {
            setCurrentItem(page, smooth);
            return;
        }
        // A positive distance drags the content right, towards earlier pages: width 1080 moving
        // from page 3 to page 1 gives 2160 px.
        final int distance = (getCurrentItem() - page) * getWidth();
        if (distance == 0) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(0, distance);
        animator.setDuration((long) (PAGE_DURATION * durationFactor));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Pixels already fed to fakeDragBy; each frame passes only the step since the previous
            // frame.
            private int dragged;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // If the fake drag has already ended, frames only advance the counter.
                if (isFakeDragging()) {
                    fakeDragBy(value - dragged);
                }
                dragged = value;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isFakeDragging()) {
                    endFakeDrag();
                }
                // The drag may stop between pages, so the page is set without animation once the
                // animator ends.
                setCurrentItem(page, false);
            }
        });
        if (beginFakeDrag()) {
            animator.start();
        } else {
            // If a fake drag cannot begin, for example while the user is dragging, a normal smooth
            // change is used.
            setCurrentItem(page, true);
        }
    }

    private boolean isEdgeTouch(MotionEvent ev) {
        float edge = DensityUtils.dp2px(EDGE_WIDTH_DP);
        return ev.getX() < edge || ev.getX() > getWidth() - edge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableScroll) {
            return false;
        }
        // Only the down event is tested; refusing to intercept it leaves the touch with the child
        // views.
        if (!edgesDragEnable && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isEdgeTouch(ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enableScroll) {
            return false;
        }
        // Returning false for the down means the pager does not receive the rest of that gesture.
        if (!edgesDragEnable && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isEdgeTouch(ev)) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
