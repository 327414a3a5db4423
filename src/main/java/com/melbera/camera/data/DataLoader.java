package com.melbera.camera.data;

import com.melbera.camera.ad.AdController;
import com.melbera.camera.umeng.Analytics;
import com.superpro.common.task.DelayedTask;

/**
 * The editor page's session: it records the page's events, and hands the page's leaving task to
 * the ad flow (AdController runs it after its ad, or at once when there is none). On release the
 * page's result code, state and time on the page are recorded.
 */
public class DataLoader {

    /**
     * Hears that a task was handed to the ad flow.
     */
    public interface LoadCallback {
        void onLoaded(String where);
    }

    private LoadCallback callback;
    private int resultCode;
    private int state;
    private long startTime;

    public static void record(String event, String key, String value) {
        Analytics.logEvent(event, key, value);
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void load(DelayedTask task, String where) {
        record("page_leave", "where", where);
        AdController.getInstance().runAfterAd(true, task);
        if (callback != null) {
            callback.onLoaded(where);
        }
    }

    public void release() {
        long seconds = startTime > 0 ? (System.currentTimeMillis() - startTime) / 1000 : 0;
        record("page_result", "result", resultCode + "/" + state + "/" + seconds);
        callback = null;
    }
}
