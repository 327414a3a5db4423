package com.melbera.camera.ui.entrance.view;

import com.melbera.camera.store.module.StoreOnlineBean;

/**
 * List entry for one store item. The type is the list's kind code for the item (1 filter,
 * 3 sticker, 7 template, 8 background; 0 until set).
 */
public class CategoryItem implements ListItem<StoreOnlineBean> {
    private int type;
    private StoreOnlineBean bean;

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public StoreOnlineBean get() {
        return bean;
    }

    public StoreOnlineBean getBean() {
        return bean;
    }

    public void setBean(StoreOnlineBean bean) {
        this.bean = bean;
    }
}
