/*
 * Serializable value pairing a background package's display name with its package name, both set
 * only by the constructor.
 */
package com.melbera.camera.db;

import java.io.Serializable;

/**
 * A downloaded background package, as the background pages list it.
 */
public class BackgroundCategoryBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Identifies the downloaded package, while name is only shown.
     */
    private String packageName;

    public BackgroundCategoryBean(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
