/*
 * Shows frames from a GifFrameSource cropped to the size of the preview surface. setGifBitmap
 * stops any earlier source, starts the new one and registers this view as its listener. Each
 * bitmap passed to SR is cropped by FilterUtils and displayed, and the crop it replaces is then
 * recycled. The first successful crop is kept for getFirstNotNullBitmap. setPreview must have
 * supplied a laid-out surface, otherwise every crop is null and the view keeps its old image.
 */
package com.melbera.camera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.ImageView;
import com.ox.component.log.AppLogger;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.main.camera.PreviewProvider;
import com.melbera.camera.widget.gif.GifFrameSource;

/**
 * customized ImageView container to show custom bitmap view
 */

public class GifTemplateContainer extends ImageView implements pl.droidsonroids.gif.FM
        .kE {

    private Paint paint;
    private Bitmap currBitmap;       //original Bitmap
    private Bitmap firstBitmap;         //first generated bitmap
    /**
     * oldBitmap holds the crop displayed before the latest frame, so SR can recycle it only after
     * setImageBitmap has replaced it.
     */
    private Bitmap oldBitmap, targetBitmap;  //the current showing bitmap

    /**
     * Only this view's width and height are read, as the crop target, and it stays null until
     * setPreview gets a non-null provider.
     */
    private SurfaceView previewView;

    private GifFrameSource gifSource;
    private PreviewProvider preview;

    private String tag = GifTemplateContainer.class.getSimpleName();

    public GifTemplateContainer(Context context) {
        super(context);
        initPaint();
    }

    public GifTemplateContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }

    public void setPreview(PreviewProvider provider) {
        this.preview = provider;
        // A null provider leaves the previous surface in place.
        if (preview != null) {
            this.previewView = preview.getSurfaceView();
        }
    }

    /**
     * source must not be null, since getCurrentFrame is called on it unchecked. The stored frame
     * is not displayed until SR crops it.
     */
    public void setGifBitmap(GifFrameSource source) {
        if (gifSource != null)
            gifSource.stop();
        this.gifSource = source;
        currBitmap = gifSource.getCurrentFrame();
        gifSource.start();
        gifSource.setListener(this);
    }

    public Bitmap getCurrBitmap() {
        return currBitmap;
    }

    public Bitmap getFirstNotNullBitmap() {
        return firstBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        AppLogger.d(tag, "view     width= " + getWidth() + "  height= " + getHeight());
    }


    @Override
    public void SR(Bitmap bitmap) {
        AppLogger.d(tag, "onRefresh");
        this.currBitmap = bitmap;

        // Rotate before cropping so the crop now on screen can still be released once the new one
        // is set.
        oldBitmap = targetBitmap;
        targetBitmap = createScaledBitmap();
        // If the crop is null, firstBitmap stays null and a later frame gets another chance to
        // fill it.
        if (firstBitmap == null) {
            AppLogger.d(tag, "got a notnull bitmap");
            firstBitmap = targetBitmap;
        }
        if (null != targetBitmap) {
            AppLogger.d(tag, "targetBitmap   width= " + targetBitmap.getWidth() + "  height= " + targetBitmap.getHeight());
            setImageBitmap(targetBitmap);
        } else {
            // The crop failed: the view keeps showing the previous bitmap.
            targetBitmap = oldBitmap;
        }
        // firstBitmap is never recycled here, so getFirstNotNullBitmap keeps returning a usable
        // bitmap.
        if (null != oldBitmap && !oldBitmap.isRecycled() && oldBitmap != firstBitmap && oldBitmap != targetBitmap) { //release the old one
            AppLogger.d(tag, "recycle old generated bitmap");
            oldBitmap.recycle();
        }
    }


    /**
     * The source reference is kept, so a later setGifBitmap stops it once more before swapping.
     */
    public void stopGif() {
        if (gifSource != null) {    //stop gif
            AppLogger.d(tag, "stop gif");
            gifSource.stop();
            currBitmap = null;
            gifSource.setListener(null);
        }
    }

    /**
     * create the cropped bitmap acoording to the previewViewSize
     */
    private Bitmap createScaledBitmap() {
        // A zero width or height means the surface has not been laid out yet, so no crop is made.
        if (null == currBitmap || previewView == null || previewView.getWidth() == 0 || previewView
                .getHeight() == 0) {
            return null;
        }
        int width = previewView.getWidth();
        int height = previewView.getHeight();
        AppLogger.d(tag, "width= " + width + "  height= " + height);
        return FilterUtils.cropBitmapToRatio(currBitmap, width, height, AppPrefs.isBitmapCropSquare());
    }

}
