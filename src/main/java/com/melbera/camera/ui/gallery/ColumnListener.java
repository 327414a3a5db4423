package com.melbera.camera.ui.gallery;

/**
 * Single-method listener; its two arguments are defined by callers and implementers.
 */
public interface ColumnListener {
    void onColumnsChanged(int i, int i2);
}
