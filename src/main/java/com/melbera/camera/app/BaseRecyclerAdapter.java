package com.melbera.camera.app;

import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items. Subclasses create and bind the holders and give each
 * position an id. Item clicks go to clickCallback, the ListScrollLoader set with setScrollLoader:
 * a holder created while a loader is set forwards clicks on its item view to it.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<T> items = new ArrayList<T>();
    /**
     * Items kept at the head of the list: each setItems puts them before the given items.
     */
    private List<T> fixedItems;
    private boolean itemsHidden;

    protected ListScrollLoader clickCallback;

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position)
            throws PackageManager.NameNotFoundException;

    public abstract long getItemIdAt(int position);

    public void setItems(List<T> items) {
        if (fixedItems != null && !fixedItems.isEmpty()) {
            List<T> all = new ArrayList<T>(fixedItems);
            all.addAll(items);
            items = all;
        }
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public void setFixedItems(List<T> fixedItems) {
        this.fixedItems = fixedItems;
    }

    public void setScrollLoader(ListScrollLoader loader) {
        clickCallback = loader;
    }

    /**
     * Hidden items keep their place but their views are invisible until they are shown again.
     */
    public void setItemsHidden(boolean hidden) {
        itemsHidden = hidden;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = createItemViewHolder(parent, viewType);
        if (clickCallback != null) {
            holder.itemView.setOnClickListener(clickCallback);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setVisibility(itemsHidden ? View.INVISIBLE : View.VISIBLE);
        try {
            bindItemViewHolder(holder, position);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(getClass().getSimpleName(), "bind " + position + ": " + e);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return getItemIdAt(position);
    }
}
