package com.melbera.camera.ad;

import com.superpro.common.task.DelayedTask;

/**
 * The splash ad of a later launch: schedule shows a waiting splash ad and runs the task when it
 * closes. Without one it refuses (returns false), the caller runs the task itself, and an ad is
 * asked for the next launch.
 */
public class TaskScheduler {
    private static final int SCENE = 79;
    private static TaskScheduler instance;

    private final AdLoader splashLoader = AdLoader.create("splash", "YOUR_AD_UNIT_ID", SCENE);

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    /** from names the screen asking, for the reports. */
    public boolean schedule(DelayedTask task, String from) {
        if (splashLoader.tryShow(task, from)) {
            return true;
        }
        splashLoader.load();
        return false;
    }
}
