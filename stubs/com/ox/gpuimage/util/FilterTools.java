// Stand-in for the app maker's com.ox.gpuimage.util.FilterTools. The maker's library decrypts the
// filter lookup pictures; in this build the raw files are plain placeholder images, so they are
// read as plain images and nothing is decrypted.
package com.ox.gpuimage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class FilterTools {
    public static Bitmap getDecryptBitmap(Context context, int rawResId) {
        InputStream in = context.getResources().openRawResource(rawResId);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
