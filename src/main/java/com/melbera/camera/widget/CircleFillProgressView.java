/*
 * Draws a pie chart centred in the padded area: a full disc as the track, then a wedge from the
 * top whose sweep is the stored percent of 360 degrees; setProgress clamps the value and asks for
 * a redraw.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download progress circle: a faint disc that fills clockwise from the top with the progress
 * percent.
 */
public class CircleFillProgressView extends View {

    private static final int TRACK_COLOR = 0x665663FF;
    private static final int FILL_COLOR = 0xFF5663FF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public CircleFillProgressView(Context context) {
        super(context);
    }

    public CircleFillProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Percent, 0 to 100; values outside are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The circle takes the shorter side of the padded area and is centred along the longer
        // one: a 100 x 60 view without padding gives size 60 at left 20, top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        bounds.set(left, top, left + size, top + size);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TRACK_COLOR);
        canvas.drawOval(bounds, paint);
        paint.setColor(FILL_COLOR);
        // useCenter true closes the arc into a filled wedge; -90 degrees is twelve o'clock, and 25
        // percent sweeps 90 degrees to three o'clock.
        canvas.drawArc(bounds, -90, 360f * progress / 100f, true, paint);
    }
}
