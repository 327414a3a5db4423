// Stand-in for the app maker's GPUImageLookupFilter: maps each colour through a lookup table
// picture (the GPUImage 8x8 grid of 64x64 tiles, scaled to the table's size), blended with the
// source by the intensity. Computed on the CPU.
package com.ox.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

public class GPUImageLookupFilter extends GPUImageTwoInputFilter {
    @Override
    public boolean isSupportIntensity() {
        return true;
    }

    @Override
    public Bitmap render(Bitmap source, long timeUs) {
        if (secondBitmap == null) {
            return super.render(source, timeUs);
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int lw = secondBitmap.getWidth();
        int lh = secondBitmap.getHeight();
        int[] lut = new int[lw * lh];
        secondBitmap.getPixels(lut, 0, lw, 0, 0, lw, lh);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float r = Color.red(c) / 255f;
            float g = Color.green(c) / 255f;
            float blue = Color.blue(c) / 255f * 63f;
            int q1 = (int) Math.floor(blue);
            int q2 = (int) Math.ceil(blue);
            int c1 = sample(lut, lw, lh, q1, r, g);
            int c2 = sample(lut, lw, lh, q2, r, g);
            float f = blue - q1;
            float nr = mix(Color.red(c1), Color.red(c2), f);
            float ng = mix(Color.green(c1), Color.green(c2), f);
            float nb = mix(Color.blue(c1), Color.blue(c2), f);
            pixels[i] = Color.argb(Color.alpha(c),
                    Math.round(mix(Color.red(c), nr, intensity)),
                    Math.round(mix(Color.green(c), ng, intensity)),
                    Math.round(mix(Color.blue(c), nb, intensity)));
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static int sample(int[] lut, int lw, int lh, int quad, float r, float g) {
        float qy = quad / 8;
        float qx = quad - qy * 8;
        float x = qx * 0.125f + 0.5f / 512f + (0.125f - 1f / 512f) * r;
        float y = qy * 0.125f + 0.5f / 512f + (0.125f - 1f / 512f) * g;
        // Takes the single nearest table pixel, while the GPUImage library's shader reads the
        // table through a texture with linear filtering, which blends neighbouring pixels.
        int px = Math.min(lw - 1, (int) (x * lw));
        int py = Math.min(lh - 1, (int) (y * lh));
        return lut[py * lw + px];
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
