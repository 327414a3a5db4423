/*
 * A list entry that exposes a type code and its wrapped data.
 */
package com.melbera.camera.ui.entrance.view;

public interface ListItem<T> {

    public abstract int getType();

    public abstract T get();

}
