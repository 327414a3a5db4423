/*
 * Row of dots that follows a ViewPager's scroll and cross-fades the colors of the two dots on
 * either side of the scroll position; those two children are cast, so they must be DotView.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DotIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        View leftDot = getChildAt(position);
        View rightDot = getChildAt(position + 1);
        // Example: position 2 at offset 0.25 gives dot 2 ratio 0.75 and dot 3 ratio 0.25; on the
        // last page there is no right dot, so nothing changes.
        if(leftDot != null && rightDot != null){
            ((DotView) leftDot).setRatio(1 - positionOffset);
            ((DotView) rightDot).setRatio(positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
