/*
 * Two objects are opened on the same file. player is started with this object as its callback, and
 * each frame it passes to SR becomes current and triggers the listener. frames is never started
 * and answers the duration and per-time frame queries for export. open runs before place because
 * the aspect is read from the first frame. release clears the callback, stops player, calls FM()
 * on both and nulls them, and open calls it first, so setPath can replace the pair.
 */
package com.melbera.camera.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.melbera.camera.ui.collage.freestyle.ItemLayoutInfo;

import java.io.IOException;

import pl.droidsonroids.gif.FM;

/**
 * A GIF picture on the freestyle canvas. One player plays it and hands each frame on; a second,
 * stopped one gives the frame at a time for the export.
 */
public class GifBean extends FilterModel implements FM.kE {

    public interface UpdateListener {
        void onContainerUpdate();
    }

    private FM player;
    private FM frames;
    private Bitmap current;
    private UpdateListener listener;

    public GifBean(RectF bound, float scale, String path, ItemLayoutInfo layoutInfo) {
        open(path);
        // The aspect is width over height of the first frame, e.g. a 300 by 150 frame gives 2;
        // with no frame or a zero height it is 1.
        place(bound, layoutInfo, current != null && current.getHeight() > 0
                ? current.getWidth() / (float) current.getHeight() : 1f);
    }

    private void open(String path) {
        release();
        try {
            player = new FM(path);
            frames = new FM(path);
            current = frames.kE(0);
            player.SR(this);
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void setPath(String path) {
        open(path);
    }

    public void updateLayout(RectF bound, float scale, ItemLayoutInfo layoutInfo) {
        place(bound, layoutInfo, current != null && current.getHeight() > 0
                ? current.getWidth() / (float) current.getHeight() : 1f);
    }

    @Override
    public void SR(Bitmap frame) {
        current = frame;
        if (listener != null) {
            listener.onContainerUpdate();
        }
    }

    public void stopGif() {
        if (player != null) {
            player.stop();
        }
    }

    public void startGif() {
        if (player != null) {
            player.start();
        }
    }

    public int getGifDuration() {
        return frames != null ? frames.getDuration() : 0;
    }

    /**
     * Frames per second.
     */
    public float getFrameTime() {
        int duration = getGifDuration();
        // A duration of 0 returns 0 rather than dividing by zero.
        return duration > 0 ? frames.pP() * 1000f / duration : 0f;
    }

    public Bitmap getFrameBitmap(int ms) {
        // Without frames, the latest played frame is returned for any ms.
        return frames != null ? frames.FM(ms) : current;
    }

    /**
     * 5: a GIF.
     */
    @Override
    public int getType() {
        return TYPE_GIF;
    }

    @Override
    public Bitmap getBitmap() {
        return current;
    }

    @Override
    public void release() {
        if (player != null) {
            player.SR((FM.kE) null);
            player.stop();
            player.FM();
            // Nulled so that stopGif, startGif and a second release do nothing.
            player = null;
        }
        if (frames != null) {
            frames.FM();
            frames = null;
        }
    }
}
