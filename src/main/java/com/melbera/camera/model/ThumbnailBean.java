package com.melbera.camera.model;

import android.net.Uri;
import android.text.TextUtils;

/**
 * One cell of the gallery grid: a picture or video of the media store. type is 0 for a still
 * picture, 1 for a GIF, 4 for a video and 12 for the "shoot" cell of a one-picture template.
 * selectedCount is how many times the cell was added to the tray. Two beans are equal when they
 * have the same path (or, without a path, the same uri).
 */
public class ThumbnailBean {

    private String path;
    private long date;
    private boolean selectable = true;
    private Uri uri;
    private int degree;
    private int type;
    private long duration;
    private int selectedCount;

    public ThumbnailBean() {
    }

    public ThumbnailBean(String path, long date, boolean selectable, Uri uri, int degree, int type) {
        this.path = path;
        this.date = date;
        this.selectable = selectable;
        this.uri = uri;
        this.degree = degree;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public void setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ThumbnailBean)) {
            return false;
        }
        ThumbnailBean other = (ThumbnailBean) o;
        if (path != null || other.path != null) {
            return TextUtils.equals(path, other.path);
        }
        return uri == null ? other.uri == null : uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        if (path != null) {
            return path.hashCode();
        }
        return uri != null ? uri.hashCode() : 0;
    }
}
