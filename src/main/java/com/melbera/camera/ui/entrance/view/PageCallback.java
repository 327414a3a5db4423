package com.melbera.camera.ui.entrance.view;

/**
 * Handed to a store page by the screen that hosts it.
 */
public interface PageCallback {
}
