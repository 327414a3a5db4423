package com.melbera.camera.store.adflow;

import android.app.Activity;
import android.app.FragmentManager;
import android.text.TextUtils;

import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.store.view.DownloadDialogFragment;
import com.ox.component.log.AppLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's download flow around DownloadManager: items are recorded with their store type
 * before they download, and the download dialog (tag "download_dialog") shows a download's
 * progress and calls back when the package is ready.
 */
public class StoreDownloader {

    public static final String DIALOG_TAG = "download_dialog";

    /**
     * What the download dialog reports.
     */
    public static abstract class DownloadCallback {
        /**
         * The package is installed and can be applied. Main thread.
         */
        public abstract void onDownloadSuccess();

        /**
         * The dialog closed before the package was ready: background when the user hid it and
         * the download goes on, taskStop when the download failed.
         */
        public void onStateChanged(boolean background, boolean taskStop) {
        }
    }

    private static final String TAG = "StoreDownloader";
    private static StoreDownloader instance;

    private final Map<String, Integer> records = new HashMap<>();

    public static synchronized StoreDownloader getInstance() {
        if (instance == null) {
            instance = new StoreDownloader();
        }
        return instance;
    }

    /**
     * Records the item and its store type (1 filter, 3 sticker, 4 background, 5 template) for the
     * download the dialog runs.
     */
    public void prepareDownload(StoreOnlineBean bean, int type) {
        if (bean != null && !TextUtils.isEmpty(bean.getPkgName())) {
            records.put(bean.getPkgName(), type);
        }
    }

    public void reportError(String reason) {
        AppLogger.warn(TAG, "store download: " + reason);
    }

    /**
     * Shows the download dialog for the item; an installed item calls back at once. A recorded
     * item that is not downloading yet starts downloading.
     */
    public void showDownloadDialog(Activity activity, StoreOnlineBean bean, DownloadCallback callback) {
        if (activity == null || bean == null || activity.isFinishing()) {
            return;
        }
        String pkgName = bean.getPkgName();
        if (ControllerManager.getInstance().isInstalled(pkgName)) {
            if (callback != null) {
                callback.onDownloadSuccess();
            }
            return;
        }
        Integer type = records.get(pkgName);
        if (type != null) {
            DownloadManager.getInstance().download(bean, type);
        }
        FragmentManager manager = activity.getFragmentManager();
        if (manager.findFragmentByTag(DIALOG_TAG) != null) {
            reportError("dialog_showing");
            return;
        }
        DownloadDialogFragment dialog = DownloadDialogFragment.newInstance(bean);
        dialog.setCallback(callback);
        dialog.show(manager, DIALOG_TAG);
    }
}
