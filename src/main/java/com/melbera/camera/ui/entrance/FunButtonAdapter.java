/*
 * Fills a RecyclerView with function buttons, each drawn from a FunButtonItem's icon resource.
 * Clicks on an icon go to the base adapter's clickCallback and carry the icon's grandparent view.
 * Binding a button logs a show event chosen by the item's type, and the type also serves as the
 * item's id.
 */
package com.melbera.camera.ui.entrance;

import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ox.component.ui.widget.ripple.RippleImageView;
import com.melbera.camera.R;
import com.melbera.camera.app.BaseRecyclerAdapter;
import com.melbera.camera.umeng.Analytics;

public class FunButtonAdapter extends BaseRecyclerAdapter<FunButtonItem> {

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (clickCallback != null) {
                // Passes the icon's grandparent view to the callback, not the icon itself, so the
                // layout must keep the icon two levels below the view the callback expects.
                View clickView = (View) view.getParent().getParent();
                clickCallback.onClick(clickView);
            }
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = createItemViewHolder(parent, viewType);
        // The click listener is attached only when the holder is created, so a clickCallback set
        // afterwards does not reach holders that already exist.
        if (clickCallback != null) {
            ((ButtonViewHolder) holder).iconView.setOnClickListener(clickListener);
        }
        return holder;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.button_item, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) throws PackageManager.NameNotFoundException {
        ButtonViewHolder buttonHolder = (ButtonViewHolder) holder;
        FunButtonItem item = getItems().get(position);
        buttonHolder.iconView.setImageResource(item.iconRes);
        buttonHolder.iconView.setMask(item.iconRes);
        // Every bind logs again, so a rebind while scrolling counts as another show. Types 6 and
        // values outside 1 to 8 log nothing.
        switch (item.type) {
            case 1:
                Analytics.logEvent("selfie_show");
                break;
            case 2:
                Analytics.logEvent("edit_show");
                break;
            case 3:
                Analytics.logEvent("beauty_show");
                break;
            case 4:
                Analytics.logEvent("collage_show");
                break;
            case 5:
                Analytics.logEvent("gallery_show");
                break;
            case 7:
                Analytics.logEvent("template_show");
                break;
            case 8:
                Analytics.logEvent("freestyle_show");
                break;
        }

    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {
        public RippleImageView iconView;

        public ButtonViewHolder(View itemView) {
            super(itemView);

            iconView = (RippleImageView) itemView.findViewById(R.id.iv_icon);

        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the button types, so two items with the same type would share an id.
        return getItems().get(position).type;
    }

    @Override
    public long getItemIdAt(int position) {
        return getItems().get(position).type;
    }
}
