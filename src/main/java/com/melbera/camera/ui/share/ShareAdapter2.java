/*
 * Backs the share RecyclerViews: each holder wraps a fresh ShareImageItem, and binding copies the
 * ShareItem's ItemData into it. All rows use the one view type, 0.
 */
package com.melbera.camera.ui.share;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.melbera.camera.app.BaseRecyclerAdapter;
import com.melbera.camera.ui.entrance.view.ListItem;

/**
 * The share screen's lists of share targets (the row and the "more" sheet): one ShareImageItem
 * per ShareItem. Clicks reach the ListScrollLoader the list is given to.
 */
public class ShareAdapter2 extends BaseRecyclerAdapter<ListItem> {

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ShareImageItem view = new ShareImageItem(parent.getContext());
        // WRAP_CONTENT in both directions lets each cell size itself to its icon and label.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = getItems().get(position);
        // Entries that are not ShareItem are left unbound, so a recycled view keeps whatever it
        // showed before.
        if (item instanceof ShareItem) {
            ((ShareImageItem) holder.itemView).setItemData(((ShareItem) item).getItemData());
        }
    }

    @Override
    public long getItemIdAt(int position) {
        // The position serves as the id.
        return position;
    }

    /**
     * A share target as a list entry.
     */
    public static class ShareItem implements ListItem<ShareImageItem.ItemData> {
        /**
         * Null until setItemData; it has to be set before binding, since
         * ShareImageItem.setItemData reads its icon and label.
         */
        private ShareImageItem.ItemData itemData;

        public ShareItem() {
        }

        public void setItemData(ShareImageItem.ItemData itemData) {
            this.itemData = itemData;
        }

        public ShareImageItem.ItemData getItemData() {
            return itemData;
        }

        @Override
        public int getType() {
            // The only type; createItemViewHolder ignores viewType.
            return 0;
        }

        @Override
        public ShareImageItem.ItemData get() {
            return itemData;
        }
    }
}
