package com.melbera.camera.ui.main;

import android.os.Bundle;

import com.melbera.camera.app.XActivity;

/**
 * The camera page: takes a picture for a template (extras PAGE, PACKAGE_NAME, IMAGE_NUM,
 * SUPROTVIDEO from GalleryActivity.startShoot).
 */
public class MainActivity extends XActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 11: camera page");
    }
}
