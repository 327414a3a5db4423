package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Region;

import com.melbera.camera.widget.TextureVideoView;

/**
 * A collage cell holding a video: it shows the video's first frame (its source bitmap) fitted
 * into the cell like a picture cell, without a mask.
 */
public class CollageVideoView extends MagazineChildRectfView {
    private String videoPath;
    private TextureVideoView.MediaPlayerCallback playerCallback;
    private int playerIndex;
    private float maxScale = 1f;

    public CollageVideoView(Context context, RectF rect, RectF currentRect, RectF contentRect) {
        super(context, rect, contentRect);
    }

    @Override
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setPlayerCallback(TextureVideoView.MediaPlayerCallback callback, int index) {
        this.playerCallback = callback;
        this.playerIndex = index;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = loadBitmap(0);
        if (frame != null && !frame.isRecycled()) {
            canvas.save();
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frame, getDrawMatrix(), null);
            canvas.restore();
        }
    }

    @Override
    public void clearState() {
        throw new UnsupportedOperationException("issue 10: play the video of a cell");
    }

    @Override
    public void invalidateContent() {
        throw new UnsupportedOperationException("issue 10: pause the video of a cell");
    }

    public void rewind() {
        throw new UnsupportedOperationException("issue 10: rewind the video of a cell");
    }

    public void stopVideo() {
        throw new UnsupportedOperationException("issue 10: stop the video of a cell");
    }

    public int getPlayPosition() {
        throw new UnsupportedOperationException("issue 10: play position of a video cell");
    }

    public boolean isMuted() {
        throw new UnsupportedOperationException("issue 10: sound of a video cell");
    }

    public void setMuted(boolean muted) {
        throw new UnsupportedOperationException("issue 10: sound of a video cell");
    }

    public Matrix getGestureMatrix() {
        throw new UnsupportedOperationException("issue 10: video export of a cell");
    }

    public Matrix getOppMatrix() {
        throw new UnsupportedOperationException("issue 10: video export of a cell");
    }

    public RectF getDrawRect(Matrix matrix) {
        throw new UnsupportedOperationException("issue 10: video export of a cell");
    }

    @Override
    public Region getRegion() {
        throw new UnsupportedOperationException("issue 10: video export of a cell");
    }
}
