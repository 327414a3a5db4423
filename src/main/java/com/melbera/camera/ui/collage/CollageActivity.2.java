package com.melbera.camera.ui.collage;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.ox.av.encoder.listener.ExportCallback;
import com.ox.component.AppContext;
import com.ox.graffiti.GraffitoView;
import com.ox.media.MediaItem;
import com.ox.media.VideoComposer;
import com.melbera.camera.image.collage.templet.PuzzleTempletRegistry;
import com.melbera.camera.image.collage.templet.SimpleTempletRegistry;
import com.melbera.camera.image.collage.templet.Templet;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.ui.SavingVideoAnimationView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.image.watermark.WatermarkHelper;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.BitmapModule;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.GifVideoEncoder;
import com.melbera.camera.util.media.MediaFileUtils;
import com.melbera.camera.util.FileUtils;
import com.melbera.camera.util.WatermarkLayoutUtil;
import com.melbera.camera.widget.BottomInsideBarView;
import com.melbera.camera.widget.TextureVideoView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CollageActivity extends MediaEditBaseActivity implements View.OnClickListener, CollageRelativeLayout.OnChildClickListener,
        CollageRelativeLayout.OnChildChangeListener, BitmapSourceFilter.BitmapProvider, CollageEditListener,
        CanvasEditEmojiView.EmojiListener, ContainerView.ContainerListener, TextureVideoView.VideoListener {

    private View frameLayout;
    private View bottomBar;

    private ToggleButton templateToggle, frameToggle, backgroundToggle;
    private TextView confirmTextView;

    private CollageRelativeLayout collageLayout;
    private MagazineCollageRelativeLayout magazineLayout;

    private ContainerView stickerContainer;
    private GraffitoView graffitiView;

    private TempletBarView templetBar;
    private View hideView;
    private BottomInsideBarView bottomBar3;


    private int imageCount;
    private int layoutMode = 0; // 0：拼图布局，其他：杂志布局
    private WatermarkHelper watermark;

    public ArrayList<Bitmap> bitmapList;
    private SavingVideoAnimationView savingAnimationView;
    private boolean isLooping = true;
    private TextView hintText;

    private boolean autoSwitchEnabled = true;
    private boolean watermarkEnabled = true;

    private LinearLayout magazineBar;
    private LinearLayout bottomLayout2;
    private ArrayList<BitmapBean> beanList;
    private Map<BitmapBean, Bitmap> originalBitmaps;
    private Map<BitmapBean, Bitmap> cachedBitmaps2;


    // 按当前布局逐帧提供画面，弱引用避免持有已结束的界面
    static class ActivityBitmapProvider implements BitmapSourceFilter.BitmapProvider{

        private WeakReference<CollageActivity> activityRef;

        public ActivityBitmapProvider(CollageActivity activity) {
            this.activityRef = new WeakReference<CollageActivity>(activity);
        }

        @Override
        public Bitmap getBitmap(long timestamp) {
            CollageActivity mainActivity = activityRef.get();
            // Returning null once the activity is gone or finishing lets the encoder stop reading
            // views of a closed screen. The weak reference keeps a running export from holding the
            // activity.
            if(mainActivity == null || mainActivity.isFinishing()) return null;
            // Mode 0 reads frames from the collage layout and any other mode reads from the
            // magazine layout, the same split every export step uses.
            if(mainActivity.layoutMode == 0) return mainActivity.collageLayout.getBitmap(timestamp);
            return mainActivity.magazineLayout.getBitmap(timestamp);
        }
    }

    /**
     * Encodes the layout animation to a temporary mp4, then composes it with the media items and a
     * still overlay of graffiti, stickers and watermark into the file saved to the gallery.
     */
    private Runnable exportVideoTask = new Runnable() {
        @Override
        public void run() {

            try {
                // The millisecond timestamp gives each export its own temporary file name.
                File dstFile = new File(FileUtils.getVideoDir() + File.separator +
                        System.currentTimeMillis() + ".mp4");
                dstFile.createNewFile();

                long gifDuration;
                Rect rect;
                float bgColor;
                if(layoutMode == 0){
                    gifDuration = collageLayout.getGifDuration();
                    rect = collageLayout.getOutputSize();
                    bgColor = collageLayout.getGifBgFrame();

                }else{
                    gifDuration = magazineLayout.getGifDuration();
                    rect = magazineLayout.getOutputSize(true);
                    bgColor = magazineLayout.getGifBgFrame();
                }

                final int width = rect.width();
                final int height = rect.height();

                // The encode length is the longer of getTotalDuration and the layout's GIF
                // duration, so neither part is cut short. For example, 3000 of items and a 2000
                // GIF encode for 3000.
                final long total1 = Math.max(getTotalDuration(), gifDuration);
                // Moves the saving animation to 50 across the encode length. The compose step
                // later moves it to 90, and the gallery save sets 100.
                savingAnimationView.animateTo(50, total1);
                final BitmapSourceFilter filter = new BitmapSourceFilter(new ActivityBitmapProvider(CollageActivity.this));
                // The filter is told not to recycle what the provider returns, since those bitmaps
                // come from the live layouts.
                filter.setNeedRecycle(false);
                // Copied into a final local so the callback can read it.
                final long finalGifDuration = gifDuration;
                GifVideoEncoder.encode(dstFile, filter, rect.width(), rect.height(), bgColor, (int)total1, new ExportCallback() {
                    @Override
                    public void onFinished() {
                        // The encoder finished without a file. Failure is reported only when
                        // deleteTempFile(null) returns true.
                        boolean failed = deleteTempFile(null);
                        if(failed){
                            onSaveFailed();
                            Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, width, height);
                        }
                    }

                    @Override
                    public void onFinished(File videoFile) {
                        // The export continues only when deleteTempFile returns true. A true
                        // result from isVideoValid then counts as failure, and the temporary
                        // encode is deleted.
                        boolean failed = deleteTempFile(videoFile.getAbsolutePath());
                        if(failed){
                            boolean gifFailed = FileUtils.isVideoValid(videoFile.getAbsolutePath());
                            if(gifFailed){
                                FileUtils.deleteFile(videoFile.getAbsolutePath());
                                onSaveFailed();
                                Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, width, height);

                            }else {
                                MediaItem gifItem = new MediaItem();
                                gifItem.path = videoFile.getAbsolutePath();
                                gifItem.duration = (int) Math.max(getTotalDuration(), finalGifDuration);


                                // The overlay bitmap is always sized from the collage layout's
                                // output size, in magazine mode too.
                                Rect sourceSize = collageLayout.getOutputSize();
                                Bitmap child = Bitmap.createBitmap(sourceSize.width(), sourceSize.height(), Bitmap.Config.ARGB_8888);
                                Canvas childCanvas = new Canvas(child);

                                // This rect shadows the outer encode rect. It holds the bounds of
                                // all children and serves as the scale divisor below.
                                RectF rect = null;
                                ArrayList<MediaItem> items = null;
                                if(layoutMode == 0){
                                    rect = collageLayout.getAllChildRect();
                                    items = collageLayout.getMediaItems();
                                }else{
                                    rect = magazineLayout.getAllChildRect();
                                    items = magazineLayout.getItems();
                                    magazineLayout.drawFrame(childCanvas, child);
                                }

                                // Graffiti and stickers are scaled by overlay width over the
                                // children's width. For example, a 1080 px overlay over 540 px of
                                // children draws at 2.0.
                                graffitiView.drawTo(childCanvas, child.getWidth() / rect.width());
                                // Stickers are drawn after graffiti so they sit on top, and the
                                // watermark is drawn last over both.
                                stickerContainer.draw(childCanvas, child.getWidth() / rect.width(), 0);
                                if (watermarkEnabled)
                                    WatermarkLayoutUtil.draw(AppContext.getContext(), childCanvas, watermark);
                                // The watermark helper is released whether or not it was drawn, so
                                // each export uses it once.
                                watermark.release();
                                savingAnimationView.animateTo(90, total1);
                                File file = MediaFileUtils.createMediaFile(AppContext.getContext(), 3, false);
                                // Composition runs only while bitmapList holds bitmaps. Otherwise
                                // the temporary encode is deleted and nothing is saved.
                                if(bitmapList != null && bitmapList.size() > 0) {
                                    VideoComposer.compose(gifItem,
                                            child, isLooping, items, file.getAbsolutePath());
                                    if (videoFile.exists()) videoFile.delete();

                                    failed = deleteTempFile(file.getAbsolutePath());

                                    if(failed && bitmapList != null && bitmapList.size() > 0){
                                        failed = FileUtils.isVideoValid(file.getAbsolutePath());
                                        Analytics.logEvent(CollageActivity.class.getSimpleName() + "_ffmpeg", !failed, sourceSize.width(), sourceSize.height());

                                        if(failed){
                                            FileUtils.deleteFile(videoFile.getAbsolutePath());
                                            onSaveFailed();
                                        }else{
                                            savingAnimationView.setProgress(100);
                                            // Scanning the composed file into the gallery yields
                                            // the uri that scheduleSave needs.
                                            MediaFileUtils.saveToGallery(CollageActivity.this, file, null, new MediaFileUtils.MediaScanCallback() {
                                                @Override
                                                public void onScanCompleted(String path, Uri uri, int type) {
                                                    scheduleSave(uri, path, 4);
                                                }
                                            });
                                        }
                                    }
                                }else {
                                    if (videoFile.exists()) videoFile.delete();
                                }

                            }
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                onSaveFailed();
            }
        }
    };



    /**
     * Encodes the layout animation and composes it with the media items. It then re-encodes once
     * more with a snapshot layer and an optional watermark blend layer on top.
     */
    private Runnable exportGifTask = new Runnable() {
        @Override
        public void run() {
            try {
                long duration;
                float bgColor;
                Rect rect;
                ArrayList<MediaItem> infos;
                if(layoutMode == 0){
                    duration = collageLayout.getGifDuration();
                    bgColor = collageLayout.getGifBgFrame();
                    rect = collageLayout.getOutputSize();
                    infos = collageLayout.getMediaItems();

                }else{
                    duration = magazineLayout.getGifDuration();
                    bgColor = magazineLayout.getGifBgFrame();
                    rect = magazineLayout.getOutputSize(true);
                    infos = magazineLayout.getItems();
                }
                // With image beans the length comes from getTotalDuration; otherwise only the
                // layout's GIF duration is used.
                final long total = hasImageBean() ? getTotalDuration() : duration;
                savingAnimationView.animateTo(50, total);
                final File dstFile = new File(FileUtils.getVideoDir() + File.separator + System.currentTimeMillis() + ".mp4");
                dstFile.createNewFile();

                GifVideoEncoder.encode(dstFile, new BitmapSourceFilter(new ActivityBitmapProvider(CollageActivity.this)), rect.width(), rect.height(), bgColor, (int) total, new ExportCallback() {
                    @Override
                    public void onFinished() {
                        onSaveFailed();
                        Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, rect.width(), rect.height());
                    }

                    @Override
                    public void onFinished(File videoFile) {
                        // This is the path for the composed intermediate. The final output goes to
                        // a fresh file from createMediaFile.
                        final String path = FileUtils.getVideoDir() + File.separator + System.currentTimeMillis() + ".mp4";

                        MediaItem gifItem = new MediaItem();
                        gifItem.path = videoFile.getAbsolutePath();
                        gifItem.duration = hasImageBean() ? getTotalDuration() : (int)duration;

                        boolean failed = false;
                        if(bitmapList != null && bitmapList.size() > 0) {
                            failed = deleteTempFile(path);

                            if (failed) {
                                failed = FileUtils.isVideoValid(videoFile.getAbsolutePath());
                                if (failed) {
                                    FileUtils.deleteFile(videoFile.getAbsolutePath());
                                    onSaveFailed();
                                    Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", !failed, rect.width(), rect.height());
                                } else {
                                    // Composed without an overlay bitmap, because the snapshot and
                                    // watermark are added by the layer re-encode below.
                                    VideoComposer.compose(gifItem, null, isLooping, infos, path);
                                    if (videoFile.exists()) videoFile.delete();

                                    failed = deleteTempFile(path);
                                    if (failed && bitmapList != null && bitmapList.size() > 0) {
                                        failed = FileUtils.isVideoValid(path);
                                        if (failed) {
                                            FileUtils.deleteFile(videoFile.getAbsolutePath());
                                            Analytics.logEvent(CollageActivity.class.getSimpleName() + "_ffmpeg", !failed, rect.width(), rect.height());
                                            onSaveFailed();
                                        } else {
                                            File file = MediaFileUtils.createMediaFile(AppContext.getContext(), 3, false);
                                            // 再编码一次硬加水印
                                            int width = rect.width();
                                            int height = rect.height();

                                            // Layer order puts the snapshot first and the
                                            // watermark blend on top when enabled.
                                            List filters = new ArrayList<>();
                                            BitmapSourceFilter photoFilter = new BitmapSourceFilter(new SnapshotBitmapProvider(CollageActivity.this));

                                            photoFilter.setNeedRecycle(false);
                                            filters.add(photoFilter);
                                            if(watermarkEnabled) filters.add(createBlendFilter(width, height));
                                            // Released after the blend filter is built, whether or
                                            // not the watermark was enabled.
                                            watermark.release();
                                            savingAnimationView.animateTo(90, total);
                                            // Reads the composed intermediate at path and writes
                                            // the final media file.
                                            GifVideoEncoder.encodeWithLayers(new File(path), true, file, filters, new ExportCallback() {
                                                @Override
                                                public void onFinished() {
                                                    boolean failed = deleteTempFile(null);
                                                    if(failed){
                                                        onSaveFailed();
                                                        Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, width, height);
                                                    }
                                                }

                                                @Override
                                                public void onFinished(File videoFile) {
                                                    if (deleteTempFile(videoFile.getAbsolutePath())) {
                                                        boolean failed = FileUtils.isVideoValid(videoFile.getAbsolutePath());
                                                        Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", !failed, width, height);

                                                        if (failed) {
                                                            FileUtils.deleteFile(videoFile.getAbsolutePath());
                                                            onSaveFailed();
                                                        } else {
                                                            savingAnimationView.setProgress(100);
                                                            MediaFileUtils.saveToGallery(AppContext.getContext(), videoFile, null, new MediaFileUtils.MediaScanCallback() {
                                                                @Override
                                                                public void onScanCompleted(String path, Uri uri, int type) {
                                                                    scheduleSave(uri, path, 4);
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            });

                                        }
                                    }
                                }
                            }

                        }else {
                            if (videoFile.exists()) videoFile.delete();
                        }
                    }
                });


            } catch (IOException e) {
                e.printStackTrace();
                onSaveFailed();
            }
        }
    };

    private String eventPayload = "";
    private String gifTitle = "";

    private int gifAutoScrollPosition = -1;

    private int selectedTemplet = -1;

    private ContainerView.ContainerListener containerListener = new ContainerView.ContainerListener() {
        @Override
        public void onElementEdit(ContainerElement element, boolean selected) {
            // Focus is cleared after the element is handed to editing, so no selection remains
            // when editing returns.
            editElement((Object) element);
            stickerContainer.clearFocusedElement();
        }

        @Override
        public void onBlankClick() {
            stickerContainer.clearFocusedElement();
        }

        @Override
        public void onDragStart(ContainerElement element) {
            if (stickerContainer != null) {
                // Touch is disabled for the drag and restored in onDragEnd. The two callbacks must
                // stay paired or the container remains untouchable.
                stickerContainer.setTouchable(false);
            }
        }

        @Override
        public void onElementChanged() {
            refreshSaveState();
        }

        @Override
        public void onElementAdded() {}

        @Override
        public void onDragEnd() {
            if (stickerContainer != null) {
                stickerContainer.setTouchable(true);
            }
        }

        @Override
        public void onElementSelected(ContainerElement element) {}

        @Override
        public void onElementDeleted(int index, ContainerElement element) {
            refreshSaveState();
            // 删除图片后同步数据并按剩余数量重新选择模板
            if (element instanceof BitmapModule) {
                BitmapBean bean = ((BitmapModule) element).getBitmapBean();
                if (bean != null) {
                    // The index is read from beanList before the bean is removed, because
                    // bitmapList is kept parallel to beanList by position. The bounds check skips
                    // the bitmap removal when bitmapList is shorter than that index.
                    int indexOf = beanList.indexOf(bean);
                    if (indexOf >= 0 && indexOf < bitmapList.size()) {
                        bitmapList.remove(indexOf);
                    }
                    beanList.remove(bean);
                    originalBitmaps.remove(bean);
                    if (cachedBitmaps2 != null) {
                        cachedBitmaps2.remove(bean);
                    }
                    // imageCount follows the remaining beans and selects the template group below.
                    imageCount = beanList.size();
                    ArrayList<Templet> templets;
                    if (hasMediaBean()) {
                        // Templates are looked up by the remaining count. The registry must hold a
                        // non-empty list for every count reachable here, because the first entry
                        // is applied directly.
                        templets = PuzzleTempletRegistry.templets.get(imageCount);
                    } else {
                        templets = SimpleTempletRegistry.templets.get(imageCount);
                    }
                    collageLayout.setSourceBitmaps((Collection) originalBitmaps.values());
                    collageLayout.setSourceBitmapBeans(beanList);
                    collageLayout.setTemplet(templets.get(0));
                    templetBar.setData(templets);
                    getMagazineBar().refreshData(imageCount, hasMediaBean());
                    // The magazine layout receives the reduced bitmaps only when autoSwitchEnabled
                    // is false.
                    if (!autoSwitchEnabled) {
                        magazineLayout.updateSourceBitmaps(originalBitmaps);
                    }
                    // The preview is refreshed only after both layouts and the template bar are
                    // updated.
                    refreshPreview();
                }
            }
        }
    };
}
