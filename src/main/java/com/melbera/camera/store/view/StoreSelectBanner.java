/*
 * Builds a horizontal tab strip from TextViews added through addTab and restyles them as the
 * selection changes. Each tab's tag holds its id, its normal icon and its selected icon, which
 * selectTab and showSelected read back. A tap selects the tapped tab first and then passes its id
 * to the listener. Calling selectTab directly restyles the tabs without notifying.
 */
package com.melbera.camera.store.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, each with an id; the selected one is bright and bold.
 */
public class StoreSelectBanner extends LinearLayout {

    public interface StoreTabSelectListener {
        void onTabSelected(int id);
    }

    /**
     * Opaque white for the selected tab; the normal colour is the same white at alpha 0x99, about
     * 60% opacity.
     */
    private static final int COLOR_SELECTED = 0xFFFFFFFF;
    private static final int COLOR_NORMAL = 0x99FFFFFF;

    private StoreTabSelectListener listener;

    public StoreSelectBanner(Context context) {
        this(context, null);
    }

    public StoreSelectBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Adds a tab titled titleRes. iconRes and selectedIconRes (0 for none) sit left of the title;
     * showNew marks the tab with a dot.
     */
    public void addTab(final int id, int iconRes, int selectedIconRes, int titleRes, boolean showNew) {
        TextView tab = new TextView(getContext());
        // The tag order is {id, iconRes, selectedIconRes}; selectTab and showSelected index into
        // it, so the order must stay.
        tab.setTag(new int[]{id, iconRes, selectedIconRes});
        tab.setText(titleRes);
        if (showNew) {
            tab.append(" \u2022");
        }
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // 16dp converted to pixels for this display, for example 32px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        tab.setPadding(padding, 0, padding, 0);
        tab.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(id);
                if (listener != null) {
                    listener.onTabSelected(id);
                }
            }
        });
        addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // New tabs start unselected; the caller sets the first selection with selectTab.
        showSelected(tab, false);
    }

    public void setOnItemClickListener(StoreTabSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the tab with the id selected and the others not; an unknown id leaves none selected.
     */
    public void selectTab(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            // Every child is cast to TextView and its tag to int[], so only tabs added through
            // addTab may live in this layout.
            showSelected(tab, ((int[]) tab.getTag())[0] == id);
        }
    }

    private static void showSelected(TextView tab, boolean selected) {
        int[] tag = (int[]) tab.getTag();
        tab.setSelected(selected);
        tab.setTextColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
        tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        // A selected tab uses selectedIconRes unless it is 0, otherwise iconRes; for example, tag
        // {2, a, 0} shows icon a either way.
        int icon = selected && tag[2] != 0 ? tag[2] : tag[1];
        tab.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }
}
