package com.melbera.camera.model;

/**
 * An entry of the sticker bar. Entries of types 0 to 4 are elements (text or image stickers) and
 * carry the element object; any other entry is a plain emoji that the container adds as a bean,
 * drawn from its picture file (path), its bundled drawable (resId) or its sticker package.
 */
public class EmojiBean {

    private int type;
    private Object element;
    private String path;
    private int resId;
    private String packageName;

    public EmojiBean(int type, Object element) {
        this.type = type;
        this.element = element;
    }

    public EmojiBean(int type, String path, int resId, String packageName) {
        this.type = type;
        this.path = path;
        this.resId = resId;
        this.packageName = packageName;
    }

    public boolean isElement() {
        return element != null;
    }

    public int getType() {
        return type;
    }

    public Object getElement() {
        return element;
    }

    /**
     * The emoji's picture or .gif file, or null.
     */
    public String getPath() {
        return path;
    }

    /**
     * The emoji's bundled drawable, 0 when it has none.
     */
    public int getResId() {
        return resId;
    }

    /**
     * The sticker package the emoji comes from, null for a bundled one.
     */
    public String getPackageName() {
        return packageName;
    }
}
