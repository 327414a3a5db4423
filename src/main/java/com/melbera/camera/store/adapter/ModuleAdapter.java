/*
 * Turns a list of ListItem entries into RecyclerView rows of two kinds: blank spacers whose height
 * comes from the SpaceItem, and horizontally centred LinearLayouts holding one cell per store item
 * of a ModuleRowItem. The view type is the entry's own getType, so onCreateViewHolder only builds
 * the empty container and onBindViewHolder fills it. A tapped cell passes its bean to the
 * listener.
 */
package com.melbera.camera.store.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melbera.camera.R;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.store.view.item.ModuleRowItem;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.ui.entrance.view.SpaceItem;
import com.ox.component.utils.DensityUtils;

import java.util.List;

/**
 * The list of a store page: spacer entries and rows of store items (ModuleRowItem), each item its
 * picture and name (layout local_item); a tapped item goes to the listener.
 */
public class ModuleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnModuleClickListener {
        void onModuleClick(StoreOnlineBean bean);
    }

    private final Context context;
    private final int listType;
    private final OnModuleClickListener listener;
    /**
     * Replaced whole by setItems; a null list counts as empty.
     */
    private List<ListItem> items;

    public ModuleAdapter(Context context, List<ListItem> items, int listType, OnModuleClickListener listener) {
        this.context = context;
        this.items = items;
        this.listType = listType;
        this.listener = listener;
    }

    public void setItems(List<ListItem> items) {
        this.items = items;
        // The whole list is redrawn, since no finer change is reported.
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
        View view;
        // Any type other than the spacer gets a row container, so a new entry kind would be
        // treated as a row.
        if (viewType == SpaceItem.TYPE_SPACE) {
            view = new View(context);
        } else {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            view = row;
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = items.get(position);
        if (item instanceof SpaceItem) {
            // Holders are recycled between spacers of different heights, so the height is set
            // again on every bind.
            holder.itemView.getLayoutParams().height = ((SpaceItem) item).getHeight();
            return;
        }
        // Every entry that is not a SpaceItem is taken to be a ModuleRowItem; any other kind would
        // throw a ClassCastException here.
        ModuleRowItem row = (ModuleRowItem) item;
        LinearLayout rowView = (LinearLayout) holder.itemView;
        // A recycled row still holds the previous row's cells, so they are cleared before new ones
        // are inflated.
        rowView.removeAllViews();
        int gap = DensityUtils.dp2px(4.0f);
        for (final StoreOnlineBean bean : row.get()) {
            View cell = LayoutInflater.from(context).inflate(R.layout.local_item, rowView, false);
            ImageView image = (ImageView) cell.findViewById(R.id.local_item_image);
            // The picture is inset by the 4dp gap on each side: with an item width of 100px and a
            // gap of 8px (density 2), the image is 84px wide.
            image.getLayoutParams().width = row.getItemWidth() - 2 * gap;
            image.getLayoutParams().height = row.getItemHeight() - 2 * gap;
            Glide.with(image).load(bean.getBanner()).placeholder(R.drawable.default_image).into(image);
            ((TextView) cell.findViewById(R.id.local_item_name)).setText(bean.getName());
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener a tap does nothing.
                    if (listener != null) {
                        listener.onModuleClick(bean);
                    }
                }
            });
            // Each cell takes the full item width, so the gap shows around the picture inside it.
            rowView.addView(cell, new LinearLayout.LayoutParams(row.getItemWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
