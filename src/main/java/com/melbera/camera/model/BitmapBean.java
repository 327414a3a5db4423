package com.melbera.camera.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One picked picture or video handed from the gallery to the editors and the share screen. type
 * is 1 for a GIF, 4 for a video and 0 for a still picture. Two beans are equal when they point at
 * the same media: same uri, path, type and rotation.
 */
public class BitmapBean implements Parcelable {

    public Uri uri;
    public String path;
    public int type;
    public int degree;
    /**
     * Video length in ms.
     */
    public long duration;
    /**
     * Date taken in ms.
     */
    public long date;
    public int mode;
    /**
     * Whether the share screen may turn the media into a GIF; nothing forbids it yet.
     */
    public boolean convertible = true;
    public int width;
    public int height;
    /**
     * Start of the used part of a video in ms.
     */
    public long offset;

    public BitmapBean() {
    }

    protected BitmapBean(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        path = in.readString();
        type = in.readInt();
        degree = in.readInt();
        duration = in.readLong();
        date = in.readLong();
        mode = in.readInt();
        convertible = in.readInt() != 0;
        width = in.readInt();
        height = in.readInt();
        offset = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(path);
        dest.writeInt(type);
        dest.writeInt(degree);
        dest.writeLong(duration);
        dest.writeLong(date);
        dest.writeInt(mode);
        dest.writeInt(convertible ? 1 : 0);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(offset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BitmapBean> CREATOR = new Creator<BitmapBean>() {
        @Override
        public BitmapBean createFromParcel(Parcel in) {
            return new BitmapBean(in);
        }

        @Override
        public BitmapBean[] newArray(int size) {
            return new BitmapBean[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BitmapBean)) {
            return false;
        }
        BitmapBean other = (BitmapBean) o;
        return type == other.type && degree == other.degree
                && (uri == null ? other.uri == null : uri.equals(other.uri))
                && TextUtils.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + degree;
        return result;
    }
}
