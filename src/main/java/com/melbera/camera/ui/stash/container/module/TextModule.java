package com.melbera.camera.ui.stash.container.module;

/**
 * An element showing a text.
 */
public interface TextModule extends ContainerElement {

    String getText();

    /** The font file path, or null for the default font. */
    String getFontName();

    int getTextColor();

    float getTextSize();
}
