package com.melbera.camera.store.activity;

import android.os.Bundle;

import com.melbera.camera.app.XActivity;
import com.melbera.camera.store.data.StoreDataSource;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.store.view.StoreMorePage;
import com.melbera.camera.ui.entrance.view.PageCallback;

/**
 * The sticker store the editor's sticker bar opens (extras extra_store_entrance,
 * EXTRA_CAN_NOT_SCROLL): one page listing the sticker items of the group STICKER_GROUP_ID of the
 * store's sticker module. A tapped item opens its detail screen, which downloads it.
 */
public class StoreActivity extends XActivity implements PageCallback {

    /** The group of the store's sticker module (the top module named "sticker") the page lists. */
    public static final String STICKER_GROUP_ID = "301";

    private int storeEntrance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storeEntrance = getIntent().getIntExtra("extra_store_entrance", -1);
        setContentView(new StoreMorePage(this, this, new StoreDataSource(), STICKER_GROUP_ID, StoreModuleManager.TYPE_STICKER));
    }

    @Override
    public void onModuleClick(StoreOnlineBean bean) {
        StickerDetailActivity.start(this, bean, storeEntrance);
    }
}
