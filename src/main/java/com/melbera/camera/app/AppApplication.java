package com.melbera.camera.app;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.umeng.StatusInfo;
import com.ox.component.AppContext;

/**
 * The manifest's Application. onCreate hands the application context to AppContext before any
 * other code can read it. The heavier set-up waits in init(), which runs once: StartupHelper calls
 * it after the splash, and screens that can be reached first call it themselves.
 */
public class AppApplication extends Application {
    private static AppApplication instance;

    /**
     * What the user is working on (edit mode and item package), read by the save statistics.
     */
    private final StatusInfo status = new StatusInfo();
    private boolean initialized;

    public static AppApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        instance = this;
        FileDownloader.setupOnApplicationOnCreate(this);
    }

    public synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        ImageLoader.init();
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public StatusInfo getStatus() {
        return status;
    }
}
