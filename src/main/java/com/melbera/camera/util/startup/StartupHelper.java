package com.melbera.camera.util.startup;

import android.app.Activity;

import com.melbera.camera.app.AppApplication;
import com.ox.component.utils.thread.ThreadPool;

/**
 * Runs the application's deferred set-up (AppApplication.init) in the background once the home
 * screen's splash is over, so it does not slow the first frames.
 */
public class StartupHelper {
    /** activity is the home screen that runs the splash. */
    public StartupHelper(Activity activity) {
    }

    public boolean isReady() {
        return AppApplication.getInstance().isInitialized();
    }

    public void start() {
        final AppApplication application = AppApplication.getInstance();
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                application.init();
            }
        });
    }
}
