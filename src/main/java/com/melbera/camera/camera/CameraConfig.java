package com.melbera.camera.camera;

/**
 * The camera page's settings.
 */
public class CameraConfig {

    /**
     * One choosable value of a camera setting, listed by a LabeledEntry.
     */
    public static class Value {
    }
}
