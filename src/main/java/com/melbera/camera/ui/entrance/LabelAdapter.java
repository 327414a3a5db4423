/*
 * Shows a list of text labels from LabelItem entries, colouring selected ones with label_first and
 * the rest with label_other, and logs a label_show event for each label bound. onCreateViewHolder
 * wires a click listener only onto the inner label view. That listener forwards the label's parent
 * view to the base adapter's clickCallback.
 */
package com.melbera.camera.ui.entrance;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ox.component.ui.widget.ripple.RippleTextView;
import com.melbera.camera.R;
import com.melbera.camera.app.BaseRecyclerAdapter;
import com.melbera.camera.ui.entrance.view.LabelItem;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

public class LabelAdapter extends BaseRecyclerAdapter<LabelItem> {

  private Context context;

  public LabelAdapter(Context context) {
    this.context = context;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = createItemViewHolder(parent, viewType);
    // The callback is checked when the holder is created, so holders made before a callback exists
    // get no click listener.
    if (clickCallback != null) {
      ((LabelViewHolder) viewHolder).labelView.setOnClickListener(itemClickListener);
    }
    return viewHolder;
  }

  @Override
  protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
      .inflate(R.layout.label_item, parent, false);
    return new LabelViewHolder(view);
  }

  @Override
  protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position)
    throws PackageManager.NameNotFoundException {
    LabelViewHolder labelHolder = (LabelViewHolder) holder;
    LabelItem labelItem;
    // Items with an empty or null name are skipped, so a recycled holder keeps its previous text
    // and colour.
    if (!TextUtils.isEmpty(getItems().get(position).getName())) {
      labelItem = getItems().get(position);
      String labelText = labelItem.getName();
      labelHolder.labelView.setText(labelText);
      // Selection is read on every bind, so a change appears once the item is rebound.
      if (getItems().get(position).isSelected()) {
        labelHolder.labelView
          .setTextColor(this.context.getResources().getColor(R.color.label_first));
      } else {
        labelHolder.labelView
          .setTextColor(this.context.getResources().getColor(R.color.label_other));
      }
      Analytics.logEvent("feed", "label_show", labelText);
    }
  }

  private View.OnClickListener itemClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (LabelAdapter.this.clickCallback != null) {
        // Passes the view that contains the label, not the label itself, to the callback.
        View itemView = (View) v.getParent();
        LabelAdapter.this.clickCallback.onClick(itemView);
      }
    }
  };

  @Override
  public long getItemIdAt(int position) {
    // Ids are positions, so they shift when items are inserted or removed.
    return position;
  }

  @Override
  public void setItems(List<LabelItem> items) {
    // Stores a shallow copy, so later changes to the caller's list don't reach the adapter.
    super.setItems(new ArrayList<LabelItem>(items));
  }

  public class LabelViewHolder extends RecyclerView.ViewHolder {
    public RippleTextView labelView;

    public LabelViewHolder(View itemView) {
      super(itemView);
      labelView = (RippleTextView) itemView.findViewById(R.id.tv_name);
      TextViewUtils.applyBoldFont(labelView);
    }
  }
}
