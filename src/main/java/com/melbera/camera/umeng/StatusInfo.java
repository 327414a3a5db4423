package com.melbera.camera.umeng;

/**
 * What the user is working on, for the statistics: the edit mode (4 background, 5 template) and
 * the package of the item in use.
 */
public class StatusInfo {
    public int mode;
    private String packageName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
