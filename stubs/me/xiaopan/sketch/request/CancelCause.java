// Stand-in for the Sketch fork's CancelCause: why a display request was cancelled. The stand-in
// loader never reports a cancel, so there is no cause to name.
package me.xiaopan.sketch.request;

public enum CancelCause {
}
