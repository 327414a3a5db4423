package com.melbera.camera.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.melbera.camera.ui.collage.freestyle.ItemLayoutInfo;
import com.melbera.camera.ui.stash.container.module.BitmapModule;

/**
 * A picture on the freestyle canvas. Its rect is kept unturned, in the canvas's screen
 * coordinates; it is drawn turned by rotation about the rect's centre and mirrored by a scale of
 * -1. The handles lie on the turned rect's frame: rotate-and-scale at the bottom-right corner,
 * close at the top-left, and one edge handle in the middle of each side. Subclasses give the
 * picture; the colour parameters are drawn as a colour matrix.
 */
public abstract class FilterModel implements BitmapModule {
    /**
     * Half the side of a handle, 12 dp.
     */
    public static float handleRadius = 12 * Resources.getSystem().getDisplayMetrics().density;
    private static final float MIN_SIDE = 2 * handleRadius;

    public static class FilterParams {
        public float hue = 0f;
        public float saturation = 1f;
        public float brightness = 1f;
        public float alpha = 0f;
    }

    protected final RectF positionRect = new RectF();
    protected RectF boundRect = new RectF();
    protected ItemLayoutInfo layoutInfo;
    private float rotation;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private boolean selected;
    private BitmapBean bitmapBean;
    private final FilterParams params = new FilterParams();

    /**
     * Places the picture in the bound as the layout says, keeping the picture's aspect.
     */
    protected void place(RectF bound, ItemLayoutInfo info, float aspect) {
        boundRect = new RectF(bound);
        layoutInfo = info;
        float side = Math.min(bound.width(), bound.height());
        float w = info.size * side;
        float h = aspect > 0 ? w / aspect : w;
        if (h > info.size * side) {
            h = info.size * side;
            w = h * aspect;
        }
        float cx = bound.left + info.centerX * bound.width();
        float cy = bound.top + info.centerY * bound.height();
        positionRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        rotation = info.rotation;
    }

    public ItemLayoutInfo getLayoutInfo() {
        return layoutInfo;
    }

    /**
     * Moves and scales the picture with its bound, keeping its place in it.
     */
    public void adjustToBound(RectF bound, float scale) {
        if (boundRect.width() <= 0 || boundRect.height() <= 0) {
            boundRect = new RectF(bound);
            return;
        }
        float f = Math.min(bound.width() / boundRect.width(), bound.height() / boundRect.height());
        float cx = bound.left + (positionRect.centerX() - boundRect.left) / boundRect.width() * bound.width();
        float cy = bound.top + (positionRect.centerY() - boundRect.top) / boundRect.height() * bound.height();
        float w = positionRect.width() * f / 2;
        float h = positionRect.height() * f / 2;
        positionRect.set(cx - w, cy - h, cx + w, cy + h);
        boundRect = new RectF(bound);
    }

    public boolean isDefaultFilter() {
        return params.hue == 0f && params.saturation == 1f && params.brightness == 1f && params.alpha == 0f;
    }

    public FilterParams getParams() {
        return params;
    }

    @Override
    public BitmapBean getBitmapBean() {
        return bitmapBean;
    }

    @Override
    public void setBitmapBean(BitmapBean bitmapBean) {
        this.bitmapBean = bitmapBean;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void animateFlip(boolean horizontal, float value) {
        if (horizontal) {
            scaleX = value;
        } else {
            scaleY = value;
        }
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Maps a screen point into the picture's unturned frame.
     */
    public Matrix getMatrix() {
        Matrix matrix = new Matrix();
        matrix.setRotate(-rotation, positionRect.centerX(), positionRect.centerY());
        return matrix;
    }

    public RectF getBound() {
        return new RectF(positionRect);
    }

    /**
     * The picture's own rect; moving it moves the picture.
     */
    public RectF getPositionRect() {
        return positionRect;
    }

    private RectF handleAt(float x, float y) {
        return new RectF(x - handleRadius, y - handleRadius, x + handleRadius, y + handleRadius);
    }

    public RectF getLeftHandleRect() {
        return handleAt(positionRect.left, positionRect.centerY());
    }

    public RectF getRightHandleRect() {
        return handleAt(positionRect.right, positionRect.centerY());
    }

    public RectF getTopHandleRect() {
        return handleAt(positionRect.centerX(), positionRect.top);
    }

    public RectF getBottomHandleRect() {
        return handleAt(positionRect.centerX(), positionRect.bottom);
    }

    public RectF getRotateHandleRect() {
        return handleAt(positionRect.right, positionRect.bottom);
    }

    public RectF getCloseHandleRect() {
        return handleAt(positionRect.left, positionRect.top);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void rotate(float degrees) {
        rotation += degrees;
    }

    /**
     * Scales about the centre; a side never gets shorter than two handles.
     */
    public void scale(float factor) {
        float cx = positionRect.centerX();
        float cy = positionRect.centerY();
        float w = positionRect.width() * factor;
        float h = positionRect.height() * factor;
        if (Math.min(w, h) < MIN_SIDE) {
            return;
        }
        positionRect.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    public void translate(float dx, float dy) {
        positionRect.offset(dx, dy);
    }

    /**
     * The corner handle moved from (x0, y0) to (x1, y1): the picture turns and scales about its
     * centre so the corner follows the finger.
     */
    public void scaleByCorner(float x0, float y0, float x1, float y1) {
        float cx = positionRect.centerX();
        float cy = positionRect.centerY();
        double d0 = Math.hypot(x0 - cx, y0 - cy);
        double d1 = Math.hypot(x1 - cx, y1 - cy);
        if (d0 > 0) {
            scale((float) (d1 / d0));
        }
        rotate((float) Math.toDegrees(Math.atan2(y1 - cy, x1 - cx) - Math.atan2(y0 - cy, x0 - cx)));
    }

    public void dragLeft(float d) {
        resize(d, 0, 0, 0);
    }

    public void dragRight(float d) {
        resize(0, 0, d, 0);
    }

    public void dragTop(float d) {
        resize(0, d, 0, 0);
    }

    public void dragBottom(float d) {
        resize(0, 0, 0, d);
    }

    /**
     * Moves edges in the picture's unturned frame, keeping the opposite edges where they are on
     * the screen.
     */
    private void resize(float dl, float dt, float dr, float db) {
        RectF r = new RectF(positionRect.left + dl, positionRect.top + dt, positionRect.right + dr, positionRect.bottom + db);
        if (r.width() < MIN_SIDE || r.height() < MIN_SIDE) {
            return;
        }
        float[] centre = {r.centerX(), r.centerY()};
        Matrix toScreen = new Matrix();
        toScreen.setRotate(rotation, positionRect.centerX(), positionRect.centerY());
        toScreen.mapPoints(centre);
        r.offset(centre[0] - r.centerX(), centre[1] - r.centerY());
        positionRect.set(r);
    }

    /**
     * Puts the picture at start moved back by (dx, dy): a snap back runs dx, dy down to 0.
     */
    public void translateBy(RectF start, float dx, float dy) {
        positionRect.set(start);
        positionRect.offset(-dx, -dy);
    }

    public abstract int getType();

    public abstract Bitmap getBitmap();

    public abstract void release();
}
