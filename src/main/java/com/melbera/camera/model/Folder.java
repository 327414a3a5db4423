package com.melbera.camera.model;

import java.util.ArrayList;

/**
 * A media folder (a media store bucket): its name, its directory, how many pictures and videos it
 * holds and the newest one as its cover. images holds the folder's items once they are loaded.
 */
public class Folder {

    private String name;
    private String path;
    private String bucketId;
    private int count;
    private Cover cover;
    private boolean selected;
    private boolean changed;
    private ArrayList<ThumbnailBean> images;

    public Folder(String bucketId, String name, String path) {
        this.bucketId = bucketId;
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getBucketId() {
        return bucketId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Cover getCover() {
        return cover;
    }

    public void setCover(Cover cover) {
        this.cover = cover;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public ArrayList<ThumbnailBean> getImages() {
        return images;
    }

    public void setImages(ArrayList<ThumbnailBean> images) {
        this.images = images;
    }

    /**
     * The folder's cover picture, kept as the string of its content uri.
     */
    public static class Cover {
        private String uri;

        public Cover(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }
}
