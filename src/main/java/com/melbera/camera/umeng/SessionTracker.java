package com.melbera.camera.umeng;

/**
 * Statistics of an editing session.
 */
public class SessionTracker {

    /** The user left the editor without saving. */
    public static void endSession() {
        Analytics.logEvent("session", "end");
    }
}
