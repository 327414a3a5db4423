package com.melbera.camera.ui.entrance.view;

import com.melbera.camera.store.adapter.ModuleAdapter;

/**
 * Handed to a store page by the screen that hosts it: the page hands it the tapped item.
 */
public interface PageCallback extends ModuleAdapter.OnModuleClickListener {
}
