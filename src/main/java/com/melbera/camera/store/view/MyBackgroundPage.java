/*
 * Fills the downloaded-packages grid with background packages by giving
 * ControllerManager.TYPE_BACKGROUND as the store type; listing, selection and results come from
 * LocalPackagePage.
 */
package com.melbera.camera.store.view;

import android.content.Context;
import android.util.AttributeSet;

import com.melbera.camera.controller.ControllerManager;

/**
 * The downloaded background packages (layout local_background).
 */
public class MyBackgroundPage extends LocalPackagePage {

    public MyBackgroundPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getStoreType() {
        return ControllerManager.TYPE_BACKGROUND;
    }
}
