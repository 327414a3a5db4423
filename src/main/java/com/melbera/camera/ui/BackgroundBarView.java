package com.melbera.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.db.BackgroundBean;
import com.melbera.camera.filter.FilterPluginLoader;
import com.melbera.camera.image.emoji.EmojiManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.image.edit.TextBarView;

import java.io.File;

/**
 * The background bar of the collage editor: a picture from the gallery, a picture from the
 * search, or one of the colours. The choice goes to the BackgroundListener.
 */
public class BackgroundBarView extends LinearLayout {

    public interface BackgroundListener {
        void onBackgroundChanged(BackgroundBean background);

        void onSearchRequested();

        void onGalleryRequested();
    }

    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.rgb(0xF4, 0x43, 0x36),
            Color.rgb(0xFF, 0xC1, 0x07), Color.rgb(0x4C, 0xAF, 0x50), Color.rgb(0x21, 0x96, 0xF3),
            Color.rgb(0x9C, 0x27, 0xB0), Color.rgb(0xFF, 0xCD, 0xD2)};

    private BackgroundListener listener;
    private String selectedCategoryName;

    public BackgroundBarView(Context context) {
        super(context);
    }

    public BackgroundBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.background_bar_gallery).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGalleryRequested();
                }
            }
        });
        findViewById(R.id.background_bar_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchRequested();
                }
            }
        });
        LinearLayout colorRow = (LinearLayout) findViewById(R.id.background_bar_colors);
        for (final int color : COLORS) {
            TextBarView.addSwatch(colorRow, color).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedCategoryName = null;
                    if (listener != null) {
                        listener.onBackgroundChanged(new BackgroundBean(BackgroundBean.TYPE_COLOR, color, null));
                    }
                }
            });
        }
    }

    /** Sets the listener of the bar's choices. */
    public void setBackgroundListener(BackgroundListener listener) {
        this.listener = listener;
    }

    /**
     * Chooses a picture of a downloaded background package (ControllerManager, type 4), as the
     * store's apply does: the package whose store name is categoryName (or whose package name is
     * itemName). Its pictures are its drawables background_0, background_1... in the order of its
     * store bean's childModules; the one whose package name is itemName is chosen, else the first.
     * It is copied once to a picture file in the cache and goes to the listener as a picture.
     */
    public void applyBackground(String categoryName, String itemName) {
        for (StoreOnlineBean bean : ControllerManager.getInstance().getInstalled(ControllerManager.TYPE_BACKGROUND)) {
            if (!TextUtils.equals(categoryName, bean.getName()) && !TextUtils.equals(itemName, bean.getPkgName())) {
                continue;
            }
            int index = 0;
            for (int i = 0; i < bean.getChildModules().size(); i++) {
                if (TextUtils.equals(itemName, bean.getChildModules().get(i).getPkgName())) {
                    index = i;
                }
            }
            File file = copyPicture(bean.getPkgName(), index);
            if (file != null) {
                selectedCategoryName = categoryName;
                if (listener != null) {
                    listener.onBackgroundChanged(new BackgroundBean(BackgroundBean.TYPE_PICTURE, 0, file.getPath()));
                }
            }
            return;
        }
    }

    /** The picture background_index of the package pkg as a file, or null when it has none. */
    private File copyPicture(String pkg, int index) {
        File file = new File(getContext().getCacheDir(), "backgrounds/" + pkg + "/background_" + index + ".png");
        if (file.isFile()) {
            return file;
        }
        String apk = ControllerManager.getInstance().getPackageFile(pkg).getAbsolutePath();
        Resources res = FilterPluginLoader.createPluginResources(getContext(), apk);
        int id = res == null ? 0 : res.getIdentifier("background_" + index, "drawable", pkg);
        return id != 0 && EmojiManager.copyDrawable(res, id, file) ? file : null;
    }

    /** The package of the chosen background picture, or null for a colour or none. */
    public String getSelectedBackgroundCategoryName() {
        return selectedCategoryName;
    }
}
