// Stand-in for the app maker's GPUImage filter base (com.ox.gpuimage.GPUImageFilter). The real
// filters run on the GPU; this stand-in renders on the CPU over Bitmap pixels. The base filter
// passes the pixels through unchanged.
package com.ox.gpuimage;

import android.graphics.Bitmap;

public class GPUImageFilter {
    protected float intensity = 1.0f;

    public boolean isSupportIntensity() {
        return false;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getIntensity() {
        return intensity;
    }

    /**
     * Renders the filter over a source picture at a time; returns a new bitmap, the source is left
     * as it is. The time goes on to GPUImageDynamicFilter.getCurrentBitmap(currentTimeUs), whose
     * implementations in the app (the collage frame providers) take it as milliseconds, so the
     * encoders pass milliseconds despite the name.
     */
    public Bitmap render(Bitmap source, long timeUs) {
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** Frees what the filter holds; the CPU stand-in holds nothing to free. */
    public void onDestroy() {
    }
}
