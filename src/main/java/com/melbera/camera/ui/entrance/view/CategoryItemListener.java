package com.melbera.camera.ui.entrance.view;

import android.view.View;
import android.widget.ImageView;

import com.melbera.camera.store.module.StoreOnlineBean;

/**
 * Taps on a store item card: onItemClick for its action button (download or apply), onDetailClick
 * for the card itself. category is the item's category ("filter", "sticker", "template",
 * "background").
 */
public interface CategoryItemListener {

    void onItemClick(StoreOnlineBean bean, ImageView imageView, View anchor, String category);

    void onDetailClick(StoreOnlineBean bean, ImageView imageView, String category, boolean isAd);
}
