/*
 * Blurs by splitting each pixel into alpha, red, green and blue arrays, smoothing them with box
 * passes, horizontal then vertical, repeated twice, and packing them back into the bitmap. The box
 * radius is radius / 2 + 1, so radius 10 averages windows of 13 pixels.
 */
package com.melbera.camera.util;

import android.graphics.Bitmap;

/**
 * A CPU blur: two box passes along each axis, close to a stack blur.
 */
public class FastBlur {

    /**
     * Blurs a copy of the bitmap, or the bitmap itself when canReuseInBitmap and it is mutable.
     * A radius below 1 gives null.
     */
    public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap;
        if (canReuseInBitmap && sentBitmap.isMutable()) {
            // Reuse writes the result into the caller's bitmap and returns that same object.
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (radius < 1) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] r = new int[w * h];
        int[] g = new int[w * h];
        int[] b = new int[w * h];
        int[] a = new int[w * h];
        for (int i = 0; i < pix.length; i++) {
            a[i] = (pix[i] >>> 24) & 0xff;
            r[i] = (pix[i] >> 16) & 0xff;
            g[i] = (pix[i] >> 8) & 0xff;
            b[i] = pix[i] & 0xff;
        }
        // Two box passes per axis approximate the stack blur's triangle weights.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(a, r, g, b, w, h, radius / 2 + 1, true);
            boxBlur(a, r, g, b, w, h, radius / 2 + 1, false);
        }
        for (int i = 0; i < pix.length; i++) {
            pix[i] = (a[i] << 24) | (r[i] << 16) | (g[i] << 8) | b[i];
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] a, int[] r, int[] g, int[] b, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int[] sa = new int[length];
        int[] sr = new int[length];
        int[] sg = new int[length];
        int[] sb = new int[length];
        for (int line = 0; line < lines; line++) {
            int ta = 0, tr = 0, tg = 0, tb = 0;
            // Primes the running sums with the window around index 0. Indices before the start
            // clamp to the first pixel, which repeats the edge.
            for (int i = -radius; i <= radius; i++) {
                int idx = index(line, clamp(i, length), w, horizontal);
                ta += a[idx];
                tr += r[idx];
                tg += g[idx];
                tb += b[idx];
            }
            int div = radius * 2 + 1;
            for (int i = 0; i < length; i++) {
                // Integer division truncates, so averages round down.
                sa[i] = ta / div;
                sr[i] = tr / div;
                sg[i] = tg / div;
                sb[i] = tb / div;
                int out = index(line, clamp(i - radius, length), w, horizontal);
                int in = index(line, clamp(i + radius + 1, length), w, horizontal);
                ta += a[in] - a[out];
                tr += r[in] - r[out];
                tg += g[in] - g[out];
                tb += b[in] - b[out];
            }
            // Results wait in sa..sb until the whole line is done, because the sliding sums must
            // read unblurred values.
            for (int i = 0; i < length; i++) {
                int idx = index(line, i, w, horizontal);
                a[idx] = sa[i];
                r[idx] = sr[i];
                g[idx] = sg[i];
                b[idx] = sb[i];
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    /**
     * Horizontal lines are rows (line * w + i); vertical lines are columns (i * w + line).
     */
    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
