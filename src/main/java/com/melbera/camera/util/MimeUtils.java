/*
 * Maps a MIME string to a small media-type number by its prefix, ignoring case, and tests such
 * numbers for image or video; the number getMediaType returns is what isImageType and isVideoType
 * take.
 */
package com.melbera.camera.util;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Media type of a MIME string, as MediaStore.Files.FileColumns numbers it.
 */
public class MimeUtils {

    public static final int MEDIA_TYPE_NONE = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * "image/png" gives MEDIA_TYPE_IMAGE, "video/mp4" MEDIA_TYPE_VIDEO, anything else
     * MEDIA_TYPE_NONE.
     */
    public static int getMediaType(String mime) {
        if (TextUtils.isEmpty(mime)) {
            return MEDIA_TYPE_NONE;
        }
        // Lower-casing with a fixed locale makes "IMAGE/JPEG" match like "image/jpeg" whatever the
        // device language.
        String lower = mime.toLowerCase(Locale.US);
        if (lower.startsWith("image/")) {
            return MEDIA_TYPE_IMAGE;
        }
        if (lower.startsWith("video/")) {
            return MEDIA_TYPE_VIDEO;
        }
        return MEDIA_TYPE_NONE;
    }

    public static boolean isImageType(int mediaType) {
        return mediaType == MEDIA_TYPE_IMAGE;
    }

    public static boolean isVideoType(int mediaType) {
        return mediaType == MEDIA_TYPE_VIDEO;
    }
}
