/*
 * Shows a horizontal list of templates and store entries for picking one, and turns taps into
 * template loading or downloads. A tap on a MagazineBean goes to applyTemplate when the host is a
 * CollageActivity with a bitmap list: the template is loaded from its plugin as packed frames, a
 * gif file or a bitmap, and passed with its aspect ratio to the MagazineTempletListener. Without a
 * bitmap list, applyTemplateAt hands the bean itself to the listener. Taps on store entries start
 * a download. selectPosition remembers the last applied item so a repeat tap becomes onReselect,
 * and a "more" slot or button opens the template store.
 */
package com.melbera.camera.ui.collage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ox.component.utils.FileUtils;
import com.briledor.collage.ui.TemplateStoreMoreActivity;
import com.melbera.camera.R;
import com.melbera.camera.app.ListScrollLoader;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.image.magazine.MagazineImageLoader;
import com.melbera.camera.filter.FilterPluginLoader;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.PluginVersionChecker;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.widget.HRecyclerView;
import com.melbera.camera.widget.gif.GifFileSource;
import com.melbera.camera.widget.gif.GifFrameCache;

import java.util.ArrayList;
import java.util.List;

public class MagazineTempletBar extends LinearLayout implements View.OnClickListener {

    public HRecyclerView listView;

    public MagazineAdapter adapter;

    /**
     * Last position passed to applyTemplate or applyTemplateAt, or -1; kept apart from the
     * adapter's selection so that a second tap on the same item calls onReselect instead of
     * loading again.
     */
    private int selectPosition = -1;

    /**
     * The activity's own list, not a copy. Its size is the image count given to loadItems; null
     * means no collage host, which sends taps to applyTemplateAt and counts as one image.
     */
    private ArrayList<Bitmap> bitmapList;

    private View moreButton;

    /**
     * When true, the list has a store slot: position 0 in applyTemplate, position 1 in
     * applyTemplateAt, and applyTemplate shifts the index passed to onApply down by one.
     */
    private boolean showMore = false;
    private boolean needSupportVideo = false;

    MagazineTempletListener listener;

    private CollageActivity activity;

    private String moreStatisticValue;

    /**
     * Set from setData's hasNone; applyTemplateAt treats position 1 as the store slot only when
     * this and showMore are both true.
     */
    private boolean hasPreview = false;
    private Activity hostActivity;

    public MagazineTempletBar(Context context) {
        this(context, null);
    }

    public MagazineTempletBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagazineTempletBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only a CollageActivity host supplies the bitmap list and the activity applyTemplate
        // uses; with any other host both stay null.
        if (getContext() instanceof CollageActivity) {

            activity = (CollageActivity) getContext();
            bitmapList = activity.bitmapList;
        }

        // Used by onClick and applyTemplateAt to start the store, so those work with any Activity
        // host.
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
    }

    public void setMoreStatisticValue(String statistic) {
        this.moreStatisticValue = statistic;
    }

    /**
     * The adapter only exists after setData, so this and refreshAdapter must not run before it.
     */
    public void setShadowEnable(boolean flag) {
        adapter.setShadowEnable(flag);
    }

    public void setSelectPosition(int position) {
        this.selectPosition = position;
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void setNeedSupportVideo(boolean needSupportVideo) {
        this.needSupportVideo = needSupportVideo;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        listView = (HRecyclerView) findViewById(R.id.collage_magazine_listview);
        TextView mTvEidtName = (TextView) findViewById(R.id.tv_eidt_name);
        TextView mTvRandomName = (TextView) findViewById(R.id.tv_random_name);
        TextViewUtils.applyTypeface(mTvEidtName, mTvRandomName);
        moreButton = findViewById(R.id.template_bar_more_btn);
        // The layout may omit the more button; store_show is logged once when it is present.
        if (moreButton != null) {
            moreButton.setOnClickListener(this);
            Analytics.logEvent("store_show", "template");
        }

    }

    /**
     * Must run after inflation and before anything that touches adapter. Each call builds a new
     * adapter and scroll loader, so earlier selection state is dropped.
     */
    public void setData(MagazineTempletListener listener, boolean showMore, boolean hasNone, boolean needSupportVideo) {
        this.listener = listener;
        this.showMore = showMore;
        this.needSupportVideo = needSupportVideo;
        this.hasPreview = hasNone;
        adapter = new MagazineAdapter(getContext());
        // With no bitmap list the image count defaults to 1.
        adapter.loadItems(bitmapList == null ? 1 : bitmapList.size(), showMore, needSupportVideo, hasNone);
        listView.setAdapter(adapter);

        ListScrollLoader scrollLoader = new ListScrollLoader(listView, adapter);
        adapter.setScrollLoader(scrollLoader);

        scrollLoader.setOnItemClickListener(new ListScrollLoader.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                // Items are either MagazineBean or StoreOnlineBean; anything else would fail the
                // StoreOnlineBean cast below.
                Object item = adapter.getItems().get(position);
                if (item instanceof MagazineBean) {
                    // 检测插件版本号
                    // 最后一个“更多”item不需要检测
                    if ((position == (adapter.getItemCount() - 1)) ||
                            PluginVersionChecker.checkPluginVersion((Activity) getContext(), 5, ((MagazineBean) item).getVersionCode())) {
                        // Reached when the tapped item is the last one or the version check
                        // passes; a failed check leaves the tap without effect.
                        if (bitmapList != null) {
                            applyTemplate(position, true);
                        } else {
                            applyTemplateAt(position);
                        }
                    }
                } else {
                    // Nothing happens if the package is installed or its download is already
                    // waiting or running, so repeated taps do not start a second download.
                    StoreOnlineBean storeOnlineBean = (StoreOnlineBean) item;
                    if (!ControllerManager.getInstance().isInstalled(storeOnlineBean.getPkgName())) {
                        if (!isDownloadedStore(storeOnlineBean)) {
                            DownloadManager.getInstance().download(storeOnlineBean, 5);
                        }

                    }
                }

            }
        });
        // moreStatisticValue is null here unless setMoreStatisticValue was called before setData.
        if (this.showMore) {
            Analytics.logEvent("store_show", moreStatisticValue);
        }
    }

    /**
     * Reloads for a new image count with the selection cleared on both sides; the last loadItems
     * flag is passed as false instead of hasPreview.
     */
    public void refreshData(int imagesSize, boolean needSupportVideo) {
        this.needSupportVideo = needSupportVideo;
        adapter.resetSelection();
        selectPosition = -1;
        adapter.loadItems(imagesSize, this.showMore, needSupportVideo, false);
    }

    /**
     * True only while the package's download is waiting or running; every other state returns
     * false.
     */
    public boolean isDownloadedStore(StoreOnlineBean storeOnlineBean) {
        boolean downloaded = false;
        int state = DownloadManager.getInstance().getDownloadState(storeOnlineBean.getPkgName());
        switch (state) {
            case DownloadManager.STATE_WAITING:
            case DownloadManager.STATE_DOWNLOADING:
                downloaded = true;
                break;
        }
        return downloaded;
    }

    /**
     * Applies the MagazineBean whose package matches, as if it were tapped. An empty name with no
     * materials returns false. With an empty name the first item is used, or item 1 when showMore
     * is set; a name with no match falls back to 0.
     */
    public boolean selectByPackage(String packageName, boolean anim) {

        if (TextUtils.isEmpty(packageName) && adapter.getMaterialCount() == 0) {
            return false;
        }
        int position = 0;
        if (packageName != null && !TextUtils.isEmpty(packageName)) {
            List<Object> magazines = adapter.getItems();
            for (int i = 0; i < magazines.size(); i++) {
                Object item = magazines.get(i);
                if (item instanceof MagazineBean) {
                    if (packageName.equals(((MagazineBean) item).getPackageName())) {
                        position = i;
                        break;
                    }
                }
            }
        } else if (showMore) {
            position = 1;
        }

        adapter.setSelectedPosition(position);
        // Cleared so the apply step below never mistakes this for a repeat tap and calls
        // onReselect.
        selectPosition = -1;
        if (bitmapList != null) {
            applyTemplate(position, anim);
        } else {
            applyTemplateAt(position);
        }

        listView.setSelectionNoAni(position);
        return true;
    }

    public void clearSelection() {
        adapter.clearSelection();
        selectPosition = -1;
    }

    /**
     * Reloads the items and decides whether to move the selection. The position of selName (0 when
     * empty or absent) is compared with the adapter's selection; if they match, item 1 is selected
     * and selectPosition becomes 0, e.g. naming the selected template at position 3 moves the
     * selection to 1. bitmapList.size() is called, so a collage host is required.
     */
    public void updateSelection(String selName) {
        int selection = 0;
        if (!TextUtils.isEmpty(selName)) {
            List<Object> items = adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof MagazineBean) {
                    if (selName.equals(((MagazineBean) item).getPackageName())) {
                        selection = i;
                        break;
                    }
                }
            }
        }
        if (selection == adapter.getSelectedPosition()) {
            adapter.loadItems(bitmapList.size(), showMore, needSupportVideo, false);
            adapter.setSelectedPosition(1);
            selectPosition = 0;
        } else {
            adapter.loadItems(bitmapList.size(), showMore, needSupportVideo, false);
        }
    }

    /**
     * Reads the package before reloading and re-applies it by name, so the selection follows the
     * template rather than its old index; with no selection nothing is re-applied.
     */
    public void refreshCurrent() {
        String currentName = getCurrentMagazinePkgName();
        adapter.loadItems(bitmapList == null ? 1 : bitmapList.size(), showMore, needSupportVideo, hasPreview);
        if (!TextUtils.isEmpty(currentName)) {
            selectByPackage(currentName, true);
        }
    }

    private void applyTemplate(int position, boolean anim) {
        // A repeat tap only notifies the listener; nothing is reloaded.
        if (selectPosition == position) {
            listener.onReselect(position);
            return;
        }
        //第一张更多宫格
        if (showMore && position == 0) {
            // The store slot opens the template store with the current image count; the selection
            // does not change.
            TemplateStoreMoreActivity.start(activity, "401", bitmapList.size(), needSupportVideo);
            Analytics.logEvent("store_click", moreStatisticValue);
        } else {
            // Selection moves before the source is loaded. If the plugin resources, the gif file
            // or the bitmap cannot be loaded, the method returns after onPreparing without calling
            // onApply; a gif file that fails to open is unmarked, so a new tap tries again.
            selectPosition = position;
            // The toolbar is hidden only when a collage host exists and the toolbar is showing.
            if(null != activity && activity.toolbarView.getVisibility() == View.VISIBLE) {
                activity.toolbarView.setVisibility(View.GONE);
            }
            adapter.setSelectedPosition(position);
            Object o = adapter.getItems().get(position);
            // Items that are not a MagazineBean are marked selected, but nothing is loaded.
            if (o != null && o instanceof MagazineBean) {
                if (listener != null) {
                    listener.onPreparing(anim);
                }
                MagazineBean magazine = (MagazineBean) o;
                Object source = null;
                // Resources come from the template's plugin apk at getApkUrl.
                Resources res = FilterPluginLoader.createPluginResources(getContext(), magazine.getApkUrl());
                if (res != null) {
                    //先尝试查找plugin中原来是否存有gif或者单帧gif的序列帧图
                    int frameCount = MagazineImageLoader.getGifFrameCount(res, magazine);
                    String path = MagazineImageLoader.getGifPath(getContext(), magazine);
                    int w = 0, h = 0;
                    // Order of preference: frames packed in the plugin first, then a gif file on
                    // disk, then a single bitmap.
                    if (frameCount > 0) {
                        GifFrameCache frames = new GifFrameCache(res, MagazineImageLoader.getFrameNames(frameCount),
                                40, magazine.getPackageName());
                        source = frames;
                        w = frames.getWidth();
                        h = frames.getHeight();
                    } else if (FileUtils.exists(path)) {
                        try {
                            GifFileSource fileSource = new GifFileSource(path);
                            w = fileSource.getWidth();
                            h = fileSource.getHeight();
                            source = fileSource;
                        } catch (Exception e) {
                            e.printStackTrace();
                            selectPosition = -1;
                            return;
                        }
                    } else {
                        Bitmap bitmap = MagazineImageLoader.loadBitmap(getContext(), magazine);
                        if (bitmap == null) {
                            return;
                        }
                        source = bitmap;
                        w = bitmap.getWidth();
                        h = bitmap.getHeight();
                    }
                    // Width over height as a float, e.g. a 600 by 800 source gives 0.75.
                    float ratio = (float) (w * 1.0 / h);
                    if (listener != null) {
                        // With showMore, the index is shifted to skip the store slot, e.g. tapped
                        // item 3 is reported as 2.
                        listener.onApply(source, showMore ? position - 1 : position, ratio);
                    }

                    Analytics.logEvent("template_apply", magazine.getName());
                }

            }
        }
    }

    /**
     * Hands the bean itself to onApply with ratio 0 and loads nothing here; listener must have
     * been set by setData and the item must be a MagazineBean.
     */
    private void applyTemplateAt(int position) {
        if (selectPosition == position) {
            listener.onReselect(position);
            return;
        }

        // Here the store slot is position 1; the store opens with an image count of 1 and video
        // support on.
        if (showMore && hasPreview && position == 1) {
            TemplateStoreMoreActivity.start(hostActivity, "401", 1, true);
        } else {
            selectPosition = position;
            adapter.setSelectedPosition(position);

            listener.onPreparing(true);

            MagazineBean magazine = (MagazineBean) adapter.getItems().get(position);
            listener.onApply(magazine, position, 0);

            Analytics.logEvent("template_apply", magazine.getName());
        }

    }

    /**
     * False before setData, since the adapter is still null then.
     */
    public boolean hasItems() {
        return adapter != null && adapter.getItems() != null && adapter.getMaterialCount() > 0;
    }

    /**
     * 获得当前的模板packageName
     */
    public String getCurrentMagazinePkgName() {
        // Returns the selected MagazineBean's package, or an empty string when there are no
        // materials, the selection is out of range, or a store entry is selected.
        if (hasItems()) {
            int selPosition = adapter.getSelectedPosition();
            int totalSize = adapter.getItems().size();

            if (selPosition >= 0 && selPosition < totalSize) {
                Object item = adapter.getItems().get(selPosition);
                if (item instanceof MagazineBean) {
                    MagazineBean magazineBean = (MagazineBean) item;
                    if (magazineBean != null) {
                        return magazineBean.getPackageName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Needs setData to have run.
     */
    public boolean hasSelection() {
        return adapter.getSelectedPosition() != -1;
    }

    /**
     * Same lookup as getCurrentMagazinePkgName, returning the template's display name instead.
     */
    public String getCurrentMagazineName() {
        if (hasItems()) {
            int selPosition = adapter.getSelectedPosition();
            int totalSize = adapter.getItems().size();

            if (selPosition >= 0 && selPosition < totalSize) {
                Object item = adapter.getItems().get(selPosition);
                if (item instanceof MagazineBean) {
                    MagazineBean magazineBean = (MagazineBean) item;
                    if (magazineBean != null) {
                        return magazineBean.getName();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Handles the separate more button; it counts one image when there is no bitmap list.
     */
    @Override
    public void onClick(View v) {
        //更多
        TemplateStoreMoreActivity.start(hostActivity, "401", bitmapList == null ? 1 : bitmapList.size(), needSupportVideo);
        Analytics.logEvent("store_click", moreStatisticValue);
    }
}
