package com.melbera.camera.event;

/**
 * Posted when a store item's download has finished: its package name and store type.
 */
public class DownloadFinishEvent {
    private final String pkgName;
    private final int type;

    public DownloadFinishEvent(String pkgName, int type) {
        this.pkgName = pkgName;
        this.type = type;
    }

    public String getPkgName() {
        return pkgName;
    }

    public int getType() {
        return type;
    }
}
