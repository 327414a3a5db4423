// Stand-in for the Sketch fork's ImageAttrs: the source image's type and size.
package me.xiaopan.sketch.drawable;

public class ImageAttrs {
    private final String mimeType;
    private final int width;
    private final int height;

    public ImageAttrs(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }
}
