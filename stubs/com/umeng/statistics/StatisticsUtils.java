// Stand-in for the analytics SDK (com.umeng.statistics.StatisticsUtils): nothing is sent; the
// event is written to the log.
package com.umeng.statistics;

import android.util.Log;

import java.util.Arrays;

public class StatisticsUtils {
    public static void statisics(String event, String label, int value, String[] params) {
        Log.d("StatisticsUtils", event + " " + label + " " + value + " " + Arrays.toString(params));
    }
}
