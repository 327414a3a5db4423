/*
 * Keeps each element's geometry as a centre, an unscaled content size, a scale, a rotation in
 * degrees and two flip factors, and works everything else out from them on each call. The bound is
 * the content size times scale around the centre, ignoring rotation, and the handle squares sit on
 * that bound. Touch input comes through translate, scale, rotate, scaleByCorner and the four
 * drags, which change those fields. contains maps a touch point back by the inverse rotation
 * before testing it. draw applies the same fields to the canvas, and saveGeometry and
 * restoreGeometry copy them out and back in.
 */
package com.melbera.camera.ui.stash.container.module;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Geometry and drawing shared by the elements of a ContainerView: a content of width x height
 * pixels, placed with its centre at (centerX, centerY), scaled, turned and flipped. Subclasses
 * draw the content into the rect (-width/2, -height/2, width/2, height/2).
 */
public abstract class StickerElement implements ContainerElement {

    /** Half the side of a touch handle, in pixels. */
    protected static final float HANDLE_RADIUS = 12 * Resources.getSystem().getDisplayMetrics().density;
    /**
     * Smallest longer side, in shown pixels after scaling, that scale and the drags allow; at
     * density 2 HANDLE_RADIUS is 24, so this is 48 pixels.
     */
    private static final float MIN_SIDE = 2 * HANDLE_RADIUS;

    protected final int type;
    protected float centerX;
    protected float centerY;
    /**
     * Unscaled content size; the shown size is width or height times scale. The constructor keeps
     * both at least 1, which placeIn relies on when it divides by them.
     */
    protected float width;
    protected float height;
    protected float scale = 1f;
    protected float rotation;
    /**
     * Flip factors, 1 or -1 at rest and in between during animateFlip; they mirror only the drawn
     * content, not the bound or the handles.
     */
    protected float flipX = 1f;
    protected float flipY = 1f;
    protected boolean selected;
    /** The package the element comes from, or null. */
    protected String packageName;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected StickerElement(int type, float centerX, float centerY, float width, float height) {
        this.type = type;
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = Math.max(width, 1f);
        this.height = Math.max(height, 1f);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(HANDLE_RADIUS / 6);
        framePaint.setColor(Color.WHITE);
        handlePaint.setColor(Color.WHITE);
    }

    /** A new element with this one's content, placed in the middle of area. */
    public abstract ContainerElement createElement(RectF area);

    /** Draws the content into (-width/2, -height/2, width/2, height/2) at the given time. */
    protected abstract void drawContent(Canvas canvas, int timeMs);

    /** Draws the element; with handles, the frame and handles of a selected element too. */
    public void draw(Canvas canvas, int timeMs, boolean handles) {
        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.rotate(rotation);
        canvas.save();
        // The inner save limits scale and flip to the content, so the frame below is drawn at
        // shown size with an unscaled stroke and round, unmirrored handles.
        canvas.scale(scale * flipX, scale * flipY);
        drawContent(canvas, timeMs);
        canvas.restore();
        if (handles && selected) {
            float w = width * scale / 2;
            float h = height * scale / 2;
            canvas.drawRect(-w, -h, w, h, framePaint);
            // The red circle marks the top-left corner, where getCloseHandleRect sits, and the
            // white one the bottom-right, where getRotateHandleRect sits; handlePaint is set back
            // to white afterwards.
            handlePaint.setColor(Color.RED);
            canvas.drawCircle(-w, -h, HANDLE_RADIUS, handlePaint);
            handlePaint.setColor(Color.WHITE);
            canvas.drawCircle(w, h, HANDLE_RADIUS, handlePaint);
        }
        canvas.restore();
    }

    /** Whether the point of the content lies on the element. */
    public boolean contains(float x, float y) {
        // getBound is unrotated, so the point is first turned back by the element's rotation about
        // its centre.
        float[] p = mapToFrame(x, y);
        return getBound().contains(p[0], p[1]);
    }

    public float[] mapToFrame(float x, float y) {
        float[] p = {x, y};
        getMatrix().mapPoints(p);
        return p;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    /** The geometry, for a later restoreGeometry. */
    public float[] saveGeometry() {
        // The index order 0 to 7 must match restoreGeometry, which reads an array of at least
        // eight values.
        return new float[]{centerX, centerY, width, height, scale, rotation, flipX, flipY};
    }

    public void restoreGeometry(float[] g) {
        centerX = g[0];
        centerY = g[1];
        width = g[2];
        height = g[3];
        scale = g[4];
        rotation = g[5];
        flipX = g[6];
        flipY = g[7];
    }

    /** Places a new element of the size of this one's content in the middle of area. */
    protected void placeIn(StickerElement element, RectF area) {
        // The new element's longer side becomes a third of area's shorter side: area 900 x 600
        // gives side 200, and a 400 x 100 content gets scale 0.5, shown as 200 x 50. The centre is
        // taken from area's width and height only.
        float side = Math.min(area.width(), area.height()) / 3;
        element.centerX = area.width() / 2;
        element.centerY = area.height() / 2;
        element.scale = side / Math.max(element.width, element.height);
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public RectF getBound() {
        float w = width * scale / 2;
        float h = height * scale / 2;
        return new RectF(centerX - w, centerY - h, centerX + w, centerY + h);
    }

    @Override
    public RectF getPositionRect() {
        return getBound();
    }

    /**
     * A square of side 2 * HANDLE_RADIUS centred on (x, y), in the unrotated frame.
     */
    private RectF handleAt(float x, float y) {
        return new RectF(x - HANDLE_RADIUS, y - HANDLE_RADIUS, x + HANDLE_RADIUS, y + HANDLE_RADIUS);
    }

    @Override
    public RectF getLeftHandleRect() {
        RectF b = getBound();
        return handleAt(b.left, b.centerY());
    }

    @Override
    public RectF getRightHandleRect() {
        RectF b = getBound();
        return handleAt(b.right, b.centerY());
    }

    @Override
    public RectF getTopHandleRect() {
        RectF b = getBound();
        return handleAt(b.centerX(), b.top);
    }

    @Override
    public RectF getBottomHandleRect() {
        RectF b = getBound();
        return handleAt(b.centerX(), b.bottom);
    }

    @Override
    public RectF getRotateHandleRect() {
        RectF b = getBound();
        return handleAt(b.right, b.bottom);
    }

    @Override
    public RectF getCloseHandleRect() {
        RectF b = getBound();
        return handleAt(b.left, b.top);
    }

    @Override
    public Matrix getMatrix() {
        // A new matrix on each call that turns by minus rotation about the centre; no translation
        // or scale is needed because getBound is already in content coordinates.
        Matrix m = new Matrix();
        m.setRotate(-rotation, centerX, centerY);
        return m;
    }

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(float degrees) {
        rotation = degrees;
    }

    @Override
    public float getScaleX() {
        return flipX;
    }

    @Override
    public float getScaleY() {
        return flipY;
    }

    @Override
    public void animateFlip(boolean horizontal, float value) {
        if (horizontal) {
            flipX = value;
        } else {
            flipY = value;
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void rotate(float degrees) {
        rotation += degrees;
    }

    @Override
    public void scale(float factor) {
        // A factor that would leave the longer shown side below MIN_SIDE is ignored as a whole
        // rather than clamped.
        if (Math.max(width, height) * scale * factor >= MIN_SIDE) {
            scale *= factor;
        }
    }

    @Override
    public void translate(float dx, float dy) {
        centerX += dx;
        centerY += dy;
    }

    @Override
    public void scaleByCorner(float x0, float y0, float x1, float y1) {
        // Scale is the ratio of the corner's distances from the centre, and the turn is the change
        // in its angle: a move from (cx + 100, cy) to (cx, cy + 200) doubles the scale and adds 90
        // degrees. A d0 of 0 skips only the scaling.
        double d0 = Math.hypot(x0 - centerX, y0 - centerY);
        double d1 = Math.hypot(x1 - centerX, y1 - centerY);
        if (d0 > 0) {
            scale((float) (d1 / d0));
        }
        double a0 = Math.atan2(y0 - centerY, x0 - centerX);
        double a1 = Math.atan2(y1 - centerY, x1 - centerX);
        rotate((float) Math.toDegrees(a1 - a0));
    }

    @Override
    public void dragLeft(float dx) {
        // dx is in shown pixels, so it is divided by scale to get content pixels; moving the
        // centre by half of dx keeps the right edge in place at rotation 0. With scale 2, width
        // 100 and dx 20, width becomes 90 (180 shown) and the centre moves 10, so the left edge
        // goes from -100 to -80 from the old centre while the right edge stays at 100.
        float w = width - dx / scale;
        if (w * scale >= MIN_SIDE) {
            width = w;
            centerX += dx / 2;
        }
    }

    @Override
    public void dragRight(float dx) {
        // The mirror of dragLeft: at rotation 0 the left edge stays in place while the right edge
        // follows dx.
        float w = width + dx / scale;
        if (w * scale >= MIN_SIDE) {
            width = w;
            centerX += dx / 2;
        }
    }

    @Override
    public void dragTop(float dy) {
        // Same rule as dragLeft on the vertical axis; the bottom edge stays in place.
        float h = height - dy / scale;
        if (h * scale >= MIN_SIDE) {
            height = h;
            centerY += dy / 2;
        }
    }

    @Override
    public void dragBottom(float dy) {
        float h = height + dy / scale;
        if (h * scale >= MIN_SIDE) {
            height = h;
            centerY += dy / 2;
        }
    }

    @Override
    public void translateBy(RectF start, float dx, float dy) {
        // Absolute, measured from start rather than from the current centre, so a gesture can pass
        // its total offset on every move without the steps adding up.
        centerX = start.centerX() + dx;
        centerY = start.centerY() + dy;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public void release() {
    }
}
