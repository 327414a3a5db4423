package com.melbera.camera.ui.stash.container.module;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melbera.camera.widget.gif.GifFrameSource;

/**
 * An animated element: a GIF sticker, or the GIF overlay of a magazine template. It shows the frame
 * of its source that falls on the given time, the GIF looping.
 */
public class GifStickerElement extends StickerElement {

    private final GifFrameSource source;
    private final String path;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** The source drawn into rect (content coordinates); path is its file, or null. */
    public GifStickerElement(GifFrameSource source, RectF rect, String path) {
        super(TYPE_GIF, rect.centerX(), rect.centerY(), rect.width(), rect.height());
        this.source = source;
        this.path = path;
    }

    /** A GIF sticker at its own size with its centre at (x, y). */
    public GifStickerElement(GifFrameSource source, float x, float y, String path) {
        super(TYPE_GIF, x, y, source.getWidth(), source.getHeight());
        this.source = source;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public GifFrameSource getSource() {
        return source;
    }

    /** Length of one loop, in milliseconds. */
    public int getDuration() {
        return source.isRecycled() ? 0 : source.getDuration();
    }

    /** Frames per second of the source, 0 when it has no frames. */
    public float getFrameRate() {
        int duration = getDuration();
        return duration > 0 ? source.getFrameCount() * 1000f / duration : 0;
    }

    /** The frame shown at timeMs, the GIF looping. */
    public Bitmap getFrameAt(int timeMs) {
        int duration = getDuration();
        if (duration <= 0) {
            return null;
        }
        return source.getFrame(timeMs % duration);
    }

    /** A new element with this one's source, placed in the middle of area. */
    @Override
    public ContainerElement createElement(RectF area) {
        GifStickerElement element = new GifStickerElement(source, 0, 0, path);
        element.packageName = packageName;
        placeIn(element, area);
        return element;
    }

    @Override
    protected void drawContent(Canvas canvas, int timeMs) {
        Bitmap frame = getFrameAt(timeMs);
        if (frame != null && !frame.isRecycled()) {
            canvas.drawBitmap(frame, null, new RectF(-width / 2, -height / 2, width / 2, height / 2), paint);
        }
    }

    @Override
    public Bitmap getBitmap() {
        return getFrameAt(0);
    }

    @Override
    public void release() {
        source.stop();
    }
}
