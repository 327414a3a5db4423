package com.melbera.camera.event;

/**
 * Filter selection for the editor: primary is the filter package, secondary its category id.
 */
public class FilePairEvent {
    public String primary;
    public String secondary;
}
