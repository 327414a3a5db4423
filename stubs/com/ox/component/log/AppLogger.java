// Stand-in for the app maker's logger (com.ox.component.log.AppLogger): writes to android.util.Log.
package com.ox.component.log;

import android.util.Log;

public class AppLogger {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
