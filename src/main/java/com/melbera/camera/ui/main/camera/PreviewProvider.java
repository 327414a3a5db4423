package com.melbera.camera.ui.main.camera;

import android.view.SurfaceView;

/**
 * Gives the camera preview's surface view, whose size the template overlay matches.
 */
public interface PreviewProvider {
    SurfaceView getSurfaceView();
}
