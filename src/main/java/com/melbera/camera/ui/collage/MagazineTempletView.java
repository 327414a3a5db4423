/*
 * An ImageView that can outline itself with a stroked rectangle in the accent color. onLayout
 * records the view's rect from ViewRectUtil whenever layout changes, and onDraw strokes a
 * rectangle of that width and height from the view's origin only after bounds are known and
 * setShow(true) was called.
 */
package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melbera.camera.R;
import com.melbera.camera.util.ViewRectUtil;

/**
 * 杂志模板界面
 */
public class MagazineTempletView extends ImageView{

    private boolean hasBounds = false;
    private boolean show = false;
    private RectF bounds;
    private Paint paint;

    private float borderWidth;

    public MagazineTempletView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MagazineTempletView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            RectF b = ViewRectUtil.getViewRect(this);

            // Only the width and height of bounds are used when drawing.
            if (hasBounds && b.equals(bounds)) {
                // Nothing to do here.
            } else {
                bounds = b;
                hasBounds = true;
            }
        }
    }

    private void initPaint() {
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);

        borderWidth = getResources().getDimensionPixelSize(R.dimen.animation_textview_border_width);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.accent_color));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rectangle's edges, so about half of borderWidth falls
        // outside the view and the visible border is roughly half as wide.
        paint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasBounds && show) {
            canvas.drawRect(0,0, bounds.width(), bounds.height(),paint);
        }
    }


    public void setColor(int color) {
        paint.setColor(color);
        // postInvalidate lets setColor and setShow be called from any thread.
        postInvalidate();
    }

    public void setShow(boolean show) {
        this.show = show;
        postInvalidate();
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
