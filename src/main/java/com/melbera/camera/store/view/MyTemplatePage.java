/*
 * Fills the downloaded-packages grid with templates by giving ControllerManager.TYPE_TEMPLATE as
 * the store type; listing, selection and results come from LocalPackagePage.
 */
package com.melbera.camera.store.view;

import android.content.Context;
import android.util.AttributeSet;

import com.melbera.camera.controller.ControllerManager;

/**
 * The downloaded templates (layout local_template).
 */
public class MyTemplatePage extends LocalPackagePage {

    public MyTemplatePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getStoreType() {
        return ControllerManager.TYPE_TEMPLATE;
    }
}
