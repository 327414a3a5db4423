/*
 * A ViewPager whose swiping can be turned off. With canScroll false it neither handles nor
 * intercepts touches, so they pass on to child and parent views. Any exception thrown by the base
 * handling is swallowed, and the event is reported as not handled.
 */
package com.melbera.camera.ui.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {
    private boolean canScroll = true;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect from the next touch event.
     */
    public void setCanScroll(boolean enable) {
        canScroll = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (canScroll) {
                if (super.onTouchEvent(event)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (canScroll) {
                if (super.onInterceptTouchEvent(event)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
