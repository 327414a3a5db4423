package com.melbera.camera.db;

import java.io.Serializable;

/**
 * An installed magazine template: its package, kept at apkUrl, and how it is listed.
 */
public class MagazineBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String icon;
    private String packageName;
    private int versionCode;
    private String apkUrl;

    public MagazineBean() {
    }

    public MagazineBean(String name, String icon, String packageName, int versionCode, String apkUrl) {
        this.name = name;
        this.icon = icon;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.apkUrl = apkUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The url of the template's list icon, or null.
     */
    public String getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * The local path of the template's package.
     */
    public String getApkUrl() {
        return apkUrl;
    }
}
