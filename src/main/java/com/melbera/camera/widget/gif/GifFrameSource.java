/*
 * Common playback contract for GifFileSource, backed by one file, and GifFrameCache, backed by a
 * list of drawable resources, so callers drive either the same way.
 */
package com.melbera.camera.widget.gif;

import android.graphics.Bitmap;

import pl.droidsonroids.gif.FM;

public interface GifFrameSource {

    public int getDuration();

    public int getFrameCount();

    public boolean isRecycled();

    public void recycle();

    public Bitmap getCurrentFrame();

    public void setLoopCount(int loopCount);

    public void setListener(FM.kE listener);

    public void start();

    public int getWidth();

    public int getHeight();

    public void stop();

    public Bitmap getFrame(int timeMs);
}
