/*
 * Sends template detail events through Analytics.trackTemplate: the action names the step, and the
 * package name, empty on exit, becomes the label.
 */
package com.melbera.camera.umeng;

/**
 * Statistics of the template detail screen.
 */
public class TemplateStats {

    public static void onDownload(String pkgName) {
        Analytics.trackTemplate("download_pkg", pkgName);
    }

    public static void onApply(String pkgName) {
        Analytics.trackTemplate("apply_pkg", pkgName);
    }

    public static void onExit() {
        Analytics.trackTemplate("exit", "");
    }
}
