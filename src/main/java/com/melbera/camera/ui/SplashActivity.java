package com.melbera.camera.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melbera.camera.ui.entrance.EntranceActivity;

/**
 * The launch screen: opens the home screen, which plays the splash overlay, and closes.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, EntranceActivity.class);
        intent.putExtra("EXTRA_FROM_SPLASH", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
