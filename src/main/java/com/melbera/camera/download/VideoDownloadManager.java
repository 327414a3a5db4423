/*
 * Keeps one process-wide manager that starts FileDownloader tasks and passes their callbacks on to
 * VideoDownloadTask listeners whose url matches. A url sits in the running set while its task is
 * under way and leaves it on completion, pause or error, after which startDownload will start it
 * again. A listener is dropped once its url completes, so it hears one completion.
 */
package com.melbera.camera.download;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.ox.component.log.AppLogger;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads preview videos through FileDownloader. Each download tells the listeners registered
 * for its url; getDownloadState gives FileDownloader's status, -3 (completed) once the file is
 * there.
 */
public class VideoDownloadManager {

    private static final String TAG = "VideoDownloadManager";
    private static VideoDownloadManager instance;

    /**
     * Copy-on-write, so completed can remove listeners while looping over this same list.
     */
    private final List<VideoDownloadTask> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> running = new HashSet<>();

    private final FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            for (VideoDownloadTask listener : listeners) {
                if (listener.getUrl().equals(task.getUrl())) {
                    listener.onProgress(task, soFarBytes, totalBytes);
                }
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Cleared before listeners run, so a listener that restarts the url from onCompleted
            // is not turned away by startDownload.
            running.remove(task.getUrl());
            for (VideoDownloadTask listener : listeners) {
                if (listener.getUrl().equals(task.getUrl())) {
                    // Removing inside the loop is allowed here because the loop walks a snapshot
                    // of the list.
                    listeners.remove(listener);
                    listener.onCompleted(task);
                }
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Pause and error keep the listeners registered, so a later start of the same url
            // still reports to them.
            running.remove(task.getUrl());
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            running.remove(task.getUrl());
            AppLogger.warn(TAG, "video not downloaded: " + task.getUrl() + " " + e);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
        }
    };

    private VideoDownloadManager() {
    }

    public static synchronized VideoDownloadManager getInstance() {
        if (instance == null) {
            instance = new VideoDownloadManager();
        }
        return instance;
    }

    /**
     * FileDownloader's status of url into path: -3 when the file is complete.
     */
    public int getDownloadState(String url, String path) {
        // An existing file counts as complete only while no download of the url is running;
        // otherwise FileDownloader's own status decides.
        if (new File(path).isFile() && !running.contains(url)) {
            return FileDownloadStatus.completed;
        }
        return FileDownloader.getImpl().getStatus(url, path);
    }

    public void addListener(VideoDownloadTask listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(VideoDownloadTask listener) {
        listeners.remove(listener);
    }

    /**
     * Downloads url to path unless it is downloading already.
     */
    public void startDownload(String url, String path) {
        // Set.add returns false for a url already present, so two cells asking for one video start
        // a single task.
        if (!running.add(url)) {
            return;
        }
        FileDownloader.getImpl().create(url).setPath(path).setListener(downloadListener).start();
    }

    /**
     * Registers the task and downloads its url to its file.
     */
    public void download(VideoDownloadTask task) {
        // Registered first, so the listener is in place before any callback of the task can
        // arrive.
        addListener(task);
        startDownload(task.getUrl(), task.getFilePath());
    }
}
