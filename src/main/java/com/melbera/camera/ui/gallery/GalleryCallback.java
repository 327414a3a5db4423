package com.melbera.camera.ui.gallery;

/**
 * Host notifications; this fragment reports page 0 and selects tab 1.
 */
public interface GalleryCallback {

    void onPageChanged(int i);

    void onTabSelected(int i);
}
