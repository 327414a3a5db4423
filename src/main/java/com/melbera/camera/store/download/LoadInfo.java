package com.melbera.camera.store.download;

/**
 * Result of prepareDownload: total size, completed bytes (0 there) and URL. A non-null result
 * triggers startThreads.
 */
public class LoadInfo {

    public int fileSize;
    private int complete;
    private String urlString;
    
    public LoadInfo(int fileSize, int complete, String urlstring) {
    
        this.fileSize = fileSize;
        this.complete = complete;
        this.urlString = urlstring;
    }
    public LoadInfo() {
    
    }

    @Override
    public String toString() {
    
        return "LoadInfo [fileSize=" + fileSize + ", complete=" + complete
                + ", urlstring=" + urlString +"]";
    }    
}
