package com.melbera.camera.camera;

/**
 * Base class of a camera control
 */
public abstract class CameraControl {
    /**
     * Subclasses report which int values they accept and the current value.
     */
    public abstract boolean isSupported(int value);

    public abstract int getValue();
}
