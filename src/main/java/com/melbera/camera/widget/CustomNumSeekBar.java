/*
 * Extends SeekBar with a white 10 sp label of the current progress, centred over the thumb's
 * position, and with a listener type whose callbacks receive this class rather than a plain
 * SeekBar.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * A seek bar that writes its value above the thumb.
 */
public class CustomNumSeekBar extends SeekBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomNumSeekBar(Context context) {
        this(context, null);
    }

    public CustomNumSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    public void setOnSeekBarChangeListener(final CustomNumSeekBarListener listener) {
        // A null listener clears the platform one; otherwise each callback is forwarded with this
        // view as the source.
        super.setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(CustomNumSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(CustomNumSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(CustomNumSeekBar.this);
            }
        });
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = getMax();
        // Skipping a zero maximum avoids dividing by it below.
        if (max <= 0) {
            return;
        }
        float track = getWidth() - getPaddingLeft() - getPaddingRight();
        // The label's x follows the progress across the padded track: width 220, padding 10 on
        // each side, max 100 and progress 50 give x = 10 + 200 * 50 / 100 = 110.
        float x = getPaddingLeft() + track * getProgress() / max;
        // The baseline sits one text size below the view's top.
        canvas.drawText(String.valueOf(getProgress()), x, textPaint.getTextSize(), textPaint);
    }
}
