// Stand-in for the app maker's com.ox.component.utils.DensityUtils: dp/sp to pixels and the screen
// size, from the display metrics of AppContext's resources. Used in static initialisers, so the
// metrics are read on each call and fall back to the system resources before AppContext is set.
package com.ox.component.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.ox.component.AppContext;

public class DensityUtils {
    private static DisplayMetrics metrics(Context context) {
        if (context == null) {
            context = AppContext.getContext();
        }
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics();
    }

    public static int dp2px(float dp) {
        return dp2px(null, dp);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * metrics(context).density + 0.5f);
    }

    public static int sp2px(float sp) {
        return (int) (sp * metrics(null).scaledDensity + 0.5f);
    }

    public static int getScreenWidth() {
        return getScreenWidth(null);
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight() {
        return getScreenHeight(null);
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }
}
