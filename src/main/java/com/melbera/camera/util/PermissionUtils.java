package com.melbera.camera.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ox.component.AppContext;

/**
 * Runtime permissions and the overlay permission screen (request code 4008).
 */
public class PermissionUtils {

    public static final int REQUEST_CODE_OVERLAY = 4008;

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(AppContext.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission is not granted yet and the platform asks for it at run time.
     */
    public static boolean shouldRequest(String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission(permission);
    }

    /**
     * Asks for the permissions that are not granted; the answer comes to the activity's
     * onRequestPermissionsResult with requestCode. Returns false when there is no activity.
     */
    public static boolean requestPermission(Activity activity, int requestCode, String... permissions) {
        if (activity == null || permissions == null || permissions.length == 0) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return true;
    }

    /**
     * Opens the system screen for drawing over other apps; the result comes back with request
     * code 4008.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_CODE_OVERLAY);
        }
    }
}
