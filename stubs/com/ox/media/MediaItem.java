// Stand-in for the app maker's com.ox.media.MediaItem: one video clip of a composition, with where
// and when it shows in the output (filled by the collage layouts, read by VideoComposer).
package com.ox.media;

import android.graphics.Point;
import android.graphics.Rect;

public class MediaItem {
    public String videoPath;
    /** Clip length, milliseconds. */
    public int videoDuration;
    public int videoWidth;
    public int videoHeight;
    /** Where playback starts in the source file, milliseconds. */
    public long videoOffset;
    /** Position of the clip's player when the composition was taken, milliseconds. */
    public int playPosition;
    /** When the clip starts in the composition, milliseconds. */
    public int startTime;
    /** Source pixels to output pixels. */
    public float scale;
    /** Top-left of the shown part in the output. */
    public Point origin;
    /** The shown part, in scaled clip coordinates. */
    public Rect clipRect;
}
