/*
 * Draws a progress ring: a light grey full circle as the track, an orange arc swept clockwise from
 * the top for the progress percent, and the whole percentage centred as text. Every public call
 * posts its work to the view's thread, so the fields are only changed there. setProgress and hide
 * cancel a running animateTo, and a new animateTo replaces the old one.
 */
package com.melbera.camera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The cover shown while a collage is saved: a ring filling up to the progress (0 to 100) with the
 * percentage in its middle. It takes every touch while shown. Progress calls may come from any
 * thread.
 */
public class SavingVideoAnimationView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float progress;
    private ValueAnimator animator;

    public SavingVideoAnimationView(Context context) {
        this(context, null);
    }

    public SavingVideoAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke widths and text size are given in dp and multiplied by density, so 6 dp at
        // density 2 is a 12 px stroke.
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(Color.LTGRAY);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(Color.rgb(0xFF, 0x57, 0x22));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
        textPaint.setColor(Color.DKGRAY);
    }

    public void show() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
            }
        });
    }

    public void hide() {
        post(new Runnable() {
            @Override
            public void run() {
                cancelAnimator();
                setVisibility(GONE);
            }
        });
    }

    public void setProgress(final int progress) {
        post(new Runnable() {
            @Override
            public void run() {
                cancelAnimator();
                SavingVideoAnimationView.this.progress = progress;
                invalidate();
            }
        });
    }

    /** Moves the progress from where it is to target over durationMs. */
    public void animateTo(final int target, final long durationMs) {
        post(new Runnable() {
            @Override
            public void run() {
                cancelAnimator();
                // The animation starts from the current progress, which may be partway through an
                // earlier animation, so the ring continues without a jump; going from 40 to 100
                // over 600 ms adds 0.1 percent per ms.
                animator = ValueAnimator.ofFloat(progress, target);
                // A negative duration is clamped to 0, because ValueAnimator throws on negative
                // durations.
                animator.setDuration(Math.max(durationMs, 0));
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        progress = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.start();
            }
        });
    }

    /**
     * Clearing the reference after cancelling means a later call has no old animator to act on.
     */
    private void cancelAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring's radius is an eighth of the shorter side, so an 800 by 1200 view gets a 100 px
        // radius centred in the view.
        float radius = Math.min(getWidth(), getHeight()) / 8f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        ring.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(ring, trackPaint);
        // The sweep is 3.6 degrees per percent, starting at -90 (twelve o'clock); a progress of 25
        // draws a quarter turn ending at three o'clock.
        canvas.drawArc(ring, -90, 360 * progress / 100f, false, ringPaint);
        // The int cast truncates, so 99.9 shows as 99%. Subtracting half of ascent plus descent
        // from cy centres the glyphs vertically on the ring's centre.
        canvas.drawText((int) progress + "%", cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
