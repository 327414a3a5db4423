/*
 * Couples a MediaPlayer to the TextureView's surface through shared flags: prepare() runs only
 * once a path is set, the surface exists and the file is not yet prepared, and onPrepared starts
 * playback only if start() was called. The surface callbacks drive the lifecycle, creating the
 * Surface when the texture appears and releasing player and Surface when it goes.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.ox.component.log.AppLogger;

/**
 * Plays a local video file in a TextureView, scaled by a ScaleManager.ScaleType, optionally in a
 * loop. start() may come before the surface exists: playback begins once it does.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * What a video cell reports to its host; index is the cell's index in its layout.
     */
    public interface MediaPlayerCallback {
        void onCompletion(MediaPlayer mp, int index);

        void onPlayerPrepared(MediaPlayer mp, int index);

        void onPlayerInfoUpdate(MediaPlayer mp, int index, int progress);

        void onPlayerBufferUpdate(MediaPlayer mp, int index, int bufferIndex, int bufferPercents);

        boolean onPlayerError(MediaPlayer mp, int index, int what, int extra);

        boolean onPlayerInfo(MediaPlayer mp, int index, int what, int extra);
    }

    private static final String TAG = "TextureVideoView";

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String videoPath;
    private boolean looping;
    /**
     * Set by start() and never cleared here, so a surface that arrives later or is recreated
     * resumes preparation and playback.
     */
    private boolean playRequested;
    private boolean prepared;
    private ScaleManager.ScaleType scaleType = ScaleManager.ScaleType.FIT_CENTER;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setPlayLooping(boolean looping) {
        this.looping = looping;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void setScaleType(ScaleManager.ScaleType scaleType) {
        this.scaleType = scaleType;
        applyScale();
    }

    /**
     * Makes the player now, so that setVideoFilePath and start only load and play.
     */
    public void initPlayer() {
        if (mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(looping);
        // Preparation is asynchronous, so playback and scaling wait for this callback.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                applyScale();
                if (playRequested) {
                    mp.start();
                }
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                applyScale();
            }
        });
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setVideoFilePath(String path) {
        // The same path on an existing player is a no-op, so calling it again does not restart the
        // video.
        if (TextUtils.equals(path, videoPath) && mediaPlayer != null) {
            return;
        }
        videoPath = path;
        prepared = false;
        if (mediaPlayer != null) {
            // reset returns the player to idle, where a new data source can be set; looping and
            // the surface are given to it again afterwards.
            mediaPlayer.reset();
            mediaPlayer.setLooping(looping);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
        }
        // Without a surface this returns at once; the file is then prepared when start() runs
        // after the surface appears, or when the surface appears after start().
        prepare();
    }

    /**
     * Plays the file set by setVideoFilePath, as soon as it and the surface are ready.
     */
    public void start() {
        playRequested = true;
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
        } else {
            prepare();
        }
    }

    private void prepare() {
        // Each condition defers rather than fails: a missing path or surface waits for a later
        // call, and an already prepared file is not loaded twice.
        if (TextUtils.isEmpty(videoPath) || surface == null || prepared) {
            return;
        }
        initPlayer();
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            AppLogger.warn(TAG, "cannot play " + videoPath + ": " + e);
            // reset puts the player back in its idle state so a later path can be set on it.
            mediaPlayer.reset();
        }
    }

    private void applyScale() {
        if (mediaPlayer == null || !prepared) {
            return;
        }
        // The video's width and height are known only once prepared; ScaleManager returns an
        // identity matrix while any size is zero or less.
        setTransform(ScaleManager.getScaleMatrix(scaleType, getWidth(), getHeight(), mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight()));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
        if (playRequested) {
            prepare();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        applyScale();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) {
            // A released player cannot be reused, so the field is cleared and initPlayer makes a
            // new one on the next prepare.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
