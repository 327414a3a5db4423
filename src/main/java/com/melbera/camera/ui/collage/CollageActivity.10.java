package com.melbera.camera.ui.collage;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.ox.media.MediaItem;
import com.ox.component.AppContext;
import com.ox.component.utils.thread.ThreadPool;
import com.ox.gpuimage.GPUImage;
import com.ox.gpuimage.GPUImageFilter;
import com.melbera.camera.R;
import com.melbera.camera.controller.UseEffectInfo;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.event.SaveVideoEvent;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.EffectFactory;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.image.FilterBarView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.edit.EmojiBarView;
import com.melbera.camera.ui.image.edit.TextBarView;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.image.watermark.Watermark;
import com.melbera.camera.ui.image.watermark.WatermarkHelper;
import com.melbera.camera.ui.image.watermark.WatermarkLinearLayout;
import com.melbera.camera.ui.image.watermark.WatermarkSelectView;
import com.melbera.camera.ui.share.ShareActivity;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.ui.stash.container.module.TextModule;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.media.MediaFileUtils;
import com.melbera.camera.util.FileUtils;
import com.melbera.camera.widget.BottomInsideBarView;
import com.melbera.camera.widget.TextureVideoView;
import com.superpro.common.task.DelayedTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CollageActivity extends MediaEditBaseActivity implements View.OnClickListener,
        CollageRelativeLayout.BitmapExchangeListener,
        CollageRelativeLayout.LayoutSizeListener,
        BitmapSourceFilter.BitmapProvider,
        ActivityFrameProvider,
        CanvasEditEmojiView.EmojiEditListener,
        ContainerView.ContainerListener,
        TextureVideoView.VideoPlayerListener {

    // 九宫格编辑界面
    private static final int LAYOUT_MODE_COLLAGE = 0;
    // 照片墙界面
    private static final int LAYOUT_MODE_MAGAZINE = 1;
    // 自由编辑界面
    private static final int LAYOUT_MODE_FREESTYLE = 2;

    private View frameLayout;
    private View hideView;

    // 编辑区域容器
    private CollageRelativeLayout collageLayout;
    private MagazineCollageRelativeLayout magazineLayout;
    private FreeStyleContainerView freeStyleContainer;

    //用于存放可堆叠类型的表情
    private ContainerView stickerContainer;

    private ContainerView overlayContainer;

    private View bottomBar;
    private ToggleButton templateToggle;
    private ToggleButton backgroundToggle;
    private ToggleButton frameToggle;

    private TempletBarView templetBar;
    private TextBarView textBar;
    private EmojiBarView emojiBar;

    // 滤镜栏
    private View collageFilterLayout;
    private FilterBarView filterBar;
    private BottomInsideBarView bottomBar3;

    private LinearLayout voiceLayout;
    private TextView titleText;

    private ImageView previewImage;

    private View completeView;
    private TextView hintText;
    private View progressView;
    private ImageView cancelIcon;
    private ImageView confirmIcon;
    private View cancelView;
    private TextView subtitleText;
    private TextView tipText;

    private View borderAdjustLayout;

    private View magazinePuzzleLayout;
    private LinearLayout magazineBar;

    private LinearLayout bottomBar2;
    private View menuBackgroundLayout;

    // 水印
    private View watermarkBar;
    private WatermarkHelper watermark;
    private ImageView watermarkImage;
    private Watermark savedWatermark;
    private boolean watermarkEnabled = true;

    private UseEffectInfo effectInfo;
    public View toolbarView;

    // 九宫格数据缓存
    private ArrayList<BitmapBean> beanList;
    public ArrayList<Bitmap> bitmapList;
    private int imageCount;

    // 是否正在保存
    private boolean isBusy = false;
    private boolean isLooping = true;//是否循环播放视频
    private boolean autoScrolling;

    private int layoutMode = LAYOUT_MODE_COLLAGE;
    private int currentButtonId = R.id.template_btn;
    private int entranceMode = 0;

    // 主线程输出处理
    private Handler mainHandler;

    private GPUImage gpuImage;
    private GPUImageFilter currentFilter;
    // 原图的bitmap
    private Map<BitmapBean, Bitmap> originalBitmaps;
    // 滤镜后的bitmap
    private Map<BitmapBean, Bitmap> cachedBitmaps2;
    // 保存滤镜前后的bitmap
    private Map<BitmapBean, Bitmap> bitmapCache;
    private FilterBean savedFilterBean;

    /**
     * Holds the activity only weakly, so a holder of this provider does not keep it alive. Returns
     * null once the activity is gone or finishing.
     */
    static class WeakBitmapProvider implements BitmapSourceFilter.BitmapProvider {
        private WeakReference<CollageActivity> activityRef;

        public WeakBitmapProvider(CollageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Bitmap getBitmap(long id) {
            CollageActivity activity = activityRef.get();
            // Any mode other than collage, freestyle included, reads from magazineLayout.
            return activity != null && !activity.isFinishing()
                    ? activity.layoutMode == LAYOUT_MODE_COLLAGE ? activity.collageLayout.getBitmap(id)
                    : activity.magazineLayout.getBitmap(id) : null;
        }
    }

    /**
     * The stub is inflated once; later calls only make the bar visible again. Each item carries
     * its Watermark as a tag, which the shared click listener reads back. The selected item is
     * marked only when the layout is a WatermarkLinearLayout.
     */
    private void showWatermarkBar() {
        if(watermarkBar == null) {
            watermarkBar = ((ViewStub) findViewById(R.id.watermark_bar_stub)).inflate();
            LinearLayout watermarkBarLayout = (LinearLayout) watermarkBar
                    .findViewById(R.id.watermark_bar_layout);

            final List<Watermark> watermarks = watermark.getWatermarks();
            watermarkBar.setBackgroundResource(R.drawable.image_edit_sencond_bg);
            int count = watermarks.size();
            int itemWidth = getResources().getDimensionPixelSize(R.dimen.watermark_width);
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Watermark tag = (Watermark) v.getTag();
                    if (tag != null) {
                        applyWatermark(tag);
                    }
                }
            };
            for (int i = 0; i < count; i++) {
                WatermarkSelectView selectView = new WatermarkSelectView(this);
                selectView.setTag(watermarks.get(i));
                selectView.setBackgroundResource(R.drawable.image_edit_sencond_bg_selector);
                selectView.setOnClickListener(clickListener);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                        itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                selectView.setImageResource(watermarks.get(i).getDemoResId());
                selectView.bindHelper(watermark, watermarks.get(i));
                watermarkBarLayout.addView(selectView, itemParams);
                if(watermarks.get(i) == watermark.getSelected() && watermarkBarLayout instanceof WatermarkLinearLayout) {
                    ((WatermarkLinearLayout)watermarkBarLayout).setSelectView(selectView);
                }
            }
            watermarkBar.setVisibility(View.VISIBLE);
        } else {
            if(watermarkBar.getVisibility() != View.VISIBLE) {
                watermarkBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The "none" watermark turns the watermark off and clears the image, and it is counted in
     * analytics only when coming from a template. If no bitmap is returned for a real watermark,
     * the previous image stays. The position is refreshed in both cases.
     */
    private void applyWatermark(Watermark watermark) {
        this.watermark.select(watermark);
        if(this.watermark.isNoneWatermark(watermark)) {
            watermarkEnabled = false;
            watermarkImage.setImageBitmap(null);
            if(isFromTemplate()) {
                Analytics.onEvent("edit_watermark_none", "click");
            }
        } else {
            watermarkEnabled = true;
            Bitmap watermarkBitmap = this.watermark.getWatermarkBitmap(watermark);
            if (watermarkBitmap != null) {
                watermarkImage.setImageBitmap(watermarkBitmap);
            }
        }
        refreshWatermarkPosition();
    }

    /**
     * The snapshot is moved into cachedBitmaps2 and then emptied, so a second restore leaves the
     * bitmaps untouched. In any non-collage mode the bitmaps go to magazineLayout.
     */
    private void restoreFilterBitmaps() {
        if (savedWatermark != null) {
            applyWatermark(savedWatermark);
        }
        if (bitmapCache != null && bitmapCache.size() > 0) {
            if (cachedBitmaps2 == null) {
                cachedBitmaps2 = new HashMap<BitmapBean, Bitmap>();
            }
            cachedBitmaps2.clear();
            cachedBitmaps2.putAll(bitmapCache);
            bitmapCache.clear();
            if (layoutMode == LAYOUT_MODE_COLLAGE) {
                collageLayout.setFilterBitmaps(cachedBitmaps2);
            } else {
                magazineLayout.setFilterBitmaps(cachedBitmaps2);
            }
        }
        // This is a reference comparison. The filter is reselected only when a different object is
        // current.
        if (filterBar != null && savedFilterBean != filterBar.getCurrentFilterBean()) {
            filterBar.selectFilterBean(savedFilterBean);
        }
    }

    /**
     * Takes a snapshot of the watermark, the filtered bitmaps (or the originals when no filter has
     * run) and the selected filter, so restoreFilterBitmaps can bring them back.
     */
    private void saveFilterState() {
        savedWatermark = watermark.getSelected();
        if (bitmapCache == null) {
            bitmapCache = new HashMap<BitmapBean, Bitmap>();
        }
        bitmapCache.clear();
        if (cachedBitmaps2 != null && cachedBitmaps2.size() > 0) {
            bitmapCache.putAll(cachedBitmaps2);
        } else {
            bitmapCache.putAll(originalBitmaps);
        }
        if (filterBar != null) {
            savedFilterBean = filterBar.getCurrentFilterBean();
        }
    }

    @Override
    public void onModuleSelected(ContainerElement element, boolean shouldFocus) {
        // Type 2 elements are cast to TextModule. With focus requested, the text tab is opened
        // once: every bottomBar2 child is hidden and the text bar is shown. Without focus, only
        // the style is synced. Any other type hides the text bar.
        if (element.getType() == 2) {
            if (shouldFocus) {
                if (currentButtonId != R.id.ll_collage_text) {
                    currentButtonId = R.id.ll_collage_text;
                    refreshCurrentLayout();
                    int textBarLayoutCount = bottomBar2.getChildCount();
                    for (int i = 0; i != textBarLayoutCount; ++i) {
                        bottomBar2.getChildAt(i).setVisibility(View.GONE);
                    }
                    textBar.setVisibility(View.VISIBLE);
                    stickerContainer.setFullTouchable(true);
                    stickerContainer.setExpanded(true, false);
                    updateBarHighlight(currentButtonId);
                }
                String text = ((TextModule) element).getText();
                // The placeholder text is shown as empty, so typing starts from a blank field.
                if (getResources().getString(R.string.default_string).equals(text)) {
                    text = "";
                }
                textBar.setText(text);
                TextModule textModule = (TextModule) element;
                textBar.setTextStyle(textModule.getFontName(), textModule.getTextColor(), textModule.getTextSize());
            } else {
                TextModule textModule = (TextModule) element;
                textBar.setTextStyle(textModule.getFontName(), textModule.getTextColor(), textModule.getTextSize());
            }
        } else {
            if (textBar != null) {
                textBar.hide();
            }
        }
    }

    @Override
    public void refreshStickerBar() {
        if (emojiBar != null && currentButtonId == R.id.ll_collage_sticker) {
            emojiBar.setVisibleAnimated(false, true);
            emojiBar.setVisible(false);
        }
    }

    @Override
    public void onModuleChanged(ContainerElement element) {

    }

    @Override
    public void onBlankClick() {

    }

    @Override
    public void onScrollBegin() {
        // Auto-scroll starts only in collage mode, with more than 10 images and no type 4 or 1
        // beans. The flag stops repeated begin callbacks from starting it again.
        if (!autoScrolling) {
            if (layoutMode == LAYOUT_MODE_COLLAGE
                    && imageCount > 10 && !hasMediaBean()) {
                autoScrolling = true;
                collageLayout.startAutoScroll();
            }
        }
    }

    @Override
    public void onScrollEnd() {
        // Stops auto-scroll in collage mode even if it was never started.
        if (layoutMode == LAYOUT_MODE_COLLAGE && !hasMediaBean()) {
            collageLayout.stopAutoScroll();
            autoScrolling = false;
        }
    }

    @Override
    public void onItemClicked(ContainerElement element) {
        if (textBar != null) {
            textBar.hide();
        }
        if (element != null && effectInfo != null) {
            effectInfo.onModuleUsed(element);
        }
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {

    }

    @Override
    public void onItemChanged(int index, ContainerElement element) {
        if (textBar != null) {
            textBar.hide();
        }
        if (element != null && effectInfo != null) {
            effectInfo.onItemUsed(element);
        }
    }

    /**
     * These helpers expect beanList to be non-null. An empty list gives false.
     */
    private boolean hasVideoBean() {
        for (BitmapBean bean : beanList) {
            if (bean.type == 4) {
                return true;
            }
        }
        return false;
    }

    private boolean hasImageBean() {
        for (BitmapBean bean : beanList) {
            if (bean.type == 1) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMediaBean() {
        for (BitmapBean bean : beanList) {
            if (bean.type == 4 || bean.type == 1) {
                return true;
            }
        }
        return false;
    }

    private boolean hasNonVideoBean() {
        for (BitmapBean bean : beanList) {
            if (bean.type != 4) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void advancePlayback(MediaPlayer mp, int currentQueueIndex) {
        // No playback advances while a save is running.
        if (isBusy) {
            return;
        }
        if (isLooping) {
            long maxLength = 0;
            int maxIndex = 0;
            for (int i = 0; i < beanList.size(); i++) {
                BitmapBean bean = beanList.get(i);
                // Picks the longest bean. Ties go to the later index because of >=, and maxLength
                // == 0 means the first bean is always taken even when its duration is zero.
                // Example: durations 3000, 5000, 5000 give maxIndex 2. The current piece is
                // restarted only when that longest item has just finished.
                if (maxLength == 0 || bean.duration >= maxLength) {
                    maxLength = bean.duration;
                    maxIndex = i;
                }
            }
            if (maxIndex == currentQueueIndex) {
                if (layoutMode == LAYOUT_MODE_COLLAGE) {
                    collageLayout.startCurrentPiece();
                } else if (layoutMode == LAYOUT_MODE_MAGAZINE) {
                    magazineLayout.startCurrentPiece();
                }
            }
        } else {
            ViewGroup group = null;
            if (layoutMode == LAYOUT_MODE_COLLAGE) {
                group = collageLayout;
            } else if (layoutMode == LAYOUT_MODE_MAGAZINE) {
                group = magazineLayout;
            }

            if (group != null) {
                int piece = 0;
                boolean found = false;
                // Searches forward from the child after currentQueueIndex for a CollageItem whose
                // bean is type 4 or 1, then wraps to the start. Queue indexes are used directly as
                // child indexes of the group. If nothing matches, piece stays 0, and child 0 is
                // cleared only if it is a CollageItem.
                for (int i = currentQueueIndex + 1; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i) instanceof CollageItem) {
                        BitmapBean bean = ((CollageItem) group.getChildAt(i)).getBitmapBean();
                        if (bean != null && (bean.type == 4 || bean.type == 1)) {
                            piece = i;
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    for (int i = 0; i < group.getChildCount(); i++) {
                        if (group.getChildAt(i) instanceof CollageItem) {
                            BitmapBean bean = ((CollageItem) group.getChildAt(i)).getBitmapBean();
                            if (bean != null && (bean.type == 4 || bean.type == 1)) {
                                piece = i;
                                break;
                            }
                        }
                    }
                }

                if (group.getChildCount() > piece) {
                    if (group.getChildAt(piece) instanceof CollageItem) {
                        ((CollageItem) group.getChildAt(piece)).clearState();
                    }
                }
            }
        }
    }

    @Override
    public void onPlayerPrepared(MediaPlayer mp, int index) {

    }

    @Override
    public void onPlayerInfoUpdate(MediaPlayer mp, int index, int progress) {

    }

    @Override
    public void onPlayerBufferUpdate(MediaPlayer mp, int index, int bufferIndex, int bufferPercents) {

    }

    @Override
    public boolean onPlayerError(MediaPlayer mp, int index, int what, int extra) {
        return false;
    }

    @Override
    public boolean onPlayerInfo(MediaPlayer mp, int index, int what, int extra) {
        return false;
    }

    @Override
    protected int getSeekProgress() {
        return bottomBar3.getProgress();
    }

    // 滤镜
    @Override
    protected void applyFilter(GPUImageFilter filter) {
        // Choosing the default filter puts the originals back. If no filtered bitmaps exist, there
        // is nothing to undo.
        if (filter == filterBar.getDefaultFilter()) {
            if (null == cachedBitmaps2 || cachedBitmaps2.isEmpty()) {
                return;
            }
            cachedBitmaps2.clear();
            if (layoutMode == LAYOUT_MODE_COLLAGE) {
                collageLayout.setFilterBitmaps(originalBitmaps);
            } else if (layoutMode == LAYOUT_MODE_MAGAZINE) {
                magazineLayout.setFilterBitmaps(originalBitmaps);
            } else if (layoutMode == LAYOUT_MODE_FREESTYLE) {
                freeStyleContainer.applyFilterToBeans(originalBitmaps, null);
            }
            return;
        }
        currentFilter = filter;
        if (gpuImage == null) {
            gpuImage = new GPUImage(this, false);
        }
        showLoading();
        if (cachedBitmaps2 == null) {
            cachedBitmaps2 = new HashMap<BitmapBean, Bitmap>();
        }
        cachedBitmaps2.clear();
        // Filtering runs off the main thread over originalBitmaps and fills cachedBitmaps2. The
        // result is then handed over on the main thread. layoutMode is read only when the work
        // completes, so the result goes to whichever mode is active at that moment.
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                Set<BitmapBean> beans = originalBitmaps.keySet();
                for (BitmapBean bean : beans) {
                    cachedBitmaps2.put(bean,
                            gpuImage.getExternalBitmapWithFilterApplied(originalBitmaps.get(bean), currentFilter));
                }
                ThreadPool.runOnMain(new Runnable() {

                    @Override
                    public void run() {
                        if (layoutMode == LAYOUT_MODE_COLLAGE) {
                            collageLayout.setFilterBitmaps(cachedBitmaps2);
                        } else if (layoutMode == LAYOUT_MODE_MAGAZINE) {
                            magazineLayout.setFilterBitmaps(cachedBitmaps2);
                        } else if (layoutMode == LAYOUT_MODE_FREESTYLE) {
                            freeStyleContainer.applyFilterToBeans(cachedBitmaps2, filterBar.getCurrentFilterBean());
                        }
                        hideLoading();
                    }
                });
            }
        });
    }

    /**
     * Runs synchronously on the calling thread. It pairs bitmapList[i] with beanList[i], so both
     * lists must share one order, and beanList must be at least as long as bitmapList. A null bean
     * changes nothing.
     */
    private void applyFilterBean(FilterBean filterBean) {
        if (null != filterBean) {
            currentFilter = FilterUtils.createFilter(this, filterBean);
            if (gpuImage == null) {
                gpuImage = new GPUImage(this, false);
            }
            if (cachedBitmaps2 == null) {
                cachedBitmaps2 = new HashMap<BitmapBean, Bitmap>();
            }
            cachedBitmaps2.clear();
            for (int i = 0; i < bitmapList.size(); i++) {
                cachedBitmaps2.put(beanList.get(i),
                        gpuImage.getExternalBitmapWithFilterApplied(bitmapList.get(i), currentFilter));
            }
        }
    }

    @Override
    protected void onFilterReset() {

    }

    /**
     * Intensity is divided by 100, so 75 becomes 0.75f. A new map is created instead of clearing
     * the old one, so the map passed earlier to a layout is not emptied while this runs. Nothing
     * happens unless a filter has been applied before.
     */
    private void applyFilterIntensity(final int intensity) {
        if (currentFilter != null) {
            showLoading();
            cachedBitmaps2 = new HashMap<BitmapBean, Bitmap>();
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    FilterUtils.setIntensity(currentFilter, intensity / 100.0f);
                    Set<BitmapBean> beans = originalBitmaps.keySet();
                    for (BitmapBean bean : beans) {
                        cachedBitmaps2.put(bean,
                                gpuImage.getExternalBitmapWithFilterApplied(originalBitmaps.get(bean), currentFilter));
                    }
                    ThreadPool.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (layoutMode == LAYOUT_MODE_COLLAGE) {
                                collageLayout.setFilterBitmaps(cachedBitmaps2);
                            } else if (layoutMode == LAYOUT_MODE_MAGAZINE) {
                                magazineLayout.setFilterBitmaps(cachedBitmaps2);
                            } else if (layoutMode == LAYOUT_MODE_FREESTYLE) {
                                freeStyleContainer.applyFilterToBeans(cachedBitmaps2, filterBar.getCurrentFilterBean());
                            }
                            hideLoading();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onBusyChanged(boolean isBusy) {

    }

    /**
     * The branches are checked in order, and freestyle mode matches none of the first three, so it
     * always ends in the last one. With nothing changed, a plain save runs through saveImageTask.
     * Text or stickers alone on collage, or magazine changes with no GIF pending, use
     * saveVideoTask. Layout changes alone, or a pending magazine GIF with no text or stickers, use
     * exportVideoTask. Anything else uses exportGifTask.
     */
    private void onNextClicked() {
        // Repeated taps while a save is running are ignored, so only one save task is ever posted.
        if (isBusy) {
            return;
        }
        // The sticker edit must be committed first so that an edit still in progress counts in
        // hasContentChange.
        stickerContainer.commitEdit();
        boolean hasTextOrSticker = stickerContainer.hasContentChange();
        if ((layoutMode == LAYOUT_MODE_COLLAGE && !collageLayout.hasUnsavedChange() && !hasTextOrSticker)
                || (layoutMode == LAYOUT_MODE_MAGAZINE && !magazineLayout.hasUnsavedChange() && !magazineLayout.hasGifPending() && !hasTextOrSticker)) {
            prepareExit();
        } else if ((layoutMode == LAYOUT_MODE_COLLAGE && hasTextOrSticker && !collageLayout.hasUnsavedChange())
                || (layoutMode == LAYOUT_MODE_MAGAZINE && (hasTextOrSticker || magazineLayout.hasUnsavedChange()) && !magazineLayout.hasGifPending())) {
            AppPrefs.setSaveGif(true);
            playFirstExitAnim();
        } else if ((layoutMode == LAYOUT_MODE_COLLAGE && collageLayout.hasUnsavedChange() && !hasTextOrSticker)
                || (layoutMode == LAYOUT_MODE_MAGAZINE && magazineLayout.hasGifPending() && !hasTextOrSticker)) {
            playSecondExitAnim();
        } else {
            AppPrefs.setSaveGif(true);
            playThirdExitAnim();
        }
    }

    /**
     * isBusy is cleared right away. The toast and the restart of playback for the active mode run
     * on the main thread. A full storage is reported before missing permission.
     */
    private void onSaveFailed() {
        isBusy = false;
        ThreadPool.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (FileUtils.isStorageFull()) {
                    Toast.makeText(AppContext.getContext(),
                            R.string.little_sdcard_tips, Toast.LENGTH_SHORT).show();
                } else if (!FileUtils.hasStoragePermission()) {
                    Toast.makeText(AppContext.getContext(),
                            R.string.no_sdcard_permission, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AppContext.getContext(),
                            R.string.save_video_fail_unkonwn_reason, Toast.LENGTH_SHORT).show();
                }
                if (collageLayout != null && layoutMode == LAYOUT_MODE_COLLAGE) {
                    collageLayout.setLooping(isLooping);
                } else if (magazineLayout != null && layoutMode == LAYOUT_MODE_MAGAZINE) {
                    magazineLayout.setLooping(isLooping);
                } else if (freeStyleContainer != null && layoutMode == LAYOUT_MODE_FREESTYLE) {
                    freeStyleContainer.resumeBeanGifs();
                    freeStyleContainer.refreshBgGif();
                }
                if (stickerContainer != null) {
                    stickerContainer.refreshStickers();
                }
                hideLoading();
                hideSavingAnimation();
            }
        });
    }

    /**
     * isBusy is set before the task is posted, so playback advances and temp deletions stop at
     * once. The task runs after the current message.
     */
    private void prepareExit() {
        isBusy = true;
        mainHandler.post(saveImageTask);
        showSavingAnimation();
    }

    /**
     * Sums every duration, then adds the longest one again unless isAllVideoGIf is true. Example:
     * 2000 and 5000 give 12000, or 7000 when the flag is true. An empty list gives 0.
     */
    private long computeTotalDuration(List<MediaItem> mediaItems, boolean isAllVideoGIf) {
        long maxDurationMill = 0;
        long totalDurationMilli = 0;
        for (MediaItem item : mediaItems) {
            if (item.duration > maxDurationMill) {
                maxDurationMill = item.duration;
            }
            totalDurationMilli += item.duration;
        }
        if (!isAllVideoGIf) {
            totalDurationMilli += maxDurationMill;
        }
        return totalDurationMilli;
    }

    /**
     * Both layouts must exist, because both are stopped whatever the mode. This path resets
     * stickers but not layouts.
     */
    private void playFirstExitAnim() {
        showSavingAnimation();
        isBusy = true;
        magazineLayout.stopPlayback();
        collageLayout.stopPlayback();
        stickerContainer.resetStickers();
        mainHandler.post(saveVideoTask);
    }

    /**
     * Resets the layouts but not the stickers.
     */
    private void playSecondExitAnim() {
        showSavingAnimation();
        isBusy = true;
        collageLayout.stopPlayback();
        collageLayout.resetLayout();
        magazineLayout.stopPlayback();
        magazineLayout.resetLayout();
        mainHandler.post(exportVideoTask);
    }

    /**
     * Resets both the layouts and the stickers before the GIF export.
     */
    private void playThirdExitAnim() {
        showSavingAnimation();
        isBusy = true;
        collageLayout.stopPlayback();
        collageLayout.resetLayout();
        magazineLayout.stopPlayback();
        magazineLayout.resetLayout();
        stickerContainer.resetStickers();
        mainHandler.post(exportGifTask);
    }

    /**
     * While a save is running, nothing is deleted and true is returned. Otherwise a non-empty path
     * is deleted and false is returned.
     */
    public boolean deleteTempFile(String file) {
        if (isBusy) {
            return true;
        }
        if (!TextUtils.isEmpty(file)) {
            FileUtils.deleteFile(file);
        }
        return false;
    }

    /**
     * Feature 1 is enabled only when no bean is type 4 or 1. Features 3 to 6 are always enabled,
     * and every other id is disabled.
     */
    @Override
    public boolean isFeatureEnabled(int featureId) {
        switch (featureId) {
            case 1:
                return !(hasMediaBean());
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    @Override
    public void setTouchEnabled(boolean enabled) {
        // The containers get the opposite of enabled. The sticker container is left alone when
        // coming from a template.
        if (stickerContainer != null && !isFromTemplate()) {
            stickerContainer.setTouchable(!enabled);
        }
        if (overlayContainer != null) {
            overlayContainer.setTouchable(!enabled);
        }
    }

    /**
     * When no save is running, the event simply closes the screen with RESULT_OK. A failed save
     * resets the busy state. A successful one registers the file with the media scanner. Then, 200
     * ms after the scan, it bumps the edit count and opens the share screen as type 4.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveVideoFinishEvent(SaveVideoEvent event) {
        if (!isBusy) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (!event.success) {
            Toast.makeText(AppContext.getContext(),
                    getResources().getString(R.string.image_edit_save_fail), Toast.LENGTH_SHORT).show();
            isBusy = false;
            hideSavingAnimation();
            hideLoading();
            return;
        }
        File videoFile = new File(event.path);
        File mediaFile = MediaFileUtils.createMediaFile(AppContext.getContext(), videoFile, "video/mp4");
        MediaFileUtils.MediaScanCallback callback = new MediaFileUtils.MediaScanCallback() {
            @Override
            public void onScanCompleted(final String path, final Uri uri, int code) {
                DelayedTask task = new DelayedTask(200L, 1) {
                    @Override
                    public void run() {
                        isBusy = false;
                        hideSavingAnimation();
                        int successNum = AppPrefs.getEditCount();
                        AppPrefs.setEditCount(successNum + 1);
                        reportSaveEvent();
                        showSaveSuccess(uri, path, 4);
                    }
                };
                finishWithResult(task);
            }
        };
        MediaFileUtils.scanFile(AppContext.getContext(), mediaFile, null, callback);
    }

    private void openShareScreen(Uri uri, String filePath, int type) {
        // uri must be non-null when effectInfo is set. The magazine name is passed only in
        // magazine mode, and "" otherwise.
        ShareActivity.start(this, uri, type, filePath,
                effectInfo != null ? EffectFactory.createEffect(uri.getPath(), type, null, 0, effectInfo) : null,
                isFromTemplate(),
                layoutMode == LAYOUT_MODE_MAGAZINE ? getMagazineBar().getCurrentMagazineName() : "");
    }

    private void showSaveSuccess(Uri uri, String filePath, int type) {
        Toast.makeText(AppContext.getContext(),
                getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
        openShareScreen(uri, filePath, type);
    }

}
