package com.melbera.camera.image.collage.templet;

/**
 * Hears the templet and ratio chosen in the templet bar.
 */
public interface PuzzleStateHolder {
    void onTempletChanged(Templet templet);

    void onRatioChanged(Ratio.RATIO ratio);
}
