/*
 * Pairs a display label with a CameraConfig.Value; toString returns only the label.
 */
package com.melbera.camera.camera;

public class LabeledEntry {
    public CameraConfig.Value payload;
    public String label;

    public LabeledEntry(String label, CameraConfig.Value payload) {
        this.payload = payload;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
