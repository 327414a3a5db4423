package com.melbera.camera.util;

import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Splits a URI string into its parts, and tells the content authorities that image loaders read
 * directly.
 */
public class UriUtils {

    public static class UriInfo {
        public String scheme;
        public String authority;
        public String path;
    }

    /**
     * Null for an empty string or one without a scheme, such as a plain file path.
     */
    public static UriInfo getUriInfo(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }
        Uri uri = Uri.parse(uriString);
        if (TextUtils.isEmpty(uri.getScheme())) {
            return null;
        }
        UriInfo info = new UriInfo();
        info.scheme = uri.getScheme();
        info.authority = uri.getAuthority();
        info.path = uri.getPath();
        return info;
    }

    public static boolean isKnownAuthority(String authority) {
        return MediaStore.AUTHORITY.equals(authority);
    }
}
