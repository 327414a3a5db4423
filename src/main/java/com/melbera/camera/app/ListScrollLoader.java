package com.melbera.camera.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Turns clicks on a list's item views into onItemClick(list, itemView, position, id). A
 * BaseRecyclerAdapter given here forwards its item clicks to this loader; the id is the
 * adapter's item id for the position.
 */
public class ListScrollLoader implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter adapter;
    private OnItemClickListener listener;

    public ListScrollLoader(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        if (adapter instanceof BaseRecyclerAdapter) {
            ((BaseRecyclerAdapter) adapter).setScrollLoader(this);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * v is an item view of the list or a view inside one. Clicks on views that are no longer in
     * the list are dropped.
     */
    @Override
    public void onClick(View v) {
        View itemView = recyclerView.findContainingItemView(v);
        if (itemView == null || listener == null) {
            return;
        }
        int position = recyclerView.getChildAdapterPosition(itemView);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        long id = adapter.getItemId(position);
        listener.onItemClick(recyclerView, itemView, position, id);
    }
}
