/*
 * Lists folders for the drop-down picker, one row per Folder with its name, its photo count in
 * parentheses and its cover image. The list is held by reference, so changes made by its owner
 * appear after the next redraw. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package com.melbera.camera.ui.gallery;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melbera.camera.R;
import com.melbera.camera.imageloader.PhotoImageLoader;
import com.melbera.camera.model.Folder;
import com.melbera.camera.util.TextViewUtils;

import java.util.ArrayList;

/**
 * 选择文件夹列表adapter
 */
public class FolderListPopAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Folder> folders;

    public FolderListPopAdapter(Context context, ArrayList<Folder> folders) {
        this.folders = folders;
        this.context = context;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_folder_list_pop, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Folder folder = folders.get(position);
        holder.title.setText(folder.getName());
        holder.num.setText("(" + folder.getCount() + ")");
        String imageUri = folder.getCover().getUri();
        // Every cover is loaded as a bitmap from the parsed URI string, and the default image
        // shows until it arrives.
        PhotoImageLoader.with(context).asBitmap()
                .load(Uri.parse(imageUri).toString())
                .placeholder(R.drawable.default_image)
                .into(holder.iv);

        return convertView;
    }

    static class ViewHolder {
        @Bind(R.id.iv)
        ImageView iv;
        @Bind(R.id.title)
        TextView title;
        @Bind(R.id.num)
        TextView num;

        ViewHolder(View view) {
            // Binding has to come first, since title and num stay null until ButterKnife fills
            // them, and only then can the typeface be applied.
            ButterKnife.bind(this, view);
            TextViewUtils.applyTypeface(title, num);
        }
    }
}
