package com.melbera.camera.store.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.event.PackageStateEvent;
import com.ox.component.AppContext;

import org.greenrobot.eventbus.EventBus;

/**
 * Hears apps being installed or removed and posts PackageStateEvent 1 (present) or 3 (state
 * changed) for the package; answers whether a package is there.
 */
public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        String pkgName = data == null ? null : data.getSchemeSpecificPart();
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            EventBus.getDefault().post(new PackageStateEvent(1, pkgName));
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            EventBus.getDefault().post(new PackageStateEvent(3, pkgName));
        }
    }

    /**
     * True when the package has been downloaded from the store, or is an app installed on the
     * device (a Google Play item).
     */
    public static boolean isInstalled(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        if (ControllerManager.getInstance().isInstalled(pkgName)) {
            return true;
        }
        try {
            AppContext.getContext().getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
