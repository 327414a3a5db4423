package com.melbera.camera.ui.collage;

/**
 * Hears the template chosen in MagazineTempletBar.
 */
public interface MagazineTempletListener {
    /**
     * source: the template's GifFrameSource or background Bitmap (or its MagazineBean when the bar
     * has no picture list); index: its place among the templates; ratio: width over height.
     */
    void onApply(Object source, int index, float ratio);

    void onPreparing(boolean anim);

    void onReselect(int position);
}
