package com.melbera.camera.store.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.view.ListItem;

import java.util.List;

/**
 * The list of a store page: spacer entries and rows of store items (ModuleRowItem).
 */
public class ModuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnModuleClickListener {
        void onModuleClick(StoreOnlineBean bean);
    }

    private final Context context;
    private final int listType;
    private final OnModuleClickListener listener;
    private List<ListItem> items;

    public ModuleAdapter(Context context, List<ListItem> items, int listType, OnModuleClickListener listener) {
        this.context = context;
        this.items = items;
        this.listType = listType;
        this.listener = listener;
    }

    public void setItems(List<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException("issue 11: store page rows");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException("issue 11: store page rows");
    }
}
