// Stand-in for the app maker's doodle view (com.ox.graffiti.GraffitoView): records finger strokes
// inside a bound rectangle of the screen, draws them, and draws them again onto an output canvas
// at a scale. Strokes are kept in coordinates relative to the bound rectangle's top-left corner.
package com.ox.graffiti;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GraffitoView extends View {
    private final List<Stroke> strokes = new ArrayList<>();
    private List<Stroke> savedStrokes;
    private final RectF boundRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private int color = Color.RED;
    private float strokeWidth;
    private Stroke current;

    private static class Stroke {
        final Path path = new Path();
        final int color;
        final float width;

        Stroke(int color, float width) {
            this.color = color;
            this.width = width;
        }
    }

    public GraffitoView(Context context) {
        this(context, null);
    }

    public GraffitoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain View ignores android:enabled; the layouts keep the doodle layer off with it
        // until the doodle bar turns it on, so that touches reach the layouts below.
        setEnabled(attrs == null || attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "enabled", true));
        strokeWidth = 6 * context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Colour of the strokes drawn from now on. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Width in pixels of the strokes drawn from now on. */
    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    /** The area of the screen (screen coordinates) that strokes are drawn in. */
    public void setBoundRect(RectF rect) {
        if (rect != null) {
            boundRect.set(rect);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getRawX() - boundRect.left;
        float y = event.getRawY() - boundRect.top;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(color, strokeWidth);
                current.path.moveTo(x, y);
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                current = null;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getLocationOnScreen(location);
        canvas.save();
        canvas.translate(boundRect.left - location[0], boundRect.top - location[1]);
        canvas.clipRect(0, 0, boundRect.width(), boundRect.height());
        drawStrokes(canvas);
        canvas.restore();
    }

    /** Draws the strokes onto an output canvas whose origin is the bound's top-left, scaled. */
    public void drawTo(Canvas canvas, float scale) {
        canvas.save();
        canvas.scale(scale, scale);
        drawStrokes(canvas);
        canvas.restore();
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke stroke : strokes) {
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.width);
            canvas.drawPath(stroke.path, paint);
        }
    }

    /** Remembers the current strokes, for restoreState to go back to. */
    public void saveState() {
        savedStrokes = new ArrayList<>(strokes);
    }

    public void restoreState() {
        if (savedStrokes != null) {
            strokes.clear();
            strokes.addAll(savedStrokes);
            invalidate();
        }
    }

    public boolean hasContent() {
        return !strokes.isEmpty();
    }

    public void release() {
        strokes.clear();
        savedStrokes = null;
        current = null;
        invalidate();
    }
}
