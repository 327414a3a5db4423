package com.melbera.camera.util;

/**
 * Share modes of a saved item: 3 for a picture, 4 for a video (a saved GIF collage is a video).
 */
public class ShareModeUtils {

    public static final int MODE_PHOTO = 3;
    public static final int MODE_VIDEO = 4;

    public static boolean isVideoMode(int mode) {
        return mode == MODE_VIDEO;
    }

    public static boolean isPhotoMode(int mode) {
        return mode == MODE_PHOTO;
    }

    /**
     * Only a video can be turned into a GIF.
     */
    public static boolean isGifConvertibleMode(int mode) {
        return mode == MODE_VIDEO;
    }
}
