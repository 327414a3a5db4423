package com.melbera.camera.umeng;

import com.umeng.statistics.StatisticsUtils;

/**
 * The app's statistics calls, sent through the analytics SDK as an event id, a label and
 * key/value pairs.
 */
public class Analytics {
    private static final String[] NO_PAIRS = new String[0];

    public static void logEvent(String event) {
        StatisticsUtils.statisics(event, "", 0, NO_PAIRS);
    }

    public static void logEvent(String event, String label) {
        StatisticsUtils.statisics(event, label, 0, NO_PAIRS);
    }

    public static void logEvent(String category, String action, String label) {
        StatisticsUtils.statisics(category, label, 0, new String[]{"action", action});
    }

    public static void logEvent(String category, String action, String label, String value) {
        StatisticsUtils.statisics(category, label, 0, new String[]{"action", action, "value", value});
    }

    /**
     * Result of an export: whether it worked and the output size.
     */
    public static void logEvent(String event, boolean success, int width, int height) {
        StatisticsUtils.statisics(event, success ? "success" : "fail", 0,
                new String[]{"width", String.valueOf(width), "height", String.valueOf(height)});
    }

    public static void reportSaveResult(boolean success) {
        logEvent("save_result", success ? "success" : "fail");
    }

    /** A store item's download was asked for; event names the item. */
    public static void trackDownload(String event) {
        logEvent(event);
    }

    public static void trackStart(String item) {
        logEvent("download_start", item);
    }

    public static void trackFinish(String item) {
        logEvent("download_finish", item);
    }

    /** A downloaded store item was opened in the editor. */
    public static void trackOpen(String item) {
        logEvent("item_open", item);
    }

    public static void trackApply(String item) {
        logEvent("item_apply", item);
    }

    /** A store item's detail screen was opened. */
    public static void trackDetail(String item) {
        logEvent("detail_open", item);
    }

    public static void trackPreview(String item) {
        logEvent("detail_preview", item);
    }

    public static void trackTemplate(String action, String value) {
        logEvent("template", action, value);
    }

    public static void trackWatchAd(String item) {
        logEvent("watch_ad", item);
    }

    public static void logEntranceBack(String entrance) {
        logEvent("gallery", "back", entrance);
    }

    public static void logEntranceNext(String entrance) {
        logEvent("gallery", "next", entrance);
    }
}
