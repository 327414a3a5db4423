package com.melbera.camera.ui.entrance.view;

/**
 * List entry for an animated (GIF) item, held by its file path or URL. Ad placement counts it as
 * content, like a CategoryItem.
 */
public class GifItemBean implements ListItem<String> {
    /** Kind code of a GIF entry. */
    public static final int TYPE_GIF = 11;

    private final String path;

    public GifItemBean(String path) {
        this.path = path;
    }

    @Override
    public int getType() {
        return TYPE_GIF;
    }

    @Override
    public String get() {
        return path;
    }
}
