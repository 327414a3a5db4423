package com.melbera.camera.event;

/**
 * Filter selection for the editor: primary is the filter category id, secondary the filter package.
 */
public class FilePairEvent {
    public String primary;
    public String secondary;
}
