/*
 * A list cell that shows either a store entry (StoreOnlineBean) or a local template (MagazineBean)
 * with an icon, a name and a selection background. bindData stores the item and records which kind
 * it is. Attaching to a window registers a download callback for store items that are not
 * installed and sets the progress overlay from DownloadManager's current state; detaching
 * unregisters that callback. Download events reach the cell through a static callback that holds
 * the cell only weakly, and they are posted to the main thread before any view is touched.
 */
package com.melbera.camera.ui.collage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;
import com.melbera.camera.ui.RoundImageView;
import com.ox.component.utils.thread.ThreadPool;
import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.store.download.DownloadCallback;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.widget.CircleFillProgressView;

import java.lang.ref.WeakReference;

public class MagazineListItem extends RelativeLayout {

    public MagazineListItem(Context context) {
        super(context);
        initViews();
    }

    /**
     * Read only by updateNameColor during bindData, so a change shows on the next bind: true picks
     * the white-background text color, false the transparent-background one.
     */
    public boolean shadowEnable = true;
    /**
     * Set by bindData; while false, updateDownloadProgress hides the ring and the download icon
     * whatever value it is given.
     */
    private boolean isStoreItem;

    public void setShadowEnable(boolean enable) {
        this.shadowEnable = enable;
    }

    public ImageView iconView;
    private TextView nameView;
    public CircleFillProgressView progressView;
    public ImageView downloadIcon;
    public View selectBackground;
    /**
     * Holds either a StoreOnlineBean or a MagazineBean; bindData casts anything that is not a
     * StoreOnlineBean to MagazineBean.
     */
    public Object data;

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.templatelist_item, this, true);
        iconView = (RoundImageView) findViewById(R.id.iv_icon);
        progressView = (CircleFillProgressView) findViewById(R.id.progress_view);
        selectBackground = findViewById(R.id.select_bg);
        downloadIcon = (ImageView) findViewById(R.id.iv_download_icon);
        nameView = (TextView) findViewById(R.id.tv_name);
        if (isHardwareAccelerated()) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }
    }

    public void bindData(Object data, boolean selected) {
        this.data = data;
        AppLogger.d("MagazineList", "updateData");
        if (data instanceof StoreOnlineBean) {
            isStoreItem = true;
            // The cast requires the icon view to have been inflated with an Activity context.
            ImageLoader.display((Activity) iconView.getContext(),
                    ((StoreOnlineBean) data).getBanner(),
                    R.drawable.default_image,
                    iconView);

            nameView.setText(((StoreOnlineBean) data).getName());
        } else {
            isStoreItem = false;
            String iconUrl = ((MagazineBean) data).getIcon();
            // Items without an icon URL are the built-in entries, recognised by comparing the name
            // with the localised "more" and "none" strings; any other name keeps whatever image
            // the view showed before.
            if (iconUrl == null) {
                if (AppContext.getContext().getString(R.string.more).equals(((MagazineBean) data).getName())) {
                    iconView.setImageResource(R.drawable.background_more);
                } else if (AppContext.getContext().getString(R.string.none).equals(((MagazineBean) data).getName())) {
                    iconView.setImageResource(R.drawable.template_none);
                }
            } else {
                ImageLoader.display((Activity) iconView.getContext(),
                        iconUrl,
                        R.drawable.default_image,
                        iconView);
            }
            nameView.setText(((MagazineBean) data).getName());
        }
        // Selection and text color are reset on each bind because this view may have shown a
        // different item before.
        setSel(selected);
        updateNameColor();
    }

    private void updateNameColor() {
        if (!shadowEnable) {
            nameView.setTextColor(nameView.getResources().getColor(R.color.transparent_bg_text_color));
        } else {
            nameView.setTextColor(nameView.getResources().getColor(R.color.white_bg_text_color));
        }
    }

    public void setSel(boolean selected) {
        if (selected) {
            selectBackground.setVisibility(VISIBLE);
        } else {
            selectBackground.setVisibility(GONE);
        }
    }

    /**
     * Maps a download percentage onto the overlay. A negative value means not downloading: empty
     * ring and download icon shown. Values 1 to 99 fill the ring to that value and hide the icon.
     * 100 or more shows the ring empty and the icon again. Cells bound to a MagazineBean hide both
     * views instead.
     */
    public void updateDownloadProgress(int progress) {
        if (!isStoreItem) {
            progressView.setVisibility(GONE);
            downloadIcon.setVisibility(View.GONE);
        } else {
            // Zero is raised to 1 so a download that has just started lands in the in-progress
            // branch, e.g. 0 shows as a ring filled to 1 with the icon hidden.
            if (progress == 0) {
                progress = 1;
            }
            if (progress < 0) {
                progressView .setProgress(0);
                downloadIcon.setVisibility(View.VISIBLE);
            } else if (progress >= 0 && progress < 100) {
                progressView .setProgress(progress);
                downloadIcon.setVisibility(View.GONE);
            } else if (progress >= 100) {
                progressView.setVisibility(VISIBLE);
                progressView .setProgress(0);
                downloadIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        AppLogger.d("MagazineList", "onAttachedToWindow");

        // Only store items whose package is not installed get the overlay and a callback; the
        // package name serves as the download key throughout.
        if ((data instanceof StoreOnlineBean) && (!ControllerManager.getInstance().isInstalled(((StoreOnlineBean) data).getPkgName()))) {
            progressView.setVisibility(VISIBLE);
            progressView.setProgress(0);
            downloadIcon.setVisibility(View.VISIBLE);

            if (data != null) {
                String url = ((StoreOnlineBean) data).getPkgName();
                // A callback left from an earlier attach is unregistered before a new one is
                // created, so the manager holds one callback per cell; the new one captures the
                // package name of the item bound now.
                if (downloadListener == null) {
                    downloadListener = createDownloadListener();
                } else {
                    DownloadManager.getInstance().removeCallback(downloadListener);
                    downloadListener = createDownloadListener();
                }
                DownloadManager.getInstance().addCallback(downloadListener);

                // An idle download shows the download icon through -1; any other state replays the
                // manager's stored progress, so a cell attached mid-download shows the right fill.
                if (DownloadManager.getInstance().getDownloadState(url) == DownloadManager.STATE_IDLE) {
                    updateDownloadProgress(-1);
                } else {
                    int progress = DownloadManager.getInstance().getProgress(url);
                    updateDownloadProgress(progress);
                }
            }
            // Logged on every attach, so the same item is counted again each time its cell is
            // attached.
            Analytics.logEvent("template_show", ((StoreOnlineBean)data).getName());
        } else {
            // Installed store items also land here; only MagazineBean items with an icon URL are
            // logged, which leaves out the built-in "more" and "none" entries.
            if (data != null && data instanceof MagazineBean && ((MagazineBean) data).getIcon() != null) {
                Analytics.logEvent("template_show", ((MagazineBean)data).getName());
            }
            progressView.setVisibility(GONE);
            downloadIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AppLogger.d("MagazineList", "onDetachedFromWindow");
        // Stops the manager from calling into this cell while it is off the window;
        // downloadListener keeps the old object until the next attach replaces it.
        DownloadManager.getInstance().removeCallback(downloadListener);
    }

    private DownloadCallback createDownloadListener() {
        return new DownloadCallbackItem(((StoreOnlineBean) data).getPkgName(), MagazineListItem.this);
    }

    private DownloadCallback downloadListener;
    /**
     * Static and holding the cell through a WeakReference, so a callback still registered with the
     * download manager does not keep the view and its context reachable.
     */
    private static class DownloadCallbackItem implements DownloadCallback {

        private String pkgName;
        private WeakReference<MagazineListItem> itemRef;
        public DownloadCallbackItem(String pkgName, MagazineListItem item) {
            this.pkgName = pkgName;
            itemRef = new WeakReference<>(item);
        }

        @Override
        public String getUrl() {
            return pkgName;
        }

        @Override
        public void setUrlAndProgress(final String url, final int progress) {
            // Events for other packages are ignored; the view update is posted to the main thread
            // because views may only be changed there.
            if (!TextUtils.isEmpty(url) && (pkgName.equals(url))) {
                ThreadPool.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // The cell may have been collected between posting and running.
                        if (itemRef == null || itemRef.get() == null) {
                            return;
                        }
                        itemRef.get().updateDownloadProgress(progress);
                    }
                });
            }
        }

        @Override
        public void setUrl(String url) {
            // Handled as a failure for this package: a toast is shown and the overlay returns to
            // the not-downloading state through -1.
            if (!TextUtils.isEmpty(url) && (pkgName.equals(url))) {
                if (itemRef == null || itemRef.get() == null) {
                    return;
                }
                ThreadPool.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        MagazineListItem item = itemRef.get();
                        if (item == null) {
                            return;
                        }
                        Toast.makeText(item.getContext(),
                                item.getContext().getResources().getString(R.string.filter_download_failed), Toast.LENGTH_SHORT).show();
                        item.updateDownloadProgress(-1);
                    }
                });
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Enables anti-aliasing and bitmap filtering for every child drawn in this pass, so scaled
        // icons are smoothed; a new filter object is created on each draw.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        super.dispatchDraw(canvas);
    }
}
