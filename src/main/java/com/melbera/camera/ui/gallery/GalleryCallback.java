package com.melbera.camera.ui.gallery;

/**
 * Host notifications from a gallery page: the page whose view now exists, and the page to reload.
 */
public interface GalleryCallback {

    void onPageChanged(int index);

    void onTabSelected(int index);
}
