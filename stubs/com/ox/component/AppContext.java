// Stand-in for the app maker's com.ox.component.AppContext: holds the application Context that
// the app's Application hands in at start.
package com.ox.component;

import android.content.Context;

public class AppContext {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }
}
