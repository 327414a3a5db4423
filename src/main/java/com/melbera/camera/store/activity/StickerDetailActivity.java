package com.melbera.camera.store.activity;

import android.app.Activity;

import com.melbera.camera.store.module.StoreOnlineBean;

/**
 * The detail screen of a store sticker package (see CategoryDetailActivity).
 */
public class StickerDetailActivity extends CategoryDetailActivity {

    public static void start(Activity activity, StoreOnlineBean bean, int from) {
        open(activity, StickerDetailActivity.class, bean, 3);
    }
}
