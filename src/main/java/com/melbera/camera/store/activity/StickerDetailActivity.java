package com.melbera.camera.store.activity;

import android.app.Activity;

import com.melbera.camera.store.module.StoreOnlineBean;

/**
 * The detail screen of a store sticker item.
 */
public class StickerDetailActivity {

    public static void start(Activity activity, StoreOnlineBean bean, int from) {
        throw new UnsupportedOperationException("issue 4: sticker detail screen");
    }
}
