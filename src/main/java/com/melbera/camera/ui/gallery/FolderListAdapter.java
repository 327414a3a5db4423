/*
 * Shows photo folders in a grid whose rows are sized by the constructor's itemSize and
 * extraHeight, with a multi-select mode on top. A long press on a cover turns the mode on with
 * that folder picked. Taps then toggle folders, and outside the mode a tap passes the position to
 * the navigator. Picked folders go into a SelectionList, which reports each add, remove and clear
 * to the OnSelectionChangeListener. Each Folder also carries its own selected flag, which has to
 * stay in step with that list.
 */
package com.melbera.camera.ui.gallery;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.imageloader.PhotoImageLoader;
import com.melbera.camera.model.Folder;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.util.UriUtils;

import java.util.ArrayList;

/**
 * 文件夹列表适配器
 */
public class FolderListAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private ArrayList<Folder> folders;
    private boolean selectionMode;
    private GalleryActivity activity;
    /**
     * Holds the same Folder objects as folders, in the order they were picked; each entry's
     * isSelected flag is expected to be true while it sits here.
     */
    private ArrayList<Folder> selectedFolders;

    /**
     * Does nothing when the mode is unchanged. When leaving the mode, the selection is cleared
     * before the listener hears of the switch, so it first sees a count of 0. The redraw then
     * shows or hides the check boxes.
     */
    public void setSelectionMode(boolean mode) {
        if (mode != selectionMode) {
            this.selectionMode = mode;

            if (!selectionMode) {
                clearSelection();
            }

            if (listener != null) {
                listener.onSelectionModeChanged(selectionMode);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Unsets each folder's flag before emptying the list; the clear runs through SelectionList and
     * so reports a count of 0 to the listener.
     */
    public void clearSelection() {
        int len = selectedFolders.size();
        for (int i = 0; i < len; ++i) {
            Folder folder = selectedFolders.get(i);
            folder.setSelected(false);
        }

        selectedFolders.clear();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns a new list, so callers may change it without touching the adapter's selection.
     */
    public ArrayList<Folder> getSelectedFolders() {
        ArrayList<Folder> folders = new ArrayList<>();
        int len = selectedFolders.size();
        for (int i = 0; i < len; ++i) {
            folders.add(selectedFolders.get(i));
        }
        return folders;
    }

    /**
     * Only folders not yet picked are added, which keeps duplicates out of selectedFolders. With 5
     * folders and 2 already picked, 3 adds happen, and the last one brings the size to 5 and fires
     * onAllSelectedChanged(true).
     */
    public void selectAll(boolean selected) {
        if (folders == null) {
            return;
        }
        if (selected) {
            int len = folders.size();
            for (int i = 0; i < len; ++i) {
                Folder folder = folders.get(i);
                if (!folder.isSelected()) {
                    folder.setSelected(true);
                    selectedFolders.add(folder);
                }
            }
        } else {
            clearSelection();
        }

        notifyDataSetChanged();

    }

    public void setFolders(ArrayList<Folder> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getFolder(position);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    /**
     * A position at or past the end gives null instead of throwing.
     */
    public Folder getFolder(int position) {
        if (position < folders.size()) {
            return folders.get(position);
        }
        return null;
    }

    /**
     * Click listeners are set again on every call, because a recycled row must act on the folder
     * now at this position, not the one it showed before.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            holder = new FolderViewHolder();
            convertView = inflater.inflate(R.layout.folder_item, null);
            // Row size is fixed here; for example, itemSize 300 and extraHeight 60 give a 300 by
            // 360 row.
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize + extraHeight));

            holder.imageLayout = convertView.findViewById(R.id.image_layout);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv);
            holder.maskView = (ImageView) convertView.findViewById(R.id.mask);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.countView = (TextView) convertView.findViewById(R.id.num);
            TextViewUtils.applyTypeface(holder.nameView, holder.countView);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        final Folder folder = folders.get(position);

        holder.imageLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Ignored while the activity locks selection or the mode is already on. Otherwise
                // the folder is marked and added before the mode switch, so the redraw shows it
                // checked.
                if (activity.isSelectionLocked() || selectionMode) {
                    return true;
                }

                folder.setSelected(!selectionMode);
                selectedFolders.add(folder);
                setSelectionMode(!selectionMode);

                return true;
            }
        });
        holder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updates this row's check box and mask directly instead of redrawing the list;
                // both are looked up from the pressed view, so they must sit inside image_layout.
                if (selectionMode) {
                    folder.setSelected(!folder.isSelected());
                    View view = v.findViewById(R.id.check_box);
                    CheckBox cb = (CheckBox) view;
                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(folder.isSelected());
                    view = v.findViewById(R.id.mask);
                    view.setVisibility(folder.isSelected() ? View.VISIBLE : View.GONE);
                    if (folder.isSelected()) {
                        selectedFolders.add(folder);
                    } else {
                        selectedFolders.remove(folder);
                    }
                } else {
                    navigator.onModeChanged(1, position);

                }
            }
        });

        // Check box and mask follow the folder flag only in selection mode, and both are hidden
        // otherwise so a recycled row keeps no stale check.
        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            final boolean checked = folder.isSelected();
            holder.checkBox.setChecked(checked);
            holder.maskView.setVisibility(checked ? View.VISIBLE : View.GONE);

        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.maskView.setVisibility(View.GONE);
        }

        holder.nameView.setText(folder.getName());
        holder.countView.setText("(" + folder.getCount() + ")");

        String imageUri = folder.getCover().getUri();
        // A cover whose URI parses and has a known authority is loaded from the string as it is;
        // any other cover goes through Uri.parse and is loaded as a bitmap.
        if (UriUtils.getUriInfo(imageUri) != null && UriUtils.isKnownAuthority(UriUtils.getUriInfo(imageUri).authority)) {
            PhotoImageLoader.with((Activity) getContext())
                    .load(imageUri)
                    .placeholder(R.drawable.default_image)
                    .into(holder.imageView);
        } else {
            PhotoImageLoader.with((Activity) getContext()).asBitmap()
                    .load(Uri.parse(imageUri).toString())
                    .placeholder(R.drawable.default_image)
                    .into(holder.imageView);
            ImageLoader.display((Activity) getContext(), Uri.parse(imageUri).toString(), R.drawable.default_image, holder.imageView);
        }

        return convertView;
    }

    protected FolderListAdapter(GalleryActivity activity, ArrayList<Folder> folders, int itemSize, int extraHeight,
            OnSelectionChangeListener listener, ModeChangeListener navigator) {
        // ArrayAdapter's own list stays empty with resource 0, because count, items and views all
        // come from folders.
        super(activity, 0);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.folders = folders;
        this.itemSize = itemSize;
        this.extraHeight = extraHeight;
        this.listener = listener;
        this.navigator = navigator;
        SelectionList<Folder> selected = new SelectionList<>();
        selected.adapter = this;
        this.selectedFolders = selected;
    }


    @Override
    public boolean isEmpty() {
        return folders == null || folders.size() == 0;
    }

    /**
     * An ArrayList that forwards size changes to the adapter's listener, always with false as the
     * empty argument; nothing is reported while the listener is null.
     */
    class SelectionList<E> extends ArrayList<E> {
        FolderListAdapter adapter;

        @Override
        public boolean remove(Object o) {
            boolean flag = super.remove(o);
            if (adapter.listener != null) {
                adapter.listener.onSelectedCountChanged(false, size());
            }
            return flag;
        }

        @Override
        public boolean add(E o) {
            boolean flag = super.add(o);
            if (adapter.listener != null) {
                adapter.listener.onSelectedCountChanged(false, size());
                // All-selected is reported only with true, and only when the size equals the
                // folder count exactly, as on the fifth add with five folders.
                if (size() == adapter.folders.size()) {

                    adapter.listener.onAllSelectedChanged(true);
                }
            }
            return flag;
        }

        @Override
        public void clear() {
            super.clear();
            if (adapter.listener != null) {
                adapter.listener.onSelectedCountChanged(false, size());
            }
        }

        /**
         * Passing false empties the list without a callback.
         */
        public void clear(boolean notify) {
            super.clear();
            if (notify && adapter.listener != null) {
                adapter.listener.onSelectedCountChanged(false, size());
            }
        }
    }

    public static class FolderViewHolder {
        View imageLayout;
        ImageView imageView;
        ImageView maskView;
        CheckBox checkBox;
        TextView nameView;
        TextView countView;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    private OnSelectionChangeListener listener;

    /**
     * ITEM尺寸
     */
    private int itemSize;

    private int extraHeight;

    private ModeChangeListener navigator;

}
