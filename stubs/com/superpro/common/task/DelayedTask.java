// Stand-in for the ad SDK's delayed task (com.superpro.common.task.DelayedTask): a Runnable that
// the app hands to ad gates; execute() runs it on the main thread, after its delay if it has one.
package com.superpro.common.task;

import android.os.Handler;
import android.os.Looper;

public abstract class DelayedTask implements Runnable {
    private final long delayMillis;

    public DelayedTask(int type) {
        this(0L, type);
    }

    /** type is the SDK's task kind; the stand-in runs every kind the same way. */
    public DelayedTask(long delayMillis, int type) {
        this.delayMillis = delayMillis;
    }

    public abstract void run();

    public void execute() {
        if (delayMillis <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            run();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(this, delayMillis);
        }
    }
}
