package com.melbera.camera.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Entry to Glide's request builder for the photo lists: with(context).load(uri).into(view), with
 * asBitmap and placeholder as Glide has them.
 */
public class PhotoImageLoader {

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
