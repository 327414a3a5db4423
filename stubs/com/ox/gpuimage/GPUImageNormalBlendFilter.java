// Stand-in for the app maker's GPUImageNormalBlendFilter: lays the second picture, stretched to the
// source's size, over the source (normal alpha blend, weighted by the intensity). CPU rendering.
package com.ox.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class GPUImageNormalBlendFilter extends GPUImageTwoInputFilter {
    @Override
    public boolean isSupportIntensity() {
        return true;
    }

    @Override
    public Bitmap render(Bitmap source, long timeUs) {
        Bitmap out = super.render(source, timeUs);
        if (secondBitmap != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, intensity))));
            new Canvas(out).drawBitmap(secondBitmap, null, new Rect(0, 0, out.getWidth(), out.getHeight()), paint);
        }
        return out;
    }
}
