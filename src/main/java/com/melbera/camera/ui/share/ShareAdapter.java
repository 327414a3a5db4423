/*
 * Backs a grid with one ShareImageItem per ItemData in the list, reusing any recycled cell that is
 * already a ShareImageItem and rebinding it to the item at its position.
 */
package com.melbera.camera.ui.share;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery's share grid: one ShareImageItem per share target.
 */
public class ShareAdapter extends BaseAdapter {

    private Context context;
    private List<ShareImageItem.ItemData> items;

    public ShareAdapter(Context context, List<ShareImageItem.ItemData> items) {
        this.context = context;
        setItems(items);
    }

    public void setItems(List<ShareImageItem.ItemData> items) {
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.items = items != null ? items : new ArrayList<ShareImageItem.ItemData>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ShareImageItem.ItemData getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids don't follow items across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShareImageItem item = convertView instanceof ShareImageItem ? (ShareImageItem) convertView
                : new ShareImageItem(context);
        item.setItemData(items.get(position));
        return item;
    }
}
