package com.melbera.camera.ui.collage;

/**
 * Hears the drag preview put the layouts back after a swap preview ends.
 */
public interface CollageCoverListener {
    void onCollageReset(boolean fromMagazineLayout);
}
