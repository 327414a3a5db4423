package com.melbera.camera.ui.collage;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The picture of a cell that follows the finger while two cells are swapped. Rects are on the
 * screen; the view lies over the layouts.
 */
public class CollageCoverView extends View {
    private static final long DURATION = 150;

    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF startRect = new RectF();
    private final RectF targetRect = new RectF();
    private final RectF originRect = new RectF();
    private final RectF drawRect = new RectF();
    private float moveX, moveY;
    private boolean showing;
    private ValueAnimator animator;
    private CollageCoverListener listener;
    private final int[] location = new int[2];

    public CollageCoverView(Context context) {
        super(context);
    }

    public CollageCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(CollageCoverListener listener) {
        this.listener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /**
     * Shows the picture growing from `from` to `to`; `origin` is the cell it goes back to when the
     * drag is cancelled.
     */
    public void animateFrom(RectF from, RectF to, RectF origin) {
        startRect.set(from);
        targetRect.set(to);
        originRect.set(origin);
        moveX = 0;
        moveY = 0;
        showing = true;
        setVisibility(VISIBLE);
        animate(startRect, targetRect, null);
    }

    /**
     * Moves the picture by the finger's offset from where the drag began.
     */
    public void moveBy(float dx, float dy) {
        moveX = dx;
        moveY = dy;
        if (animator == null || !animator.isRunning()) {
            drawRect.set(targetRect);
            drawRect.offset(moveX, moveY);
        }
        invalidate();
    }

    /**
     * Hides the picture. Hiding a shown picture (a cancelled drag) slides it back to its cell and
     * then tells the listener, which clears the selection.
     */
    public void setShow(boolean show) {
        if (show) {
            showing = true;
            setVisibility(VISIBLE);
            invalidate();
            return;
        }
        if (!showing) {
            return;
        }
        RectF from = new RectF(drawRect);
        animate(from, originRect, new Runnable() {
            @Override
            public void run() {
                hide(false);
            }
        });
    }

    /**
     * The swap is done: the picture goes away at once.
     */
    public void finishPreview() {
        if (animator != null) {
            animator.cancel();
        }
        hide(true);
    }

    private void hide(boolean swapped) {
        showing = false;
        bitmap = null;
        invalidate();
        if (listener != null) {
            listener.onCollageReset(swapped);
        }
    }

    private void animate(final RectF from, final RectF to, final Runnable end) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                drawRect.set(from.left + (to.left - from.left) * f, from.top + (to.top - from.top) * f,
                        from.right + (to.right - from.right) * f, from.bottom + (to.bottom - from.bottom) * f);
                if (end == null) {
                    drawRect.offset(moveX * f, moveY * f);
                }
                invalidate();
                if (f >= 1 && end != null) {
                    end.run();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showing && bitmap != null && !bitmap.isRecycled()) {
            getLocationOnScreen(location);
            canvas.save();
            canvas.translate(-location[0], -location[1]);
            canvas.drawBitmap(bitmap, null, drawRect, paint);
            canvas.restore();
        }
    }
}
