package com.melbera.camera.ui.stash.container.module;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ox.component.AppContext;
import com.melbera.camera.R;

/**
 * A still image sticker: a picture file, a drawable, or one of the two built-in image elements
 * (kind 114 and 115, the sticker bar's entries of type 3 and 4).
 */
public class ImageStickerElement extends StickerElement {

    private final int kind;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** A built-in image element of the given kind (114 or 115) as a prototype for createElement. */
    public ImageStickerElement(int kind) {
        this(kind, 0, 0, 0, 0, 0);
    }

    /** A built-in image element of the given kind, width x height at (x, y), turned by rotation. */
    public ImageStickerElement(int kind, float x, float y, float width, float height, float rotation) {
        this(kind, loadKind(kind), x, y);
        if (width > 0 && height > 0) {
            this.scale = Math.min(width / this.width, height / this.height);
        }
        this.rotation = rotation;
    }

    /** An image sticker showing bitmap at its own size with its centre at (x, y). */
    public ImageStickerElement(int kind, Bitmap bitmap, float x, float y) {
        super(TYPE_STICKER, x, y, bitmap.getWidth(), bitmap.getHeight());
        this.kind = kind;
        this.bitmap = bitmap;
    }

    private static Bitmap loadKind(int kind) {
        int res = kind == 115 ? R.drawable.sticker_element_115 : R.drawable.sticker_element_114;
        return BitmapFactory.decodeResource(AppContext.getContext().getResources(), res);
    }

    /** A sticker of the picture file at path, or null when it cannot be decoded. */
    public static ImageStickerElement fromFile(String path, float x, float y) {
        Bitmap b = BitmapFactory.decodeFile(path);
        return b == null ? null : new ImageStickerElement(0, b, x, y);
    }

    /** A sticker of a drawable, or null when it cannot be decoded. */
    public static ImageStickerElement fromResource(int resId, float x, float y) {
        Bitmap b = BitmapFactory.decodeResource(AppContext.getContext().getResources(), resId);
        return b == null ? null : new ImageStickerElement(0, b, x, y);
    }

    public int getKind() {
        return kind;
    }

    /** A new element with this one's image, placed in the middle of area. */
    @Override
    public ContainerElement createElement(RectF area) {
        ImageStickerElement element = new ImageStickerElement(kind, bitmap, 0, 0);
        element.packageName = packageName;
        placeIn(element, area);
        return element;
    }

    @Override
    protected void drawContent(Canvas canvas, int timeMs) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, new RectF(-width / 2, -height / 2, width / 2, height / 2), paint);
        }
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
