// Stand-in for the app maker's GPUImageDynamicFilter: a filter whose picture comes from the
// subclass at each time (frames of a video or GIF being encoded), not from its input.
package com.ox.gpuimage;

import android.graphics.Bitmap;

public abstract class GPUImageDynamicFilter extends GPUImageFilter {
    private boolean needRecycle = true;

    protected abstract Bitmap getCurrentBitmap(long currentTimeUs);

    /**
     * With recycling on (the default), the filter owns the subclass's frames: it hands out a copy
     * and recycles the frame. Callers that reuse their frames turn it off.
     */
    public void setNeedRecycle(boolean needRecycle) {
        this.needRecycle = needRecycle;
    }

    @Override
    public Bitmap render(Bitmap source, long timeUs) {
        Bitmap frame = getCurrentBitmap(timeUs);
        if (frame == null || !needRecycle) {
            return frame;
        }
        Bitmap copy = frame.copy(Bitmap.Config.ARGB_8888, true);
        frame.recycle();
        return copy;
    }
}
