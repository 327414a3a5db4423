package com.melbera.camera.db;

import java.io.Serializable;

/**
 * One filter: type 1 is a built-in lookup filter, 3 a filter in a downloaded plugin package
 * (apkUri), 4 the plain "original" filter. Its id is its package name.
 */
public class FilterBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int type;
    private String packageName;
    private String apkUri;
    private String categoryId;

    public FilterBean() {
    }

    public FilterBean(String name, int type, String packageName, String apkUri, String categoryId) {
        this.name = name;
        this.type = type;
        this.packageName = packageName;
        this.apkUri = apkUri;
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApkUri() {
        return apkUri;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
