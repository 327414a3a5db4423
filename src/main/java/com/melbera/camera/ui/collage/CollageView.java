/*
 * Draws the cell outlines of a collage layout on top of the ImageView's own content, fitted to the
 * aspect ratio reported by a CollageHost. Nothing is drawn until bind has supplied both the layout
 * and the ratio source. onDraw letterboxes the padded clip area to that ratio, scales each cell's
 * fractional rect into it, and strokes it. With setDrawCurrent(true), the current cell is also
 * filled with a pulsing alpha. A main-looper handler re-invalidates the view every 150 ms, so each
 * onDraw schedules the next frame of the pulse.
 */
package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melbera.camera.R;
import com.melbera.camera.camera.CollageHost;

/**
 * 拼图界面的拼图渲染视图
 */
public class CollageView extends ImageView {
    // 拼图
    private CollageHost.CollageLayout layout;
    private CollageHost ratioSource;
    // 画笔
    private Paint paint;
    private int currentColor;
    private int defaultLineColor;
    private int lineColor;
    private float lineWidth;

    // 当前Collage间距
    private float inset;
    private RectF cellRect = new RectF();

    // 当前选中拼图部分的脉动效果
    private boolean drawCurrent;
    /**
     * Created on the first setDrawCurrent(true) and kept afterwards; onDraw only touches it while
     * drawCurrent is set, so it is non-null whenever it is used.
     */
    private Handler redrawHandler;
    /**
     * Ranges over 0..5 and sets the fill alpha as pulseStep * 51, giving alphas 0, 51, …, 255.
     */
    private int pulseStep = 0;
    private boolean pulseUp = true;

    public CollageView(Context context) {
        super(context);
        init();
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        initColors();

        lineWidth = getResources().getDimensionPixelSize(R.dimen.collage_view_line_size);
        paint.setStrokeWidth(lineWidth);
    }

    public void bind(CollageHost.CollageLayout layout, CollageHost ratioSource) {
        this.layout = layout;
        this.ratioSource = ratioSource;
    }

    public void setDrawCurrent(boolean drawCurrent) {
        this.drawCurrent = drawCurrent;
        if (drawCurrent && redrawHandler == null) {
            redrawHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        invalidate();
                    }
                }
            };
        }
    }

    public CollageHost.CollageLayout getCollage() {
        return layout;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (layout == null || ratioSource == null) {
            return;
        }

        // Rect fields are ints, so these compound assignments truncate the float line-width terms;
        // left and top move in by half the line width, while right and bottom move in by the full
        // width.
        Rect clip = canvas.getClipBounds();
        clip.left += getPaddingLeft() + lineWidth / 2;
        clip.top += getPaddingTop() + lineWidth / 2;
        clip.right -= getPaddingRight() + lineWidth;
        clip.bottom -= getPaddingBottom() + lineWidth;

        float ratio = ratioSource.getRatio();
        float clipRatio = clip.width() / (float)clip.height();
        float regionLeft = clip.left;
        float regionTop = clip.top;
        float regionWidth, regionHeight;
        // A clip wider than the target ratio is pillarboxed, otherwise it is letterboxed. For
        // example, a 400x300 clip with ratio 1 gives clipRatio 1.33 > 1, so the region is 300x300
        // with left offset 50. With ratio 2 it is 400x200 with top offset 50.
        if (clipRatio <= ratio) {
            regionLeft = clip.left;
            regionTop = clip.top + (clip.height() - clip.width() / ratio) / 2;
            regionWidth = clip.width();
            regionHeight = clip.width() / ratio;
        } else {
            regionLeft = clip.left + (clip.width() - clip.height() * ratio) / 2;
            regionTop = clip.top;
            regionWidth = clip.height() * ratio;
            regionHeight = clip.height();
        }

        // The inset is 4% of the longer side: a 300x300 region gives 12.
        inset = Math.max(regionWidth, regionHeight) * 0.04f;

        // The region grows by 2*inset while each cell is pulled in by inset on every side. A cell
        // edge at fraction 0 lands at inset, and two cells sharing an inner edge end up 2*inset
        // apart.
        regionWidth += inset * 2;
        regionHeight += inset * 2;

        // Cell rects are used as fractions of the region, since they are multiplied by its width
        // and height.
        for (int i = 0; i < layout.getCells().length; ++i) {
            RectF r = layout.getCellRect(i);

            cellRect.left = r.left * regionWidth + inset;
            cellRect.top = r.top * regionHeight + inset;
            cellRect.right = r.right * regionWidth - inset;
            cellRect.bottom = r.bottom * regionHeight - inset;

            canvas.drawRect(regionLeft + cellRect.left,
                    regionTop + cellRect.top,
                    regionLeft + cellRect.right,
                    regionTop + cellRect.bottom,
                    paint);

            if (drawCurrent && i == layout.getCurrentIndex()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(currentColor);
                paint.setAlpha(pulseStep * (255 / 5));

                // Advances once per draw of the current cell. The alpha is set before stepping, so
                // successive frames show 0, 51, … 255, 204, … 0, 51 and so on, bouncing at both
                // ends.
                if (pulseUp) {
                    if (pulseStep == 5) {
                        pulseUp = false;
                        pulseStep --;
                    } else {
                        pulseStep ++;
                    }
                } else {
                    if (pulseStep == 0) {
                        pulseUp = true;
                        pulseStep ++;
                    } else {
                        pulseStep --;
                    }
                }

                canvas.drawRect(regionLeft + cellRect.left,
                        regionTop + cellRect.top,
                        regionLeft + cellRect.right,
                        regionTop + cellRect.bottom,
                        paint);

                // The single paint is shared by all cells, so stroke style, line color and full
                // alpha are restored before the next outline.
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(lineColor);
                paint.setAlpha(255);
            }
        }

        // Posting only when no message is pending keeps extra invalidations from stacking up
        // redraws; one frame every 150 ms is roughly 6.7 pulse steps per second.
        if (drawCurrent && !redrawHandler.hasMessages(1)) {
            redrawHandler.sendEmptyMessageDelayed(1, 150);
        }
    }

    private void initColors() {
        // lineColor and defaultLineColor come from the same resource, so refresh also discards any
        // color set through setCollageColor.
        lineColor = getResources().getColor(R.color.main_collage_default_color);
        defaultLineColor = getResources().getColor(R.color.main_collage_default_color);
        currentColor = getResources().getColor(R.color.main_collage_current_color);
        paint.setColor(lineColor);
    }

    public void refresh() {
        initColors();
        postInvalidate();
    }

    /**
     * resId must be a color resource. postInvalidate allows this to be called off the UI thread.
     */
    public void setCollageColor(int resId) {
        lineColor = getResources().getColor(resId);
        paint.setColor(lineColor);
        postInvalidate();
    }
}
