package com.melbera.camera.store.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.event.DownloadFinishEvent;
import com.melbera.camera.event.PackageStateEvent;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads store packages: each runs as a LoadTask over a DownloadTask (one ranged HTTP
 * request) into a ".part" file next to the package's place in ControllerManager, which is renamed
 * into place when all bytes are in. Progress in percent goes to every registered
 * DownloadCallback, keyed by package name: setUrlAndProgress(pkg, percent), 100 when the package
 * is installed, and setUrl(pkg) when the download failed. A finished download is recorded in
 * ControllerManager and posts DownloadFinishEvent and PackageStateEvent(1, pkg) before the 100 goes
 * out, so the screens that apply on 100 find the package installed in every list.
 */
public class DownloadManager {

    /**
     * Not downloading (never started, finished or failed).
     */
    public static final int STATE_IDLE = 1;
    /**
     * Started, waiting for the server's answer.
     */
    public static final int STATE_WAITING = 2;
    /**
     * Receiving bytes.
     */
    public static final int STATE_DOWNLOADING = 3;

    private static final String TAG = "DownloadManager";
    private static DownloadManager instance;

    private final Map<String, Integer> states = new HashMap<>();
    private final Map<String, Integer> progresses = new HashMap<>();
    private final Map<String, String> urls = new HashMap<>();
    private final Map<String, DownloadTask> tasks = new HashMap<>();
    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            Serializable info = data.getSerializable("contentInfoBO");
            if (!(info instanceof StoreOnlineBean)) {
                return;
            }
            StoreOnlineBean bean = (StoreOnlineBean) info;
            int type = data.getInt("type");
            if (msg.what == 1) {
                onProgress(bean, type, data.getInt("compeleteSize"), data.getInt("fileSize"), data.getString("localFile"));
            } else if (msg.what == 2) {
                onFailed(bean);
            }
        }
    };

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void addCallback(DownloadCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(DownloadCallback callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    /**
     * STATE_IDLE, STATE_WAITING or STATE_DOWNLOADING for the package.
     */
    public int getDownloadState(String pkgName) {
        Integer state = states.get(pkgName);
        return state == null ? STATE_IDLE : state;
    }

    /**
     * Percent done of the package's running download, 0 when none runs.
     */
    public Integer getProgress(String pkgName) {
        Integer progress = progresses.get(pkgName);
        return progress == null ? 0 : progress;
    }

    /**
     * Starts downloading the item's package unless it is installed, already downloading, has no
     * package url or still needs its reward video (AdRewardManager). Main thread.
     */
    public void download(StoreOnlineBean bean, int type) {
        if (bean == null || TextUtils.isEmpty(bean.getPkgName()) || TextUtils.isEmpty(bean.getDownloadUrl())) {
            return;
        }
        String pkgName = bean.getPkgName();
        if (getDownloadState(pkgName) != STATE_IDLE || ControllerManager.getInstance().isInstalled(pkgName)
                || AdRewardManager.isRewardRequired(bean, type)) {
            return;
        }
        states.put(pkgName, STATE_WAITING);
        progresses.put(pkgName, 0);
        urls.put(pkgName, bean.getDownloadUrl());
        String partPath = ControllerManager.getInstance().getPackageFile(pkgName).getPath() + ".part";
        new File(partPath).delete();
        new LoadTask<StoreOnlineBean>(bean, type).execute(new String[]{bean.getDownloadUrl(), partPath, "1"});
    }

    /**
     * The running task for url, or a new one reporting to this manager.
     */
    public synchronized <T extends Serializable> DownloadTask getTask(String url, String path, int threadCount, T contentInfo, int type) {
        DownloadTask task = tasks.get(url);
        if (task == null) {
            task = new DownloadTask<T>(url, path, threadCount, AppContext.getContext(), handler, contentInfo, type);
            tasks.put(url, task);
        }
        return task;
    }

    private synchronized void removeTask(String pkgName) {
        String url = urls.remove(pkgName);
        if (url != null) {
            DownloadTask task = tasks.remove(url);
            if (task != null) {
                task.stop();
            }
        }
    }

    private void onProgress(StoreOnlineBean bean, int type, int completed, int fileSize, String localFile) {
        String pkgName = bean.getPkgName();
        if (getDownloadState(pkgName) == STATE_IDLE) {
            return;
        }
        states.put(pkgName, STATE_DOWNLOADING);
        if (fileSize > 0 && completed >= fileSize) {
            onCompleted(bean, type, localFile);
            return;
        }
        int percent = fileSize > 0 ? (int) Math.min(99, completed * 100L / fileSize) : 0;
        if (percent != getProgress(pkgName)) {
            progresses.put(pkgName, percent);
            for (DownloadCallback callback : callbacks) {
                callback.setUrlAndProgress(pkgName, percent);
            }
        }
    }

    private void onCompleted(StoreOnlineBean bean, int type, String localFile) {
        String pkgName = bean.getPkgName();
        removeTask(pkgName);
        File target = ControllerManager.getInstance().getPackageFile(pkgName);
        if (!new File(localFile).renameTo(target)) {
            AppLogger.warn(TAG, "cannot move " + localFile + " to " + target);
            onFailed(bean);
            return;
        }
        ControllerManager.getInstance().recordInstalled(bean, type);
        states.put(pkgName, STATE_IDLE);
        progresses.remove(pkgName);
        EventBus.getDefault().post(new DownloadFinishEvent(pkgName, type));
        EventBus.getDefault().post(new PackageStateEvent(1, pkgName));
        for (DownloadCallback callback : callbacks) {
            callback.setUrlAndProgress(pkgName, 100);
        }
    }

    private void onFailed(StoreOnlineBean bean) {
        String pkgName = bean.getPkgName();
        if (getDownloadState(pkgName) == STATE_IDLE) {
            return;
        }
        removeTask(pkgName);
        new File(ControllerManager.getInstance().getPackageFile(pkgName).getPath() + ".part").delete();
        states.put(pkgName, STATE_IDLE);
        progresses.remove(pkgName);
        for (DownloadCallback callback : callbacks) {
            callback.setUrl(pkgName);
        }
    }
}
