/*
 * Shows one store material as a list row with an optional looping video preview and a download
 * button that tracks progress. bind must set the bean before the view is attached, because
 * onAttachedToWindow starts playback and reads the download state from DownloadManager and the
 * installed-package check. Attaching registers the view with EventBus, a DownloadManager callback
 * and, while the preview is still downloading, a VideoDownloadManager listener;
 * onDetachedFromWindow removes all three. Both listener classes hold the view weakly and ignore
 * events once it has been collected. A click either starts a category-specific download or applies
 * the material, and in both cases notifies the CategoryItemListener.
 */
package com.melbera.camera.ui.entrance;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.ox.component.utils.thread.ThreadPool;
import com.melbera.camera.R;
import com.melbera.camera.cache.CachePaths;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.download.VideoDownloadManager;
import com.melbera.camera.download.VideoDownloadTask;
import com.melbera.camera.event.DeleteLocalFileEvent;
import com.melbera.camera.store.download.DownloadCallback;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.view.CategoryItemListener;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.UrlUtils;
import com.melbera.camera.widget.DownloadAnimProgressView;
import com.melbera.camera.widget.ScaleManager;
import com.melbera.camera.widget.TextureVideoView;

import java.io.File;
import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedListItem extends LinearLayout implements View.OnClickListener {

    private DownloadAnimProgressView downloadProgress;
    private DownloadCallback downloadCallback;
    private StoreOnlineBean bean;
    private CategoryItemListener feedClickListener;
    private RelativeLayout videoContainer;
    private TextureVideoView videoView;
    /**
     * 0 marks the feed source in click analytics; any other value is logged as the group list.
     */
    private int sourceType;
    private VideoDownloadListener videoDownloadListener;

    public FeedListItem(Context context) {
        super(context);
    }

    public FeedListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFeedClickListener(CategoryItemListener listener) {
        this.feedClickListener = listener;
    }

    /**
     * Only stores the values; nothing is shown until the next attach or visibility change.
     */
    public void bind(StoreOnlineBean model, int sourceType) {
        this.bean = model;
        this.sourceType = sourceType;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        downloadProgress = (DownloadAnimProgressView) findViewById(R.id.download_propress);
        downloadProgress.setOnClickListener(this);
        videoContainer = (RelativeLayout) findViewById(R.id.video_content);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        startVideoPlayback();

        refreshDownloadState();

        EventBus.getDefault().register(this);
    }

    /**
     * A fresh TextureVideoView fills the container on each call (-1, -1 means match parent for
     * both sides), replacing the previous one. The file path is the video cache directory plus the
     * file name taken from the URL, so the same URL always maps to the same local file.
     */
    private void startVideoPlayback() {
        if (bean != null && bean.getIsVideo()) {
            videoContainer.removeAllViews();
            videoView = new TextureVideoView(getContext());
            videoContainer.addView(videoView, -1, -1);
            videoView.setScaleType(ScaleManager.ScaleType.FIT_CENTER);
            videoView.setPlayLooping(true);
            String path = CachePaths.VIDEO_DIR + File.separator + UrlUtils.getFileName(bean.getVideoUrl());
            int state = VideoDownloadManager.getInstance().getDownloadState(bean.getVideoUrl(), path);
            // -3: the video file is already available locally
            if (state == -3) {
                videoView.setVideoFilePath(path);
                videoView.start();
            } else {
                if (videoDownloadListener == null) {
                    videoDownloadListener = new VideoDownloadListener(bean.getVideoUrl(), path, this);
                } else {
                    // The old listener is removed before a new one is made. The manager then holds
                    // at most one listener per item, tied to the current bean's URL.
                    VideoDownloadManager.getInstance().removeListener(videoDownloadListener);
                    videoDownloadListener = new VideoDownloadListener(bean.getVideoUrl(), path, this);
                }
                VideoDownloadManager.getInstance().addListener(videoDownloadListener);
                // When the download finishes, VideoDownloadListener starts this item's current
                // videoView on the downloaded file.
                VideoDownloadManager.getInstance().startDownload(bean.getVideoUrl(), path);
            }
        }
    }

    static class VideoDownloadListener extends VideoDownloadTask {

        private WeakReference<FeedListItem> itemRef;

        public VideoDownloadListener(String url, String filePath, FeedListItem item) {
            super(url, filePath);
            this.itemRef = new WeakReference<>(item);
        }

        @Override
        public void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void onCompleted(BaseDownloadTask task) {
            // Nothing happens if the row has been collected. If a videoView exists, it plays the
            // file from the task's target path.
            if (itemRef == null || itemRef.get() == null)
                return;
            FeedListItem item = itemRef.get();
            if (item.videoView != null) {
                item.videoView.setVideoFilePath(task.getTargetFilePath());
                item.videoView.start();
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Becoming visible with a video bean rebuilds the player; any other change, including
        // becoming visible without a video, empties the container and stops the preview.
        if (visibility == View.VISIBLE && (bean != null && bean.getIsVideo())){
            startVideoPlayback();
        } else {
            videoContainer.removeAllViews();
        }
    }

    /**
     * Picks one of three states: an installed package or a downloaded material shows the finished
     * result, and anything else shows the live download state. The package name is the key used
     * for DownloadManager lookups and callbacks. For example, state 1 resets the button to idle,
     * while any other state shows the percentage from getProgress, and 100 switches it to the
     * finished result.
     */
    private void refreshDownloadState() {
        boolean unlocked = ModuleUtils.isDownloaded(bean);
        downloadProgress.resetState();
        if (ControllerManager.getInstance().isInstalled(bean.getPkgName())) {
            downloadProgress.showResult(false);
        } else if (!unlocked) {
            if (bean != null) {
                String url = bean.getPkgName();
                if (downloadCallback == null) {
                    downloadCallback = createDownloadCallback();
                } else {
                    // The old callback is removed before the new one is added, so the manager
                    // holds at most one callback for this row.
                    DownloadManager.getInstance().removeCallback(downloadCallback);
                    downloadCallback = createDownloadCallback();
                }
                DownloadManager.getInstance().addCallback(downloadCallback);
                if (DownloadManager.getInstance().getDownloadState(url) == 1) {
                    downloadProgress.resetToIdle();
                } else {
                    int progress = DownloadManager.getInstance().getProgress(url).intValue();
                    updateProgress(progress);
                }
            }
        } else {
            downloadProgress.showResult(false);
        }
    }

    /**
     * Runs on the main thread, so the button can be updated directly when a local file is deleted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteLocalFileUpdate(DeleteLocalFileEvent event) {
        refreshDownloadState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters everything added on attach, so a detached row gets no progress, event or
        // video callbacks.
        DownloadManager.getInstance().removeCallback(downloadCallback);
        EventBus.getDefault().unregister(this);
        // onAttachedToWindow adds the video listener again while the preview still downloads.
        VideoDownloadManager.getInstance().removeListener(videoDownloadListener);

        videoContainer.removeAllViews();
    }

    /**
     * A value of 100 first draws the full bar and then switches to the finished result.
     */
    public void updateProgress(int progress) {
        downloadProgress.showProgress(progress);
        if (progress == 100) {
            downloadProgress.showResult(true);
        }
    }

    public void resetProgress() {
        downloadProgress.resetToIdle();
    }

    private DownloadCallback createDownloadCallback() {
        return new ItemDownloadCallback(bean.getPkgName(), this);
    }

    /**
     * Routes DownloadManager events for one package name to a row. Events for other names, for an
     * empty name or after the row has been collected are dropped, and the rest are posted to the
     * main thread.
     */
    private static class ItemDownloadCallback implements DownloadCallback {

        private WeakReference<FeedListItem> itemRef;
        private String pkgName;

        public ItemDownloadCallback(String pkgName, FeedListItem item) {
            this.pkgName = pkgName;
            this.itemRef = new WeakReference<>(item);
        }

        @Override
        public String getUrl() {
            return pkgName;
        }

        @Override
        public void setUrlAndProgress(String url, final int progress) {
            if (TextUtils.isEmpty(url) || !pkgName.equals(url) || (itemRef == null || itemRef.get() == null)) {
                return;
            }
            ThreadPool.runOnMain(new Runnable() {
                @Override
                public void run() {
                    itemRef.get().updateProgress(progress);
                }
            });
        }

        @Override
        public void setUrl(String url) {
            // A setUrl call is treated as a failed download: it shows the failure toast and resets
            // the button to idle.
            if (TextUtils.isEmpty(url) || !pkgName.equals(url) || (itemRef == null || itemRef.get() == null)) {
                return;
            }
            ThreadPool.runOnMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(itemRef.get().getContext(), itemRef.get().getContext().getResources().getString(R.string.filter_download_failed), Toast.LENGTH_SHORT).show();
                    itemRef.get().resetProgress();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Not-yet-downloaded materials start a download only when the state is not 2 or 3, so
        // repeated clicks during those states do nothing. The category picks the download type:
        // template 5, sticker 3, filter 1, background 4; any other category starts no download but
        // still notifies the listener.
        if (!ModuleUtils.isDownloaded(bean)) {
            if (!isDownloaded(bean)) {
                if (TextUtils.equals(bean.getCategory(), "template")) {
                    DownloadManager.getInstance().download(bean, 5);
                } else if (TextUtils.equals(bean.getCategory(), "sticker")) {
                    DownloadManager.getInstance().download(bean, 3);
                } else if (TextUtils.equals(bean.getCategory(), "filter")) {
                    DownloadManager.getInstance().download(bean, 1);
                } else if (TextUtils.equals(bean.getCategory(), "background")) {
                    DownloadManager.getInstance().download(bean, 4);
                }
                feedClickListener.onItemClick(bean, null, null, bean.getCategory());
                // Only a download that started (not a reward-locked item's) turns the arrow into its percentage.
                if (isDownloaded(bean)) {
                    downloadProgress.startCheckAnimation();
                }
                if (sourceType == 0) {
                    Analytics.logEvent("feed", "free", bean.getName() + "/" + bean.isSupportVideo());
                } else {
                    Analytics.logEvent("group_list", "material_download", bean.getName() + "/" + bean.isSupportVideo());
                }
            }
        } else {
            feedClickListener.onItemClick(bean, null, null, bean.getCategory());
            if (sourceType == 0) {
                Analytics.logEvent("feed", "apply", bean.getName() + "/" + bean.isSupportVideo());
            } else {
                Analytics.logEvent("group_list", "materail_apply", bean.getName() + "/" + bean.isSupportVideo());
            }
        }
    }

    /**
     * True only for DownloadManager states 2 and 3 of the bean's package name; every other state
     * returns false.
     */
    public boolean isDownloaded(StoreOnlineBean bean) {
        boolean isDown = false;
        int status = DownloadManager.getInstance().getDownloadState(bean.getPkgName());
        switch (status) {
            case 2:
            case 3:
                isDown = true;
                break;
            default:
                break;
        }
        return isDown;
    }

    public DownloadAnimProgressView getDownloadAnimProgressView() {
        return downloadProgress;
    }
}
