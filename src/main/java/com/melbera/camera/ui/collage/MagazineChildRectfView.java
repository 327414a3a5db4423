/*
 * Displays one cell of a magazine-style collage: a still bitmap or GIF frame, clipped to a cell
 * mask and moved by pan, pinch, rotate and flip gestures. The image transform is four matrices
 * combined in getCombinedMatrix. Each gesture edits one of them and publishes the product through
 * setDrawMatrix, which also queues a coalesced redraw message. onDraw composites the source onto
 * maskBitmap with SRC_IN and steps any running MatrixAnimation; getFilterBitmap repeats that into
 * an offscreen bitmap. For type 1 beans, setBitmapBean builds two pl.droidsonroids.gif.FM objects
 * from the bean path: gifDrawable is driven by playGif and stopGif, and frameDecoder is read in
 * loadBitmap.
 */
package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Xfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.ox.component.AppContext;
import com.ox.component.app.BaseActivity;
import com.melbera.camera.R;
import com.melbera.camera.image.animation.MatrixAnimation;
import com.melbera.camera.image.collage.templet.CollageTemplet2;
import com.melbera.camera.image.collage.templet.rule.CollageTempletRule;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.widget.TextureVideoView;

import java.io.IOException;

public class MagazineChildRectfView extends View implements CollageItem, pl.droidsonroids.gif.FM.kE {
    /**
     * Resolved once, when the class loads, through the static AppContext rather than this view's
     * own context.
     */
    private static final int borderWidth = AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.image_magazinecollage_border_width);
    /**
     * Shared by every instance; SRC_IN keeps source pixels only where the layer below already has
     * alpha, which is what confines the photo to the mask shape.
     */
    private static final Xfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private Bitmap sourceBitmap;
    private BitmapBean bitmapBean;
    private Paint fillPaint,borderPaint;
    private Paint maskPaint, bitmapPaint;
    /**
     * While true, onDraw draws nothing inside its layer, and setAnimationImageMatrix jumps
     * straight to the target matrix.
     */
    private boolean inChange = false;
    private boolean initialized = false;

    /**
     * The cell's frame in parent coordinates; initPaints sizes and places layoutParams from it, so
     * it must be set before initPaints runs.
     */
    public RectF containerRect;
    private RectF currentRect;
    private float translateX = 0, translateY = 0;
    /**
     * baseMatrix holds the cover-crop fit, transformMatrix holds rotations and flips, and
     * zoomMatrix holds pans and pinches; getCombinedMatrix applies them in that order, followed by
     * fitMatrix.
     */
    private Matrix baseMatrix, transformMatrix;
    private Bitmap gifFrame;
    private pl.droidsonroids.gif.FM gifDrawable;

    /**
     * Scratch matrix reused by getCombinedMatrix; its content is only valid until the next call.
     */
    private Matrix concatMatrix;

    private RectF mappedRect;

    private Matrix zoomMatrix;

    private Matrix fitMatrix;

    private RectF imageBounds;
    /**
     * Second GIF object, stopped right after creation, from which loadBitmap picks frames for a
     * requested time.
     */
    private pl.droidsonroids.gif.FM frameDecoder;
    private int startOffset;
    /**
     * Result of frameDecoder.pP for the full GIF duration; loadBitmap serves the copied gifFrame
     * whenever a lookup returns this same value.
     */
    private int emptyFrameIndex;
    /**
     * Message 1 is the single redraw request. It invalidates, shows the border only while touched,
     * then removes and re-adds the border view so that it is the parent's last child and draws
     * over the sibling cells. The view's tag must hold a BorderView.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                invalidate();
                BorderView borderView = (BorderView) getTag();
                RelativeLayout layout = (RelativeLayout) MagazineChildRectfView.this.getParent();
                borderView.setVisibility(touched?VISIBLE:GONE);
                if (layout != null) {
                    layout.removeView(borderView);
                    layout.addView(borderView,layoutParams);
                }
            }
        }
    };
    private boolean animating = false;
    private boolean touched = false;
    private boolean dragging = false;
    private Matrix drawMatrix;
    public Bitmap maskBitmap;
    private Bitmap srcRegionBitmap;
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * containerRect is stored before initPaints because initPaints builds layoutParams from it.
     */
    public MagazineChildRectfView(Context context, RectF containerRect, RectF currentRect) {
        super(context);
        this.containerRect = containerRect;
        initPaints();

        this.currentRect = currentRect;
    }

    private void initPaints() {
        activity = (BaseActivity) getContext();
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(srcInXfermode);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(getResources().getColor(R.color.accent_color));
        borderPaint.setStrokeWidth(borderWidth);
        baseMatrix = new Matrix();
        transformMatrix = new Matrix();
        zoomMatrix = new Matrix();
        fitMatrix = new Matrix();
        mappedRect = new RectF();
        concatMatrix = new Matrix();
        drawMatrix = new Matrix();
        imageBounds = new RectF();
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel, e.g. a
        // width of 10.6 becomes 11 and 10.4 becomes 10.
        layoutParams = new RelativeLayout.LayoutParams((int)(containerRect.width()+0.5),(int) (containerRect.height()+0.5));
        layoutParams.topMargin = (int)(containerRect.top+0.5);
        layoutParams.leftMargin = (int)(containerRect.left+0.5);
    }

    /**
     * With postConcat each later matrix is applied after the earlier ones. A bitmap point is first
     * fitted by baseMatrix, then rotated or flipped, then panned or zoomed, and finally passed
     * through fitMatrix. The returned object is shared, so callers that change it, as onScale
     * does, see their change wiped on the next call.
     */
    public Matrix getCombinedMatrix() {
        concatMatrix.reset();
        concatMatrix.set(baseMatrix);
        concatMatrix.postConcat(transformMatrix);
        concatMatrix.postConcat(zoomMatrix);
        concatMatrix.postConcat(fitMatrix);
        return concatMatrix;
    }

    /**
     * 重置matrix的状态
     */
    public void resetMatrices() {
        // Clears every transform, including gesture pans, zooms and rotations, so callers must
        // recompute the fit afterwards.
        baseMatrix.reset();
        transformMatrix.reset();
        concatMatrix.reset();
        zoomMatrix.reset();
        drawMatrix.reset();
        fitMatrix.reset();
    }

    /**
     * Copies the matrix so later edits by the caller do not leak in, then requests a redraw
     * through the coalesced handler message.
     */
    public void setDrawMatrix(Matrix matrix) {
        drawMatrix.set(matrix);
        reset();
    }

    public Bitmap getSrcRegionBitmap() {
        return srcRegionBitmap;
    }

    @Override
    public float getTranslateX() {
        // Recomputed on every call as the offset of currentRect from containerRect, so the stored
        // field is only a cache of the last call.
        translateX = currentRect.left - containerRect.left;
        return translateX;
    }

    @Override
    public float getTranslateY() {
        translateY = currentRect.top - containerRect.top;
        return translateY;
    }

    @Override
    public Bitmap loadBitmap(long us) {
        Bitmap bitmap;
        if (frameDecoder != null) {
            // Clamps the time to the GIF span after startOffset. With startOffset 1000 and
            // duration 2000: us 500 gives 0, us 1500 gives 500, and us 4000 gives 2000.
            long pts = us <= startOffset ? 0 : us >= startOffset + getGifDuration() ? (long) getGifDuration() : us - startOffset;
            int frameIndex = frameDecoder.pP((int) pts);
            bitmap = frameIndex == emptyFrameIndex ? gifFrame : frameDecoder.kE(frameIndex);
        } else {
            bitmap = sourceBitmap;
        }
        return bitmap;
    }

    @Override
    public Matrix getDrawMatrix() {
        // Returns a copy so callers cannot alter the live draw matrix.
        return new Matrix(drawMatrix);
    }

    @Override
    public RectF getCurrentRect() {
        return null;
    }

    @Override
    public boolean isInChange() {
        return inChange;
    }

    public Bitmap getSourceBitmap() {
        // Time 0 maps to the first moment after startOffset for GIFs, or to the still bitmap
        // otherwise.
        return loadBitmap(0);
    }

    @Override
    public Bitmap getFilterBitmap(int alpha) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        // The layer carries the requested alpha (0 to 255), so the whole rendered image is faded
        // by that amount when restoreToCount merges it.
        int sc = bitmapCanvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);


        // Steps a running animation the same way onDraw does, so the exported bitmap matches what
        // is on screen mid-animation.
        if (!(animation == null || animation.hasEnded())) {
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
            if (transformation.getMatrix().equals(getDrawMatrix())) {
                invalidate();
            } else {
                setDrawMatrix(transformation.getMatrix());
            }

        } else {
            animating = false;
        }

        // A private copy is taken so applyBounds may change it without touching the view's draw
        // matrix.
        final Matrix drawMatrix = new Matrix(getDrawMatrix());

        RectF mappedRect = getMappedRect(drawMatrix);
        applyBounds(mappedRect, drawMatrix);
        // Unlike onDraw, no mask is applied here, and bitmapPaint is passed as the paint.
        bitmapCanvas.drawBitmap(getSourceBitmap(), drawMatrix, bitmapPaint);

        bitmapCanvas.restoreToCount(sc);
        return bitmap;
    }

    @Override
    public void recycle() {
        // Clearing the bean also stops and releases both GIF objects held by setBitmapBean.
        setSourceBitmap(null);
        setBitmapBean(null);
    }

    @Override
    public void startPlayback() {
        // Only type 1 beans have GIF playback; for any other type, playback calls do nothing.
        if (bitmapBean != null && bitmapBean.type == 1) {
            playGif();
        }
    }

    public void setVideoPath(String videoPath) {

    }

    @Override
    public void pausePlayback() {
        if (bitmapBean != null && bitmapBean.type == 1) {
            stopGif();
        }
    }

    @Override
    public void setCurrentBitmap(Bitmap bitmap) {
        // Incoming frames replace the source only for type 1 beans, so a still image cannot be
        // overwritten this way.
        if (bitmapBean != null && bitmapBean.type == 1) {
            sourceBitmap = bitmap;
            invalidate();
        }
    }

    @Override
    public void SR(Bitmap frame) {
        // Frames arriving through this interface callback take the same type-1-only path as
        // setCurrentBitmap.
        setCurrentBitmap(frame);
    }

    @Override
    public void setRects(RectF defaultRect, RectF currentRect) {

    }

    @Override
    public CollageTemplet2 getCollage() {
        return null;
    }

    @Override
    public RectF getDefaultRect() {
        // The container rect serves as the default rect; setDefaultRect does not change it.
        return containerRect;
    }

    @Override
    public void setPath(Path path) {

    }

    @Override
    public void commit() {

    }

    @Override
    public boolean isTouched() {
        return touched;
    }

    @Override
    public Path getPath() {
        return null;
    }

    @Override
    public BitmapBean getBitmapBean() {
        return bitmapBean;
    }

    @Override
    public void setup(RectF r, Path path, RectF drawableRect, RectF defaultRect, CollageTemplet2 collage, CollageTempletRule templetRule) {

    }

    @Override
    public void init(RectF r, Path path, RectF drawableRect, RectF defaultRect, CollageTemplet2 collage, CollageTempletRule templetRule) {

    }

    /**
     * Maps the whole source bitmap through the given matrix into a shared RectF. The result is
     * overwritten by the next call, and it is an empty rect when no source is set.
     */
    public RectF getMappedRect(Matrix matrix) {
        if (sourceBitmap != null) {
            mappedRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            matrix.mapRect(mappedRect);
        } else {
            mappedRect.set(0, 0, 0, 0);
        }

        return mappedRect;
    }

    public void setSourceAndRegion(Bitmap bitmap, Bitmap region) {
        sourceBitmap = bitmap;

        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            // The region and its mask are taken only on the first call that has a valid bitmap;
            // later calls keep the original mask even if a different region is passed.
            if (srcRegionBitmap == null) {
                srcRegionBitmap = region;
                if (maskBitmap == null) {
                    maskBitmap = ImageBeanUtil.createMaskBitmap(containerRect, srcRegionBitmap);
                }
            }
            // Every new source restarts from an untransformed, freshly fitted state, so earlier
            // gestures are discarded.
            setIsInit(true);
            resetMatrices();

            computeFitMatrix();
            setDrawMatrix(getCombinedMatrix());
        } else {
            setIsInit(false);

            resetMatrices();
        }
    }

    @Override

    public void reset() {
        // Coalesces redraws: while message 1 is still queued, further calls add nothing, so many
        // gesture updates within one frame cause a single border refresh.
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void setIsInChange(boolean change) {
        // Redraws only on a real change, so repeated calls with the same value cost nothing.
        if (inChange != change) {
            inChange = change;
            reset();
        }
    }

    @Override
    public void setSourceBitmap(Bitmap bitmap) {
        // Same flow as setSourceAndRegion, except that the mask and region are never touched.
        sourceBitmap = bitmap;

        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            setIsInit(true);
            resetMatrices();
            computeFitMatrix();
            setDrawMatrix(getCombinedMatrix());

        } else {
            setIsInit(false);

            resetMatrices();
        }
    }

    @Override
    public void setBitmapBean(BitmapBean bean) {
        bitmapBean = bean;
        if (gifDrawable != null) {
            // The previous player is detached, stopped and released before being dropped.
            gifDrawable.SR(null);
            gifDrawable.stop();
            gifDrawable.FM();
        }
        if (frameDecoder != null) {
            frameDecoder.FM();
        }
        gifDrawable = null;
        frameDecoder = null;
        // Only type 1 beans get GIF objects; an IOException leaves both fields null, so the view
        // then behaves as a still image.
        if (bitmapBean != null && bitmapBean.type == 1) {
            try {
                gifDrawable = new pl.droidsonroids.gif.FM(bitmapBean.path);
                gifDrawable.SR(1);
                frameDecoder = new pl.droidsonroids.gif.FM(bitmapBean.path);
                frameDecoder.stop();
                // The bitmap returned for the full duration is redrawn into a new ARGB_8888
                // bitmap, so gifFrame holds pixels of its own rather than the decoder's object.
                gifFrame = frameDecoder.FM(getGifDuration());
                Bitmap bmp = Bitmap.createBitmap(gifFrame.getWidth(), gifFrame.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(gifFrame, 0, 0, null);
                gifFrame = bmp;
                emptyFrameIndex = frameDecoder.pP(getGifDuration());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public float[] mapPoint(float from_x, float from_y) {
        return new float[0];
    }

    @Override
    public Region getRegion() {
        return null;
    }

    @Override
    public void setIsTouch(boolean touch) {
        if (touched != touch) {
            touched = touch;
            reset();
        }
    }

    public void setIsInit(boolean init) {
        this.initialized = init;
    }

    /**
     * Builds a centre-crop fit: the source is scaled by one factor until it covers the container,
     * then centred, so the overflow on one axis is split evenly. sourceBitmap must be non-null and
     * have non-zero height.
     */
    private void computeFitMatrix() {

        baseMatrix.reset();


        float sourceWidth = sourceBitmap.getWidth();
        float sourceHeight = sourceBitmap.getHeight();

        float targetWidth = containerRect.width();
        float targetHeight = containerRect.height();

        float source_Mul = sourceWidth / sourceHeight;
        float target_Mul = targetWidth / targetHeight;

        float ScaleXY = 0;
        float transX = 0;
        float transY = 0;
        // When the source is relatively wider, its height matches the container and its width
        // overflows. Example: a 400x200 source in a 100x100 cell gives scaledWidth 200, scale 0.5
        // and transX (100-200)/2 = -50.
        if (source_Mul >= target_Mul) {
            //宽度全覆盖凯容器 计算对应高度缩放比
            float scaledWidth = sourceWidth * targetHeight / sourceHeight;
            ScaleXY = scaledWidth / sourceWidth;
            transY = 0;
            transX = (targetWidth - scaledWidth) / 2;
        } else {
            ScaleXY = targetWidth / sourceWidth;
            transX = 0;
            // When the source is relatively taller, its width matches the container and its height
            // overflows. Example: a 200x400 source in a 100x100 cell gives scale 0.5 and transY
            // (100-200)/2 = -50.
            transY = (targetHeight - sourceHeight * targetWidth / sourceWidth) / 2;
        }
        baseMatrix.postScale(ScaleXY, ScaleXY, 0, 0);
        baseMatrix.postTranslate(transX, transY);


        // imageBounds records where the fitted bitmap lands in view coordinates.
        imageBounds.set(0, 0, sourceWidth, sourceHeight);
        baseMatrix.mapRect(imageBounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        // When not in change mode, both maskBitmap and sourceBitmap must be non-null here. The
        // mask is drawn first so the SRC_IN source that follows survives only where the mask has
        // alpha.
        if (!inChange) {
            canvas.drawBitmap(maskBitmap, 0, 0, fillPaint);

            if (!(animation == null || animation.hasEnded())) {
                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                // If the animation frame equals the current matrix, an invalidate keeps frames
                // coming; otherwise setDrawMatrix stores the new frame and posts a redraw itself.
                if (transformation.getMatrix().equals(getDrawMatrix())) {
                    invalidate();
                } else {
                    setDrawMatrix(transformation.getMatrix());
                }

            } else {
                animating = false;
            }
            canvas.drawBitmap(sourceBitmap, getDrawMatrix(), maskPaint);
        }
        canvas.restoreToCount(sc);
    }

    private MatrixAnimation animation = null;
    private Transformation transformation = null;


    /**
     * Animates from the current draw matrix to the given one over 150 ms; onDraw advances it on
     * each frame. One MatrixAnimation is created and then reused, with fresh start and end
     * matrices on every call.
     */
    public void setAnimationImageMatrix(Matrix matrix) {
        if (inChange) {
            setDrawMatrix(matrix);
            return;
        }
        animating = true;

        if (transformation == null) {
            transformation = new Transformation();
        }

        if (animation == null) {
            animation = new MatrixAnimation(getDrawMatrix(), matrix);
            animation.setDuration(150);
        }
        animation.setStartMatrix(getDrawMatrix());
        animation.setEndMatrix(matrix);

        animation.start();

        reset();
    }

    @Override
    public void translate(float dx, float dy) {

    }

    @Override
    public boolean isMovedOut(float[] offset) {
        // Finds the shift that would snap the image back. On an axis where it is larger than the
        // view, the shift closes any gap at an edge; where it is smaller, the shift centres it.
        // Example: view width 100 with the image spanning 0 to 50 gives offsetX (100-50)/2 - 0 =
        // 25.
        final RectF mappedRect = getMappedRect(getDrawMatrix());
        float offsetX = 0;
        float offsetY = 0;
        RectF viewable = new RectF();
        if (mappedRect.height() > getHeight()) {
            if (mappedRect.top > 0) {
                offsetY = -mappedRect.top;
            } else if (mappedRect.bottom < getHeight()) {
                offsetY = getHeight() - mappedRect.bottom;
            }
        } else {
            viewable.set(0, 0, getWidth(), getHeight());
            offsetY = (viewable.height() - mappedRect.height()) / 2 + viewable.top - mappedRect.top;
        }

        if (mappedRect.width() > getWidth()) {
            if (mappedRect.left > 0) {
                offsetX = -mappedRect.left;
            } else if (mappedRect.right < getWidth()) {
                offsetX = getWidth() - mappedRect.right;
            }
        } else {
            viewable.set(0, 0, getWidth(), getHeight());
            offsetX = (viewable.width() - mappedRect.width()) / 2 + viewable.left - mappedRect.left;
        }
        // The offsets are stored negated, so offset holds the image's displacement from its
        // snapped position rather than the correction.
        offset[0] = -offsetX;
        offset[1] = -offsetY;
        // The limit uses integer division, so for a 100-pixel view the image counts as moved out
        // beyond 20 pixels; the example above, at 25, returns true.
        return Math.abs(offsetX) > getWidth() / 5 || Math.abs(offsetY) > getHeight() / 5;
    }

    @Override
    public boolean onDown(float x, float y) {
        return true;
    }

    @Override
    public boolean isInited(float x, float y) {
        return initialized;
    }

    @Override
    public boolean onPressHold(float x, float y) {
        return false;
    }

    @Override
    public boolean onMove(float fromX, float fromY, float distanceX, float distanceY, float velocityX, float velocityY) {
        // Panning edits zoomMatrix only while no drag is active. onDragStart sets the flag;
        // onDragEnd, onScrollEnd and onFlingEnd (when initialised) clear it.
        if (!dragging) {
            zoomMatrix.postTranslate(-distanceX, -distanceY);
            setDrawMatrix(getCombinedMatrix());
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return initialized;
    }


    @Override
    public boolean onDragStart(float x, float y) {
        dragging = true;
        return true;
    }

    @Override
    public boolean onScale(float x, float y, float scaleFactor) {
        // NaN or infinite factors are rejected before they can corrupt zoomMatrix.
        if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
            return false;
        }
        // Scale around the view center when the image would end up smaller than the view
        Matrix temp = getCombinedMatrix();
        RectF mappedRect = getMappedRect(temp);
        // If the scaled image would be narrower or shorter than the view, the zoom pivots on the
        // view centre; otherwise it pivots on the gesture focus point x, y. temp is the shared
        // concatMatrix, which is rebuilt at the end.
        if ((mappedRect.width() * scaleFactor < getWidth()) || mappedRect.height() * scaleFactor < getHeight()) {
            temp.postScale(scaleFactor, scaleFactor, getWidth() / 2, getHeight() / 2);
            RectF mappedRect1 = getMappedRect(temp);
            zoomMatrix.postScale(scaleFactor, scaleFactor, getWidth() / 2, getHeight() / 2);
            applyBounds(mappedRect1, null);
        } else {
            temp.postScale(scaleFactor, scaleFactor, x, y);
            RectF mappedRect1 = getMappedRect(temp);
            zoomMatrix.postScale(scaleFactor, scaleFactor, x, y);
            applyBounds(mappedRect1, null);
        }
        setDrawMatrix(getCombinedMatrix());
        return true;
    }

    private void applyBounds(RectF rect, Matrix drawMatrix) {
    }

    @Override
    public void onDragEnd() {
        dragging = false;
    }

    @Override
    public boolean canScale() {
        return true;
    }

    @Override
    public boolean onRotateBy(float rotation) {
        // The angle is negated and truncated to whole degrees, e.g. 12.7 becomes -12.
        int rotateVal = (int) -rotation;
        rotate(rotateVal);
        return true;
    }

    @Override
    public void onResetGesture() {

    }

    @Override
    public void onFlingEnd(float x, float y) {
        if (initialized) {
            dragging = false;
        }
    }

    @Override
    public void onScrollEnd(float x, float y) {
        dragging = false;
    }

    @Override
    public void onLongPressEnd(float x, float y) {
    }


    public void setDefaultRect(RectF rect) {
    }

    @Override
    public void rotate(int degrees) {
        // Rotations and flips pivot on the container centre and go into transformMatrix, so later
        // pans and zooms are applied on top of them.
        transformMatrix.postRotate(degrees, containerRect.width() / 2, containerRect.height() / 2);
        setDefaultRect(getMappedRect(getCombinedMatrix()));
        setDrawMatrix(getCombinedMatrix());
    }

    @Override
    public void flip(boolean horizontal) {
        if (horizontal) {
            transformMatrix.postScale(-1, 1, containerRect.width() / 2, containerRect.height() / 2);
        } else {
            transformMatrix.postScale(1, -1, containerRect.width() / 2, containerRect.height() / 2);
        }
        setDefaultRect(getMappedRect(getCombinedMatrix()));
        setDrawMatrix(getCombinedMatrix());
    }

    @Override
    public void setFilterBitmap(Bitmap bm) {
        // Unlike setSourceBitmap, the matrices are kept, so a filtered copy keeps the user's
        // current pan, zoom and rotation.
        sourceBitmap = bm;

        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            setIsInit(true);
            setDrawMatrix(getCombinedMatrix());

        } else {
            setIsInit(false);

            resetMatrices();
        }
    }

    private BaseActivity activity;

    public boolean hasGifPlayer() {
        return bitmapBean != null && gifDrawable != null;
    }

    public int getGifDuration() {
        // gifDrawable is only non-null together with a bean, because setBitmapBean assigns both,
        // so bitmapBean is not dereferenced when it is null.
        if (gifDrawable != null && bitmapBean.type == 1) {
            return gifDrawable.getDuration();
        }
        return 0;
    }

    public void stopGif() {
        if (gifDrawable != null) {
            // Cancels the pending completion callback so a stopped GIF does not report finishing
            // later.
            removeCallbacks(finishRunnable);
            gifDrawable.SR(null);
            gifDrawable.stop();
        }
    }


    public void resetGif() {
        if (gifDrawable != null) {
            gifDrawable.seekTo(0);
        }
    }

    /**
     * Runs once the GIF duration has elapsed after playGif. It stops and rewinds the GIF, redraws,
     * and then notifies the callback with a null first argument and the stored callbackArg.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            stopGif();
            resetGif();
            invalidate();
            if (callback != null) {
                callback.onCompletion(null, callbackArg);
            }
        }
    };

    public void playGif() {
        if (gifDrawable != null) {
            gifDrawable.SR(this);
            gifDrawable.seekTo(0);
            gifDrawable.start();
            removeCallbacks(finishRunnable);
            // Any earlier scheduled completion is removed first, so restarting playback never
            // fires the callback twice.
            postDelayed(finishRunnable, getGifDuration());
        }
    }

    private TextureVideoView.MediaPlayerCallback callback;
    private int callbackArg;

    public void setCallback(TextureVideoView.MediaPlayerCallback callback, int arg) {
        this.callback = callback;
        callbackArg = arg;
    }

    /**
     * In milliseconds of the caller's timeline; loadBitmap treats times up to this offset as the
     * GIF's start.
     */
    public void setStartOffset(int offset) {
        this.startOffset = offset;
    }

}
