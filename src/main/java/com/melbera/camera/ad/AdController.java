package com.melbera.camera.ad;

import com.superpro.common.task.DelayedTask;

/**
 * The full-screen ad shown between a user's action and its result: opening a downloaded item,
 * applying it, and the like. Without a ready ad the action runs at once.
 */
public class AdController {
    private static final int SCENE = 78;
    private static AdController instance;

    private AdLoader interstitialLoader;

    public static synchronized AdController getInstance() {
        if (instance == null) {
            instance = new AdController();
        }
        return instance;
    }

    private AdLoader loader() {
        if (interstitialLoader == null) {
            interstitialLoader = AdLoader.create("interstitial", "YOUR_AD_UNIT_ID", SCENE);
        }
        return interstitialLoader;
    }

    /**
     * Runs the task after an ad when showAd is true and one is ready; otherwise runs it now.
     */
    public void runAfterAd(boolean showAd, DelayedTask task) {
        if (!showAd || !loader().tryShow(task, "run_after_ad")) {
            task.execute();
        }
    }

    /** A store download began: an ad is asked for, to show when the item is opened. */
    public void onDownloadStarted() {
        if (loader().shouldLoad(0)) {
            loader().load();
        }
    }

    public void reportFailure(String reason) {
        AdLoader.reportError("interstitial", reason);
    }

    public void release() {
        if (interstitialLoader != null) {
            interstitialLoader.release();
            interstitialLoader = null;
        }
    }
}
