package com.melbera.camera.store.activity;

import android.app.Activity;

import com.melbera.camera.store.module.StoreOnlineBean;

/**
 * The detail screen of a store background package (see CategoryDetailActivity).
 */
public class BackgroundDetailActivity extends CategoryDetailActivity {

    public static void start(Activity activity, StoreOnlineBean bean, int from) {
        open(activity, BackgroundDetailActivity.class, bean, 4);
    }
}
