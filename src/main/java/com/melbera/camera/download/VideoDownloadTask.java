package com.melbera.camera.download;

import com.liulishuo.filedownloader.BaseDownloadTask;

/**
 * A listener of one video download (url to filePath) in VideoDownloadManager.
 */
public abstract class VideoDownloadTask {

    private final String url;
    private final String filePath;

    public VideoDownloadTask(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public abstract void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes);

    /**
     * The file is complete at task.getTargetFilePath(). Main thread.
     */
    public abstract void onCompleted(BaseDownloadTask task);
}
