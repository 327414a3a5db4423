/*
 * Blurs a bitmap with RenderScript's intrinsic blur into a new ARGB_8888 bitmap of the same size.
 * It runs FastBlur on the source instead when the RenderScript output has no non-zero pixel while
 * the source has one.
 */
package com.melbera.camera.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Blurs through the platform's RenderScript, or through FastBlur on a host where RenderScript
 * runs nothing (the JVM host leaves its output blank).
 */
public class BlurUtil {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static class RenderScriptHelper {

        /**
         * A blurred copy of the bitmap; RenderScript's blur radius is at most 25.
         */
        public static Bitmap blur(Context context, Bitmap source, int radius) {
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            RenderScript rs = RenderScript.create(context);
            try {
                // The input is an ARGB_8888 copy, so sources in other configs match the U8_4
                // element.
                Allocation in = Allocation.createFromBitmap(rs, source.copy(Bitmap.Config.ARGB_8888, false));
                Allocation out = Allocation.createFromBitmap(rs, output);
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                // Clamped to 1..25: 40 becomes 25 and 0 becomes 1. The fallback below gets the
                // radius as passed.
                script.setRadius(Math.max(1, Math.min(25, radius)));
                script.setInput(in);
                script.forEach(out);
                out.copyTo(output);
                script.destroy();
                in.destroy();
                out.destroy();
            } finally {
                // Placed in finally so the RenderScript context is destroyed even when a script
                // call throws.
                rs.destroy();
            }
            // Checking the source too keeps an all-transparent source from going to the fallback.
            if (isBlank(output) && !isBlank(source)) {
                return FastBlur.blur(source, radius, false);
            }
            return output;
        }

        private static boolean isBlank(Bitmap bitmap) {
            // Reads all pixels at once, one int per pixel; only an all-zero bitmap counts as
            // blank.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            for (int pixel : pixels) {
                if (pixel != 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
