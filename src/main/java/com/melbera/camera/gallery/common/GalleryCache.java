package com.melbera.camera.gallery.common;

import com.melbera.camera.model.ThumbnailBean;

import java.util.ArrayList;

/**
 * The gallery page's current pictures, kept for the picture preview, which only receives a
 * position in this list. The gallery releases it when it closes.
 */
public class GalleryCache {

    private static GalleryCache instance;

    private ArrayList<ThumbnailBean> previewList;

    public static synchronized GalleryCache getInstance() {
        if (instance == null) {
            instance = new GalleryCache();
        }
        return instance;
    }

    public synchronized void setPreviewList(ArrayList<ThumbnailBean> list) {
        previewList = list;
    }

    /**
     * The list last handed over; empty when there is none.
     */
    public synchronized ArrayList<ThumbnailBean> getPreviewList() {
        return previewList != null ? previewList : new ArrayList<ThumbnailBean>();
    }

    public synchronized void release() {
        previewList = null;
    }
}
