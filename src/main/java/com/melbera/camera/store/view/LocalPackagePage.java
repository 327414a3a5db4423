/*
 * Lists the packages that ControllerManager reports as installed for the subclass's store type and
 * lets the user pick one. onFinishInflate wires the grid and fills it, and resumePage fills it
 * again. The click listener and the adapter share the items list and the selected bean. Images
 * load through Glide bound to this view, so the host pauses, resumes and releases loading with the
 * page.
 */
package com.melbera.camera.store.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.store.module.StoreOnlineBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the "my downloads" screens: the downloaded packages of one store type in a grid
 * (layout local_template, local_sticker, local_filter or local_background). A tap selects a
 * package; saveResult hands the selection back (extra_name, extra_package_name,
 * extra_return_type).
 */
public abstract class LocalPackagePage extends FrameLayout {

    /**
     * Backing list shared by the adapter and the click listener; reload replaces its contents
     * whole.
     */
    private final List<StoreOnlineBean> items = new ArrayList<>();
    private final PackageAdapter adapter = new PackageAdapter();
    private GridView gridView;
    private View emptyView;
    /**
     * Null until a tap, and then saveResult writes nothing; getView compares beans to it by
     * reference.
     */
    private StoreOnlineBean selected;

    public LocalPackagePage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ControllerManager type of the page's packages.
     */
    protected abstract int getStoreType();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain local_grid and local_empty; the children exist only
        // once inflation finishes, so the lookup happens here and not in the constructor.
        gridView = (GridView) findViewById(R.id.local_grid);
        emptyView = findViewById(R.id.local_empty);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = items.get(position);
                // Redraws every cell so the old choice loses its highlight and the new one gains
                // it.
                adapter.notifyDataSetChanged();
            }
        });
        reload();
    }

    /**
     * Replaces the list with what ControllerManager reports now and shows the empty view when
     * there are zero packages.
     */
    private void reload() {
        items.clear();
        items.addAll(ControllerManager.getInstance().getInstalled(getStoreType()));
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(items.isEmpty() ? VISIBLE : GONE);
    }

    /**
     * Stops loading the page's images.
     */
    public void pausePage() {
        Glide.with(this).pauseRequests();
    }

    /**
     * Lists the packages again and loads their images.
     */
    public void resumePage() {
        Glide.with(this).resumeRequests();
        reload();
    }

    /**
     * Stops loading images and frees the decoded ones.
     */
    public void releasePage() {
        pausePage();
        Glide.get(getContext()).clearMemory();
    }

    /**
     * Leaves data untouched when nothing is selected, so a caller can treat the missing extras as
     * no choice.
     */
    public void saveResult(Intent data) {
        if (selected != null) {
            data.putExtra("extra_name", selected.getName());
            data.putExtra("extra_package_name", selected.getPkgName());
            data.putExtra("extra_return_type", getStoreType());
        }
    }

    private class PackageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id names a different bean after a reload changes the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when one is given; every field, the selected state included,
            // is set again below so nothing stale carries over.
            View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.local_item, parent, false);
            StoreOnlineBean bean = items.get(position);
            ((TextView) view.findViewById(R.id.local_item_name)).setText(bean.getName());
            ImageView image = (ImageView) view.findViewById(R.id.local_item_image);
            // Uses the cover when the bean has one, else its banner; the placeholder shows until
            // the image loads.
            Glide.with(image).load(bean.getCover() != null ? bean.getCover() : bean.getBanner()).placeholder(R.drawable.default_image).into(image);
            view.setSelected(bean == selected);
            // A resource of 0 clears the background, so a recycled cell that was selected loses
            // its highlight.
            view.setBackgroundResource(bean == selected ? R.color.local_item_selected : 0);
            return view;
        }
    }
}
