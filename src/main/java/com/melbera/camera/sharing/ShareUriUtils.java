package com.melbera.camera.sharing;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.ox.component.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands file uris to other apps as content uris of the app's FileProvider (authority
 * "<package>.fileprovider"), and takes back the read grants once the share screen returns.
 */
public class ShareUriUtils {

    private static final List<Uri> granted = new ArrayList<>();

    /**
     * A file uri as a content uri of the FileProvider; other uris are returned as they are.
     */
    public static Uri toProviderUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri;
        }
        Context context = AppContext.getContext();
        Uri providerUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(uri.getPath()));
        synchronized (granted) {
            granted.add(providerUri);
        }
        return providerUri;
    }

    /**
     * Revokes the read grants of every uri handed out since the last cleanup.
     */
    public static void cleanup() {
        Context context = AppContext.getContext();
        synchronized (granted) {
            for (Uri uri : granted) {
                context.revokeUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            granted.clear();
        }
    }
}
