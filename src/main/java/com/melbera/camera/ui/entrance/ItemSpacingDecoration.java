/*
 * Adds gaps around grid or staggered-grid cells: each cell gets spacing below, spacing above
 * unless it is at position 0 or 1, and spacing on the side facing its neighbour. The last adapter
 * item gets no side spacing.
 */
package com.melbera.camera.ui.entrance;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int margin;
    private int mode;  //0:  waterfall of an odd or even column ; other: grid no distinction

    public ItemSpacingDecoration(int spacing, int margin, int mode) {
        this.spacing = spacing;
        this.margin = margin;
        this.mode = mode;

    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mode == 0) {//waterfall
            outRect.bottom = spacing;
            if (parent.getChildLayoutPosition(view) != 0 && parent.getChildLayoutPosition(view) != 1 ) {
                outRect.top = spacing;
            }
            // Mode 0 reads the span index from StaggeredGridLayoutManager params, so it needs that
            // layout manager; even spans take the gap on the right, odd spans on the left.
            if (((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex() % 2 == 0) {
                outRect.left = 0;
                outRect.right = spacing;
            } else {
                outRect.left = spacing;
                outRect.right = 0;
            }
        } else {
            outRect.bottom = spacing;
            if (parent.getChildLayoutPosition(view) != 0 && parent.getChildLayoutPosition(view) != 1) {
                outRect.top = spacing;
            }
            // Position parity matches the column only while every item takes one span; for
            // example, position 4 gets left 0 and right spacing.
            if (parent.getChildLayoutPosition(view) % 2 == 0) {
                outRect.left = 0;
                outRect.right = spacing;
            } else {
                outRect.left = spacing;
                outRect.right = 0;
            }
        }

        if (parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1){
            outRect.left = 0;
            outRect.right = 0;
        }

    }

}
