// Stand-in for the Sketch fork's ErrorCause: why a display request failed.
package me.xiaopan.sketch.request;

public enum ErrorCause {
    /** The image could not be fetched or decoded. */
    LOAD_FAILED
}
