package com.melbera.camera.store.link;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens an item author's page in the browser.
 */
public class AuthorLinkOpener {

    private final Activity activity;

    public AuthorLinkOpener(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing for an empty url or when no app can show it.
     */
    public void open(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // nothing to open it with
        }
    }
}
