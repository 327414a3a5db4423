package com.melbera.camera.app;

import android.os.Handler;
import android.os.Looper;

import com.ox.component.app.BaseActivity;

/**
 * Base of the app's activities. mainHandler posts to the main looper; postDelayed and
 * removeCallbacks go through it, so a subclass can drop a pending runnable in onDestroy. EventBus
 * registration is left to each subclass.
 */
public class XActivity extends BaseActivity {
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }
}
