package com.melbera.camera.event;

/**
 * Posted when saving a video has ended: success, and the saved file's path.
 */
public class SaveVideoEvent {
    public final boolean success;
    public final String path;

    public SaveVideoEvent(boolean success, String path) {
        this.success = success;
        this.path = path;
    }
}
