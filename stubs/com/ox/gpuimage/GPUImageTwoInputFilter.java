// Stand-in for the app maker's GPUImageTwoInputFilter: a filter with a second input picture.
package com.ox.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    protected Bitmap secondBitmap;

    public void setBitmap(Bitmap bitmap) {
        secondBitmap = bitmap;
    }
}
