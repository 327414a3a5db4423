package com.melbera.camera.ui.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.ox.component.AppContext;
import com.ox.component.utils.FileUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.ox.gpuimage.GPUImageFilter;
import com.ox.gpuimage.GPUImageNormalBlendFilter;
import com.ox.graffiti.GraffitoView;
import com.ox.media.VideoComposer;
import com.melbera.camera.R;
import com.melbera.camera.app.AppApplication;
import com.melbera.camera.data.DataLoader;
import com.melbera.camera.event.FilePairEvent;
import com.melbera.camera.event.PayloadEvent;
import com.melbera.camera.event.SortCategoryEvent;
import com.melbera.camera.event.TemplateEvent;
import com.melbera.camera.image.emoji.EmojiManager;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.store.module.StoreModuleHelper;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.image.FilterBarView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.edit.EmojiBarView;
import com.melbera.camera.ui.image.edit.StickerSettingTopView;
import com.melbera.camera.ui.image.edit.StickerSettingView;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.image.watermark.WatermarkHelper;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.umeng.SessionTracker;
import com.melbera.camera.umeng.StatusInfo;
import com.melbera.camera.util.BeanRegistry;
import com.melbera.camera.util.BlurUtil;
import com.melbera.camera.util.FastBlur;
import com.melbera.camera.util.WatermarkLayoutUtil;
import com.melbera.camera.widget.TextureVideoView;
import com.superpro.base.task.DelayedTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Edit screen for collages in two layouts: layoutMode 0 uses collageLayout, any other value uses
 * magazineLayout.
 */
public class CollageActivity extends MediaEditBaseActivity implements View.OnClickListener, CollageRelativeLayout.BitmapExchangeListener, CollageRelativeLayout.SizeListener, BitmapSourceFilter.BitmapProvider, ActivityFrameProvider, CanvasEditEmojiView.EmojiListener, ContainerView.ContainerListener, TextureVideoView.PlayerListener {

    private String firstImagePath = null;
    private WatermarkHelper watermark;
    private int selectedTemplate = -1;
    private int gifAutoScrollPosition = -1;

    private CollageRelativeLayout collageLayout;
    private MagazineCollageRelativeLayout magazineLayout;
    private MagazineTempletBar magazineTempletBar;

    private View chooseTab;
    private View settingsContent;
    private View maskView;
    private LinearLayout bottomBarLayout;
    private LinearLayout topBarLayout;
    private ImageView backImageView;
    private ImageView confirmImageView;
    private ContainerView overlayContainer;
    private ContainerView stickerContainer;
    private FilterBarView filterBar;
    private GraffitoView graffitiView;
    private DataLoader dataLoader;

    private EmojiBarView emojiBar;

    private EmojiManager emojiHelper;
    private String eventPayload = "";
    private String gifTitle = "";
    private int currentButtonId = R.id.template_btn;
    private boolean watermarkEnabled = true;
    private boolean isFilterEditing = false;

    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void refreshSticker(final PayloadEvent event) {
        if (event.type == 2) {
            EventBus.getDefault().pP(event);
        }
        // State fields and toolbar calls below run on a ThreadPool worker, not on the posting
        // thread. emojiHelper is checked when the task runs, so a null helper at that point skips
        // the whole update.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (emojiHelper != null) {
                    if (event.type == 2) {
                        eventPayload = event.payload;
                        gifTitle = event.title;
                        // TextUtils.isEmpty treats null as empty, so a null or empty title stores
                        // the position as the selected template and a non-empty one stores it as
                        // the gif auto-scroll position.
                        if (!TextUtils.isEmpty(gifTitle)) {
                            gifAutoScrollPosition = event.position;
                        } else {
                            selectedTemplate = event.position;
                        }
                        // The bar switch happens only when another tab is current, so repeated
                        // type 2 events do not switch it again.
                        if (currentButtonId != R.id.ll_collage_sticker) {
                            switchBottomBar(true, 0);
                            currentButtonId = R.id.ll_collage_sticker;
                            selectToolbarItem(currentButtonId);
                        }
                    } else if (event.type == 3) {
                        if (stickerContainer != null) {
                            stickerContainer.selectItem(event.payload);
                        }
                    }
                    // Every event type ends with notifyChanged while emojiHelper exists.
                    emojiHelper.notifyChanged();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSortFilterCategory(SortCategoryEvent sortCategoryEvent) {
        if (filterBar != null) {
            filterBar.sortCategories(sortCategoryEvent);
        }
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onRefreshFilterCategory(final FilePairEvent event) {
        // The filter tab is selected only when secondary is empty and primary is non-empty.
        if (TextUtils.isEmpty(event.secondary) && !TextUtils.isEmpty(event.primary)) {
            if (currentButtonId != R.id.ll_collage_filter) {
                currentButtonId = R.id.ll_collage_filter;
                selectToolbarItem(currentButtonId);
            }
            EventBus.getDefault().pP(event);
        }
        // The category refresh runs 250 ms later for every event, whichever branch ran. filterBar
        // is checked when the task runs.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (filterBar != null) {
                    filterBar.refreshCategory(event);
                }
            }
        }, 250);
    }

    private int entranceMode = 0;

    public ArrayList<Bitmap> bitmapList;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshTemplate(final TemplateEvent event) {
        if (magazineLayout != null && magazineTempletBar != null) {
            // The magazine layout is cleared for every event type before any selection changes.
            magazineLayout.clearLayout();
            if (event.type == 2) {
                // Coming from entrance mode 0 without the magazine layout active, the mode switch
                // comes first and the package is selected 500 ms afterwards. Otherwise it is
                // selected at once.
                if (entranceMode == 0 && layoutMode != 1) {
                    switchToMagazineMode();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            magazineTempletBar.selectByPackage(event.packageName, true);
                        }
                    }, 500);
                } else {
                    magazineTempletBar.selectByPackage(event.packageName, true);
                }
            } else if (event.type == 3) {
                magazineTempletBar.updateSelection(event.packageName);
            } else {
                magazineTempletBar.refreshCurrent();
            }
        }
    }

    private void createStickerBackground(Bitmap bitmap) {
        // Integer division shrinks each side to a fifth before blurring, e.g. 1000x800 becomes
        // 200x160.
        Bitmap temp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5, false);
        Bitmap temp1;
        // API 18 and up blur through RenderScript, while older devices use FastBlur. Both use
        // radius 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            temp1 = BlurUtil.RenderScriptHelper.blur(AppContext.getContext(), temp, 25);
        } else {
            temp1 = FastBlur.blur(temp, 25, true);
        }
        resultBitmap = Bitmap.createBitmap(ImageBeanUtil.MAX_EDGE, (int) AppContext.getContext().getResources().getDimension(R.dimen.image_edit_emoji_panel_height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Strip height is the panel height scaled by blurred width over MAX_EDGE, so the strip
        // keeps the panel's aspect ratio. The bottom strip of the blur of that height is stretched
        // over the whole panel.
        int tempHeight = (int) (resultBitmap.getHeight() * temp1.getWidth() * 1.0f / ImageBeanUtil.MAX_EDGE);
        canvas.drawBitmap(temp1, new Rect(0, temp1.getHeight() - tempHeight, temp1.getWidth(), temp1.getHeight()),
                new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight()), paint);
        // The cover color is drawn after the blurred strip, so it tints the strip.
        canvas.drawColor(getResources().getColor(R.color.sticker_bg_cover));
        if (emojiBar != null) {
            // The panel background is handed to emojiBar on a ThreadPool worker.
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    emojiBar.setStickerBackground(resultBitmap);
                }
            });
        }
        backgroundBitmap = Bitmap.createBitmap(temp1.getWidth(), temp1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(backgroundBitmap);
        // Alpha 30 of 255 makes the full-size background a faint copy of the blur.
        paint.setAlpha(30);
        c.drawBitmap(temp1, 0, 0, paint);
        // The blur is recycled only after both bitmaps have been drawn from it, so this must stay
        // last.
        temp1.recycle();
    }

    private Bitmap backgroundBitmap;

    private StickerSettingView stickerSettingView;
    private StickerSettingTopView stickerTopView;

    @Override
    public void showStickerSettings() {
        // The stubs are inflated only on the first call. Later calls reuse the inflated views,
        // since a ViewStub can be inflated only once.
        if (stickerSettingView == null) {
            stickerSettingView = (StickerSettingView) ((ViewStub) findViewById(R.id.sticker_setting_stub)).inflate();
            stickerSettingView.setEditStickerView(stickerContainer);
            stickerSettingView.setStickerSettingListener(new StickerSettingView.StickerSettingListener() {
                @Override
                public void onSettingsClosed() {
                    settingsContent.setVisibility(View.VISIBLE);
                }
            });
            stickerTopView = (StickerSettingTopView) ((ViewStub) findViewById(R.id.sticker_setting_stub_top)).inflate();
            stickerSettingView.setTopView(stickerTopView);
        }
        if (stickerSettingView.getVisibility() != View.VISIBLE) {
            stickerSettingView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps settingsContent's layout space while the sticker settings cover it,
            // and onSettingsClosed makes it visible again.
            settingsContent.setVisibility(View.INVISIBLE);
        }
    }

    private Animation fadeAnimation;

    private View contentView2;
    private LinearLayout bottomBarMagazine;
    private Bitmap resultBitmap;

    private GPUImageFilter createBlendFilter(int outWidth, int outHeight) {
        // The watermark is drawn on a transparent bitmap of the output size, which the normal
        // blend filter uses as its overlay.
        Bitmap generateWatermark = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(generateWatermark);
        WatermarkLayoutUtil.drawWatermark(AppContext.getContext(), canvas, watermark);
        GPUImageNormalBlendFilter gpuImageNormalBlendFilter = new GPUImageNormalBlendFilter();
        gpuImageNormalBlendFilter.setBitmap(generateWatermark);
        return gpuImageNormalBlendFilter;
    }

    /**
     * Selecting an item in one container deselects the items of the other.
     */
    private void bindItemListeners() {
        if (overlayContainer != null) {
            overlayContainer.setItemSelectedListener(new ContainerView.ItemSelectedListener() {
                @Override
                public void onItemSelected() {
                    if (stickerContainer != null) {
                        stickerContainer.deselectAll();
                    }
                }
            });
        }

        if (stickerContainer != null) {
            stickerContainer.setItemSelectedListener(new ContainerView.ItemSelectedListener() {
                @Override
                public void onItemSelected() {
                    if (overlayContainer != null) {
                        overlayContainer.deselectAll();
                    }
                }
            });
        }
    }

    private ArrayList<String> imagePaths;

    @Override
    public void finish() {
        super.finish();
        // After finishWithResult has handed the work to the loader, its callback is left in place.
        // Otherwise the callback is cleared on finish.
        if (!handedOff) {
            if (dataLoader != null) {
                dataLoader.setCallback(null);
            }
        }
    }

    private void deleteTempFiles() {
        // This deletes every temp file recorded by exportBeanVideo and transcodeBeans. The list
        // itself is kept.
        if (imagePaths != null && imagePaths.size() > 0) {
            for (String path : imagePaths) {
                FileUtils.deleteFile(new File(path));
            }
        }
    }

    /**
     * Writes the bean's video into a temporary mp4 file and points the bean at it.
     */
    private void exportBeanVideo(BitmapBean bean) {
        String cacheDirectory = FileUtils.getCacheDirectory(AppContext.getContext(), "cltmp");
        // The file name comes from the current time in milliseconds.
        String saveFile = cacheDirectory + File.separator + System.currentTimeMillis() + ".mp4";
        if (this.imagePaths == null) {
            this.imagePaths = new ArrayList<String>();
        }
        // The path is recorded before transcoding, so deleteTempFiles covers it.
        imagePaths.add(saveFile);
        VideoComposer.transcode(bean.path, saveFile, 0, 30);
        // The bean is pointed at the new file only after transcode returns, and is then registered
        // again.
        bean.path = saveFile;
        BeanRegistry.register(bean);
    }

    private int layoutMode = 0;

    private void exitCollage() {
        // Analytics are recorded and the session ended before finish().
        DataLoader.record("exit", "where", "collage");
        reportCancel();
        SessionTracker.endSession();
        finish();
    }

    private boolean handedOff;

    private void finishWithResult(final DelayedTask task) {
        if (dataLoader != null) {
            // handedOff is set before loading so that finish() leaves the loader's callback in
            // place.
            handedOff = true;
            dataLoader.setState(2);
            dataLoader.load(task, "collage");
        } else if (task != null) {
            task.run();
        }
    }

    private boolean isFromCamera;

    /**
     * Copies videos whose path contains a space into temporary files.
     */
    private void transcodeBeans(ArrayList<BitmapBean> beans) {
        if (beans == null || beans.size() == 0) {
            return;
        }
        // Paths without a space stay unchanged. A failed copy also leaves the bean on its original
        // path, and nothing is recorded for it.
        for (BitmapBean bitmapBean : beans) {
            String path = bitmapBean.path;
            if (!TextUtils.isEmpty(path) && path.contains(" ")) {
                String cacheDirectory = FileUtils.getCacheDirectory(AppContext.getContext(), "cltmp");
                String copyDest = cacheDirectory + File.separator + System.currentTimeMillis() + ".mp4";
                try {
                    FileUtils.copyFile(path, copyDest, true);
                } catch (Exception e) {
                    continue;
                }
                // Copies are recorded in imagePaths so deleteTempFiles removes them.
                if (imagePaths == null) {
                    imagePaths = new ArrayList<String>();
                }
                imagePaths.add(copyDest);
                bitmapBean.path = copyDest;
                BeanRegistry.register(bitmapBean);
            }
        }
    }

    private void reportSaveEvent() {
        if (isFromTemplate()) {
            if (isFromCamera)
                Analytics.logEvent("save_entrance", "template");
            else
                Analytics.logEvent("save_entrance", "camera");
            String saveStatus = buildSaveTag();
            Analytics.logEvent("savetemplate", saveStatus);
        } else {
            // layoutMode 1 logs "template", 2 logs "freestyle", and 0 or any other value logs
            // "layout".
            String mode = "layout";
            if (layoutMode == 1)
                mode = "template";
            else if (layoutMode == 2)
                mode = "freestyle";
            Analytics.logEventWithKey("save", mode);
        }
        StatusInfo status = AppApplication.getInstance().getStatus();
        if (status != null) {
            // Only status modes 5 and 4 get a package name here. Mode 5 uses the current magazine
            // package and mode 4 the selected background category.
            if (status.mode == 5) {
                String key = getMagazineBar().getCurrentMagazinePkgName();
                status.setPackageName(key);
            } else if (status.mode == 4) {
                String key = getBackgroundBarView().getSelectedBackgroundCategoryName();
                status.setPackageName(key);
            }
        }
    }

    private String buildSaveTag() {
        // Tags are appended in fixed order with a leading underscore, e.g. stickers plus watermark
        // gives "_sticker_watermark". With nothing set the result is "".
        StringBuffer targetString = new StringBuffer();
        if (stickerContainer != null && stickerContainer.hasStickers()) {
            targetString.append("_sticker");
        }
        if (stickerContainer != null && stickerContainer.hasText()) {
            targetString.append("_text");
        }
        if (isFilterEditing) {
            targetString.append("_filter");
        }
        if (graffitiView.hasContent()) {
            targetString.append("_doodle");
        }
        if (watermarkEnabled) {
            targetString.append("_watermark");
        }
        if (hasVideoBean()) {
            targetString.append("_hasVideo");
        }
        return targetString.toString();
    }

    public void reportCancel() {
        if (isFromTemplate()) {
            if (isFromCamera)
                Analytics.logEvent("cancel", "template");
            else
                Analytics.logEvent("cancel", "camera");
        } else {
            Analytics.logEventWithKey("cancel", "cancel");
        }
    }

    /**
     * Searches the children of type-2 child modules of store module "401" for a param that parses
     * to the given int.
     */
    private boolean isStoreParamPresent(int param) {
        StoreOnlineBean module = StoreModuleHelper.getInstance().getModule("401");
        if (module != null) {
            ArrayList<StoreOnlineBean> childModules = module.getChildModules();
            if (childModules != null && childModules.size() > 0) {
                for (StoreOnlineBean model : childModules) {
                    int type = model.getType();
                    if (type == 2) {
                        ArrayList<StoreOnlineBean> childList = model.getChildModules();
                        for (StoreOnlineBean child : childList) {
                            if (!TextUtils.isEmpty(child.getParam())) {
                                try {
                                    int value = Integer.valueOf(child.getParam());
                                    if (value == param) {
                                        return true;
                                    }
                                } catch (Exception e) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Holds the activity weakly so the provider does not keep it alive. It returns null once the
     * activity is collected or finishing.
     */
    static class ActivityBitmapProvider implements BitmapSourceFilter.BitmapProvider {

        private WeakReference<CollageActivity> activityRef;

        public ActivityBitmapProvider(CollageActivity activity) {
            activityRef = new WeakReference<CollageActivity>(activity);
        }

        @Override
        public Bitmap getBitmap(long position) {
            CollageActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (activity.layoutMode == 0) {
                    return activity.collageLayout.getBitmap(position);
                } else {
                    return activity.magazineLayout.getBitmap(position);
                }
            }
            return null;
        }
    }

    /**
     * Renders the current layout at output size. Unlike ActivityBitmapProvider, this checks only
     * that the activity still exists, not whether it is finishing.
     */
    static class SnapshotBitmapProvider implements BitmapSourceFilter.BitmapProvider {

        private WeakReference<CollageActivity> activityRef;

        public SnapshotBitmapProvider(CollageActivity activity) {
            activityRef = new WeakReference<CollageActivity>(activity);
        }

        @Override
        public Bitmap getBitmap(long position) {
            CollageActivity activity = activityRef.get();
            Bitmap bitmap = null;
            if (activity != null) {
                Rect rect;
                RectF rectF;
                if (activity.layoutMode == 0) {
                    rect = activity.collageLayout.getOutputSize();
                    rectF = activity.collageLayout.getAllChildRect();
                } else {
                    rect = activity.magazineLayout.getOutputSize(true);
                    rectF = activity.magazineLayout.getAllChildRect();
                }
                // Scale is output width over the width spanned by the child views, e.g. 1080 px
                // output over 540 px of children draws elements at 2x.
                bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Draw order sets stacking: magazine content, then the overlay in magazine mode
                // when needed, then graffiti, with stickers on top.
                if (activity.layoutMode == 1) {
                    activity.magazineLayout.drawContent(canvas, bitmap);
                }
                if (activity.layoutMode == 1 && activity.magazineLayout.needsOverlay()) {
                    activity.overlayContainer.drawElements(canvas, (float) bitmap.getWidth() / rectF.width(), (int) position);
                }
                activity.graffitiView.drawTo(canvas, (float) bitmap.getWidth() / rectF.width());
                activity.stickerContainer.drawElements(canvas, (float) bitmap.getWidth() / rectF.width(), (int) position);
            }
            return bitmap;
        }
    }
}
