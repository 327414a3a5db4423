/*
 * Gives the text paint a horizontal linear gradient across the view's width; the shader is rebuilt
 * whenever the colours or the width change, since its end point is the width in pixels.
 */
package com.melbera.camera.widget;

import android.animation.Animator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text drawn with a left-to-right gradient through the given colours, which can fade out.
 */
public class LinearGradientTextView extends AppCompatTextView {
    private int[] gradientColors;

    public LinearGradientTextView(Context context) {
        super(context);
    }

    public LinearGradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearGradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGradientColors(int start, int middle, int end) {
        gradientColors = new int[]{start, middle, end};
        // Before the first layout the width is 0, so no shader is set here and onSizeChanged
        // installs it later.
        updateShader(getWidth());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader(w);
    }

    private void updateShader(int width) {
        if (gradientColors == null || width <= 0) {
            return;
        }
        // A null positions array spreads the three colours evenly, the middle one at half width;
        // CLAMP keeps the end colours beyond the ends.
        getPaint().setShader(new LinearGradient(0, 0, width, 0, gradientColors, null, Shader.TileMode.CLAMP));
    }

    /**
     * Fades the text to transparent over duration ms; the listener, if any, hears the animation.
     */
    public void fadeOut(long duration, Animator.AnimatorListener listener) {
        // The alpha stays 0 after the animation; nothing here sets it back.
        animate().alpha(0f).setDuration(duration).setListener(listener).start();
    }
}
