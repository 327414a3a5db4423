package com.melbera.camera.store.activity;

import android.os.Bundle;

import com.melbera.camera.app.XActivity;

/**
 * The sticker store the editor's sticker bar opens (extras extra_store_entrance,
 * EXTRA_CAN_NOT_SCROLL).
 */
public class StoreActivity extends XActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 11: sticker store screen");
    }
}
