package com.melbera.camera.util;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

/**
 * A cubic Bezier easing curve from (0,0) to (1,1) with control points (x1,y1) and (x2,y2), as CSS
 * cubic-bezier() defines it.
 */
public class BezierInterpolator implements Interpolator {

    private final Interpolator curve;

    public BezierInterpolator(double x1, double y1, double x2, double y2) {
        curve = PathInterpolatorCompat.create((float) x1, (float) y1, (float) x2, (float) y2);
    }

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
