/*
 * Draws the span's drawable so that its vertical centre meets the text's centre, taken from the
 * paint's font metrics.
 */
package com.melbera.camera.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span drawn centred on the text line, moved down by offset pixels.
 */
public class CenteredImageSpan extends ImageSpan {

    private int offset;

    public CenteredImageSpan(Drawable drawable) {
        super(drawable);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // y is the baseline and ascent is negative: ascent -20, descent 6, a 30 px drawable and y
        // 100 give 100 - 7 - 15 = 78, centring the drawable on 93.
        int transY = y + (fm.descent + fm.ascent) / 2 - drawable.getBounds().height() / 2 + offset;
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
