package com.melbera.camera.util;

/**
 * Reports a batch operation on media items: one call per item, then one when the batch ends.
 */
public interface ThumbnailCallback<T> {

    void onItemDone(T data, boolean success);

    void onFinished(boolean success);
}
