// Stand-in for the app maker's GPUImage renderer: applies a filter to a bitmap on the CPU
// (see GPUImageFilter.render) instead of on the GPU.
package com.ox.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    /** The second argument chose the GL surface kind; the CPU stand-in needs none. */
    public GPUImage(Context context, boolean external) {
    }

    public Bitmap getExternalBitmapWithFilterApplied(Bitmap bitmap, GPUImageFilter filter) {
        return filter.render(bitmap, 0);
    }
}
