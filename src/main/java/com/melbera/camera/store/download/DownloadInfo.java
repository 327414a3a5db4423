/*
 * A plain value that the constructor sets once and callers read only through getters, carrying one
 * thread's range and progress for a download from the given url.
 */
package com.melbera.camera.store.download;

/**
 * One thread's byte range of a download: startPos to endPos inclusive, completeSize bytes of it
 * done.
 */
public class DownloadInfo {
    private final int threadId;
    private final int startPos;
    private final int endPos;
    /**
     * The end is inclusive, so a range of 0 to 999 covers 1000 bytes, and a completeSize of 400
     * leaves 600 to fetch.
     */
    private final int completeSize;
    private final String url;

    public DownloadInfo(int threadId, int startPos, int endPos, int completeSize, String url) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.completeSize = completeSize;
        this.url = url;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getCompleteSize() {
        return completeSize;
    }

    public String getUrl() {
        return url;
    }
}
