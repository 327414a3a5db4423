package com.melbera.camera.util;

import android.text.TextUtils;

/**
 * URL helpers.
 */
public class UrlUtils {

    /**
     * The last path segment of the url, without query or fragment: "http://h/a/b.mp4?x=1" gives
     * "b.mp4". An empty url gives "".
     */
    public static String getFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
