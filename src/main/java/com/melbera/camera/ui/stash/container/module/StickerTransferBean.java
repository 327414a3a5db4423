/*
 * Carries one sticker's settings through a Parcel. writeToParcel writes the twelve fields in
 * declaration order, and the Parcel constructor reads them back in that same order through the
 * public constructor. CREATOR is the entry point Android uses to rebuild the bean. There are no
 * setters, so a received bean only gives its values through the getters.
 */
package com.melbera.camera.ui.stash.container.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker handed to the editor in the intent extra "IMAGE_STICKER_BEANS". Type 1 is a picture
 * file (path), 5 a drawable (resId), 114 and 115 a built-in image element, 111 to 113 a text
 * (its colour, and the colour of its box or outline). Positions are in the editor's content
 * coordinates.
 */
public class StickerTransferBean implements Parcelable {

    private int type;
    private String path;
    private int resId;
    private float x;
    private float y;
    private float width;
    private float height;
    private float rotation;
    private String text;
    private int textColor;
    private int secondColor;
    private float textSize;

    public StickerTransferBean(int type, String path, int resId, float x, float y, float width, float height,
                               float rotation, String text, int textColor, int secondColor, float textSize) {
        this.type = type;
        this.path = path;
        this.resId = resId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.text = text;
        this.textColor = textColor;
        this.secondColor = secondColor;
        this.textSize = textSize;
    }

    protected StickerTransferBean(Parcel in) {
        // Java evaluates arguments left to right, so these reads run in exactly the order
        // writeToParcel writes. Adding, removing or reordering a field must change both places, or
        // every later value is read from the wrong slot.
        this(in.readInt(), in.readString(), in.readInt(), in.readFloat(), in.readFloat(), in.readFloat(),
                in.readFloat(), in.readFloat(), in.readString(), in.readInt(), in.readInt(), in.readFloat());
    }

    public static final Creator<StickerTransferBean> CREATOR = new Creator<StickerTransferBean>() {
        @Override
        public StickerTransferBean createFromParcel(Parcel in) {
            return new StickerTransferBean(in);
        }

        @Override
        public StickerTransferBean[] newArray(int size) {
            return new StickerTransferBean[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the format read back by the Parcel constructor; path and text may be null,
        // which writeString and readString carry through.
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeInt(resId);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(rotation);
        dest.writeString(text);
        dest.writeInt(textColor);
        dest.writeInt(secondColor);
        dest.writeFloat(textSize);
    }

    /**
     * The type decides which of the other fields matter, as the class comment lists.
     */
    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public int getResId() {
        return resId;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getRotation() {
        return rotation;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getSecondColor() {
        return secondColor;
    }

    public float getTextSize() {
        return textSize;
    }
}
