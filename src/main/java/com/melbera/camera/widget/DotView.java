/*
 * Draws one filled circle whose color is a blend of two resource colors, chosen through setRatio
 * by the indicator that holds it. The size from onSizeChanged fixes the center and radius, and
 * onDraw paints with the last blended color.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melbera.camera.R;

public class DotView extends View {
    private Paint paint;
    private float width;
    private float height;
    private float radius;
    private float ratio;
    private int fromColor;
    private int toColor;
    /**
     * Stays 0, a fully transparent color, until setRatio is first called.
     */
    private int currentColor;

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The current page's dot is accent pink and the others grey, as the gallery's tabs.
        fromColor = getResources().getColor(R.color.accent_color);
        toColor = getResources().getColor(R.color.navagation_bar_normal);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        // Half the smaller side, so the circle fits; a 20 by 30 view gets radius 10.
        this.radius = (float) (Math.min(w, h) / 2.0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(currentColor);
        canvas.drawCircle(width / 2, height / 2, radius, paint);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        // Ratio 1 gives fromColor and ratio 0 gives toColor.
        this.currentColor = blendColor(fromColor, toColor, this.ratio);
        invalidate();
    }

    /** @param ratio float  0 to 1;*/
    private int blendColor(int color1, int color2, float ratio) {
        // Each channel is color1 weighted by ratio plus color2 weighted by the rest, then
        // truncated: red 200 and 100 at ratio 0.25 gives 50 + 75 = 125. Alpha is not blended,
        // because Color.rgb makes the result opaque.
        float reverseRatio = 1 - ratio;
        float redMean = Color.red(color1) * ratio + Color.red(color2) * reverseRatio;
        float greenMean = Color.green(color1) * ratio + Color.green(color2) * reverseRatio;
        float blueMean = Color.blue(color1) * ratio + Color.blue(color2) * reverseRatio;
        return Color.rgb((int) redMean, (int) greenMean, (int) blueMean);
    }
}
