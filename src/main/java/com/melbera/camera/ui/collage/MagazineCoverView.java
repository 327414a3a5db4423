/*
 * Draws one fixed cover bitmap stretched into the given rect, with bitmap filtering for smoother
 * scaling.
 */
package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class MagazineCoverView  extends View{
    Bitmap bitmap;
    private Paint paint;
    private RectF destRect;

    public MagazineCoverView(Context context, Bitmap bitmap,RectF rect) {
        super(context);
        this.bitmap = bitmap;
        init(rect);
    }

    private void init(RectF rect) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.FILL);
        destRect = rect;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null source rect means the whole bitmap is scaled to fill destRect, without keeping
        // its aspect ratio.
        canvas.drawBitmap(bitmap,null,destRect,paint);
    }
}
