/*
 * RecyclerView set up with a horizontal LinearLayoutManager, adding trailing item spacing, scroll
 * helpers and an item listener that can be given before the adapter. A listener set early is held
 * in a field and handed to the adapter when setAdapter runs.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.melbera.camera.app.BaseRecyclerAdapter;
import com.melbera.camera.app.ListScrollLoader;

public class HRecyclerView extends RecyclerView {

    private ListScrollLoader pendingItemClickListener;

    public HRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public HRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HRecyclerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(false);
    }

    public void setOrientation(boolean vertical) {
        // Builds a new layout manager on each call, replacing the current one.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(vertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
    }

    public void setSpacing(final int spacing) {
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int position = parent.getChildPosition(view);
                // Adds a right-edge gap after every item but the last, in either orientation: 3
                // items with spacing 10 get 10, 10 and 0. Each call adds another decoration, so
                // gaps from repeated calls add up.
                outRect.set(0, 0, position == getAdapter().getItemCount() - 1 ? 0 : spacing, 0);
            }
        });
    }

    public void setSelection(int idx) {
        // Animates the scroll; setSelectionNoAni jumps instead.
        smoothScrollToPosition(idx);
    }

    public void setSelectionNoAni(int idx) {
        scrollToPosition(idx);
    }

    public void setOnItemClickListener(ListScrollLoader listener) {
        // The adapter must be a BaseRecyclerAdapter, since it is cast.
        BaseRecyclerAdapter adapter = (BaseRecyclerAdapter) getAdapter();
        if (adapter == null) {
            //在setAdapter之前调用时先暂存,待setAdapter时再设置
            pendingItemClickListener = listener;
        } else {
            adapter.setScrollLoader(listener);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (pendingItemClickListener != null) {
            ((BaseRecyclerAdapter) adapter).setScrollLoader(pendingItemClickListener);
            pendingItemClickListener = null;
        }
    }
}
