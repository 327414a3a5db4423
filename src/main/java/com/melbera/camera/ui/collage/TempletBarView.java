/*
 * Builds a vertical bar with one tappable ratio button per Ratio.RATIO value on top, and a
 * horizontally scrolling row of CollageView previews below, one per templet. The previews are
 * bound to this view as their CollageHost and read the ratio through getRatio, so setType both
 * recolours the buttons and asks every preview to redraw. setTemplets stores the
 * PuzzleStateHolder, sets the ratio and then rebuilds the previews through setData. Each tap first
 * updates this bar's own state and only then tells the holder, if one has been set.
 */
package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.camera.CollageHost;
import com.melbera.camera.image.collage.templet.PuzzleStateHolder;
import com.melbera.camera.image.collage.templet.Ratio;
import com.melbera.camera.image.collage.templet.Templet;

import java.util.ArrayList;

/**
 * The grid bar: a row of ratio buttons over a row of templet previews (CollageView). A tap on a
 * ratio or a templet tells the PuzzleStateHolder.
 */
public class TempletBarView extends LinearLayout implements CollageHost {
    private final LinearLayout ratioRow;
    private final LinearLayout templetRow;
    private ArrayList<Templet> templets = new ArrayList<>();
    /**
     * Starts at 1:1 until setTemplets or a ratio tap changes it; getRatio reads it whenever a
     * preview draws.
     */
    private Ratio.RATIO ratioType = Ratio.RATIO.RATIO_1_1;
    private PuzzleStateHolder holder;
    /**
     * Index into both templets and templetRow's children; setData puts it back to 0.
     */
    private int selected;

    public TempletBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        ratioRow = new LinearLayout(context);
        ratioRow.setGravity(Gravity.CENTER);
        addView(ratioRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        templetRow = new LinearLayout(context);
        scroll.addView(templetRow);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (final Ratio.RATIO ratio : Ratio.RATIO.values()) {
            TextView button = new TextView(context);
            // Buttons are added in values() order, so button i stands for the enum constant with
            // ordinal i, which is the index setType uses to pick the one to colour.
            button.setText(Ratio.names[ratio.ordinal()]);
            button.setGravity(Gravity.CENTER);
            int pad = dp(8);
            button.setPadding(pad, pad, pad, pad);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setType(ratio);
                    if (holder != null) {
                        holder.onRatioChanged(ratio);
                    }
                }
            });
            ratioRow.addView(button);
        }
        // Colours the default ratio's button; templetRow has no children yet, so there is nothing
        // to redraw.
        setType(ratioType);
    }

    private int dp(float value) {
        // For example, dp(8) on a display with density 2 gives 16 px; the cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setTemplets(ArrayList<Templet> templets, Ratio.RATIO ratio, PuzzleStateHolder holder) {
        this.holder = holder;
        // The ratio is set before the previews are rebuilt, so the new previews read the new ratio
        // from getRatio when they first draw.
        setType(ratio);
        setData(templets);
    }

    /**
     * Shows other templets (the picture count changed); the first one is the chosen one.
     */
    public void setData(ArrayList<Templet> templets) {
        this.templets = templets;
        selected = 0;
        templetRow.removeAllViews();
        int size = dp(56);
        int margin = dp(4);
        for (int i = 0; i < templets.size(); i++) {
            // A final copy of i for the click listener, which runs later.
            final int index = i;
            CollageView preview = new CollageView(getContext());
            preview.bind(templets.get(i), this);
            preview.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                    if (holder != null) {
                        // Looks the templet up by position in the list held when the tap happens.
                        holder.onTempletChanged(TempletBarView.this.templets.get(index));
                    }
                }
            });
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            templetRow.addView(preview, params);
        }
        // With an empty list there are no children and nothing is marked.
        select(0);
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < templetRow.getChildCount(); i++) {
            CollageView preview = (CollageView) templetRow.getChildAt(i);
            // The chosen preview gets the accent colour; every other one is refreshed instead.
            if (i == selected) {
                preview.setCollageColor(R.color.accent_color);
            } else {
                preview.refresh();
            }
        }
    }

    /**
     * Marks the ratio button and redraws the previews in that ratio.
     */
    public void setType(Ratio.RATIO ratio) {
        ratioType = ratio;
        // Child i is the button for ordinal i, so exactly one button turns to the accent colour
        // and the rest turn gray.
        for (int i = 0; i < ratioRow.getChildCount(); i++) {
            ((TextView) ratioRow.getChildAt(i)).setTextColor(i == ratio.ordinal()
                    ? getResources().getColor(R.color.accent_color) : Color.GRAY);
        }
        if (templetRow != null) {
            for (int i = 0; i < templetRow.getChildCount(); i++) {
                templetRow.getChildAt(i).postInvalidate();
            }
        }
    }

    @Override
    public float getRatio() {
        // Ratio.ratios is indexed by ordinal like Ratio.names, so the value matches the coloured
        // button.
        return Ratio.ratios[ratioType.ordinal()];
    }
}
