package com.melbera.camera.ui.gallery;

/**
 * Switches GalleryFragment between its folder grid (mode 0, folderIndex -1) and the pictures of
 * one folder (mode 1, folderIndex that folder's position).
 */
public interface ModeChangeListener {
    void onModeChanged(int mode, int folderIndex);
}
