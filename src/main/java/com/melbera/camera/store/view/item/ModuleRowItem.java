/*
 * Holds one list row's beans and its layout settings for a store page's adapter, which tells rows
 * apart through getType returning TYPE_ROW. Whoever builds the rows fills in the setters. get
 * returns the list that was passed in, not a copy.
 */
package com.melbera.camera.store.view.item;

import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.view.ListItem;

import java.util.List;

/**
 * One row of a store page's grid: up to columnCount items of itemWidth x itemHeight pixels, drawn
 * in a style (1 filter, 3 sticker, 7 template).
 */
public class ModuleRowItem implements ListItem<List<StoreOnlineBean>> {

    /**
     * View type value that getType reports for every row of this kind.
     */
    public static final int TYPE_ROW = 11;

    /**
     * Stored as given, so later changes to the caller's list show through get.
     */
    private final List<StoreOnlineBean> beans;
    private int columnCount;
    private int itemWidth;
    private int itemHeight;
    private int rowIndex;
    private int style;

    public ModuleRowItem(List<StoreOnlineBean> beans) {
        this.beans = beans;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * 1-based.
     */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public int getType() {
        return TYPE_ROW;
    }

    @Override
    public List<StoreOnlineBean> get() {
        return beans;
    }
}
