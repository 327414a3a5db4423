// Stand-in for the Sketch fork's SketchUtils: getLastDrawable unwraps layered drawables to the
// one drawn on top.
package me.xiaopan.sketch.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class SketchUtils {
    public static Drawable getLastDrawable(Drawable drawable) {
        while (drawable instanceof LayerDrawable && ((LayerDrawable) drawable).getNumberOfLayers() > 0) {
            LayerDrawable layers = (LayerDrawable) drawable;
            drawable = layers.getDrawable(layers.getNumberOfLayers() - 1);
        }
        return drawable;
    }
}
