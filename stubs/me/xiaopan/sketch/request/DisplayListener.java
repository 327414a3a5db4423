// Stand-in for the Sketch image loader fork's DisplayListener (me.xiaopan.sketch, no registry
// serves the fork): reports how a SketchImageView display request ends.
package me.xiaopan.sketch.request;

import android.graphics.drawable.Drawable;

import me.xiaopan.sketch.drawable.ImageAttrs;

public interface DisplayListener {
    void onStarted();

    void onError(ErrorCause cause);

    void onCanceled(CancelCause cause);

    void onCompleted(Drawable drawable, ImageFrom imageFrom, ImageAttrs imageAttrs);
}
