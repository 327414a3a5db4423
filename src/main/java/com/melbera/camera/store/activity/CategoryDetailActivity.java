package com.melbera.camera.store.activity;

import android.app.Activity;

import com.melbera.camera.store.module.StoreOnlineBean;

/**
 * The detail screen of a store filter item.
 */
public class CategoryDetailActivity {

    public static void start(Activity activity, StoreOnlineBean bean, int from, int entrance) {
        throw new UnsupportedOperationException("issue 4: filter detail screen");
    }
}
