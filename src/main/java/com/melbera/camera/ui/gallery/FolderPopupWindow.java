/*
 * Shows the folder list in a popup built around a ListView made in code, 190 dp wide and half the
 * screen tall. Row taps go to the listener supplied by the owner. The folders list is passed on to
 * FolderListPopAdapter as it is, so the popup and its owner read the same data.
 */
package com.melbera.camera.ui.gallery;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.model.Folder;

import java.util.ArrayList;

public class FolderPopupWindow extends PopupWindow {

    private Context context;
    private ListView listView;
    private FolderListPopAdapter popAdapter;
    private ArrayList<Folder> folders;
    private AdapterView.OnItemClickListener itemClickListener;

    public FolderPopupWindow(Context context, ArrayList<Folder> folders, AdapterView.OnItemClickListener listener) {
        super(context);
        this.context = context;
        this.folders = folders;
        this.itemClickListener = listener;

        listView = new ListView(context);
        setContentView(listView);

        getContentView().setFocusable(true);
        setWidth(DensityUtils.dp2px(190.0F));
        setHeight(DensityUtils.getScreenHeight() / 2);
        setFocusable(true);

        // setElevation exists only from API 21, so the call is skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(DensityUtils.dp2px(19.0F));
        }

        // Outside touches, together with the background drawable set below, let a tap outside the
        // popup dismiss it.
        setOutsideTouchable(true);
        setTouchable(true);
        setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.bg_feed_item));

        setupListView();
    }

    private void setupListView() {
        popAdapter = new FolderListPopAdapter(context, folders);
        listView.setDivider(null);
        listView.setBackgroundColor(Color.WHITE);
        listView.setBackground(context.getResources().getDrawable(R.drawable.bg_feed_item));
        listView.setAdapter(popAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    public void showBelow(View anchor) {
        // Drops the popup down under the anchor, shifted 56 dp along x.
        showAsDropDown(anchor, DensityUtils.dp2px(56.0F), 0);
    }
}
