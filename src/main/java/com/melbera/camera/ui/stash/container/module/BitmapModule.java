package com.melbera.camera.ui.stash.container.module;

import com.melbera.camera.model.BitmapBean;

/**
 * An element showing one of the picked pictures.
 */
public interface BitmapModule extends ContainerElement {

    BitmapBean getBitmapBean();

    void setBitmapBean(BitmapBean bean);
}
