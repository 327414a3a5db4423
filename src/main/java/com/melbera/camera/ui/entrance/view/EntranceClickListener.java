package com.melbera.camera.ui.entrance.view;

import com.melbera.camera.store.module.StoreOnlineBean;

/**
 * Taps on a category card.
 */
public interface EntranceClickListener {

    void onCategoryClick(StoreOnlineBean bean);
}
