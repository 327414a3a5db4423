/*
 * Fills the downloaded-packages grid with sticker packages by giving
 * ControllerManager.TYPE_STICKER as the store type; listing, selection and results come from
 * LocalPackagePage.
 */
package com.melbera.camera.store.view;

import android.content.Context;
import android.util.AttributeSet;

import com.melbera.camera.controller.ControllerManager;

/**
 * The downloaded sticker packages (layout local_sticker).
 */
public class MyStickerPage extends LocalPackagePage {

    public MyStickerPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getStoreType() {
        return ControllerManager.TYPE_STICKER;
    }
}
