/*
 * Draws an ImageView's content and then, while enabled, strokes a dashed white rectangle along the
 * canvas clip bounds. Every constructor builds the shared paint through initPaint before any draw,
 * and a size change posts a redraw so the border follows the new bounds.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ox.component.utils.DensityUtils;

/** 可以画虚线框的ImageView
 */
public class DashedImageView extends ImageView {
    private Paint paint;
    private boolean showBoundEnabled = true;

    public DashedImageView(Context context) {
        super(context);
        initPaint();
    }

    public DashedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public DashedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The border sits on top of the image because it is drawn after super.onDraw.
        if (showBoundEnabled) {
            Rect clipBounds = canvas.getClipBounds();
            canvas.drawRect(clipBounds, paint);
        }
    }

    public void setShowBoundEnable(boolean enable) {
        // Takes effect on the next draw; nothing here requests one.
        showBoundEnabled = enable;
    }

    private void initPaint() {
        // Clears the will-not-draw flag so onDraw runs for this view.
        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Dashes are 8 px on and 8 px off, with the pattern shifted by 1 px.
        PathEffect effect = new DashPathEffect(new float[]{8, 8}, 1);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#ffffffff"));
        paint.setPathEffect(effect);// 设置绘制虚线效果
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(DensityUtils.dp2px(getContext(),1));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        postInvalidate();
    }
}
