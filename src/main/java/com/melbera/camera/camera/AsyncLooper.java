/*
 * Lazily creates one shared background HandlerThread and hands out its Looper. The synchronized
 * getInstance makes concurrent first callers share one instance, and the thread is started in the
 * constructor.
 */
package com.melbera.camera.camera;

import android.os.HandlerThread;
import android.os.Looper;

public class AsyncLooper {
    private static AsyncLooper instance;

    private AsyncLooper() {
        startThread();
    }

    public synchronized static AsyncLooper getInstance() {
        if (null == instance) {
            instance = new AsyncLooper();
        }
        return instance;
    }

    private Looper looper;

    private void startThread() {
        HandlerThread thread = new HandlerThread("Async Handler");
        thread.start();
        // getLooper waits until the started thread has prepared its Looper, so this field is set
        // by the time getInstance returns.
        looper = thread.getLooper();
    }

    public Looper getLooper() {
        return looper;
    }
}
