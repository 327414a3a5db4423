package com.melbera.camera.ui.entrance.view;

/**
 * One chip of the feed's label bar; the selected one is highlighted.
 */
public class LabelItem {
    private final String name;
    private boolean selected;

    public LabelItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
