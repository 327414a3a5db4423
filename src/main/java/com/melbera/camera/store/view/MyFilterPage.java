/*
 * Fills the downloaded-packages grid with filter packages by giving ControllerManager.TYPE_FILTER
 * as the store type; listing, selection and results come from LocalPackagePage.
 */
package com.melbera.camera.store.view;

import android.content.Context;
import android.util.AttributeSet;

import com.melbera.camera.controller.ControllerManager;

/**
 * The downloaded filter packages (layout local_filter).
 */
public class MyFilterPage extends LocalPackagePage {

    public MyFilterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getStoreType() {
        return ControllerManager.TYPE_FILTER;
    }
}
