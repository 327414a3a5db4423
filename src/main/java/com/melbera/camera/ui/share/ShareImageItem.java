/*
 * Builds a vertical cell in code, with a square icon above a single-line centred name. setItemData
 * fills both views from an ItemData and keeps it so click handlers can read the target back.
 */
package com.melbera.camera.ui.share;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbera.camera.R;

/**
 * One share target cell: the app's icon over its name. getItemData tells which app and activity
 * it stands for.
 */
public class ShareImageItem extends LinearLayout {

    private ImageView iconView;
    private TextView nameView;
    private ItemData itemData;

    public ShareImageItem(Context context) {
        this(context, null);
    }

    /**
     * Built without a layout file, from dimension and colour resources.
     */
    public ShareImageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The same padding is applied on all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.share_item_padding);
        setPadding(padding, padding, padding, padding);
        // Used for both the width and the height, so the icon is square.
        int iconSize = getResources().getDimensionPixelSize(R.dimen.share_item_icon_size);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(iconSize, iconSize));
        nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER);
        // Long app names stay on one line.
        nameView.setSingleLine(true);
        nameView.setTextColor(getResources().getColor(R.color.share_item_text_color));
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public ItemData getItemData() {
        return itemData;
    }

    /**
     * itemData must not be null, as its icon and label are read. Rebinding replaces both views'
     * contents, so a reused cell shows only the new target.
     */
    public void setItemData(ItemData itemData) {
        this.itemData = itemData;
        iconView.setImageDrawable(itemData.getIcon());
        nameView.setText(itemData.getLabel());
    }

    /**
     * A share target: the app's package and activity, its label and icon, and an id used in the
     * share statistics. A null package stands for the "more" cell.
     */
    public static class ItemData {
        private String packageName;
        private String className;
        private CharSequence label;
        private Drawable icon;
        private int id;

        /**
         * The id comes first, ahead of the package and class that identify the target activity.
         */
        public ItemData(int id, String packageName, String className, CharSequence label, Drawable icon) {
            this.id = id;
            this.packageName = packageName;
            this.className = className;
            this.label = label;
            this.icon = icon;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getClassName() {
            return className;
        }

        public CharSequence getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }

        public int getId() {
            return id;
        }
    }
}
