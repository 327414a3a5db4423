/*
 * RecyclerView that intercepts a move only after it passes the touch slop along an axis its layout
 * manager can scroll, and that ignores children's requests to stop interception. Down events
 * record the tracked pointer and its start point, later moves are measured from that point, and
 * the base class still has the final say.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class EmbedRecyclerView extends RecyclerView {

    private int lastX;
    private int lastY;
    /**
     * Pixels a move must exceed before it can count as a scroll; kept in step with
     * setScrollingTouchSlop.
     */
    private int touchSlop;
    private int activePointerId = -1;

    public EmbedRecyclerView(Context context) {
        this(context, null);
    }

    public EmbedRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmbedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public void setScrollingTouchSlop(int slopConstant) {
        super.setScrollingTouchSlop(slopConstant);
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        // Other constants leave touchSlop unchanged here.
        switch (slopConstant) {
            case TOUCH_SLOP_DEFAULT:
                touchSlop = vc.getScaledTouchSlop();
                break;
            case TOUCH_SLOP_PAGING:
                touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(vc);
                break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean canScroll;
        int action = MotionEventCompat.getActionMasked(e);
        int actionIndex = MotionEventCompat.getActionIndex(e);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(e, 0);
                // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
                // pixel.
                this.lastX = (int) (e.getX() + 0.5f);
                lastY = (int) (e.getY() + 0.5f);
                canScroll = super.onInterceptTouchEvent(e);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger becomes the tracked pointer, and its position becomes the new start
                // point.
                activePointerId = MotionEventCompat.getPointerId(e, actionIndex);
                this.lastX = (int) (MotionEventCompat.getX(e, actionIndex) + 0.5f);
                lastY = (int) (MotionEventCompat.getY(e, actionIndex) + 0.5f);
                canScroll = super.onInterceptTouchEvent(e);
                break;
            case MotionEvent.ACTION_MOVE:
                int pointerIndex = MotionEventCompat.findPointerIndex(e, activePointerId);
                // The tracked pointer is not in this event, so the move is not intercepted.
                if (pointerIndex < 0) {
                    return false;
                }
                int x = (int) (MotionEventCompat.getX(e, pointerIndex) + 0.5f);
                int y = (int) (MotionEventCompat.getY(e, pointerIndex) + 0.5f);
                // When already dragging, the base class keeps handling the gesture without the
                // slop check.
                if (getScrollState() == SCROLL_STATE_DRAGGING) {
                    canScroll = super.onInterceptTouchEvent(e);
                    break;
                }
                // Measured from the down point rather than the previous move, since lastX and
                // lastY are set only on down events.
                int dx = x - lastX;
                int dy = y - lastY;
                // A layout manager must be set by the time moves arrive.
                boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
                boolean canScrollVertically = getLayoutManager().canScrollVertically();
                // With one scrollable axis the move must be past the slop on that axis and at
                // least as large as the other axis; with both axes scrollable, passing the slop on
                // either is enough. Example, horizontal only with slop 16: dx 30 and dy 10 passes,
                // but dx 20 and dy 30 does not.
                canScroll = canScrollHorizontally && Math.abs(dx) > touchSlop && (Math.abs(dx) >= Math.abs(dy) || canScrollVertically);
                canScroll = canScroll || (canScrollVertically && Math.abs(dy) > touchSlop
                        && (Math.abs(dy) >= Math.abs(dx) || canScrollHorizontally));
                // Even a qualifying move is intercepted only if the base class also decides to
                // intercept it.
                canScroll = canScroll && super.onInterceptTouchEvent(e);
                break;
            default:
                canScroll = super.onInterceptTouchEvent(e);
        }
        return canScroll;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
