/*
 * Declares access to a URL and a setter updating URL and progress together.
 */
package com.melbera.camera.store.download;

public interface DownloadCallback {
    
    String getUrl();
    
    void setUrl(String url);
    
    void setUrlAndProgress(String url, int progress);
}
