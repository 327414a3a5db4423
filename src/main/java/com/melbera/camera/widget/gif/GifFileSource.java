/*
 * Implements GifFrameSource by forwarding each call to a single FM built from a file path. If
 * construction throws IOException, the stack trace is printed and gif stays null. From then on,
 * getters return 0 or null, the other calls do nothing and isRecycled reports true.
 */
package com.melbera.camera.widget.gif;

import android.graphics.Bitmap;

import java.io.IOException;

import pl.droidsonroids.gif.FM;

public class GifFileSource implements GifFrameSource {
    private FM gif;

    public GifFileSource(String path) {
        try {
            gif = new FM(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getDuration() {
        return gif != null ? gif.getDuration() : 0;
    }

    @Override
    public int getFrameCount() {
        return gif != null ? gif.pP() : 0;
    }

    @Override
    public boolean isRecycled() {
        // A source that failed to open counts as recycled, so callers can check this before use.
        return gif == null || gif.Uj();
    }

    @Override
    public void recycle() {
        if (gif != null) {
            gif.FM();
        }
    }

    @Override
    public Bitmap getCurrentFrame() {
        return gif != null ? gif.Cz() : null;
    }

    @Override
    public void setLoopCount(int loopCount) {
        if (gif != null) {
            gif.SR(loopCount);
        }
    }

    @Override
    public void setListener(FM.kE listener) {
        if (gif != null) {
            gif.SR(listener);
        }
    }

    @Override
    public void start() {
        if (gif != null) {
            gif.start();
        }
    }

    @Override
    public int getWidth() {
        return gif != null ? gif.SR() : 0;
    }

    @Override
    public int getHeight() {
        return gif != null ? gif.kE() : 0;
    }

    @Override
    public void stop() {
        if (gif != null) {
            gif.stop();
        }
    }

    @Override
    public Bitmap getFrame(int timeMs) {
        return gif != null ? gif.FM(timeMs) : null;
    }
}
