/*
 * Adapts a BitmapProvider to a GPUImageDynamicFilter: each time the filter asks for its current
 * frame, the provider is asked for the bitmap at that time in microseconds.
 */
package com.melbera.camera.ui.collage;

import android.graphics.Bitmap;

import com.ox.gpuimage.GPUImageDynamicFilter;

/**
 * 通过BitmapProvider返回bitmap来实现GPUImageFilter
 */

public class BitmapSourceFilter extends GPUImageDynamicFilter {

    public interface BitmapProvider {
        Bitmap getBitmap(long timeUs);
    }

    private BitmapProvider provider;

    public BitmapSourceFilter(BitmapProvider provider) {
        this.provider = provider;
    }

    @Override
    protected Bitmap getCurrentBitmap(long currentTimeUs) {
        return provider.getBitmap(currentTimeUs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destroy, a further getCurrentBitmap call would dereference null, so the filter
        // cannot be reused.
        provider = null;
    }
}
