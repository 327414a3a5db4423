package com.melbera.camera.umeng;

/**
 * Statistics of a picking session.
 */
public class SessionStats {

    /** The user left the gallery with back. */
    public static void onBack() {
        Analytics.logEvent("session", "back");
    }
}
