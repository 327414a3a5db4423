/*
 * Draws a circular download button whose look depends on an int state. State 0 shows a downward
 * arrow or, after the check animation's shrink step, a percentage inside a grey ring. State 1
 * shows a grey ring with a blue progress arc and the percentage, state 2 shows the arc with the
 * percentage or a fading-in icon, and state 3 shows a filled disc with a tick. showProgress,
 * showResult and resetToIdle choose the state, while two chained animator sequences rewrite fields
 * such as textY, alpha and the arrow lengths that onDraw reads on each frame. A single Paint is
 * shared by every draw step, so each step sets the color and style it needs.
 */
package com.melbera.camera.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.util.BezierInterpolator;
import com.melbera.camera.util.TextViewUtils;

/**
 * 下载状态的进度条
 */
public class DownloadAnimProgressView extends View {

    /**
     * 2 dp inset; it is also the ring's stroke width, so the stroked ring stays inside the view.
     */
    private final int padding = DensityUtils.dp2px(2f);

    /**
     * Kept so cancelAnimators can stop them; the start methods create new instances on each call.
     */
    ValueAnimator fadeInAnimator;
    ValueAnimator scaleAnimator;
    ValueAnimator collapseAnimator;
    ValueAnimator spinAnimator;
    ValueAnimator bounceAnimator;
    ValueAnimator offsetAnimator;

    private Paint paint;

    private int size;
    private int height;
    private int centerRadius;
    /**
     * Percent shown by the arc and the text; the arc sweeps progress/100 of a full turn.
     */
    private int progress;

    private int diameter;
    /**
     * Arrow shaft length in state 0; currentStrokeLength scales down from it.
     */
    private int strokeLength = DensityUtils.dp2px(14.0f);
    /**
     * Used as the length of the arrow's head arms and copied into currentArrowLength.
     */
    private int strokeWidthTarget = DensityUtils.dp2px(9.0f);
    private int maxTextSize = (int) DensityUtils.sp2px(10.0f);
    /**
     * Length of the tick's short leg.
     */
    private int arrowLength = DensityUtils.dp2px(6.0f);

    /**
     * Length of the tick's long leg, measured from the vertex up and to the right.
     */
    private int ringOffset = DensityUtils.dp2px(15.0f);
    /**
     * Icon side as a fraction of the view width once the icon has fully faded in.
     */
    private float targetRatio = 0.7f;

    private int bottomY;
    private int textY;
    private int textSize;
    private int alpha;
    private int tailY;
    private int tailX;
    private int ringRadius;
    private int ringSpan;
    private int leadX;
    private int leadY;
    /**
     * Set by resetState so the tick is drawn with both legs; startResultAnimation clears it.
     */
    private boolean resetting;
    private Context context;
    private DownloadListener listener;
    private int state;
    private Bitmap icon;
    private RectF arcBounds;
    private RectF imageBounds;
    private int currentStrokeLength;
    private int currentArrowLength;
    private int checkCenterY;
    /**
     * Set when the check animation's shrink step ends; state 0 then draws the percentage and a
     * grey ring instead of the arrow.
     */
    private boolean finished;
    private boolean showIcon;
    private float iconRatio;
    private BezierInterpolator interpolator;

    public DownloadAnimProgressView(Context context) {
        this(context, null);
        // A view made in code is never inflated, so it builds its paint here.
        onFinishInflate();
    }

    public DownloadAnimProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.currentStrokeLength = strokeLength;
        this.currentArrowLength = strokeWidthTarget;
        this.interpolator = new BezierInterpolator(0.62, 0.01, 0.44, 0.99);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout values are recomputed only when the width changes; a change to the height alone
        // keeps the old ones.
        if (w != oldw) {
            this.size = w;
            this.height = h;
            this.diameter = w - padding * 2;
            this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_effect);
            this.iconRatio = targetRatio;
            // Half the smaller side, so the ring fits a view that is not square.
            this.centerRadius = (w <= h) ? (int) (w * 1.0 / 2) : (int) (h * 1.0 / 2);
            this.arcBounds = new RectF(padding, padding, centerRadius * 2 - padding, centerRadius * 2 - padding);
            this.bottomY = h - padding;
            this.textY = centerRadius;
            this.currentArrowLength = strokeWidthTarget;
            this.currentStrokeLength = strokeLength;
            // Puts the arrow tip half a shaft below the center, so the shaft is centered
            // vertically.
            this.checkCenterY = centerRadius + strokeLength / 2;
            // The tick vertex is (ringRadius, ringSpan). Example: width 100 px with 4 px padding
            // gives diameter 92, ringRadius (int) 41.8 = 41 and ringSpan (int) 70.8 = 70.
            this.ringRadius = (int) (diameter / 2.2);
            this.ringSpan = (int) (diameter / 1.3);

            // Tail of the tick's long leg: ringOffset 30 px from the vertex (41, 70) lands near
            // (62, 48).
            double[] point = computeEndPoint(ringOffset, ringRadius, ringSpan, false);
            tailY = (int) point[0];
            tailX = (int) point[1];
        }
    }

    private void updateIconBounds() {
        if (imageBounds == null) {
            imageBounds = new RectF();
        }
        // Centers a square of side size·iconRatio: size 100 at ratio 0.7 gives left 15 and bounds
        // from 15 to 85 on both axes.
        float left = size * (1 - iconRatio) / 2;
        imageBounds.set(left, left, size - left, size - left);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onDraw relies on the paint built here. Its color, alpha and style are changed during
        // drawing and put back afterwards.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(padding);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        paint.setTypeface(TextViewUtils.typeface);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Not clamped; values outside 0 to 100 go straight to the arc sweep and the text.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Setting the color also resets alpha, which text or icon drawing may have lowered on the
        // previous frame.
        paint.setColor(0xFF5663FF);
        canvas.drawCircle(centerRadius, centerRadius, centerRadius - padding, paint);
        // A state outside 0 to 3 draws only the blue ring.
        switch (state) {
            case 0:
                // The second drawCircle below repaints the ring grey when finished, or blue over
                // the arrow otherwise.
                if (finished) {
                    drawProgressText(canvas);
                    paint.setColor(0xFFCCCCCC);
                } else {
                    drawArrow(canvas, size / 2, checkCenterY);
                }
                canvas.drawCircle(centerRadius, centerRadius, centerRadius - padding, paint);
                paint.setColor(0xFF5663FF);
                break;
            case 1:
                // A grey ring is drawn over the blue one as the track for the arc.
                paint.setColor(0xFFCCCCCC);
                canvas.drawCircle(centerRadius, centerRadius, centerRadius - padding, paint);
                paint.setColor(0xFF5663FF);
                drawProgressArc(canvas);
                drawProgressText(canvas);
                break;
            case 2:
                drawProgressArc(canvas);
                // During the result animation the text collapses first, and then showIcon switches
                // the view to the fading icon.
                if (showIcon) {
                    updateIconBounds();
                    paint.setAlpha(alpha);
                    canvas.drawBitmap(icon, null, imageBounds, paint);
                } else {
                    drawProgressText(canvas);
                }
                break;
            case 3:
                drawCheck(canvas);
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void drawCheck(Canvas canvas) {
        // A filled disc at the full radius covers the ring, and the tick is then stroked in white
        // on top.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerRadius, centerRadius, centerRadius, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        drawTick(canvas, ringRadius, ringSpan);
        paint.setColor(0xFF5663FF);
    }

    private void drawProgressText(Canvas canvas) {
        // The glyphs are filled, and the style is set back to STROKE for the ring strokes.
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(alpha);
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Shifts the baseline so the glyphs are centered on textY: top -20 and bottom 5 give textY
        // + 10 - 2.5.
        int baseline = (int) (textY - fontMetrics.top / 2.0f - fontMetrics.bottom / 2.0f);
        canvas.drawText(progress + "%", centerRadius, baseline, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    Path checkPath;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the running animators when the view leaves the window, without calling the finish
        // listener for the bounce step.
        cancelAnimators();
    }

    /**
     * Returns {y, x}, not {x, y}. 0.785 rad is close to 45°, so both offsets are about
     * 0.707·length, and y always moves up. For example, length = 6 moves about 4.24.
     */
    public double[] computeEndPoint(int length, double x, double y, boolean oppositeX) {
        double[] endPoint = new double[2];
        double sinAngle = Math.sin(0.785);
        double cosAngle = Math.cos(0.785);
        endPoint[0] = y - sinAngle * length;
        // Adding cos·length moves right; oppositeX subtracts it to move left.
        endPoint[1] = oppositeX ? (x - cosAngle * length) : (x + cosAngle * length);
        return endPoint;
    }

    public void drawArrow(Canvas canvas, int centerX, int centerY) {
        // Skipped once the shrink step has scaled either length to 0.
        if (currentStrokeLength != 0 && currentArrowLength != 0) {
            int startX = centerX;
            // The shaft runs up from the tip, and the head arms go up-left and up-right from
            // (centerX, centerY), so the arrow points down.
            int startY = centerY - currentStrokeLength;
            double[] leftPoint = computeEndPoint(currentArrowLength, centerX, centerY, true);
            double[] rightPoint = computeEndPoint(currentArrowLength, centerX, centerY, false);
            int leftX = (int) leftPoint[1];
            int leftY = (int) leftPoint[0];
            int rightX = (int) rightPoint[1];
            int rightY = (int) rightPoint[0];
            canvas.drawLine(startX, startY, startX, centerY, paint);
            // One Path is reused across frames and reset before each use.
            if (checkPath == null) {
                checkPath = new Path();
            }
            checkPath.reset();
            checkPath.moveTo(leftX, leftY);
            checkPath.lineTo(centerX, centerY);
            checkPath.lineTo(rightX, rightY);
            canvas.drawPath(checkPath, paint);
        }
    }

    public void drawProgressArc(Canvas canvas) {
        paint.setColor(0xFF5663FF);
        // Starts at 90°, the bottom of the circle, and sweeps clockwise; progress 25 covers 90°.
        canvas.drawArc(arcBounds, 90, progress / 100f * 360, false, paint);
    }

    public void drawTick(Canvas canvas, int centerX, int centerY) {
        // Left end of the short leg, up and to the left of the vertex by arrowLength.
        double[] leftPoint = computeEndPoint(arrowLength, centerX, centerY, true);
        int leftY = (int) leftPoint[0];
        int leftX = (int) leftPoint[1];
        if (arrowPath == null) {
            arrowPath = new Path();
        }
        arrowPath.reset();
        arrowPath.moveTo(leftX, leftY);
        // startResultAnimation sets lead to this same left point; after resetState the path runs
        // from the left end to the vertex and on to the tail.
        if (!resetting) {
            arrowPath.lineTo(leadX, leadY);
        } else {
            arrowPath.lineTo(centerX, centerY);
            arrowPath.lineTo(tailX, tailY);
        }
        canvas.drawPath(arrowPath, paint);
    }

    Path arrowPath;

    /**
     * Collapses the percentage upward while fading it out, then fades the icon in. onDraw shows
     * both only in state 2, which showResult sets first.
     */
    public void startResultAnimation() {
        resetting = false;
        showIcon = false;
        iconRatio = 0;
        double[] point = computeEndPoint(arrowLength, ringRadius, ringSpan, true);
        leadX = (int) point[1];
        leadY = (int) point[0];
        tailX = ringRadius;
        tailY = ringSpan;
        // Example: at value 0.5 the text sits at half of centerRadius, with alpha 127 and half of
        // maxTextSize.
        collapseAnimator = ValueAnimator.ofFloat(1, 0);
        collapseAnimator.setDuration(300);
        collapseAnimator.setInterpolator(interpolator);
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float animatedValue = (float) animation.getAnimatedValue();
                textY = (int) (centerRadius * animatedValue);
                alpha = (int) (255 * animatedValue);
                textSize = (int) (maxTextSize * animatedValue);
                invalidate();
            }
        });
        fadeInAnimator = ValueAnimator.ofFloat(0, 1);
        fadeInAnimator.setDuration(200);
        fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                // The icon grows from 0 to targetRatio while alpha rises to 255; value 0.5 gives
                // ratio 0.35 and alpha 127.
                iconRatio = animatedValue * targetRatio;
                alpha = (int) (255 * animatedValue);
                invalidate();
            }
        });
        collapseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The icon replaces the text only after the collapse ends, and then it fades in.
                showIcon = true;
                if (fadeInAnimator != null)
                    fadeInAnimator.start();
                invalidate();
            }
        });
        if (collapseAnimator != null)
            collapseAnimator.start();
    }

    /**
     * Runs the offset, shrink and bounce steps, each started by the previous step's end listener,
     * and calls the listener's onFinish at the end. The arrow and text it moves are drawn in state
     * 0.
     */
    public void startCheckAnimation() {
        finished = false;
        showIcon = false;
        currentArrowLength = strokeWidthTarget;
        currentStrokeLength = strokeLength;
        checkCenterY = centerRadius + strokeLength / 2;
        // The text starts hidden at the bottom so the bounce step can raise it.
        textY = bottomY;
        alpha = 0;
        textSize = 0;
        // Example: centerRadius 50, padding 4 and strokeLength 28 give span 32 and base 64.
        final int span = centerRadius - padding - strokeLength / 2;
        final int base = centerRadius + strokeLength / 2;

        // The value dips to -0.8 and then goes to 1: the tip rises to about 64 - 25.6 = 38, then
        // drops to 96, which is 2·centerRadius - padding, the bottom of the ring.
        offsetAnimator = ValueAnimator.ofFloat(0, -0.8f, 1);
        offsetAnimator.setDuration(400);
        offsetAnimator.setInterpolator(interpolator);
        offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                checkCenterY = (int) (base + animatedValue * span);
                invalidate();
            }
        });

        scaleAnimator = ValueAnimator.ofFloat(1, 0);
        // A 70 ms step that scales the shaft and head to 0, after which drawArrow stops drawing.
        scaleAnimator.setDuration(70);
        scaleAnimator.setInterpolator(interpolator);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                currentStrokeLength = (int) (strokeLength * animatedValue);
                currentArrowLength = (int) (strokeWidthTarget * animatedValue);
                invalidate();
            }
        });

        bounceAnimator = ValueAnimator.ofFloat(0, 1);
        bounceAnimator.setDuration(150);
        bounceAnimator.setInterpolator(interpolator);
        bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                // Raises the text by half the diameter while it fades and grows in: bottomY 96 and
                // diameter 92 end at 50, the center.
                textY = (int) (bottomY - (diameter / 2) * animatedValue);
                alpha = (int) (255 * animatedValue);
                textSize = (int) (maxTextSize * animatedValue);
                invalidate();
            }
        });
        offsetAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (scaleAnimator != null)
                    scaleAnimator.start();
            }
        });
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // From here on, state 0 draws the percentage instead of the arrow.
                finished = true;
                if (bounceAnimator != null)
                    bounceAnimator.start();
            }
        });
        bounceAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled bounce still leaves the text centered.
                textY = centerRadius;
                invalidate();
            }
        });
        if (offsetAnimator != null)
            offsetAnimator.start();
    }

    /**
     * Puts every animated field back to its idle value: text at full size and centered, the icon
     * at targetRatio, and the tick in its two-leg form.
     */
    public void resetState() {
        cancelAnimators();
        // Sets the field directly; the view is redrawn at the end, as setState(0) then sees no
        // change.
        state = 0;
        this.progress = 0;
        this.iconRatio = targetRatio;
        this.currentArrowLength = strokeWidthTarget;
        this.currentStrokeLength = strokeLength;
        checkCenterY = centerRadius + strokeLength / 2;
        alpha = 255;
        textSize = maxTextSize;
        textY = centerRadius;
        resetting = true;
        showIcon = true;
        finished = false;
        // These are the same layout values onSizeChanged computes, taken from the current
        // diameter.
        ringRadius = (int) (diameter / 2.2);
        ringSpan = (int) (diameter / 1.3);

        double[] point = computeEndPoint(ringOffset, ringRadius, ringSpan, false);
        tailY = (int) point[0];
        tailX = (int) point[1];
        invalidate();
    }

    /**
     * Each animator is cancelled and its field cleared, so the next start call builds new ones.
     */
    private void cancelAnimators() {
        if (offsetAnimator != null) {
            offsetAnimator.cancel();
            offsetAnimator = null;
        }
        if (bounceAnimator != null) {
            // Cleared while cancelling because cancel also fires onAnimationEnd, which would
            // otherwise call onFinish; it is put back for the next check animation.
            DownloadListener finishListener = listener;
            listener = null;
            bounceAnimator.cancel();
            listener = finishListener;
            bounceAnimator = null;
        }
        if (collapseAnimator != null) {
            collapseAnimator.cancel();
            collapseAnimator = null;
        }
        if (fadeInAnimator != null) {
            fadeInAnimator.cancel();
            fadeInAnimator = null;
        }
        if (scaleAnimator != null) {
            scaleAnimator.cancel();
            scaleAnimator = null;
        }
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
    }

    public void setDownLoadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void showProgress(int progress) {
        // Enters state 1 only when the state changes, then updates the arc and text.
        if (state != 1) {
            setState(1);
        }
        setProgress(progress);
    }

    public void showResult(boolean success) {
        // Success shows state 2 and starts the result animation; failure also shows state 2 unless
        // the view is in state 3.
        if (success) {
            setState(2);
            startResultAnimation();
        } else if (state != 3) {
            setState(2);
        }
    }

    public void resetToIdle() {
        resetState();
        setState(0);
    }

    /**
     * Called when the check animation's bounce step ends.
     */
    public interface DownloadListener {
        void onFinish();
    }

    public void setState(int state) {
        // On other versions an unchanged state causes no redraw.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            //4.4版本即使状态相同也刷新
            this.state = state;
            invalidate();
        } else if (this.state != state) {
            this.state = state;
            invalidate();
        }
    }
}
