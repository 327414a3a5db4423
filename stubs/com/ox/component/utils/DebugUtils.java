// Stand-in for the app maker's debug switch (com.ox.component.utils.DebugUtils): a release build,
// so debug mode is off.
package com.ox.component.utils;

public class DebugUtils {
    public static boolean isDebug() {
        return false;
    }
}
