/*
 * Serializable value for one collage background; the type code decides whether color or localPath
 * is the one that applies.
 */
package com.melbera.camera.db;

import java.io.Serializable;

/**
 * One collage background: type 3 is a plain colour, 4 a picture at localPath.
 */
public class BackgroundBean implements Serializable {

    /**
     * Fixed so serialized beans keep matching this class's stream id.
     */
    private static final long serialVersionUID = 1L;

    public static final int TYPE_COLOR = 3;
    public static final int TYPE_PICTURE = 4;

    /**
     * Boxed, so getType can return null; compare it with the constants null-safely.
     */
    private Integer type;
    private int color;
    private String localPath;

    public BackgroundBean(Integer type, int color, String localPath) {
        this.type = type;
        this.color = color;
        this.localPath = localPath;
    }

    public Integer getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public String getLocalPath() {
        return localPath;
    }
}
