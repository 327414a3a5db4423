package com.melbera.camera.util;

import android.view.ViewConfiguration;

import com.ox.component.AppContext;

/**
 * The platform's touch slop in pixels: touchSlop widens a handle's hit radius, moveSlop is the
 * distance a finger travels before a touch counts as a move.
 */
public class TouchSlopUtil {

    public static float touchSlop = ViewConfiguration.get(AppContext.getContext()).getScaledTouchSlop();
    public static float moveSlop = ViewConfiguration.get(AppContext.getContext()).getScaledTouchSlop();
}
