package com.melbera.camera.ui.entrance.view;

/**
 * Empty gap of a given height (px) between list entries.
 */
public class SpaceItem implements ListItem<Integer> {
    /** Kind code of a gap entry. */
    public static final int TYPE_SPACE = 10;

    private int height;

    public SpaceItem() {
    }

    public SpaceItem(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getType() {
        return TYPE_SPACE;
    }

    @Override
    public Integer get() {
        return height;
    }
}
