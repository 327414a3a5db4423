package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melbera.camera.util.MediaInfoUtil;
import com.melbera.camera.widget.TextureVideoView;
import com.ox.component.log.AppLogger;

import java.io.IOException;

/**
 * A collage cell holding a video: it shows the video's first frame (its source bitmap) fitted
 * into the cell like a picture cell, without a mask. While it plays, the frames of the video
 * (read by MediaInfoUtil.FrameReader) take the first frame's place, at the bean's offset plus the
 * time played, and a MediaPlayer plays its sound. At the end it stops on the last frame and tells
 * the player callback.
 */
public class CollageVideoView extends MagazineChildRectfView {
    private static final String TAG = "CollageVideoView";
    /**
     * Time between two frames on screen, ms.
     */
    private static final int FRAME_TIME = 40;
    private String videoPath;
    private TextureVideoView.MediaPlayerCallback playerCallback;
    private int playerIndex;
    private float maxScale = 1f;
    private final RectF contentRect;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private MediaInfoUtil.FrameReader reader;
    private MediaPlayer player;
    private boolean soundless;
    private Bitmap frame;
    private boolean playing;
    private boolean muted;
    /**
     * Time played, ms from the bean's offset.
     */
    private int position;
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            int duration = getBitmapBean() != null ? (int) getBitmapBean().duration : 0;
            position = (int) (SystemClock.uptimeMillis() - startedAt);
            if (position >= duration) {
                position = duration;
                showFrame();
                pausePlayback();
                if (playerCallback != null) {
                    playerCallback.onCompletion(player, playerIndex);
                }
                return;
            }
            showFrame();
            clock.postDelayed(this, FRAME_TIME);
        }
    };

    public CollageVideoView(Context context, RectF rect, RectF currentRect, RectF contentRect) {
        super(context, rect, contentRect);
        this.contentRect = contentRect;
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
        Bitmap source = loadBitmap(0);
        if (source == null || source.isRecycled()) {
            return;
        }
        Matrix matrix = getDrawMatrix();
        Bitmap shown = source;
        if (frame != null) {
            // The video's frames are larger than the first frame the cell was fitted to.
            matrix.preScale(source.getWidth() / (float) frame.getWidth(), source.getHeight() / (float) frame.getHeight());
            shown = frame;
        }
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(shown, matrix, null);
        canvas.restore();
    }

    /**
     * Plays the video from its start.
     */
    @Override
    public void startPlayback() {
        pausePlayback();
        position = 0;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        startSound();
        clock.post(tick);
    }

    /**
     * Pauses where it is.
     */
    @Override
    public void pausePlayback() {
        playing = false;
        clock.removeCallbacks(tick);
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Back to the first frame, without playing.
     */
    public void rewind() {
        position = 0;
        frame = null;
        invalidate();
    }

    /**
     * Stops and lets go of the file.
     */
    public void stopVideo() {
        pausePlayback();
        frame = null;
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            reader = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        invalidate();
    }

    public int getPlayPosition() {
        return position;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        if (player != null) {
            player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
        }
    }

    /**
     * The drawn video relative to the video fitted to the cell's width: its scale is the drawn
     * width over the cell width.
     */
    public Matrix getGestureMatrix() {
        Matrix matrix = getDrawMatrix();
        Bitmap source = loadBitmap(0);
        float fit = source != null ? source.getWidth() / getDefaultRect().width() : 1;
        matrix.preScale(fit, fit);
        return matrix;
    }

    public Matrix getOppMatrix() {
        Matrix opposite = new Matrix();
        getGestureMatrix().invert(opposite);
        return opposite;
    }

    /**
     * Where the matrix puts the video's picture, in the cell.
     */
    public RectF getDrawRect(Matrix matrix) {
        Bitmap source = loadBitmap(0);
        RectF rect = source != null ? new RectF(0, 0, source.getWidth(), source.getHeight()) : new RectF();
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * The cell in the collage's content rect.
     */
    @Override
    public Region getRegion() {
        RectF cell = getDefaultRect();
        return new Region((int) (cell.left - contentRect.left), (int) (cell.top - contentRect.top),
                (int) (cell.right - contentRect.left), (int) (cell.bottom - contentRect.top));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopVideo();
    }

    private void showFrame() {
        if (reader == null) {
            try {
                reader = new MediaInfoUtil.FrameReader(videoPath);
            } catch (IOException e) {
                AppLogger.warn(TAG, "cannot read " + videoPath + ": " + e);
                return;
            }
        }
        long offset = getBitmapBean() != null ? getBitmapBean().offset : 0;
        try {
            Bitmap next = reader.frameAt(offset + position);
            if (next != null) {
                frame = next;
            }
        } catch (IOException e) {
            AppLogger.warn(TAG, "cannot read " + videoPath + ": " + e);
        }
        invalidate();
    }

    /**
     * The sound plays in a MediaPlayer from the same point; a file it cannot open plays silent.
     */
    private void startSound() {
        if (player == null && !soundless) {
            MediaPlayer opened = new MediaPlayer();
            try {
                opened.setDataSource(videoPath);
                opened.prepare();
                player = opened;
            } catch (IOException | RuntimeException e) {
                AppLogger.warn(TAG, "no sound from " + videoPath + ": " + e);
                opened.release();
                soundless = true;
            }
        }
        if (player != null) {
            setMuted(muted);
            long offset = getBitmapBean() != null ? getBitmapBean().offset : 0;
            player.seekTo((int) (offset + position));
            player.start();
        }
    }
}
