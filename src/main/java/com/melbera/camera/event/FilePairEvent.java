package com.melbera.camera.event;

/**
 * Filter selection for the editor: the filter category id and the filter's package.
 */
public class FilePairEvent {
    public String categoryId;
    public String packageName;
}
