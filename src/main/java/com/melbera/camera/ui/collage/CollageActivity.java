/*
 * Collage editor screen: onCreate decodes the picked beans on a background task, maps each bean to
 * its bitmap in originalBitmaps, and initViews then shows one of three layouts, chosen by
 * layoutMode (0 puzzle grid, 1 magazine template, 2 free style), with sticker, graffiti and
 * watermark layers drawn above it. Toolbar clicks go through onClick and selectToolbarItem, which
 * swap the bottom panels, while filter runs fill filteredBitmaps and hand them to whichever layout
 * is active when they finish. Saving picks a path from the content: still pictures are written by
 * AsyncTasks, animated content without video is encoded by exportGif on the thread pool, and video
 * collages post one of four runnables to saveHandler's background thread. Those runnables compose
 * or encode an mp4, test it, scan it into the media store and open the share screen through
 * scheduleSave. isBusy marks a save in progress and changes what deleteTempFile returns, what
 * onResume restarts and how the save-finish event is handled.
 */
package com.melbera.camera.ui.collage;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.airbnb.lottie.LottieAnimationView;
import com.melbera.camera.R;
import com.melbera.camera.app.AppApplication;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.controller.UseEffectInfo;
import com.melbera.camera.data.DataLoader;
import com.melbera.camera.db.BackgroundBean;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.db.FilterCategoryBean;
import com.melbera.camera.event.FilePairEvent;
import com.melbera.camera.event.PayloadEvent;
import com.melbera.camera.event.SaveVideoEvent;
import com.melbera.camera.event.SortCategoryEvent;
import com.melbera.camera.event.PackageStateEvent;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.image.collage.templet.PuzzleStateHolder;
import com.melbera.camera.image.collage.templet.PuzzleTempletRegistry;
import com.melbera.camera.image.collage.templet.Ratio;
import com.melbera.camera.image.collage.templet.SimpleTempletRegistry;
import com.melbera.camera.image.collage.templet.Templet;
import com.melbera.camera.image.emoji.EmojiLoadListener;
import com.melbera.camera.image.emoji.EmojiManager;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.model.EmojiBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.activity.ReturnTargetRegistry;
import com.melbera.camera.store.activity.StoreActivity;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.EffectFactory;
import com.melbera.camera.ui.SavingVideoAnimationView;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.collage.search.SearchImgListener;
import com.melbera.camera.ui.collage.search.SearchView;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.ui.image.FilterBarView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.edit.DoodleBarView;
import com.melbera.camera.ui.image.edit.EmojiBarView;
import com.melbera.camera.ui.image.edit.StickerSettingTopView;
import com.melbera.camera.ui.image.edit.StickerSettingView;
import com.melbera.camera.ui.image.edit.TextBarView;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.image.watermark.Watermark;
import com.melbera.camera.ui.image.watermark.WatermarkHelper;
import com.melbera.camera.ui.image.watermark.WatermarkLinearLayout;
import com.melbera.camera.ui.image.watermark.WatermarkSelectView;
import com.melbera.camera.ui.share.ShareActivity;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.BitmapModule;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.ui.stash.container.module.ImageStickerElement;
import com.melbera.camera.ui.stash.container.module.StickerTransferBean;
import com.melbera.camera.ui.stash.container.module.TextModule;
import com.melbera.camera.ui.stash.container.module.TextStickerElement;
import com.melbera.camera.ui.stash.edit.StickerView;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.umeng.SessionTracker;
import com.melbera.camera.umeng.StatusInfo;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.BeanRegistry;
import com.melbera.camera.util.BlurUtil;
import com.melbera.camera.util.FastBlur;
import com.melbera.camera.util.FileUtils;
import com.melbera.camera.util.GifVideoEncoder;
import com.melbera.camera.util.MediaInfoUtil;
import com.melbera.camera.util.ResourceManager;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.util.ViewRectUtil;
import com.melbera.camera.util.WatermarkLayoutUtil;
import com.melbera.camera.util.media.MediaFileUtils;
import com.melbera.camera.widget.BottomInsideBarView;
import com.melbera.camera.widget.CustomNumSeekBar;
import com.melbera.camera.widget.CustomNumSeekBarListener;
import com.melbera.camera.widget.TextureVideoView;
import com.ox.av.video.export.ExportCallback;
import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.ox.gpuimage.GPUImage;
import com.ox.gpuimage.GPUImageFilter;
import com.ox.gpuimage.GPUImageNormalBlendFilter;
import com.ox.graffiti.GraffitoView;
import com.ox.media.MediaItem;
import com.ox.media.VideoComposer;
import com.superpro.common.task.DelayedTask;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 拼图编辑页面
 * <p>
 * Editing screen holding three layouts, selected by layoutMode. Only one is visible at a time, and
 * rotate and flip changes are replayed on all three.
 * The save runnables compose the background, media items and overlays into a video, and
 * the video task also encodes a GIF from it.
 */
public class CollageActivity extends MediaEditBaseActivity implements
        View.OnClickListener,
        CollageRelativeLayout.BitmapExchangeListener,
        CollageRelativeLayout.OnOperationListener,
        BitmapSourceFilter.BitmapProvider,
        ActivityFrameProvider,
        CanvasEditEmojiView.EmojiListener,
        ContainerView.ContainerListener,
        TextureVideoView.MediaPlayerCallback {


    /**
     * Supplies the current frame of the active layout without keeping the activity alive.
     */
    static class ActivityBitmapProvider implements BitmapSourceFilter.BitmapProvider {
        private WeakReference<CollageActivity> activityRef;

        public ActivityBitmapProvider(CollageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Bitmap getBitmap(long timeStamp) {
            // Returns null once the activity is collected or finishing. layoutMode 0 renders
            // collageLayout at the given time; any other value renders magazineLayout, and no
            // graffiti, stickers or watermark are added here, so frames from this provider hold
            // the layout pictures alone.
            CollageActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (activity.layoutMode == 0) {
                    return activity.collageLayout.getBitmap(timeStamp);
                } else {
                    return activity.magazineLayout.renderCollage(timeStamp);
                }
            }
            return null;
        }
    }

    /**
     * Set by finishWithResult when the data loader takes over the post-save task; finish() then
     * leaves the loader's callback in place instead of clearing it.
     */
    private boolean handedOff;
    private TextView voiceOffText;
    /**
     * Blurred strip of the first layout render, drawn by createStickerBackground as the sticker
     * panel's backdrop; recycled in onDestroy.
     */
    private Bitmap stickerPanelBitmap;
    private TextView progressText;
    private View chooseTab;
    /**
     * Holds the single decoded bitmap when imageCount is 1. collageLayout is given this list
     * instead of bitmapList in that case, and confirmFilterEdit writes a single-picture filter
     * result into it rather than into bitmapList.
     */
    private ArrayList<Bitmap> singleSourceBitmaps;
    private View playPanel;
    /**
     * Faint blurred copy of the first layout render, drawn at alpha 30 and shown in iv_background;
     * recycled in onDestroy.
     */
    private Bitmap backgroundBitmap;
    private ImageView filterTabIcon;
    private Animation bottomInAnimation;
    private String menuName;
    private ImageView normalPuzzleIcon;
    private LinearLayout bottomMenuLayout;
    private ImageView frameIcon;
    private TextView saveText;
    /**
     * Filter that was current when the template edit panel opened (saveFilterState);
     * restoreFilterBitmaps selects it again when that edit is cancelled.
     */
    private FilterBean savedFilterBean;
    private View textTab;
    private ProgressBarView progressBarView;
    private SavingVideoAnimationView savingAnimationView;
    /**
     * Created lazily by applyFilter, applyFilterBean or the replacement decode and shared by all
     * of them; applyFilterIntensity synchronizes on it while it filters.
     */
    private GPUImage gpuImage;
    private ImageView filterIcon;
    /**
     * The dynamic element container: visible only in magazine mode, its content is drawn into
     * exported frames when magazineLayout.isContainerBusy() reports true.
     */
    private ContainerView overlayContainer;
    private FilterBarView filterBar;
    private FreeStyleContainerView freeStyleContainer;
    /**
     * Shown by showLoading and hidden by hideLoading; its touch listener in onCreate consumes
     * every event, so the editor underneath cannot be touched while it is up.
     */
    private View loadingCoverView;
    /**
     * Touch position where the current cell drag began; updateDrag moves the cover view by the
     * offset from this point and dragStartY.
     */
    private float dragStartX;
    private AlphaAnimation fadeOutAnimation;
    private TextView confirmText;
    private View closeLayout;
    private Handler handler;
    private View closeIcon;
    private ImageView stickerTabIcon;
    private ImageView videoModeIcon;
    private DoodleBarView doodleBar;
    private TextView stickerText;
    private ImageView magazineIcon;
    private ImageView graffitiTabIcon;
    private LinearLayout rotateLayout;
    public View editPanel;
    /**
     * Holds the most recent background load, either the initial decode or a replacement decode
     * from onActivityResult; onDestroy cancels whichever is stored.
     */
    private AsyncTask asyncTask;
    private TextView frameText;
    private TextView watermarkText;
    private ToggleButton templateToggle;
    /**
     * Last non-default filter set by applyFilter or applyFilterBean. applyFilterIntensity does
     * nothing while it is null, and a replacement picture is filtered with it before it is placed.
     */
    private GPUImageFilter currentFilter;
    private ProgressBar loadingProgress;
    private View stickerTab;
    private String menuId;
    /**
     * Started by hideFloatingPanel; toggleFloatingPanel strips its listeners before the show
     * animation starts so the two never move the toolbar at once, and onDestroy cancels it.
     */
    private ValueAnimator panelHideAnimator;
    private TextView templateText;
    private ImageView voiceOffIcon;
    private RelativeLayout contentLayout;
    private ImageView mirrorIcon;
    private MagazineCollageRelativeLayout magazineLayout;
    private float dragStartY;
    private LinearLayout mirrorLayout;
    private TextView backgroundText;
    private ImageView watermarkTabIcon;
    private TextBarView textBar;
    private TextView videoSoundText;
    /**
     * True while onElementChanging has started collageLayout's auto scroll; onTouchEnd stops the
     * scroll and clears it, so the scroll is started at most once per touch.
     */
    private boolean autoScrolling;
    private View progressLayout;
    private StickerSettingTopView stickerTopView;
    private ToggleButton frameToggle;
    /**
     * Read from IS_FROM_CAMERA. When true, the first bean's path is kept in firstImagePath and
     * that file is deleted in onDestroy; it also picks the analytics labels in reportSaveEvent and
     * reportCancel.
     */
    private boolean isFromCamera;
    private ImageView watermarkImage;
    private LinearLayout flipLayout;
    private ImageView textTabIcon;
    private View graffitiTab;
    private TextView durationText;
    private View mediaFrame;
    private ImageView rotateIcon;
    private ValueAnimator panelShowAnimator;
    private ImageView replaceIcon;
    private ImageView changeIcon;
    private StickerSettingView stickerSettingView;
    private ImageView frameNewFlag;
    private SearchView searchView;
    private TextView magazineText;
    private View timeTips;
    /**
     * Cache files written by transcodeBeans and exportBeanVideo; null until the first one is made,
     * and deleteTempFiles removes them all in onDestroy.
     */
    private ArrayList<String> tempVideoPaths;
    private TextView filterText;
    private TextView mirrorText;
    private EmojiManager emojiHelper;
    private TextView layoutTitleText;
    private TextView graffitiText;
    /**
     * Last bitmap loaded as a background from the gallery pick or the image search; written on a
     * background thread and read in the matching onPostExecute.
     */
    private Bitmap pickedBitmap;
    private LinearLayout backgroundLayout;
    private View watermarkTab;
    private View filterFrameLayout;
    private LinearLayout voiceOffLayout;
    private BitmapBean selectedBean;
    private ImageView backgroundIcon;
    /**
     * Floating copy of a dragged cell; the drag methods place it, move it, and hide or finish it.
     */
    private CollageCoverView coverView;
    private TextView cropText;
    private MagazineTempletBar magazineTempletBar;
    private BottomInsideBarView insideBottomBar;
    private CollageFilterBarView collageFilterBar;
    private Map<BitmapBean, Bitmap> cachedBitmapMap;
    /**
     * The last visible outsideBottomBar child hidden by toggleFloatingPanel; hideFloatingPanel
     * shows it again on the final animation frame.
     */
    private View lastChildView;
    private TextView doodleText;
    /**
     * Supplies the selected watermark and its bitmap; each save path calls release() on it after
     * drawing or blending the watermark.
     */
    private WatermarkHelper watermark;
    private GraffitoView graffitiView;
    private TextView videoTimeTip;
    private TextView changeText;
    private LinearLayout toolLayout;
    private View bottomBarView;
    /**
     * Started in onCreate and released in onDestroy; finishWithResult hands the post-save task to
     * it, and the exit dialog sets its result code.
     */
    private DataLoader dataLoader;
    /**
     * Number of pictures. initViews takes it from bitmapList and a free-style removal takes it
     * from beanList; it picks the template list and, at 1, the single-source path.
     */
    private int imageCount;
    /**
     * The watermark_layout frame that layoutWatermark sizes around the watermark; several callers
     * reposition the watermark only once this has been found.
     */
    private RelativeLayout boundRectView;
    private TextView emptyText;
    private EmojiBarView emojiBar;
    private TextView tipsText;
    private LinearLayout menuLayout;
    /**
     * Decoded bitmaps in beanList order, so index i belongs to beanList index i; swaps, removals
     * and replacements keep the two lists aligned. The video save tasks stop when it is null or
     * empty, as after onDestroy clears it.
     */
    public ArrayList<Bitmap> bitmapList;
    private String pageId;
    private Animation slideOutAnimation;
    private ImageView flipIcon;
    /**
     * Watermark selected when the template edit panel opened; restoreFilterBitmaps applies it
     * again on cancel.
     */
    private Watermark savedWatermark;
    private ToggleButton backgroundToggle;
    private LinearLayout tabLayout;
    private TempletBarView templetBar;
    private View normalPuzzleTab;
    /**
     * Id of the selected toolbar item, starting at template_btn. Several onClick branches and
     * event handlers compare against it to skip work when the same item is already selected.
     */
    private int currentButtonId = R.id.template_btn;
    /**
     * Global mute state toggled by video_sound_layout and applied to every CollageVideoView child
     * of the layout that is shown at that moment.
     */
    private boolean voiceMuted = false;
    /**
     * True until the magazine layout first receives originalBitmaps from the magazine tab; while
     * true, a free-style removal does not push the reduced map into the magazine layout.
     */
    private boolean magazineBitmapsPending = true;
    /**
     * True until the first switch to free-style mode, which hands originalBitmaps to
     * freeStyleContainer once and clears it.
     */
    private boolean freeStyleBitmapsPending = true;
    /**
     * Starts from watermark.isEnabled(); applyWatermark clears it for the none watermark and sets
     * it for any other. Every save path draws or blends the watermark only while it is true, and
     * buildSaveTag reports it.
     */
    private boolean watermarkEnabled = true;
    private String eventName = "";
    /**
     * Set when the whole-collage filter is confirmed and cleared when it is cancelled;
     * buildSaveTag adds "_filter" while it is true.
     */
    private boolean filterApplied = false;
    /**
     * Set when the corner or spacing progress of the puzzle layout is changed through
     * setRoundProgress or setDistanceProgress.
     */
    private boolean progressChanged = false;
    private String restoreCode = null;
    private String recoverCode = null;


    /**
     * Template bar callbacks for the puzzle layout: a template or ratio change is applied to
     * collageLayout and the current selection is dropped through refreshCurrentLayout.
     */
    private PuzzleStateHolder onTempletChangeListener = new PuzzleStateHolder() {
        @Override
        public void onTempletChanged(Templet templet) {
            collageLayout.setTemplet(templet);
            refreshCurrentLayout();
        }

        @Override
        public void onRatioChanged(Ratio.RATIO type) {
            // The ratio is pushed to the puzzle layout, the template bar and the free-style
            // container, so switching modes later keeps the same shape.
            collageLayout.setType(type);
            templetBar.setType(type);
            freeStyleContainer.setRatioType(type);
            refreshCurrentLayout();
            // The new ratio changes the puzzle's content rect on screen, so sticker and graffiti
            // bounds are read again from collageLayout.
            stickerContainer.setBoundRect(collageLayout.getContentRectOfScreen());
            graffitiView.setBoundRect(collageLayout.getContentRectOfScreen());
            if (boundRectView != null) {
                refreshWatermarkPosition();
            }
            if (layoutMode == 0 && hasMediaBean()) {
                RectF rectF = collageLayout.getContentRectOfScreen();
                // The time tip sits 10 dp below the top of the content; with content top at 300 px
                // and a density of 3 the top margin is 300 + 30 = 330 px.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoTimeTip.getLayoutParams();
                layoutParams.setMargins(0, (int) rectF.top + DensityUtils.dp2px(getApplicationContext(), 10.0F), 0, 0);
            }
        }
    };
    /**
     * Magazine template bar callbacks: applying a piece, preparing a switch and reselecting a
     * dynamic element.
     */
    private MagazineTempletListener onPieceChangeListener = new MagazineTempletListener() {
        @Override
        public void onApply(Object piece, int dir, float magnitude) {
            magazineLayout.setMagazine(magnitude, dir, piece);
            // Bound rects and the time tip are read 200 ms after setMagazine. The layoutMode
            // check runs when the runnable fires, so a switch away from mode 1 within that window
            // skips the tip margin.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stickerContainer.setBoundRect(magazineLayout.getContentRectOfScreen());
                    graffitiView.setBoundRect(magazineLayout.getContentRectOfScreen());
                    overlayContainer.setBoundRect(magazineLayout.getContentRectOfScreen());
                    if (boundRectView != null) {
                        refreshWatermarkPosition();
                    }
                    if (layoutMode == 1 && hasMediaBean()) {
                        RectF rectF = magazineLayout.getContentRectOfScreen();
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoTimeTip.getLayoutParams();
                        layoutParams.setMargins(0, (int) rectF.top + DensityUtils.dp2px(getApplicationContext(), 10.0F), 0, 0);
                    }
                }
            }, 200L);
        }

        @Override
        public void onPreparing(boolean edit) {
            // With edit true the screen switches to magazine mode first. A visible watermark frame
            // is set to alpha 0; layoutWatermark fades it back in and sets alpha 1 the next time
            // it positions the frame.
            if (edit) {
                switchToMagazineMode();
            }
            if (boundRectView != null && boundRectView.getVisibility() == View.VISIBLE) {
                boundRectView.setAlpha(0);
            }
        }

        @Override
        public void onReselect(int position) {
            // Reloads the dynamic element at the chosen position in the magazine layout.
            magazineLayout.loadDynamicElement(position);
        }
    };

    private boolean exitPending = false;

    /**
     * Video save without text, stickers or animation: runs on saveHandler's thread, composes the
     * media items over the layout picture with one overlay bitmap, and on success opens the share
     * screen.
     */
    private Runnable saveImageTask = new Runnable() {
        @Override
        public void run() {

            ArrayList<MediaItem> beans;
            RectF outputSize;
            Bitmap bitmap;
            // In mode 0 the plain color background is reused when looping is on and every bean is
            // a video; otherwise the full collage render is the background. Every other mode is
            // taken from magazineLayout.
            if (layoutMode == 0) {
                if (isLooping && !hasNonVideoBean() && collageLayout.hasColorBackground()) {
                    bitmap = collageLayout.getCollageColorBg();
                } else {
                    bitmap = collageLayout.getCollageBitmap(false);
                }
                // The puzzle layout is frozen and the magazine layout paused before their media
                // items and child rect are read for the compose.
                collageLayout.freezeLayout();
                beans = collageLayout.getMediaItems();
                // The on-screen rect of all children; overlay layers are scaled by bitmap width
                // over its width, so a 1080 px bitmap over a 360 px rect draws at 3x.
                outputSize = collageLayout.getAllChildRect();
            } else {
                bitmap = magazineLayout.getCollageBitmap();
                magazineLayout.pauseAllMedia();
                beans = magazineLayout.buildMediaItems();
                outputSize = magazineLayout.getAllChildRect();
            }

            boolean isLoop = isLooping;
            final File videoFile = MediaFileUtils.createMediaFile(getApplicationContext(), MediaFileUtils.TYPE_VIDEO, false);

            // Overlay layers (magazine frame, graffiti, stickers, watermark) are drawn onto a separate bitmap
            final Bitmap overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas overlayCanvas = new Canvas(overlayBitmap);

            // The magazine cover goes in first, then graffiti, stickers and the watermark, so
            // later layers are drawn on top of earlier ones.
            if (layoutMode == 1) {
                magazineLayout.drawCover(overlayCanvas, overlayBitmap);
            }

            graffitiView.drawTo(overlayCanvas, overlayBitmap.getWidth() / outputSize.width());
            stickerContainer.drawOverlay(overlayCanvas, overlayBitmap.getWidth() / outputSize.width(), 0);
            if (watermarkEnabled) {
                WatermarkLayoutUtil.drawWatermark(AppContext.getContext(), overlayCanvas, watermark);
            }

            // Released whether or not the watermark was drawn.
            watermark.release();

            // With items of 2000 and 5000 ms this is 7000 when looping and 12000 otherwise.
            long totalDuration = computeTotalDuration(beans, isLoop);

            // The saving animation runs toward 90 percent over that duration; 100 is set only
            // after the composed file has passed the check below.
            savingAnimationView.animateTo(90, totalDuration);

            // Same test as the background choice above, plus layoutMode not 1; the last compose
            // argument is false only when the reused color background was chosen.
            if (isLooping && !hasNonVideoBean() && collageLayout.hasColorBackground() && layoutMode != 1) {
                VideoComposer.compose(bitmap, overlayBitmap, isLoop, beans, videoFile.getAbsolutePath(), false);
            } else {
                VideoComposer.compose(bitmap, overlayBitmap, isLoop, beans, videoFile.getAbsolutePath(), true);
            }

            // After onDestroy has cleared bitmapList the composed file is neither checked nor
            // scanned.
            if (bitmapList != null && bitmapList.size() > 0) {
                savingAnimationView.setProgress(100);

                // deleteTempFile returns true only while isBusy is set; once a save has been ended
                // it deletes the file and returns false, and the result is dropped.
                if (deleteTempFile(videoFile.getAbsolutePath())) {
                    // The result of isVideoInvalid is handled as a failure flag: true finalizes the
                    // file and reports onSaveFailed, false goes on to the media scan. Analytics
                    // records the inverse as success.
                    boolean isFailed = FileUtils.isVideoInvalid(videoFile.getAbsolutePath());
                    Rect outputRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Analytics.logEvent(CollageActivity.class.getSimpleName() + "_ffmpeg", !isFailed, outputRect.width(), outputRect.height());

                    if (isFailed) {

                        FileUtils.deleteFile(videoFile.getAbsolutePath());

                        onSaveFailed();

                    } else {
                        // The scanned file goes to the share screen through scheduleSave with
                        // action 4.
                        MediaFileUtils.scanFile(CollageActivity.this,
                                videoFile, null, new MediaFileUtils.MediaScanCallback() {
                                    @Override
                                    public void onScanCompleted(String filePath, Uri uri, int saveType) {
                                        scheduleSave(uri, filePath, 4);
                                    }
                                });
                    }
                }
            }
        }
    };

    private Runnable saveVideoTask = new Runnable() {
        @Override
        public void run() {

            // The composed video is written to a timestamped file in the video directory and is
            // the input of the GIF re-encode below.
            String videoPath = FileUtils.getVideoDir() + File.separator + System.currentTimeMillis() + ".mp4";
            Bitmap bgBitmap;
            ArrayList<MediaItem> mediaItemList;
            boolean drawFrameForGif = false;
            int gifWidth;
            int gifHeight;
            Rect outputRect;
            if (layoutMode == 0) { // 自由拼图模式
                if (isLooping && !hasNonVideoBean() && collageLayout.hasColorBackground()) { // 循环，且都是视频
                    bgBitmap = collageLayout.getCollageColorBg(); // 复用背景

                } else { // 不复用背景
                    bgBitmap = collageLayout.getCollageBitmap(false);
                    drawFrameForGif = true;
                }
                // The output rect gives the re-encode size; the same width and height are reported
                // to analytics from the callbacks.
                outputRect = collageLayout.getOutputSize();
                gifWidth = outputRect.width();
                gifHeight = outputRect.height();
                mediaItemList = collageLayout.getMediaItems();
            } else {  // 杂志模式
                bgBitmap = magazineLayout.getCollageBitmap();
                outputRect = magazineLayout.computeOutputRect(true);
                gifWidth = outputRect.width();
                gifHeight = outputRect.height();
                mediaItemList = magazineLayout.buildMediaItems();
                drawFrameForGif = true;
            }


            // Counted from the media items, so a looping save with items of 3000 and 4000 ms gives
            // 7000.
            long totalDuration = computeTotalDuration(mediaItemList, isLooping);

            // The first pass takes the animation to 50 percent; the re-encode takes it to 90 and
            // success sets 100.
            savingAnimationView.animateTo(50, totalDuration);

            // No overlay bitmap is passed here; graffiti, stickers and the watermark are added in
            // the re-encode through SnapshotBitmapProvider and the blend filter.
            VideoComposer.compose(bgBitmap, null, isLooping, mediaItemList, videoPath, drawFrameForGif);

            // Checks go on only while busy and while bitmapList still holds pictures.
            if (deleteTempFile(videoPath) && bitmapList != null
                    && bitmapList.size() > 0) {
                // Same flag convention as the image save: true from isVideoInvalid means the save
                // failed, and only in that case is the ffmpeg result reported to Analytics here.
                boolean isFailed = FileUtils.isVideoInvalid(videoPath);
                if (isFailed) { // 保存失败
                    Analytics.logEvent(CollageActivity.class.getSimpleName() + "_ffmpeg", !isFailed, outputRect.width(), outputRect.height());

                    FileUtils.deleteFile(videoPath);

                    onSaveFailed();

                } else { // 生成gif
                    File gifFile;
                    // Destination of the re-encode, created in the media directory.
                    gifFile = MediaFileUtils.createMediaFile(CollageActivity.this, MediaFileUtils.TYPE_VIDEO, false);

                    List<GPUImageFilter> filters = new ArrayList<>();
                    // For each position this provider draws the overlay layers, including stickers
                    // at that time, on a fresh transparent bitmap of the output size.
                    BitmapSourceFilter bitmapSourceFilter = new BitmapSourceFilter(new SnapshotBitmapProvider(CollageActivity.this));
                    bitmapSourceFilter.setNeedRecycle(false);

                    filters.add(bitmapSourceFilter);

                    // The blend filter carries the watermark at the GIF's output size, so it lines
                    // up with the frames.
                    if (watermarkEnabled) {
                        filters.add(createBlendFilter(gifWidth, gifHeight));
                    }
                    watermark.release();

                    savingAnimationView.animateTo(90, totalDuration);
                    // Copies that the callback below can capture
                    int w = gifWidth;
                    int h = gifHeight;
                    // The width and height copies let the callbacks report the size; the composed
                    // file at videoPath is the input.
                    GifVideoEncoder.encode(new File(videoPath), true, gifFile, filters, new ExportCallback() {

                        @Override
                        public void onFailed() {
                            // With a null path nothing is deleted; failure is reported only while
                            // the save is still marked busy.
                            if (deleteTempFile((String) null)) {

                                onSaveFailed();

                                Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, w, h);
                            }
                        }

                        @Override
                        public void onFinished(File videoFile) {
                            // A result arriving after the save stopped being busy is deleted
                            // without being reported.
                            if (deleteTempFile(videoFile.getAbsolutePath())) {

                                boolean isFailed = FileUtils.isVideoInvalid(videoFile.getAbsolutePath());

                                Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", !isFailed, w, h);

                                if (isFailed) {

                                    FileUtils.deleteFile(videoFile.getAbsolutePath());

                                    onSaveFailed();
                                } else {
                                    savingAnimationView.setProgress(100);

                                    MediaFileUtils.scanFile(CollageActivity.this,
                                            videoFile, null, new MediaFileUtils.MediaScanCallback() {
                                                @Override
                                                public void onScanCompleted(String filePath, Uri uri, int saveType) {
                                                    scheduleSave(uri, filePath, 4);

                                                }
                                            });
                                }
                            }

                        }
                    });
                }

            }

        }
    };

    private View frameTab;

    private TextView exitText;


    private LinearLayout editOperationLayout;


    private Runnable exportVideoTask = new Runnable() {
        @Override
        public void run() {

            try {
                // The first-pass file is created up front; an IOException from createNewFile ends
                // the task through onSaveFailed in the catch below.
                File dstFile = new File(FileUtils.getVideoDir() + File.separator +
                        System.currentTimeMillis() + ".mp4");
                dstFile.createNewFile();

                long gifDuration;
                Rect rect;
                float bgColor;
                // Duration, output rect and start frame come from the puzzle layout in mode 0 and
                // from the magazine layout in any other mode.
                if(layoutMode == 0){
                    gifDuration = collageLayout.getGifDuration();
                    rect = collageLayout.getOutputSize();
                    bgColor = collageLayout.getGifBgFrame();

                }else{
                    gifDuration = magazineLayout.getGifDuration();
                    rect = magazineLayout.computeOutputRect(true);
                    bgColor = magazineLayout.getGifBgFrame();
                }

                final int width = rect.width();
                final int height = rect.height();

                // The longer of the media total and the layout's GIF duration; 8000 ms of media
                // with a 3000 ms GIF gives 8000.
                final long encodeDuration = Math.max(getTotalDuration(), gifDuration);
                savingAnimationView.animateTo(50, encodeDuration);
                // The layout frames come from ActivityBitmapProvider, which returns the layout's
                // own render for each time without overlays.
                final BitmapSourceFilter filter = new BitmapSourceFilter(new ActivityBitmapProvider(CollageActivity.this));
                filter.setNeedRecycle(false);
                final long finalGifDuration = gifDuration;
                // First pass: the animated layout frames are encoded into dstFile at the output
                // size.
                GifVideoEncoder.encode(dstFile, filter, rect.width(), rect.height(), bgColor, (int)encodeDuration, new ExportCallback() {
                    @Override
                    public void onFailed() {
                        // Nothing is deleted for a null path; failure is reported only while the
                        // save is still busy.
                        boolean failed = deleteTempFile(null);
                        if(failed){
                            onSaveFailed();
                            Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, width, height);
                        }
                    }

                    @Override
                    public void onFinished(File videoFile) {
                        // The export continues only when deleteTempFile returns true. A true
                        // result from isVideoInvalid then counts as failure, and the temporary
                        // encode is deleted.
                        boolean failed = deleteTempFile(videoFile.getAbsolutePath());
                        if(failed){
                            boolean gifFailed = FileUtils.isVideoInvalid(videoFile.getAbsolutePath());
                            if(gifFailed){
                                FileUtils.deleteFile(videoFile.getAbsolutePath());
                                onSaveFailed();
                                Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, width, height);

                            }else {
                                // The first pass becomes a media item, so the second compose
                                // treats it as the base video.
                                MediaItem gifItem = new MediaItem();
                                gifItem.videoPath = videoFile.getAbsolutePath();
                                // Same length as the first pass, the larger of the media total and
                                // the GIF duration.
                                gifItem.videoDuration = (int) Math.max(getTotalDuration(), finalGifDuration);


                                // The overlay bitmap takes the encoded size of the layout shown,
                                // as the encode above does.
                                Rect sourceSize = layoutMode == 0 ? collageLayout.getOutputSize() : magazineLayout.computeOutputRect(true);
                                Bitmap overlayBitmap = Bitmap.createBitmap(sourceSize.width(), sourceSize.height(), Bitmap.Config.ARGB_8888);
                                Canvas overlayCanvas = new Canvas(overlayBitmap);

                                // This rect shadows the output rect above and holds the on-screen
                                // child rect used for scaling.
                                RectF rect = null;
                                ArrayList<MediaItem> items = null;
                                if(layoutMode == 0){
                                    rect = collageLayout.getAllChildRect();
                                    items = collageLayout.getMediaItems();
                                }else{
                                    rect = magazineLayout.getAllChildRect();
                                    items = magazineLayout.buildMediaItems();
                                    magazineLayout.drawCover(overlayCanvas, overlayBitmap);
                                }

                                // Overlays are scaled by overlay width over on-screen width, the
                                // same factor the image save uses.
                                graffitiView.drawTo(overlayCanvas, overlayBitmap.getWidth() / rect.width());
                                stickerContainer.drawOverlay(overlayCanvas, overlayBitmap.getWidth() / rect.width(), 0);
                                if (watermarkEnabled)
                                    WatermarkLayoutUtil.drawWatermark(AppContext.getContext(), overlayCanvas, watermark);
                                watermark.release();
                                savingAnimationView.animateTo(90, encodeDuration);
                                // Destination of the second pass, created in the media directory.
                                File file = MediaFileUtils.createMediaFile(AppContext.getContext(), MediaFileUtils.TYPE_VIDEO, false);
                                if(bitmapList != null && bitmapList.size() > 0) {
                                    // Second pass: the encoded layout, the overlay bitmap and the
                                    // media items are composed into the final file.
                                    VideoComposer.compose(gifItem,
                                            overlayBitmap, isLooping, items, file.getAbsolutePath());
                                    // The first-pass file is deleted once the second pass has been
                                    // written.
                                    if (videoFile.exists()) videoFile.delete();

                                    // Checks on the final file go on only while busy.
                                    failed = deleteTempFile(file.getAbsolutePath());

                                    if(failed && bitmapList != null && bitmapList.size() > 0){
                                        failed = FileUtils.isVideoInvalid(file.getAbsolutePath());
                                        Analytics.logEvent(CollageActivity.class.getSimpleName() + "_ffmpeg", !failed, sourceSize.width(), sourceSize.height());

                                        if(failed){
                                            FileUtils.deleteFile(file.getAbsolutePath());
                                            onSaveFailed();
                                        }else{
                                            savingAnimationView.setProgress(100);
                                            MediaFileUtils.scanFile(CollageActivity.this, file, null, new MediaFileUtils.MediaScanCallback() {
                                                @Override
                                                public void onScanCompleted(String path, Uri uri, int type) {
                                                    scheduleSave(uri, path, 4);
                                                }
                                            });
                                        }
                                    }
                                }else {
                                    // With bitmapList emptied by onDestroy, the first pass is
                                    // deleted and nothing more is done.
                                    if (videoFile.exists()) videoFile.delete();
                                }

                            }
                        }
                    }
                });
            } catch (IOException e) {
                // Covers createNewFile failing; the save ends through onSaveFailed.
                e.printStackTrace();
                onSaveFailed();
            }
        }
    };


    private Runnable exportGifTask = new Runnable() {
        @Override
        public void run() {
            try {
                long duration;
                float bgColor;
                Rect rect;
                ArrayList<MediaItem> infos;
                // Duration, start frame, output rect and media items are read from the active
                // layout, magazine for any mode other than 0.
                if(layoutMode == 0){
                    duration = collageLayout.getGifDuration();
                    bgColor = collageLayout.getGifBgFrame();
                    rect = collageLayout.getOutputSize();
                    infos = collageLayout.getMediaItems();

                }else{
                    duration = magazineLayout.getGifDuration();
                    bgColor = magazineLayout.getGifBgFrame();
                    rect = magazineLayout.computeOutputRect(true);
                    infos = magazineLayout.buildMediaItems();
                }
                // With GIF beans the length comes from getTotalDuration; otherwise only the
                // layout's GIF duration is used.
                final long total = hasGifBean() ? getTotalDuration() : duration;
                savingAnimationView.animateTo(50, total);
                // The first pass is written here; createNewFile failing lands in the catch at the
                // end.
                final File dstFile = new File(FileUtils.getVideoDir() + File.separator + System.currentTimeMillis() + ".mp4");
                dstFile.createNewFile();

                // As in exportVideoTask: the layout's frames are its live buffer, not to be recycled.
                BitmapSourceFilter layoutFilter = new BitmapSourceFilter(new ActivityBitmapProvider(CollageActivity.this));
                layoutFilter.setNeedRecycle(false);
                // First pass: the layout's own frames at the output size for the chosen total.
                GifVideoEncoder.encode(dstFile, layoutFilter, rect.width(), rect.height(), bgColor, (int) total, new ExportCallback() {
                    @Override
                    public void onFailed() {
                        // Unlike the other first-pass callbacks, this one reports failure without
                        // checking isBusy.
                        onSaveFailed();
                        Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, rect.width(), rect.height());
                    }

                    @Override
                    public void onFinished(File videoFile) {
                        // Destination of the compose pass, a second timestamped file in the video
                        // directory.
                        final String path = FileUtils.getVideoDir() + File.separator + System.currentTimeMillis() + ".mp4";

                        MediaItem gifItem = new MediaItem();
                        gifItem.videoPath = videoFile.getAbsolutePath();
                        // Same rule as the total: the bean total with GIF beans, else the layout's
                        // GIF duration.
                        gifItem.videoDuration = hasGifBean() ? getTotalDuration() : (int)duration;

                        boolean failed = false;
                        if(bitmapList != null && bitmapList.size() > 0) {
                            // Called before the compose writes to path: while busy nothing is
                            // deleted and true comes back; after the save ended the path is
                            // cleared and the result is dropped.
                            failed = deleteTempFile(path);

                            if (failed) {
                                failed = FileUtils.isVideoInvalid(videoFile.getAbsolutePath());
                                if (failed) {
                                    FileUtils.deleteFile(videoFile.getAbsolutePath());
                                    onSaveFailed();
                                    // Logged only on this failure branch, so the success flag sent
                                    // is false.
                                    Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", !failed, rect.width(), rect.height());
                                } else {
                                    // Compose pass: the first pass is the base, with no overlay
                                    // bitmap, plus the media items.
                                    VideoComposer.compose(gifItem, null, isLooping, infos, path);
                                    // The first pass is no longer needed once the compose has run.
                                    if (videoFile.exists()) videoFile.delete();

                                    failed = deleteTempFile(path);
                                    if (failed && bitmapList != null && bitmapList.size() > 0) {
                                        failed = FileUtils.isVideoInvalid(path);
                                        if (failed) {
                                            FileUtils.deleteFile(path);
                                            Analytics.logEvent(CollageActivity.class.getSimpleName() + "_ffmpeg", !failed, rect.width(), rect.height());
                                            onSaveFailed();
                                        } else {
                                            File file = MediaFileUtils.createMediaFile(AppContext.getContext(), MediaFileUtils.TYPE_VIDEO, false);
                                            // 再编码一次硬加水印
                                            int width = rect.width();
                                            int height = rect.height();

                                            List filters = new ArrayList<>();
                                            // Third pass: graffiti, stickers and, if enabled, the
                                            // watermark are added over the composed video through
                                            // the snapshot provider.
                                            BitmapSourceFilter photoFilter = new BitmapSourceFilter(new SnapshotBitmapProvider(CollageActivity.this));

                                            photoFilter.setNeedRecycle(false);
                                            filters.add(photoFilter);
                                            if(watermarkEnabled) filters.add(createBlendFilter(width, height));
                                            watermark.release();
                                            savingAnimationView.animateTo(90, total);
                                            // The composed file is the input and the media file
                                            // the output; the callbacks mirror the video task's
                                            // GIF callbacks.
                                            GifVideoEncoder.encode(new File(path), true, file, filters, new ExportCallback() {
                                                @Override
                                                public void onFailed() {
                                                    boolean failed = deleteTempFile(null);
                                                    if(failed){
                                                        onSaveFailed();
                                                        Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, width, height);
                                                    }
                                                }

                                                @Override
                                                public void onFinished(File videoFile) {
                                                    if (deleteTempFile(videoFile.getAbsolutePath())) {
                                                        boolean failed = FileUtils.isVideoInvalid(videoFile.getAbsolutePath());
                                                        Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", !failed, width, height);

                                                        if (failed) {
                                                            FileUtils.deleteFile(videoFile.getAbsolutePath());
                                                            onSaveFailed();
                                                        } else {
                                                            savingAnimationView.setProgress(100);
                                                            MediaFileUtils.scanFile(AppContext.getContext(), videoFile, null, new MediaFileUtils.MediaScanCallback() {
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
                            // With bitmapList emptied by onDestroy only the first pass is deleted.
                            if (videoFile.exists()) videoFile.delete();
                        }
                    }
                });


            } catch (IOException e) {
                // Covers createNewFile failing for the first-pass file.
                e.printStackTrace();
                onSaveFailed();
            }
        }
    };

    /**
     * Sticker package to preselect, from the intent or a PayloadEvent; the emoji loader callback
     * hands it to the emoji bar and resets it to an empty string.
     */
    private String pendingStickerPkgName = "";
    /**
     * Title from a PayloadEvent; a non-empty value makes the event's position a GIF scroll
     * position. Reset after the emoji bar receives it.
     */
    private String gifTitle = "";


    /**
     * Listener for the free-style container, whose elements are the pictures themselves.
     */
    private ContainerView.ContainerListener containerListener = new ContainerView.ContainerListener() {
        @Override
        public void onElementDragStart(ContainerElement element, boolean selected) {
            // Dragging a picture opens or toggles the floating toolbar for it and drops any
            // sticker selection, so one panel acts at a time.
            toggleFloatingPanel((Object) element);
            stickerContainer.deselectAll();
        }

        @Override
        public void onEmptyClick() {
            // A tap on empty space in the free-style container clears the sticker selection.
            stickerContainer.deselectAll();
        }

        @Override
        public void onElementPressed(ContainerElement element) {
            if (stickerContainer != null) {
                // Touch is disabled for the drag and restored in onTouchEnd. The two callbacks must
                // stay paired or the container remains untouchable.
                stickerContainer.setTouchable(false);
            }
        }

        @Override
        public void onElementChanging() {
            // Edits and removals here call refreshSaveState, defined outside this class.
            refreshSaveState();
        }

        @Override
        public void onContainerTouch() {}

        @Override
        public void onTouchEnd() {
            if (stickerContainer != null) {
                stickerContainer.setTouchable(true);
            }
        }

        @Override
        public void onElementSelected(ContainerElement element) {}

        @Override
        public void onElementRemoved(int index, ContainerElement element) {
            refreshSaveState();
            // 删除图片后同步数据并按剩余数量重新选择模板
            if (element instanceof BitmapModule) {
                BitmapBean bean = ((BitmapModule) element).getBitmapBean();
                if (bean != null) {
                    // The index is taken before the bean is removed, since bitmapList is aligned
                    // with beanList by position.
                    int indexOf = beanList.indexOf(bean);
                    if (indexOf >= 0 && indexOf < bitmapList.size()) {
                        bitmapList.remove(indexOf);
                    }
                    beanList.remove(bean);
                    originalBitmaps.remove(bean);
                    if (filteredBitmaps != null) {
                        filteredBitmaps.remove(bean);
                    }
                    imageCount = beanList.size();
                    ArrayList<Templet> templets;
                    // Templates for the new count; media beans use the puzzle registry and still
                    // pictures the simple one, and the first template is applied.
                    if (hasMediaBean()) {
                        templets = PuzzleTempletRegistry.templets.get(imageCount);
                    } else {
                        templets = SimpleTempletRegistry.templets.get(imageCount);
                    }
                    // The puzzle layout, template bar and magazine bar are all rebuilt for the
                    // reduced picture set.
                    collageLayout.setSourceBitmaps(originalBitmaps.values());
                    collageLayout.setSourceBitmapBeans(beanList);
                    collageLayout.setTemplet(templets.get(0));
                    templetBar.setData(templets);
                    getMagazineBar().refreshData(imageCount, hasMediaBean());
                    // The magazine layout receives the reduced bitmaps only when magazineBitmapsPending
                    // is false.
                    if (!magazineBitmapsPending) {
                        magazineLayout.resetFromMap(originalBitmaps);
                    }
                    refreshCurrentLayout();
                }
            }
        }
    };

	/**
	 * 相机页传过来的第一张图的路径
	 */
	private String firstImagePath = null;
	/**
	 * MODE_TEMPLATE when req_code is 108, else MODE_COLLAGE; isFromTemplate reads it.
	 */
	private int entranceMode = 0; // 入口模式，由 req_code 决定
	private static final int MODE_COLLAGE = 0;
	private static final int MODE_TEMPLATE = 1;
	
	/**
	 * Intent key of a FilterBean to apply at load; doInBackground filters the bitmaps with it and
	 * applyIntentExtras shows it in a hidden filter bar.
	 */
	public static final String IMAGE_FILTER_BEAN = "IMAGE_FILTER_BEAN";
	public static final String IMAGE_TMEPLATE_PKG_NAME = "IMAGE_TMEPLATE_PKG_NAME";
	public static final String IMAGE_BACKGROUND_CATEGORY_NAME = "IMAGE_BACKGROUND_CATEGORY_NAME";
	public static final String IMAGE_BACKGROUND_ITEM_NAME = "IMAGE_BACKGROUND_ITEM_NAME";
	/**
	 * Template package from the intent; in template mode the magazine bar selects it as the screen
	 * opens.
	 */
	private String pendingTempletName = "";

	private static final String EXTRA_MAIN_BTN_ENTRANCE = "EXTRA_MAIN_BTN_ENTRANCE";

	/**
	 * Background category from the intent; when set, initViews applies it and the magazine tab is
	 * not opened by default.
	 */
	private String backgroundCategoryName;
	private String backgroundItemName;
	

	// UI
	private RelativeLayout containerLayout;
	private View borderAdjustLayout;
	private TextView collageTitleText;
	
	
	// ImageBean
	private ArrayList<BitmapBean> beanList;
	
	/**
	 * Sticker list position to scroll to, -1 for none; set from a PayloadEvent and reset to -1
	 * once the emoji bar has it.
	 */
	private int stickerAutoScrollPosition = -1;
	
	/**
	 * Filter package and category from the intent; when both are set initViews posts them as a
	 * FilePairEvent to open the filter tab.
	 */
	private String pendingFilterPkgName = null;
	private String pendingFilterCategoryId = null;
	
	
	/**
	 * GIF list position to scroll to, -1 for none; handled like stickerAutoScrollPosition.
	 */
	private int gifAutoScrollPosition = -1;

	/**
	 * Records filter categories and used elements; openShareScreen builds the share effect from
	 * it.
	 */
	private UseEffectInfo effectInfo;


	/** Progress animation */
	private LottieAnimationView animatorView;

	/** 合成视频的后台线程 */
	private Handler saveHandler;

	private String mainBtnEntrance;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// The image loader is set up before any bean is decoded.
		ImageLoader.init();
		// The beans travel inside a nested bundle, both under the key "images", as the launch
		// methods store them.
		Bundle bundle = intent.getBundleExtra("images");
		if (bundle != null) {
			beanList = bundle.getParcelableArrayList("images");
		}

		// Only req_code 108 selects MODE_TEMPLATE; any other value, including a missing extra
		// (default 0), selects MODE_COLLAGE.
		if (getIntent().getIntExtra("req_code", 0) == 108) {
			entranceMode = MODE_TEMPLATE;
		} else {
			entranceMode = MODE_COLLAGE;
		}

		// Optional extras; any of them may be null, and later code tests them with
		// TextUtils.isEmpty.
		backgroundCategoryName = intent.getStringExtra(IMAGE_BACKGROUND_CATEGORY_NAME);
		backgroundItemName = intent.getStringExtra(IMAGE_BACKGROUND_ITEM_NAME);
		pendingTempletName = intent.getStringExtra(IMAGE_TMEPLATE_PKG_NAME);

		mainBtnEntrance = intent.getStringExtra(EXTRA_MAIN_BTN_ENTRANCE);
		isFromCamera = intent.getBooleanExtra("IS_FROM_CAMERA", false);

		pendingStickerPkgName = intent.getStringExtra("EXTRA_STICKER_PKN_NAME");
		pendingFilterPkgName = intent.getStringExtra("EXTRA_FILTER_PKN_NAME");
		pendingFilterCategoryId = intent.getStringExtra("EXTRA_FILTER_CATEGORY_ID");

		// Without beans the screen finishes at once and no view is set up.
		if (beanList != null && beanList.size() != 0) {
			if (isFromCamera) {
				// A camera capture's file is deleted again in onDestroy.
				firstImagePath = beanList.get(0).path;
			}

			if (isFromTemplate()) {
				// Template mode needs at least one magazine template for this many pictures;
				// otherwise the screen finishes before any layout is set.
				List templateList = ControllerManager.getInstance().getMagazineList(beanList.size(), false);
				if (templateList == null || templateList.size() == 0) {
					finish();
					return;
				}

				setContentView(R.layout.activity_collage_4template);
			} else {
				setContentView(R.layout.activity_collage);
				Analytics.logEvent("show", "show");
			}

			animatorView = findViewById(R.id.animator_view);
			loadingCoverView = findViewById(R.id.loading_cover);
			savingAnimationView = findViewById(R.id.saving_video_anim_view);
			// The loading cover consumes every touch so the editor cannot be used while it is
			// shown.
			loadingCoverView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			collageTitleText = findViewById(R.id.collage_title);
			saveText = findViewById(R.id.save);
			exitText = findViewById(R.id.exit);

			TextViewUtils.applyTypeface(collageTitleText);
			TextViewUtils.applyTypeface(saveText, exitText);

			handler = new Handler();

			// Initial load: transcodes odd paths, decodes the bitmaps and media info off the main
			// thread, then builds the views or finishes.
			asyncTask = new AsyncTask() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					showLoading();
				}

				@Override
				protected ArrayList<Bitmap> doInBackground(Object... params) {
					ArrayList<BitmapBean> list = (ArrayList<BitmapBean>) params[0];
					// Paths containing a space are replaced by cache copies before any decoding
					// reads them.
					transcodeBeans(list);

					//生成图片所在的Bitmap以及压缩图对象
					ArrayList<Bitmap> loadedBitmaps = ImageBeanUtil.loadBitmaps(list);

					// 视频判断
					for (BitmapBean bean : list) {
						if (bean.type == 4) {
							// One retry after a one-second pause; its result is not checked here,
							// since the width and height test below decides.
							if (!MediaInfoUtil.loadVideoInfo(bean)) {
								AppLogger.d("watcher_collage", "load video info failed, try again");
								try {
									Thread.sleep(1000);
									MediaInfoUtil.loadVideoInfo(bean);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// 视频转码
							if (bean.duration > 30 * 1000){
								// A clip longer than 30000 ms is transcoded into a cache file, and
								// exportBeanVideo points the bean at that copy.
								exportBeanVideo(bean);
							}
						} else if (bean.type == 1) {
							// Type 1 beans without a positive duration have their info loaded.
							if (bean.duration <= 0) {
								MediaInfoUtil.loadImageInfo(bean);
							}
						}

						if (bean.type == 4 && (bean.width == 0 || bean.height == 0)) {
							// 视频信息无效，放弃加载
							loadedBitmaps = null;
							break;
						}
					}

					// 带有滤镜参数时，先做一次滤镜处理
					Serializable serializable = getIntent().getSerializableExtra(IMAGE_FILTER_BEAN);
					if (serializable != null && serializable instanceof FilterBean) {
						// Applied only when every bean decoded; bitmapList is assigned first
						// because applyFilterBean reads it by index.
						if (loadedBitmaps != null && loadedBitmaps.size() == beanList.size()) {
							bitmapList = loadedBitmaps;
							applyFilterBean((FilterBean) serializable);
						}
					}

					// Null when a video bean lacks width or height, which makes onPostExecute
					// finish the screen.
					return loadedBitmaps;
				}

				// 图片所在的 Bitmap 加载完成
				@Override
				protected void onPostExecute(Object o) {
					ArrayList<Bitmap> result = (ArrayList<Bitmap>) o;
					super.onPostExecute(result);
					hideLoading();
					// A partial decode counts as a failure: the list must have one bitmap per
					// bean.
					if (result != null && result.size() == beanList.size()) {
						bitmapList = result;
						// 成功获取到图片所在的 Bitmap，映射起来 (in the picked order, which the
						// magazine layout's cells and swaps take from this map)
						originalBitmaps = new LinkedHashMap<>();
						for (int i = 0; i < beanList.size(); i++) {
							originalBitmaps.put(beanList.get(i), bitmapList.get(i));
						}

						// 赶快去初始化界面
						initViews();
					} else { //获取图片所在的 Bitmap 失败!
						// 图片都加载不成功，就不用进行后续操作了
						finish();
					}
				}
			};
			// The bean list is passed as params[0], which doInBackground casts back.
			asyncTask.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, beanList);
		} else {
			// 参数未传递
			finish();
			return;
		}

		// In template mode the title is set here as well as in initViews.
		if (isFromTemplate()) {
			collageTitleText.setText(R.string.entrance_template);
		}

		// When emoji data loads, any pending package, title and scroll positions are handed to the
		// emoji bar and then reset, so they apply once.
		emojiHelper = new EmojiManager(this);
		emojiHelper.setListener(new EmojiLoadListener() {
			@Override
			public void onLoaded() {
				if (emojiBar != null) {
					emojiBar.setSelectPkgName(pendingStickerPkgName);
					emojiBar.setGifTitle(gifTitle);
					emojiBar.setStickerAutoScrollPosition(stickerAutoScrollPosition);
					emojiBar.setGifAutoScrollPosition(gifAutoScrollPosition);
					stickerAutoScrollPosition = -1;
					gifAutoScrollPosition = -1;
					emojiBar.refreshStickers();
					emojiBar.refreshGifs();
					pendingStickerPkgName = "";
					gifTitle = "";
				}
			}
		});
		// Registered for sticker, filter, template and save events; unregistered in onDestroy.
		EventBus.getDefault().register(this);
		// While it lives, an applied store template or sticker returns to this editor.
		ReturnTargetRegistry.getInstance().register(this, StoreModuleManager.TYPE_TEMPLATE, StoreModuleManager.TYPE_STICKER);

		// Started for the whole screen life and released in onDestroy.
		dataLoader = new DataLoader();
		dataLoader.start();

		DataLoader.record("in", "where", "collage");

		// The first visit is recorded once in preferences.
		if (!AppPrefs.isHasUseCollage()) {
			AppPrefs.setHasUseCollage(true);
		}

		effectInfo = new UseEffectInfo();
		// saveHandler posts to this background thread, not to the UI thread.
		HandlerThread mergeVideoThread = new HandlerThread("MergeVideoThread");
		mergeVideoThread.start();
		// The HandlerThread's looper is quit in onDestroy.
		saveHandler = new Handler(mergeVideoThread.getLooper());
	}

	private void showSavingAnimation() {
		// The saving overlay starts at 1 percent; each save path then animates it toward 50, 90
		// and finally 100.
		savingAnimationView.setBackgroundColor(getResources().getColor(R.color.white_top_mask_color));
		savingAnimationView.show();
		savingAnimationView.setProgress(1);
	}

	private void hideSavingAnimation() {
		savingAnimationView.hide();
	}

	private void showProgressAnimation() {
		// Lottie animation shown with the loading cover and stopped when the cover is hidden.
		animatorView.setVisibility(View.VISIBLE);
		animatorView.playAnimation();
	}

	private void hideProgressAnimation() {
		animatorView.cancelAnimation();
		animatorView.setVisibility(View.GONE);
	}

    private TextView textTabText;
    private View backgroundTab;
    private LinearLayout filterLayout;
    public View toolbarView;
    private TextView rotateText;
    private TextView videoModeText;
    private LinearLayout replaceLayout;
    private Animation animation;
    private ImageView videoSoundIcon;
    private TextView flipText;
    private View topLayout;
    private View magazineTab;
    private View videoModeTab;
    private TextView graffitiTabText;
    private LinearLayout outsideBottomBar;
    private View videoSoundTab;
    private TextView stickerTabText;
    private TextView normalPuzzleText;
    private TextView replaceText;
    private LinearLayout changeLayout;


    /**
     * Cleared when initViews opens the magazine tab instead of the puzzle template tab.
     */
    private boolean normalPuzzleDefault = true;

    /**
     * A reset without shuffle clears the selection in both the puzzle and the magazine layout.
     */
    private CollageCoverListener collageCoverListener = new CollageCoverListener() {

        @Override
        public void onCollageReset(boolean shuffle) {

            if (!shuffle) {
                collageLayout.clearSelection();
                magazineLayout.resetTouchState();
            }
        }
    };


    /**
     * View initialization.
     */
    private void initViews() {

        topLayout = findViewById(R.id.rl_top_layout);
        contentLayout = findViewById(R.id.content);

        normalPuzzleTab = findViewById(R.id.normal_puzzle_layout);
        frameTab = findViewById(R.id.frame_layout);
        backgroundTab = findViewById(R.id.menu_background_layout);
        magazineTab = findViewById(R.id.magazine_puzzle_layout);

        stickerTab = findViewById(R.id.ll_collage_sticker);
        filterTab = findViewById(R.id.ll_collage_filter);
        textTab = findViewById(R.id.ll_collage_text);
        graffitiTab = findViewById(R.id.ll_collage_graffiti);

        videoModeTab = findViewById(R.id.video_mode_layout);
        videoSoundTab = findViewById(R.id.video_sound_layout);
        watermarkTab = findViewById(R.id.ll_collage_watermark);

        chooseTab = findViewById(R.id.choose_tab);
        bottomBarView = findViewById(R.id.bottom_tab);

        frameNewFlag = findViewById(R.id.frame_new_flag);

        editOperationLayout = findViewById(R.id.edit_operation_view);

        outsideBottomBar = findViewById(R.id.bottom_layout_outside);

        templetBar = findViewById(R.id.template_bar);

        containerLayout = findViewById(R.id.image_content);
        collageLayout = findViewById(R.id.collage_layout);
        magazineLayout = findViewById(R.id.magazine_layout);
        // Both layouts report playback, picture swaps and operations to this activity, so
        // onCompletion and onBitmapExchange serve either one.
        magazineLayout.setMediaPlayerCallback(this);
        magazineLayout.setOnBitmapExchangeListener(this);
        magazineLayout.setOnOperationListener(this);
        magazineLayout.setIsFromCamera(isFromCamera);

        collageLayout.setMediaPlayerCallback(this);
        collageLayout.setOnBitmapExchangeListener(this);
        collageLayout.setOnOperationListener(this);
        freeStyleContainer = findViewById(R.id.free_style_layout);
        // The free-style container reports to containerListener, not to the activity's own
        // container methods.
        freeStyleContainer.setContainerListener(containerListener);

        // Consumes every touch on the picture area; on ACTION_UP it refreshes the layout unless
        // both layouts report a selection.
        containerLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (!collageLayout.hasSelectedItem() || magazineLayout.getSelectBitmapBean() == null) {
                        refreshCurrentLayout();
                    }
                }

                return true;
            }
        });

        toolbarView = findViewById(R.id.pop_menu);
        closeLayout = findViewById(R.id.close_layout);

        ((TextView) findViewById(R.id.close_pop_menu_text)).setText(getString(R.string.back).toUpperCase());

        replaceLayout = findViewById(R.id.replace_layout);
        replaceIcon = findViewById(R.id.replace);
        replaceText = findViewById(R.id.replace_text);
        replaceText.setText(getString(R.string.replace).toUpperCase());
        rotateLayout = findViewById(R.id.rotate_layout);
        rotateIcon = findViewById(R.id.rotate);
        rotateText = findViewById(R.id.rotate_text);
        rotateText.setText(getString(R.string.image_edit_rotate).toUpperCase());
        mirrorLayout = findViewById(R.id.mirror_layout);
        mirrorIcon = findViewById(R.id.mirror);
        mirrorText = findViewById(R.id.mirror_text);
        mirrorText.setText(getString(R.string.image_edit_other_mirror).toUpperCase());
        filterLayout = findViewById(R.id.filter_layout);
        filterIcon = findViewById(R.id.filter);
        filterText = findViewById(R.id.filter_text);

        // The per-picture filter button stays hidden in the floating toolbar.
        filterLayout.setVisibility(View.GONE);

        changeLayout = findViewById(R.id.change_layout);
        changeIcon = findViewById(R.id.change);
        changeText = findViewById(R.id.change_text);
        changeText.setText(getString(R.string.change).toUpperCase());
        flipLayout = findViewById(R.id.flip_layout);
        flipIcon = findViewById(R.id.flip);
        flipText = findViewById(R.id.flip_text);
        flipText.setText(getString(R.string.flip).toUpperCase());

        voiceOffLayout = findViewById(R.id.voice_off_layout);
        voiceOffIcon = findViewById(R.id.voice_off);
        voiceOffText = findViewById(R.id.voice_off_text);
        voiceOffText.setText(getString(R.string.voice_off).toUpperCase());

        normalPuzzleIcon = findViewById(R.id.normal_puzzle_icon);
        frameIcon = findViewById(R.id.frame_icon);
        backgroundIcon = findViewById(R.id.menu_background_icon);
        magazineIcon = findViewById(R.id.magazine_puzzle_icon);

        stickerTabIcon = findViewById(R.id.iv_collage_sticker);
        filterTabIcon = findViewById(R.id.iv_collage_filter);
        textTabIcon = findViewById(R.id.iv_collage_text);
        graffitiTabIcon = findViewById(R.id.iv_collage_graffiti);

        videoModeIcon = findViewById(R.id.video_mode_icon);
        videoSoundIcon = findViewById(R.id.video_sound_icon);
        watermarkTabIcon = findViewById(R.id.iv_collage_watermark);

        templateToggle = findViewById(R.id.template_btn);
        frameToggle = findViewById(R.id.progress_btn);
        backgroundToggle = findViewById(R.id.background_btn);

        normalPuzzleText = findViewById(R.id.normal__puzzle_text);
        frameText = findViewById(R.id.frame_text);
        backgroundText = findViewById(R.id.menu_background_text);
        magazineText = findViewById(R.id.magazine_puzzle_text);

        stickerTabText = findViewById(R.id.tv_collage_sticker);
        filterText = findViewById(R.id.tv_collage_filter);
        textTabText = findViewById(R.id.tv_collage_text);
        graffitiTabText = findViewById(R.id.tv_collage_graffiti);

        videoModeText = findViewById(R.id.video_mode_text);
        videoSoundText = findViewById(R.id.video_sound_text);
        watermarkText = findViewById(R.id.tv_collage_watermark);

        TextViewUtils.applyTypeface(normalPuzzleText, frameText, backgroundText, magazineText, stickerTabText,
                filterText, textTabText, graffitiTabText, videoModeText, videoSoundText, watermarkText);

        normalPuzzleText.setText(R.string.collage_template);
        frameText.setText(R.string.collage_border);
        backgroundText.setText(R.string.entrance_freestyle);
        magazineText.setText(R.string.collage_magazine);
        stickerTabText.setText(R.string.image_edit_sticker);
        filterText.setText(R.string.image_edit_filter);
        textTabText.setText(R.string.image_preview_text);
        graffitiTabText.setText(R.string.image_edit_doodle);
        videoModeText.setText(R.string.collage_video_mode_playall);
        videoSoundText.setText(R.string.collage_video_sound);
        watermarkText.setText(R.string.watermark);
        // The sound and play-mode icons start as sound on and play all, matching voiceMuted false
        // and isLooping true.
        videoSoundIcon.setImageResource(R.drawable.icon_grid_voice_on);
        videoModeIcon.setImageResource(R.drawable.icon_grid_playall);

        progressLayout = findViewById(R.id.progress_layout);
        progressText = findViewById(R.id.progress_tv);

        TextViewUtils.applyTypeface(progressText);

        coverView = findViewById(R.id.collage_cover);
        loadingProgress = findViewById(R.id.loading_progress);

        // The cover view reports resets through collageCoverListener.
        coverView.setListener(collageCoverListener);

        normalPuzzleTab.setOnClickListener(this);
        frameTab.setOnClickListener(this);
        backgroundTab.setOnClickListener(this);
        magazineTab.setOnClickListener(this);

        stickerTab.setOnClickListener(this);
        filterTab.setOnClickListener(this);
        textTab.setOnClickListener(this);
        graffitiTab.setOnClickListener(this);

        templateToggle.setOnClickListener(this);
        frameToggle.setOnClickListener(this);
        backgroundToggle.setOnClickListener(this);
        videoModeTab.setOnClickListener(this);
        videoSoundTab.setOnClickListener(this);
        watermarkTab.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
        saveText.setOnClickListener(this);
        exitText.setOnClickListener(this);
        replaceLayout.setOnClickListener(this);
        rotateLayout.setOnClickListener(this);
        mirrorLayout.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        changeLayout.setOnClickListener(this);
        flipLayout.setOnClickListener(this);
        voiceOffLayout.setOnClickListener(this);

        // When the watermark changes, the frame is repositioned and the preview image reloaded.
        watermark = new WatermarkHelper(this);
        watermark.setListener(new WatermarkHelper.Callback() {

            @Override
            public void onWatermarkChanged() {
                refreshWatermarkPosition();
                watermarkImage.setImageBitmap(watermark.getWatermarkBitmap(watermark.getSelected()));
            }
        });

        // watermarkEnabled starts from the helper's state before the watermark views are set up.
        watermarkEnabled = watermark.isEnabled();
        initWatermark();

        stickerContainer = findViewById(R.id.collage_container_view);
        // The activity handles the sticker container's element and edit callbacks itself.
        stickerContainer.setContainerListener(this);
        stickerContainer.setStickerEditListener(this);

        overlayContainer = findViewById(R.id.dynamic_element_container);
        // The template element container only pairs press and touch end to turn sticker touches
        // off and on during its drags.
        overlayContainer.setContainerListener(new ContainerView.ContainerListener() {

            @Override
            public void onElementDragStart(ContainerElement element, boolean pressed) {

            }

            @Override
            public void onElementChanging() {

            }

            @Override
            public void onElementPressed(ContainerElement element) {

                if (stickerContainer != null) {
                    stickerContainer.setTouchable(false);
                }
            }

            @Override
            public void onContainerTouch() {

            }

            @Override
            public void onEmptyClick() {

            }

            @Override
            public void onTouchEnd() {

                if (stickerContainer != null) {
                    stickerContainer.setTouchable(true);
                }
            }

            @Override
            public void onElementSelected(ContainerElement element) {

            }

            @Override
            public void onElementRemoved(int type, ContainerElement element) {

            }
        });

        // Selecting in one container clears the other's selection.
        bindItemListeners();

        magazineLayout.setDynamicElementContainer(overlayContainer);

        // One-shot: the listener removes itself after the first layout, placing sticker bounds and
        // the time tip for the starting mode.
        containerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (layoutMode == 0) {
                    RectF rectF = collageLayout.getContentRectOfScreen();

                    stickerContainer.setBoundRect(rectF);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoTimeTip.getLayoutParams();

                    layoutParams.setMargins(0, (int) rectF.top + DensityUtils.dp2px(getApplicationContext(), 10.0F), 0, 0);

                    updateTimeTip();
                } else if (layoutMode == 1) {

                    // In magazine mode the rects are read 200 ms later, as in the other magazine
                    // paths.
                    ThreadPool.runDelayed(new Runnable() {
                        @Override
                        public void run() {

                            stickerContainer.setBoundRect(magazineLayout.getContentRectOfScreen());

                            overlayContainer.setBoundRect(magazineLayout.getContentRectOfScreen());

                            updateTimeTip();
                        }
                    }, 200L);
                }

                containerLayout.removeOnLayoutChangeListener(this);
            }
        });

        graffitiView = findViewById(R.id.graffiti_view);

        // bitmapList must already be filled here; its size picks the template list and decides
        // the single-image path.
        imageCount = bitmapList.size();

        // The new-feature marker shows until the first visit to the magazine tab clears the
        // preference.
        if (AppPrefs.isCollageNew()) {
            frameNewFlag.setVisibility(View.VISIBLE);
        } else {
            frameNewFlag.setVisibility(View.GONE);
        }
        // Filled only for a single picture; the puzzle layout then gets this list instead of
        // bitmapList.
        singleSourceBitmaps = new ArrayList<>();
        if (imageCount == 1) {
            singleSourceBitmaps.add(bitmapList.get(0));
        }

        // Template entrance: the puzzle, frame, background and magazine tabs are hidden and the
        // magazine layout is shown at once.
        if (isFromTemplate()) {

            layoutMode = 1;

            collageTitleText.setText(R.string.entrance_template);

            normalPuzzleTab.setVisibility(View.GONE);
            frameTab.setVisibility(View.GONE);
            backgroundTab.setVisibility(View.GONE);
            collageLayout.setVisibility(View.GONE);
            magazineLayout.setVisibility(View.VISIBLE);
            magazineTab.setVisibility(View.GONE);

            updateBarHighlight(R.id.magazine_puzzle_layout);
            applyThemeColors();

            // The magazine layout gets beans and bitmaps directly, and the bar selects the package
            // from the intent.
            magazineLayout.setBeansAndBitmaps(beanList, bitmapList);
            getMagazineBar().selectByPackage(pendingTempletName, true);

            // Runs the magazine branch of onClick: layoutMode is already 1, so the switch and the
            // bitmap push are skipped, and the tab is selected and the layout refreshed.
            onClick(magazineTab);

            // The bottom bar stays hidden until the template edit buttons open it; the cancel and
            // confirm icons route to onClick.
            bottomBarView.setVisibility(View.INVISIBLE);

            TextView textView = findViewById(R.id.tv_edit);
            TextViewUtils.applyTypeface(textView);

            findViewById(R.id.iv_cancel_edit).setOnClickListener(this);
            findViewById(R.id.iv_comfirm_edit).setOnClickListener(this);
        } else {

            layoutMode = 0;

            collageTitleText.setText(R.string.entrance_edit);

            ArrayList<Templet> templets;

            // Media beans use the puzzle registry; with a single bean only the first template is
            // offered.
            if (hasMediaBean()) {
                templets = PuzzleTempletRegistry.templets.get(imageCount);
                if (beanList.size() == 1) {

                    Templet templet = templets.get(0);

                    templets = new ArrayList<>();
                    templets.add(templet);
                }
            } else {
                templets = SimpleTempletRegistry.templets.get(imageCount);
            }

            // The puzzle starts at a 1:1 ratio with a spacing of 15.
            Ratio.RATIO ratio = Ratio.RATIO.RATIO_1_1;
            collageLayout.setType(ratio);

            // Mirrors the single-source split above so the collage never receives more than the
            // one bitmap when imageCount is 1.
            if (imageCount == 1) {
                collageLayout.setSourceBitmaps(singleSourceBitmaps);
            } else {
                collageLayout.setSourceBitmaps(bitmapList);
            }
            collageLayout.setSourceBitmapBeans(beanList);
            collageLayout.setTemplet(templets.get(0));
            collageLayout.setDistanceProgress(15);
            collageLayout.applyLayout();

            // The template bar gets the same list and ratio plus the callbacks that apply a
            // choice.
            templetBar.setTemplets(templets, ratio, onTempletChangeListener);

            // When the store lists a template for this picture count and no background was
            // requested, the magazine tab opens first.
            if (TextUtils.isEmpty(backgroundCategoryName) && isStoreParamPresent(bitmapList.size())) {
                magazineLayout.setSourceBitmaps(originalBitmaps);
                normalPuzzleDefault = false;

                selectToolbarItem(R.id.magazine_puzzle_layout);
            } else {
                templetBar.setVisibility(View.VISIBLE);
                updateBarHighlight(R.id.normal_puzzle_layout);
            }
            applyThemeColors();
            // A background requested through the intent is applied after the tabs are set.
            if (!TextUtils.isEmpty(backgroundCategoryName)) {
                getBackgroundBarView().applyBackground(backgroundCategoryName, backgroundItemName);
            }

            // Handled by refreshSticker on this activity, which opens the sticker tab.
            if (!TextUtils.isEmpty(pendingStickerPkgName)) {

                EventBus.getDefault().post(new PayloadEvent(2, pendingStickerPkgName));
            }

            // Handled by onRefreshFilterCategory, which opens the filter tab.
            if (!TextUtils.isEmpty(pendingFilterCategoryId) && !TextUtils.isEmpty(pendingFilterPkgName)) {

                FilePairEvent pairEvent = new FilePairEvent();
                pairEvent.categoryId = pendingFilterCategoryId;
                pairEvent.packageName = pendingFilterPkgName;

                EventBus.getDefault().post(pairEvent);
            }
        }
        // Tab visibility follows the media types in beanList.
        updateLayoutVisibility();

        videoTimeTip = findViewById(R.id.video_time_tip);
        TextViewUtils.applyTypeface(videoTimeTip);

        // 250 ms later the blurred sticker and page backgrounds are built from the layout the
        // entrance shows; any exception is printed and ignored.
        ThreadPool.runDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (!isFromTemplate()) {
                        createStickerBackground(collageLayout.getCollageBitmap());
                    } else {
                        createStickerBackground(magazineLayout.getCollageBitmap());
                    }

                    if (backgroundBitmap != null) {

                        // The background bitmap is set on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ((ImageView) findViewById(R.id.iv_background)).setImageBitmap(backgroundBitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 250L);

        // Stickers, filter and filtered bitmaps from the intent are restored after the layouts
        // exist.
        applyIntentExtras();

        // Logged only for the collage entrance when a store template matches the count.
        if (!isFromTemplate() && isStoreParamPresent(bitmapList.size())) {

            Analytics.logEvent("template_show", "show");
        }
    }

    /**
     * Restores stickers, filter and filtered bitmaps passed in with the intent.
     */
    private void applyIntentExtras() {

        ArrayList<StickerTransferBean> stickerTransferBeans = getIntent().getParcelableArrayListExtra("IMAGE_STICKER_BEANS");
        if (stickerTransferBeans != null && stickerTransferBeans.size() > 0) {
            for (StickerTransferBean bean : stickerTransferBeans) {

                // Type 1 carries a file path and type 5 a resource id; types 114 and 115 become
                // image elements and 111 to 113 text elements. Other types are skipped.
                if (bean.getType() == 1) {
                    stickerContainer.addSticker(bean.getPath(), bean.getX(), bean.getY());
                }

                if (bean.getType() == 5) {
                    stickerContainer.addStickerResource(bean.getResId(), bean.getX(), bean.getY());
                }

                if (bean.getType() == 114 || bean.getType() == 115) {

                    stickerContainer.addElement(new ImageStickerElement(
                            bean.getType(),
                            bean.getX(), bean.getY(),
                            bean.getWidth(), bean.getHeight(),
                            bean.getRotation()));
                }

                if (bean.getType() != 111 && bean.getType() != 112 && bean.getType() != 113) {
                    continue;
                }

                stickerContainer.addElement(new TextStickerElement(
                        bean.getType(),
                        bean.getX(), bean.getY(),
                        bean.getText(),
                        bean.getTextColor(), bean.getSecondColor(), bean.getTextSize()));
            }
        }

        Serializable serializable = getIntent().getSerializableExtra(IMAGE_FILTER_BEAN);

        // The bar gets the filter but stays invisible; the filtered bitmaps were already made in
        // doInBackground.
        if (serializable != null && serializable instanceof FilterBean) {

            getFilterBar().setVisibility(View.INVISIBLE);
            getFilterBar().setFilter((FilterBean) serializable);
        }

        // Bitmaps filtered during the load go to whichever layout initViews chose.
        if (filteredBitmaps != null && filteredBitmaps.size() > 0) {
            if (layoutMode == 0) {
                collageLayout.setFilterBitmaps(filteredBitmaps);
            } else if (layoutMode == 1) {
                magazineLayout.setFilterBitmaps(filteredBitmaps);
            }
        }
    }

    /**
     * Updates visibility of the toolbar items that depend on the media type.
     */
    private void updateLayoutVisibility() {

        // The play-mode tab appears with any video or type 1 bean, the sound tab with video only.
        if (hasMediaBean()) {
            videoModeTab.setVisibility(View.VISIBLE);
        } else {
            videoModeTab.setVisibility(View.GONE);
        }

        if (hasVideoBean()) {
            videoSoundTab.setVisibility(View.VISIBLE);
        } else {
            videoSoundTab.setVisibility(View.GONE);
        }

        // The whole-collage filter tab is hidden when any media bean is present.
        if (hasMediaBean()) {
            filterTab.setVisibility(View.GONE);
        } else {
            filterTab.setVisibility(View.VISIBLE);
        }

        // The magazine tab needs a store template for this count and is not shown again in
        // template mode.
        if (!isStoreParamPresent(bitmapList.size())) {
            magazineTab.setVisibility(View.GONE);
        } else if (!isFromTemplate()) {
            magazineTab.setVisibility(View.VISIBLE);
        }

        // The background tab is hidden with video; nothing here shows it again.
        if (hasVideoBean()) {
            backgroundTab.setVisibility(View.GONE);
        }
    }

    private View panelView;
    private LinearLayout optionLayout;


    private Animation slideAnimation;


    /**
     * 获取将要保存的视频的总时长，单位：毫秒
     *
     */
    private int getTotalDuration() {
        // Type 4 and type 1 beans count: looping takes the longest, in-order play adds them. A
        // 3000 and a 5000 ms bean give 5000 looping and 8000 in order.
        int tempDuration = 0;
        for (BitmapBean bitmapBean : beanList) {
            if (isLooping) {
                if (bitmapBean.type == 4 || bitmapBean.type == 1) {
                    if (bitmapBean.duration > tempDuration) {
                        tempDuration = (int) (bitmapBean.duration);
                    }
                }
            } else {
                if (bitmapBean.type == 4 || bitmapBean.type == 1) {
                    tempDuration += bitmapBean.duration;
                }
            }
        }
        return tempDuration;
    }


    // 更新保存时的视频时长提示
    private void updateTimeTip() {
        // Shown only with media beans; the duration is given in whole seconds with a minimum of 1,
        // so 2500 ms shows 2 and 400 ms shows 1.
        if (hasMediaBean()) {
            videoTimeTip.setVisibility(View.VISIBLE);
            int duration = getTotalDuration();
            if (duration > 0) {
                duration = Math.max(duration / 1000, 1);
                videoTimeTip.setText(getString(R.string.video_time_tip, duration));
            } else {
                videoTimeTip.setVisibility(View.GONE);
            }
        } else {
            videoTimeTip.setVisibility(View.GONE);
        }
    }

    public void setRoundProgress(int progress) {
        // Changes the puzzle layout's corners and marks progressChanged; does nothing before the
        // layout exists.
        if (collageLayout != null) {
            collageLayout.setRoundProgress(progress);
            progressChanged = true;
        }
    }

    public void setDistanceProgress(int progress) {
        // Changes the puzzle spacing and marks progressChanged.
        if (collageLayout != null) {
            collageLayout.setDistanceProgress(progress);
            progressChanged = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Event and return-target registrations end with the screen.
        EventBus.getDefault().unregister(this);
        ReturnTargetRegistry.getInstance().unregister(this);
        if (dataLoader != null) {
            dataLoader.release();
        }
        // The save thread ends once the saves already posted to it have run.
        if (saveHandler != null) {
            saveHandler.getLooper().quitSafely();
        }
        // Both panel animators are cancelled with their listeners removed so no update touches
        // views after destruction.
        if (panelShowAnimator != null) {
            panelShowAnimator.removeAllUpdateListeners();
            panelShowAnimator.cancel();
            panelShowAnimator = null;
        }
        if (panelHideAnimator != null) {
            panelHideAnimator.removeAllUpdateListeners();
            panelHideAnimator.cancel();
            panelHideAnimator = null;
        }
        try {
            if (null != asyncTask) {
                // Cancels the initial or replacement load if it is still running.
                asyncTask.cancel(true);
            }
            // The lists and maps are only emptied here; of the bitmaps this method touches, only
            // stickerPanelBitmap and backgroundBitmap are recycled.
            if (null != bitmapList) {
                bitmapList.clear();
            }
            if (originalBitmaps != null) {
                originalBitmaps.clear();
            }
            if (filteredBitmaps != null) {
                filteredBitmaps.clear();
            }
            if (bitmapCache != null) {
                bitmapCache.clear();
            }
            if (singleSourceBitmaps != null) {
                singleSourceBitmaps.clear();
            }
            if (collageLayout != null) {
                collageLayout.release();
            }
            if (magazineLayout != null) {
                magazineLayout.clearAll();
            }
            if (collageFilterBar != null) {
                collageFilterBar.release();
            }
            if (stickerContainer != null) {
                stickerContainer.release();
            }
            if (overlayContainer != null) {
                overlayContainer.release();
            }
            if (graffitiView != null) {
                graffitiView.release();
            }
            if (emojiHelper != null) {
                emojiHelper.release();
            }
            if (stickerPanelBitmap != null && !stickerPanelBitmap.isRecycled()) {
                stickerPanelBitmap.recycle();
                stickerPanelBitmap = null;
            }
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
            System.gc();
        } catch (Throwable e) {
        }
        // Shared resources and the cache copies in tempVideoPaths are released.
        ResourceManager.getInstance().release();
        deleteTempFiles();
        // A camera capture passed in as the first picture is deleted with the screen.
        if (!TextUtils.isEmpty(firstImagePath)) {
            File f = new File(firstImagePath);
            if (f != null && f.exists()) {
                f.delete();
            }
        }
    }

    public void applyThemeColors() {
        // Sets the bottom bar, filter bar and floating toolbar colors and icons; views not yet
        // inflated are skipped.
        int color = getResources().getColor(R.color.collage_highlight_color);
        if (bottomBarView != null) {
            bottomBarView.setBackgroundResource(R.drawable.image_edit_bottom_bg);
            bottomBarView.setBackgroundColor(Color.WHITE);
        }
        if (collageFilterBar != null) {
            collageFilterBar.setColors(Color.WHITE, color);
        }
        if (toolbarView != null) {
            toolbarView.setBackgroundResource(R.color.white_top_mask_color);
        }
        if (filterIcon != null) {
            filterIcon.setImageResource(R.drawable.edit_icon_filter);
            filterIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (replaceIcon != null) {
            replaceIcon.setImageResource(R.drawable.icon_grid_replace);
            replaceIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (rotateIcon != null) {
            rotateIcon.setImageResource(R.drawable.edit_icon_rotate);
            rotateIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (mirrorIcon != null) {
            mirrorIcon.setImageResource(R.drawable.tool_icon_rotate_mirror);
            mirrorIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (changeIcon != null) {
            changeIcon.setImageResource(R.drawable.edit_icon_layout_change);
            changeIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (flipIcon != null) {
            flipIcon.setImageResource(R.drawable.tool_icon_up_mirror);
            flipIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (voiceOffIcon != null) {
            voiceOffIcon.setImageResource(R.drawable.icon_grid_voice_off);
            voiceOffIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
    }

    // 拼图页入口：主界面拼图
    public static void launchWithMainEntrance(Activity activity, ArrayList<BitmapBean> beanList, int reqCode,
                                              String entrance) {
        // reqCode serves as the req_code extra and as the request code; 108 opens template mode in
        // onCreate.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beanList);
        intent.putExtra("images", bundle);
        intent.putExtra("req_code", reqCode);
        intent.putExtra(EXTRA_MAIN_BTN_ENTRANCE, entrance);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * 拼图页入口：带背景
     *
     */
    public static void launchWithBackground(Activity activity, ArrayList<BitmapBean> beanList, String categoryName, String itemName, int reqCode) {
        // The background category and item are applied by initViews.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beanList);
        intent.putExtra("images", bundle);
        intent.putExtra("req_code", reqCode);
        intent.putExtra(IMAGE_BACKGROUND_CATEGORY_NAME, categoryName);
        intent.putExtra(IMAGE_BACKGROUND_ITEM_NAME, itemName);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void launchWithSticker(Activity activity, ArrayList<BitmapBean> beanList, String stickerPkName, int reqCode) {
        // The sticker package is posted as a PayloadEvent by initViews.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beanList);
        intent.putExtra("images", bundle);
        intent.putExtra("req_code", reqCode);
        intent.putExtra("EXTRA_STICKER_PKN_NAME", stickerPkName);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void launchWithFilter(Activity activity, ArrayList<BitmapBean> beanList, String filterPkgName, String categoryId, int reqCode) {
        // Both filter extras must be non-empty for initViews to post them.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beanList);
        intent.putExtra("images", bundle);
        intent.putExtra("req_code", reqCode);
        intent.putExtra("EXTRA_FILTER_PKN_NAME", filterPkgName);
        intent.putExtra("EXTRA_FILTER_CATEGORY_ID", categoryId);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void launchWithTemplate(Activity activity, ArrayList<BitmapBean> beanList, String templatePkgName, int reqCode, String mainBtnEntrance) {
        // Starts template mode when reqCode is 108; the package is selected in the magazine bar.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beanList);
        intent.putExtra("images", bundle);
        intent.putExtra("req_code", reqCode);
        intent.putExtra(IMAGE_TMEPLATE_PKG_NAME, templatePkgName);
        intent.putExtra(EXTRA_MAIN_BTN_ENTRANCE, mainBtnEntrance);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * 刷新当前拼图模式
     *
     */
    public void refreshCurrentLayout() {
        // Closes the floating toolbar, then clears the active layout's selection state.
        hideFloatingPanel();
        if (layoutMode == 0) {
            collageLayout.refresh();
        } else if (layoutMode == 1) {
            magazineLayout.resetTouchState();
        } else if (layoutMode == 2) {
            freeStyleContainer.clearSelection();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            // Back closes an open search view; otherwise it asks before leaving.
            case KeyEvent.KEYCODE_BACK:   // 返回键
                if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
                    searchView.close();
                } else {
                    showExitDialog();
                }
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    private Animation topInAnimation;
    private TextView timeTipText;
    private LinearLayout editMenuLayout;
    private TextView countText;


    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Save: video beans take onNextClicked's background paths, animated content takes
        // exportGif, and everything else is saved as a still JPEG by the task for the active mode.
        if (id == R.id.save) {
            String savedPath = MediaFileUtils.getSavePath();
            // Records a video collage or dynamic template save in preferences.
            if (layoutMode == 0 && hasMediaBean()) {
                AppPrefs.setSaveVideoCollage(true);
            } else if (layoutMode == 1 && magazineLayout.isContainerBusy()) {
                AppPrefs.setSaveDynamicTemplate(true);
            }

            if (hasVideoBean()) {
                onNextClicked();
                return;
            }

            // Animated content of the shown layout, or animated stickers, are exported as a GIF
            // instead of a still image.
            if ((layoutMode == 0 && collageLayout.hasGifContent()) || stickerContainer.hasGifItem()
                    || (layoutMode == 1 && (magazineLayout.isContainerBusy() || magazineLayout.hasGifBean()))
                    || (layoutMode == 2 && (freeStyleContainer.hasGifBean() || freeStyleContainer.hasGifBackground()))) {
                // The first animated save asks for confirmation and sets the preference; later
                // ones export at once.
                if (!AppPrefs.isHasSaveGif()) {
                    showConfirmDialog();
                    AppPrefs.markHasSaveGif();
                } else {
                    exportGif();
                }
                return;
            }

            // Sticker selection is cleared before the still picture is rendered.
            if (stickerContainer != null) {
                stickerContainer.deselectAll();
            }

            // Each task gets the save path and a time-based file name in SAVE_DIR.
            if (layoutMode == 0) {
                createSaveCollageTask().execute(savedPath, FileUtils.SAVE_DIR + ImageBeanUtil.getFileNameByTime(System.currentTimeMillis()) + ".jpg");
            } else if (layoutMode == 1) {
                createSaveTask().execute(savedPath, FileUtils.SAVE_DIR + ImageBeanUtil.getFileNameByTime(System.currentTimeMillis()) + ".jpg");
            } else if (layoutMode == 2) {
                createSaveFreeStyleTask().execute(savedPath, FileUtils.SAVE_DIR + ImageBeanUtil.getFileNameByTime(System.currentTimeMillis()) + ".jpg");
            }
        } else if (id == R.id.exit) {
            showExitDialog();
        } else if (id == R.id.confirm) {
            confirmFilterEdit();
        } else if (id == R.id.cancel) {
            cancelFilterEdit();
        } else if (id == R.id.template_btn) {
            // Template, frame and sticker clicks select their panel and drop the layout selection.
            currentButtonId = R.id.template_btn;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
        } else if (id == R.id.frame_layout) {
            currentButtonId = R.id.frame_layout;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
        } else if (id == R.id.menu_background_layout) {
            // First entry into free style hides the other layouts, stops their videos, hands free
            // style the bitmaps once, and moves sticker and graffiti bounds to it.
            if (layoutMode != 2) {
                layoutMode = 2;
                frameTab.setVisibility(View.GONE);
                collageLayout.setVisibility(View.GONE);
                collageLayout.stopVideos();
                magazineLayout.setVisibility(View.GONE);
                magazineLayout.stopAllVideos();
                overlayContainer.setVisibility(View.GONE);
                videoTimeTip.setVisibility(View.GONE);
                freeStyleContainer.resumeBeanGifs();
                freeStyleContainer.refreshBgGif();
                freeStyleContainer.setVisibility(View.VISIBLE);
                if (freeStyleBitmapsPending) {
                    freeStyleContainer.setSourceBitmapList(originalBitmaps);
                    freeStyleBitmapsPending = false;
                }
                stickerContainer.setBoundRect(freeStyleContainer.getContentRectOfScreen());
                graffitiView.setBoundRect(freeStyleContainer.getContentRectOfScreen());
                if (boundRectView != null) {
                    refreshWatermarkPosition();
                }
                // A whole-collage filter in force is applied to the free-style pictures too.
                if (filteredBitmaps != null && !filteredBitmaps.isEmpty()) {
                    freeStyleContainer.applyFilterToBeans(filteredBitmaps, filterBar.getCurrentFilterBean());
                }
            }
            currentButtonId = R.id.menu_background_layout;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
        } else if (id == R.id.ll_collage_sticker) {
            currentButtonId = R.id.ll_collage_sticker;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
            if (isFromTemplate()) {
                Analytics.logEvent("edit_sticker", "click");
            }
        } else if (id == R.id.ll_collage_filter) {
            currentButtonId = R.id.ll_collage_filter;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
            if (isFromTemplate()) {
                Analytics.logEvent("edit_filter", "click");
            }
        } else if (id == R.id.ll_collage_text) {
            // The text panel is selected only when it is not already current.
            if (currentButtonId != R.id.ll_collage_text) {
                selectToolbarItem(R.id.ll_collage_text);
            }
            currentButtonId = R.id.ll_collage_text;
            refreshCurrentLayout();
            if (isFromTemplate()) {
                Analytics.logEvent("edit_text", "click");
            }
        } else if (id == R.id.ll_collage_graffiti) {
            currentButtonId = R.id.ll_collage_graffiti;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
            if (isFromTemplate()) {
                Analytics.logEvent("edit_doodle", "click");
            }
        } else if (id == R.id.ll_collage_watermark) {
            currentButtonId = R.id.ll_collage_watermark;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
            if (isFromTemplate()) {
                Analytics.logEvent("edit_watermark", "click");
            }
        } else if (id == R.id.watermark_layout) {
            // Tapping the watermark frame opens the watermark panel and, in template mode, the
            // edit bar.
            currentButtonId = R.id.ll_collage_watermark;
            bottomBarView.setVisibility(View.VISIBLE);
            if (magazineTempletBar != null) {
                magazineTempletBar.setVisibility(View.INVISIBLE);
            }
            if (findViewById(R.id.ll_edit_bar) != null) {
                findViewById(R.id.ll_edit_bar).setVisibility(View.VISIBLE);
            }
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
            if (isFromTemplate()) {
                Analytics.logEvent("edit_watermark", "click");
            }
        } else if (id == R.id.filter) {
            // Single-picture filter: filter mode is turned on in the active layout and the choose
            // tab hidden.
            currentButtonId = R.id.filter;
            selectToolbarItem(currentButtonId);
            chooseTab.setVisibility(View.GONE);
            if (layoutMode == 0) {
                collageLayout.setFilterMode(true);
            } else if (layoutMode == 1) {
                magazineLayout.setFilterMode(true);
            }
        } else if (id == R.id.close_layout) {
            // In template mode without the edit bar, closing the toolbar brings the template bar
            // back.
            if (isFromTemplate() && findViewById(R.id.ll_edit_bar).getVisibility() != View.VISIBLE) {
                magazineTempletBar.setVisibility(View.VISIBLE);
            }
            refreshCurrentLayout();
        } else if (id == R.id.template_bar_edit_btns) {
            // Opening the template edit bar snapshots stickers, graffiti, filter and watermark so
            // cancel can restore them.
            bottomBarView.setVisibility(View.VISIBLE);
            magazineTempletBar.setVisibility(View.INVISIBLE);
            findViewById(R.id.ll_edit_bar).setVisibility(View.VISIBLE);
            stickerContainer.setTouchable(true);
            stickerContainer.saveState();
            graffitiView.saveState();
            saveFilterState();
            Analytics.logEvent("edit_click", getMagazineBar().getCurrentMagazineName());
            if (hasVideoBean()) {
                Analytics.logEvent("edit_voice_show", "show");
            }
        } else if (id == R.id.iv_cancel_edit) {
            // With the filter panel open, the bars change 300 ms later.
            int delay = (currentButtonId == R.id.ll_collage_filter && filterBar != null && filterBar.isPanelShowing()) ? 300 : 0;
            cancelFilterEdit();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomBarView.setVisibility(View.INVISIBLE);
                    magazineTempletBar.setVisibility(View.VISIBLE);
                    selectToolbarItem(R.id.normal_puzzle_layout);
                    findViewById(R.id.ll_edit_bar).setVisibility(View.INVISIBLE);
                }
            }, delay);
            // Cancel turns off sticker touches and restores stickers, graffiti, filter bitmaps and
            // watermark.
            stickerContainer.setTouchable(false);
            stickerContainer.restoreState();
            graffitiView.restoreState();
            restoreFilterBitmaps();
            Analytics.logEvent("edit_cancel", getMagazineBar().getCurrentMagazineName());
        } else if (id == R.id.iv_comfirm_edit) {
            // Confirm keeps the edits and closes the bar like cancel.
            int delay = (currentButtonId == R.id.ll_collage_filter && filterBar != null && filterBar.isPanelShowing()) ? 300 : 0;
            confirmFilterEdit();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    bottomBarView.setVisibility(View.INVISIBLE);
                    magazineTempletBar.setVisibility(View.VISIBLE);
                    selectToolbarItem(R.id.normal_puzzle_layout);
                    findViewById(R.id.ll_edit_bar).setVisibility(View.INVISIBLE);
                }
            }, delay);
            stickerContainer.setTouchable(false);
            Analytics.logEvent("edit_save", getMagazineBar().getCurrentMagazineName());
        } else if (id == R.id.replace_layout) {
            // The gallery result comes back to onActivityResult with request code 101.
            GalleryActivity.changeImageForCollage(this, 101);
        } else if (id == R.id.change_layout) {
            Toast.makeText(this, getString(R.string.swap_hint), Toast.LENGTH_SHORT).show();
            // A hint is shown and the active layout starts picture swapping.
            if (layoutMode == 0) {
                collageLayout.startSwapMode();
            } else if (layoutMode == 1) {
                magazineLayout.selectCurrent();
            }
        } else if (id == R.id.rotate_layout) {
            // The active layout rotates its selected picture and returns its bean; the other two
            // layouts rotate the same bean, so all three stay in step.
            if (layoutMode == 0) {
                BitmapBean bean = collageLayout.rotateSelected(90);
                if (bean != null) {
                    magazineLayout.rotateBean(bean, 90);
                    freeStyleContainer.animateBeanRotate(bean, 90);
                }
            } else if (layoutMode == 1) {
                BitmapBean bean = magazineLayout.rotateSelected(90);
                if (bean != null) {
                    collageLayout.rotateBean(bean, 90);
                    freeStyleContainer.animateBeanRotate(bean, 90);
                }
            } else if (layoutMode == 2) {
                BitmapBean bean = freeStyleContainer.animateSelectedRotate(90);
                if (bean != null) {
                    collageLayout.rotateBean(bean, 90);
                    magazineLayout.rotateBean(bean, 90);
                }
            }
        } else if (id == R.id.flip_layout) {
            // Flip passes false and mirror passes true; in both, the change is replayed in the
            // other two layouts for the returned bean.
            if (layoutMode == 0) {
                BitmapBean bean = collageLayout.flipSelected(false);
                if (bean != null) {
                    magazineLayout.flipBean(bean, false);
                    freeStyleContainer.animateBeanFlip(bean, false);
                }
            } else if (layoutMode == 1) {
                BitmapBean bean = magazineLayout.flipSelected(false);
                if (bean != null) {
                    collageLayout.flipBean(bean, false);
                    freeStyleContainer.animateBeanFlip(bean, false);
                }
            } else if (layoutMode == 2) {
                BitmapBean bean = freeStyleContainer.animateSelectedFlip(false);
                if (bean != null) {
                    collageLayout.flipBean(bean, false);
                    magazineLayout.flipBean(bean, false);
                }
            }
        } else if (id == R.id.mirror_layout) {
            if (layoutMode == 0) {
                BitmapBean bean = collageLayout.flipSelected(true);
                if (bean != null) {
                    magazineLayout.flipBean(bean, true);
                    freeStyleContainer.animateBeanFlip(bean, true);
                }
            } else if (layoutMode == 1) {
                BitmapBean bean = magazineLayout.flipSelected(true);
                if (bean != null) {
                    collageLayout.flipBean(bean, true);
                    freeStyleContainer.animateBeanFlip(bean, true);
                }
            } else if (layoutMode == 2) {
                BitmapBean bean = freeStyleContainer.animateSelectedFlip(true);
                if (bean != null) {
                    collageLayout.flipBean(bean, true);
                    magazineLayout.flipBean(bean, true);
                }
            }
        } else if (id == R.id.normal_puzzle_layout) {
            // Returning to the puzzle layout restarts its videos with the current play mode.
            // videoTimeTip reappears only when a media bean is present.
            if (layoutMode != 0) {
                layoutMode = 0;
                frameTab.setVisibility(View.VISIBLE);
                collageLayout.setVisibility(View.VISIBLE);
                collageLayout.startVideos(isLooping);
                freeStyleContainer.setVisibility(View.GONE);
                freeStyleContainer.stopBeanGifs();
                freeStyleContainer.stopBgGifDrawable();
                magazineLayout.setVisibility(View.GONE);
                magazineLayout.stopAllVideos();
                overlayContainer.setVisibility(View.GONE);
                if (hasMediaBean()) {
                    videoTimeTip.setVisibility(View.VISIBLE);
                }
                stickerContainer.setBoundRect(collageLayout.getContentRectOfScreen());
                graffitiView.setBoundRect(collageLayout.getContentRectOfScreen());
                if (boundRectView != null) {
                    refreshWatermarkPosition();
                }
                if (filteredBitmaps != null && !filteredBitmaps.isEmpty()) {
                    collageLayout.setFilterBitmaps(filteredBitmaps);
                }
            }
            currentButtonId = id;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
        } else if (id == R.id.magazine_puzzle_layout) {
            // A second click on the selected magazine tab does nothing.
            if (currentButtonId != R.id.magazine_puzzle_layout) {
                if (layoutMode != 1) {
                    // The switch happens only when the bar already has a template selected.
                    if (getMagazineBar().hasSelection()) {
                        switchToMagazineMode();
                    }
                    // One-shot, like freeStyleBitmapsPending: source bitmaps are pushed into the
                    // magazine layout once. This runs even when switchToMagazineMode was skipped.
                    if (magazineBitmapsPending) {
                        magazineLayout.setSourceBitmaps(originalBitmaps);
                        magazineBitmapsPending = false;
                    }
                    // A whole-collage filter in force is applied to the magazine pictures.
                    if (filteredBitmaps != null && !filteredBitmaps.isEmpty()) {
                        magazineLayout.setFilterBitmaps(filteredBitmaps);
                    }
                }
                currentButtonId = R.id.magazine_puzzle_layout;
                if (toolbarView.getVisibility() == View.VISIBLE) {
                    toolbarView.setVisibility(View.GONE);
                }
                chooseTab.setVisibility(View.GONE);
                selectToolbarItem(currentButtonId);
                refreshCurrentLayout();
                // One-time flag: the first magazine visit clears it and hides frameNewFlag.
                if (AppPrefs.isCollageNew()) {
                    AppPrefs.setCollageNew(false);
                    hideFrameNewFlag();
                }
                Analytics.trackTemplate("template_click", "click");
            }
        } else if (id == R.id.voice_off_layout) {
            // Mutes or unmutes only the video tagged on the floating toolbar, then refreshes its
            // label.
            Object tag = toolbarView.getTag();
            if (tag != null && tag instanceof CollageVideoView) {
                CollageVideoView videoView = (CollageVideoView) tag;
                videoView.setMuted(!videoView.isMuted());
                updateFloatingPanelContent(videoView);
            }
        } else if (id == R.id.video_sound_layout) {
            if (collageLayout != null || magazineLayout != null) {
                // Mode 0 uses the puzzle layout and any other mode the magazine layout; each
                // CollageVideoView child gets the new state.
                voiceMuted = !voiceMuted;
                if (voiceMuted) {
                    videoSoundIcon.setImageResource(R.drawable.icon_grid_voice_off);
                } else {
                    videoSoundIcon.setImageResource(R.drawable.icon_grid_voice_on);
                }
                ViewGroup container = (layoutMode == 0) ? collageLayout : magazineLayout;
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child instanceof CollageVideoView) {
                        ((CollageVideoView) child).setMuted(voiceMuted);
                    }
                }
                if (isFromTemplate()) {
                    Analytics.logEvent("edit_voice_click", "click");
                }
            }
        } else if (id == R.id.video_mode_layout) {
            // Switching play mode stops the videos and restarts them 300 ms later; the time tip is
            // recounted for the new mode.
            isLooping = !isLooping;
            if (isLooping) {
                videoModeText.setText(R.string.collage_video_mode_playall);
                videoModeIcon.setImageResource(R.drawable.icon_grid_playall);
            } else {
                videoModeText.setText(R.string.collage_video_mode_inorder);
                videoModeIcon.setImageResource(R.drawable.icon_grid_inorder);
            }
            if (layoutMode == 0) {
                collageLayout.stopVideos();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        collageLayout.startVideos(isLooping);
                    }
                }, 300L);
            } else {
                magazineLayout.stopAllVideos();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        magazineLayout.setPlaying(isLooping);
                    }
                }, 300L);
            }
            updateTimeTip();
        }
    }

    private void switchToMagazineMode() {
        // Shows the magazine layout and template container, stops the others, and moves overlay
        // bounds to the magazine content 200 ms later.
        if (layoutMode != 1) {
            layoutMode = 1;
            frameTab.setVisibility(View.GONE);
            collageLayout.setVisibility(View.GONE);
            collageLayout.stopVideos();
            freeStyleContainer.setVisibility(View.GONE);
            freeStyleContainer.stopBeanGifs();
            freeStyleContainer.stopBgGifDrawable();
            magazineLayout.setVisibility(View.VISIBLE);
            magazineLayout.setPlaying(isLooping);
            overlayContainer.setVisibility(View.VISIBLE);
            if (hasMediaBean()) {
                videoTimeTip.setVisibility(View.VISIBLE);
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    stickerContainer.setBoundRect(magazineLayout.getContentRectOfScreen());
                    graffitiView.setBoundRect(magazineLayout.getContentRectOfScreen());
                    overlayContainer.setBoundRect(magazineLayout.getContentRectOfScreen());
                    if (boundRectView != null) {
                        refreshWatermarkPosition();
                    }
                }
            }, 200L);
        }
    }

    private void openGallery() {
        // The pick returns to onActivityResult with request code 102 as a background.
        GalleryActivity.pickImage(this, 102);
    }

    public void hideFrameNewFlag() {
        frameNewFlag.setVisibility(View.GONE);
    }

    /**
     * Two flows: the filter button filters one picture and writes it back by index; the filter tab
     * has already filtered all pictures, so confirm only closes the panel and marks filterApplied.
     */
    private void confirmFilterEdit() {
        if (currentButtonId == R.id.filter) {
            if (effectInfo != null) {
                FilterCategoryBean filterCategory = filterBar.getCurrentFilterCategoryBean();
                if (filterCategory != null) {
                    effectInfo.recordFilter(filterCategory);
                }
            }
            Bitmap filterBitmap = collageFilterBar.getCurrentBitmap();
            if (layoutMode == 0) {
                // The layout returns the index of the picture it replaced, or a negative value
                // when none matched.
                int index = collageLayout.replaceBitmap(collageFilterBar.getSourceBitmap(), filterBitmap);
                if (index >= 0) {
                    // With a single image in puzzle mode, the filtered bitmap goes into
                    // singleSourceBitmaps instead of bitmapList. Magazine mode always updates
                    // bitmapList.
                    if (imageCount == 1) {
                        singleSourceBitmaps.set(index, filterBitmap);
                    } else {
                        bitmapList.set(index, filterBitmap);
                    }
                }
                collageLayout.refreshFilterState();
            } else {
                int index = magazineLayout.replaceFilterBitmap(collageFilterBar.getSourceBitmap(), filterBitmap);
                if (index >= 0) {
                    // The magazine path writes into bitmapList even for a single picture.
                    bitmapList.set(index, filterBitmap);
                }
                magazineLayout.clearInChangeFlags();
            }
            // The filter bar hides and the main bar returns.
            getCollageFilterBar().setBarVisibility(View.GONE, null);
            switchBottomBar(true, 0);
            refreshToolbar();
        } else if (currentButtonId == R.id.ll_collage_filter) {
            if (effectInfo != null) {
                FilterCategoryBean filterCategory = filterBar.getCurrentFilterCategoryBean();
                if (filterCategory != null) {
                    effectInfo.recordFilter(filterCategory);
                }
            }
            switchBottomBar(true, 0);
            filterBar.hidePanel();
            filterApplied = true;
        }
    }

    /**
     * Undoes the same two flows. The single-image flow restores the source bitmap as the preview
     * and leaves filter mode. The whole-collage flow resets the filter, puts the original bitmaps
     * back into the active layout and empties filteredBitmaps, so later mode switches do not
     * reapply it.
     */
    private void cancelFilterEdit() {
        if (currentButtonId == R.id.filter) {
            applyFilterPreview(collageFilterBar.getSourceBitmap());
            if (layoutMode == 0) {
                collageLayout.setFilterMode(false);
                collageLayout.refreshFilterState();
            } else {
                magazineLayout.setFilterMode(false);
                magazineLayout.clearInChangeFlags();
            }
            getCollageFilterBar().setBarVisibility(View.GONE, null);
            switchBottomBar(true, 0);
            refreshToolbar();
        } else if (currentButtonId == R.id.ll_collage_filter) {
            switchBottomBar(true, 0);
            filterBar.hidePanel();
            filterBar.resetFilter();
            if (layoutMode == 0) {
                collageLayout.setFilterBitmaps(originalBitmaps);
            } else if (layoutMode == 1) {
                magazineLayout.setFilterBitmaps(originalBitmaps);
            } else if (layoutMode == 2) {
                freeStyleContainer.applyFilterToBeans(originalBitmaps, null);
            }
            if (filteredBitmaps != null) {
                filteredBitmaps.clear();
            }
            filterApplied = false;
        }
    }

    private void refreshToolbar() {
        selectToolbarItem(currentButtonId);
        refreshCurrentLayout();
    }

    public void applyFilterPreview(Bitmap filteredBitmap) {
        // Shows a single-picture filter result in the puzzle layout in mode 0, else in the
        // magazine layout.
        if (layoutMode == 0) {
            collageLayout.setFilterBitmap(filteredBitmap);
        } else {
            magazineLayout.setFilterBitmap(filteredBitmap);
        }
    }

    /**
     * A dragged cell is shown 10 percent larger, scaled around the touch point.
     */
    private static final float DRAG_SCALE_FACTOR = 1.1F;


    private View magazineBarTopDivider;


    private AlertDialog alertDialog;

    private com.melbera.camera.ui.BackgroundBarView backgroundBarView;
    private LinearLayout backgroundOptionsLayout;
    private AlphaAnimation fadeInAnimation;


    /**
     * Hides every outsideBottomBar child first, then resets filter, watermark, sticker and graffiti
     * state before showing the panel for viewId. Each branch returns after showing exactly one
     * panel.
     */
    private void selectToolbarItem(int viewId) {
        int childCount = this.outsideBottomBar.getChildCount();
        for (int idx = 0; idx < childCount; idx++) {
            this.outsideBottomBar.getChildAt(idx).setVisibility(View.GONE);
        }
        // Filter mode is on only for the whole-collage filter tab.
        if (viewId == R.id.ll_collage_filter) {
            this.collageLayout.setFilterMode(true);
        } else {
            this.collageLayout.setFilterMode(false);
            if (isFromTemplate() && this.insideBottomBar != null) {
                this.insideBottomBar.setVisibility(View.INVISIBLE);
            }
        }
        // The watermark frame is shown first and hidden again below for sticker, text, filter and
        // doodle.
        setWatermarkVisible(true);
        // Text editing on the sticker container is turned off outside the text tab.
        if (viewId != R.id.ll_collage_text) {
            this.stickerContainer.setFullTouchable(false);
            this.stickerContainer.setEditEnabled(false, false);
        }
        // Leaving the doodle tab disables graffiti and gives touch back to the containers and
        // layouts.
        if (viewId != R.id.ll_collage_graffiti && this.graffitiView.isEnabled()) {
            this.graffitiView.setEnabled(false);
            this.stickerContainer.setTouchable(true);
            this.overlayContainer.setTouchable(true);
            this.collageLayout.setTouchAble(true);
            this.freeStyleContainer.setTouchable(true);
        }
        if (viewId != R.id.ll_collage_sticker && viewId != R.id.ll_collage_text) {
            this.stickerContainer.deselectAll();
            this.overlayContainer.deselectAll();
        } else {
            setWatermarkVisible(false);
        }
        // The sticker tab gets a different soft input mode from the other tabs.
        if (viewId == R.id.ll_collage_sticker) {
            getWindow().setSoftInputMode(19);
        } else {
            getWindow().setSoftInputMode(51);
        }
        if (viewId == R.id.template_btn) {
            getTempletBarView().setVisibility(View.VISIBLE);
            this.templateToggle.setChecked(true);
            this.backgroundToggle.setChecked(false);
            this.frameToggle.setChecked(false);
            return;
        }
        if (viewId == R.id.menu_background_layout) {
            getBackgroundBarView().setVisibility(View.VISIBLE);
            this.backgroundToggle.setChecked(true);
            this.templateToggle.setChecked(false);
            this.frameToggle.setChecked(false);
            updateBarHighlight(R.id.menu_background_layout);
            return;
        } else if (viewId == R.id.frame_layout) {
            getProgressBarView().setVisibility(View.VISIBLE);
            this.frameToggle.setChecked(true);
            this.templateToggle.setChecked(false);
            this.backgroundToggle.setChecked(false);
            updateBarHighlight(R.id.frame_layout);
            return;
        } else if (viewId == R.id.filter) {
            hideFloatingPanel();
            if (this.layoutMode == 0) {
                // The filter bar gets the selected picture of the active layout.
                getCollageFilterBar().setSourceBitmap(0, this.collageLayout.getCurrentSourceBitmap());
                return;
            } else {
                getCollageFilterBar().setSourceBitmap(0, this.magazineLayout.getCurrentSourceBitmap());
                return;
            }
        } else if (viewId == R.id.normal_puzzle_layout) {
            // performClick runs onClick for template_btn, which calls back into this method for
            // that id and shows the template bar.
            this.templateToggle.performClick();
            updateBarHighlight(R.id.normal_puzzle_layout);
            return;
        } else if (viewId == R.id.magazine_puzzle_layout) {
            this.chooseTab.setVisibility(View.GONE);
            getMagazineBar().setVisibility(View.VISIBLE);
            updateBarHighlight(R.id.magazine_puzzle_layout);
            return;
        } else if (viewId == R.id.ll_collage_sticker) {
            showStickerBar();
            updateBarHighlight(viewId);
            return;
        } else if (viewId == R.id.ll_collage_filter) {
            setWatermarkVisible(false);
            showFilterBar();
            updateBarHighlight(viewId);
            return;
        } else if (viewId == R.id.ll_collage_text) {
            showTextBar();
            updateBarHighlight(viewId);
            return;
        } else if (viewId == R.id.ll_collage_graffiti) {
            setWatermarkVisible(false);
            showDoodleBar();
            updateBarHighlight(viewId);
            return;
        } else if (viewId == R.id.ll_collage_watermark) {
            showWatermarkBar();
            updateBarHighlight(viewId);
            return;
        }
    }


    private View getProgressBarView() {
        // Inflated once from its stub; the border adjust row is hidden when video is present.
        if (this.progressBarView == null) {
            progressBarView = (ProgressBarView) ((ViewStub) findViewById(R.id.progress_bar_stub)).inflate();
            this.borderAdjustLayout = this.progressBarView.findViewById(R.id.collage_border_adjust_layout);
            if (hasVideoBean()) {
                this.borderAdjustLayout.setVisibility(View.GONE);
            }
        }
        return this.progressBarView;
    }

    private View getTempletBarView() {
        return this.templetBar;
    }

    private CollageFilterBarView getCollageFilterBar() {
        // Every call also sets the bottom bar name, which switches to the inside bar outside
        // template mode.
        if (this.collageFilterBar == null) {
            this.collageFilterBar = (CollageFilterBarView) ((ViewStub) findViewById(R.id.collage_filter_bar_stub)).inflate();
        }
        showBottomBarName(FilterUtils.originalFilterName);
        return this.collageFilterBar;
    }

    private com.melbera.camera.ui.BackgroundBarView getBackgroundBarView() {
        if (this.backgroundBarView == null) {
            this.backgroundBarView = (com.melbera.camera.ui.BackgroundBarView) ((ViewStub) findViewById(R.id.background_bar_stub)).inflate();
            this.backgroundBarView.setBackgroundListener(new com.melbera.camera.ui.BackgroundBarView.BackgroundListener() {
                @Override
                public void onBackgroundChanged(BackgroundBean bg) {
                    if (bg != null) {
                        if (bg.getType() == BackgroundBean.TYPE_COLOR) {
                             CollageActivity.this.collageLayout.setBgColor(bg.getColor());
                             CollageActivity.this.freeStyleContainer.setBgColor(bg.getColor());
                        } else if (bg.getType() == BackgroundBean.TYPE_PICTURE) {
                            Bitmap bitmap = BitmapFactory.decodeFile(bg.getLocalPath());
                             CollageActivity.this.collageLayout.setBgBitmap(bitmap, null, true);
                             CollageActivity.this.freeStyleContainer.setBgBitmap(bitmap, null, true);
                        }
                    }
                }

                @Override
                public void onSearchRequested() {
                     CollageActivity.this.showSearchView();
                }

                @Override
                public void onGalleryRequested() {
                     CollageActivity.this.openGallery();
                }
            });
        }
        return this.backgroundBarView;
    }


    private void initBottomInsideBar() {
        // Inside seek bar: during a drag the outside bar fades out and the number shows; on
        // release the filter intensity is applied.
        this.insideBottomBar = (BottomInsideBarView) ((ViewStub) findViewById(R.id.bottom_layout_inside_stub)).inflate();
        this.insideBottomBar.setOnProgressChangeListener(new CustomNumSeekBarListener() {
            @Override
            public void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser) {
                // The displayed number follows the slider as it moves.
                CollageActivity.this.progressText.setText("" + progress);
                // While the filter tab is open the filter bar follows the slider.
                if (CollageActivity.this.currentButtonId == R.id.ll_collage_filter) {
                    CollageActivity.this.filterBar.applyIntensity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(CustomNumSeekBar seekBar) {
                CollageActivity.this.outsideBottomBar.startAnimation(CollageActivity.this.getFadeOutAnimation());
                CollageActivity.this.outsideBottomBar.setVisibility(View.INVISIBLE);
                CollageActivity.this.progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(CustomNumSeekBar seekBar) {
                CollageActivity.this.outsideBottomBar.startAnimation(CollageActivity.this.getFadeInAnimation());
                CollageActivity.this.outsideBottomBar.setVisibility(View.VISIBLE);
                CollageActivity.this.progressLayout.setVisibility(View.GONE);
                CollageActivity.this.applyFilterIntensity(seekBar.getProgress());
            }
        });
        this.insideBottomBar.setOnClickListener(this);
    }

    public Animation getFadeInAnimation() {
        // Created once and reset on reuse, so it can be started again.
        if (this.fadeInAnimation == null) {
            this.fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            this.fadeInAnimation.setDuration(180);
        } else {
            this.fadeInAnimation.reset();
        }
        return this.fadeInAnimation;
    }

    public Animation getFadeOutAnimation() {
        if (this.fadeOutAnimation == null) {
            this.fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            this.fadeOutAnimation.setDuration(180);
        } else {
            this.fadeOutAnimation.reset();
        }
        return this.fadeOutAnimation;
    }

    @Override
    public void showBottomBarName(String action) {
        // The inside bar is created on first use; template mode keeps it invisible, other modes
        // switch to the name bar.
        if (this.insideBottomBar == null) {
            initBottomInsideBar();
        }
        this.insideBottomBar.setNameText(action);
        if (isFromTemplate()) {
            this.insideBottomBar.setVisibility(View.INVISIBLE);
        } else {
            switchBottomBar(false, 1);
        }
    }

    @Override
    public void showBottomBarProgress(int progress, int textId) {
        // Template mode shows the inside bar as type 2; other modes switch to it.
        if (this.insideBottomBar == null) {
            initBottomInsideBar();
        }
        this.insideBottomBar.setProgress(progress);
        if (isFromTemplate()) {
            this.insideBottomBar.setVisibility(View.VISIBLE);
            this.insideBottomBar.setType(2);
        } else {
            switchBottomBar(false, 2);
        }
    }

    @Override
    public void switchBottomBar(boolean mainBar, int insideBarType) {
        if (this.insideBottomBar == null) {
            initBottomInsideBar();
        }
        // Main bar: shown only if it was gone. Inside bar: shown with the type if it was gone,
        // else only its type changes.
        if (mainBar && this.editOperationLayout.getVisibility() == View.GONE) {
            this.editOperationLayout.setVisibility(View.VISIBLE);
            this.insideBottomBar.setVisibility(View.GONE);
            this.editOperationLayout.startAnimation(getBottomInAnimation());
            this.insideBottomBar.startAnimation(getTopOutAnimation());
        } else if (!mainBar && this.insideBottomBar.getVisibility() == View.GONE) {
            this.insideBottomBar.setType(insideBarType);
            this.insideBottomBar.setVisibility(View.VISIBLE);
            this.editOperationLayout.setVisibility(View.GONE);
            this.editOperationLayout.startAnimation(getBottomOutAnimation());
            this.insideBottomBar.startAnimation(getTopInAnimation());
        } else if (!mainBar) {
            this.insideBottomBar.setType(insideBarType);
        }
    }

    @Override
    public void startDrag(CollageItem collageItem, CollageItem magazineItem, float touchX, float touchY) {
        // The cover shows the cell's bitmap at its screen rect, then scales it up around the
        // touch; a 100 px cell grows to 110 px.
        RectF originalRect;
        if (this.coverView != null) {
            RectF layoutRect;
            if (collageItem != null) {
                this.dragStartX = touchX;
                this.dragStartY = touchY;
                originalRect = ViewRectUtil.getRectOnScreen((View) collageItem);
                Matrix matrix = new Matrix();
                layoutRect = this.collageLayout.getViewRect();
                matrix.postScale(DRAG_SCALE_FACTOR, DRAG_SCALE_FACTOR, layoutRect.left + touchX, layoutRect.top + touchY);
                RectF scaledRect = new RectF();
                matrix.mapRect(scaledRect, originalRect);
                Bitmap targetBitmap = collageItem.getFilterBitmap(200);
                this.coverView.setImageBitmap(targetBitmap);
                this.coverView.animateFrom(originalRect, scaledRect, originalRect);
                return;
            }
            this.dragStartX = touchX;
            this.dragStartY = touchY;
            originalRect = ViewRectUtil.getRectOnScreen((View) magazineItem);
            Matrix matrix = new Matrix();
            layoutRect = this.magazineLayout.getViewRect();
            matrix.postScale(DRAG_SCALE_FACTOR, DRAG_SCALE_FACTOR, layoutRect.left + touchX, layoutRect.top + touchY);
            RectF scaledRect = new RectF();
            matrix.mapRect(scaledRect, originalRect);
            Bitmap targetBitmap = magazineItem.getFilterBitmap(200);
            this.coverView.setImageBitmap(targetBitmap);
            this.coverView.animateFrom(originalRect, scaledRect, originalRect);
        }
    }

    @Override
    public void startDragFrom(CollageItem collageItem, CollageItem magazineItem, float touchX, float touchY, float targetX, float targetY) {
        // The target rect has the cell's size centered on the touch; a 200x100 cell touched at
        // (50,60) in a layout at (0,300) lands at (-50,310,150,410).
        if (this.coverView != null) {
            RectF originalRect;
            float dragWidth;
            float dragHeight;
            RectF layoutRect;
            if (collageItem != null) {
                this.dragStartX = touchX;
                this.dragStartY = touchY;
                originalRect = ViewRectUtil.getRectOnScreen((View) collageItem);
                RectF sourceRect = new RectF(originalRect);
                originalRect.offset(targetX, targetY);
                dragWidth = originalRect.width();
                dragHeight = originalRect.height();
                layoutRect = this.collageLayout.getViewRect();
                RectF targetRect = new RectF(touchX - (dragWidth / 2.0f), touchY - (dragHeight / 2.0f), touchX + (dragWidth / 2.0f), touchY + (dragHeight / 2.0f));
                targetRect.offset(layoutRect.left, layoutRect.top);
                Bitmap bitmap = collageItem.getFilterBitmap(200);
                this.coverView.setImageBitmap(bitmap);
                this.coverView.animateFrom(originalRect, targetRect, sourceRect);
                return;
            }
            this.dragStartX = touchX;
            this.dragStartY = touchY;
            originalRect = ViewRectUtil.getRectOnScreen((View) magazineItem);
            RectF sourceRect = new RectF(originalRect);
            originalRect.offset(targetX, targetY);
            dragWidth = originalRect.width();
            dragHeight = originalRect.height();
            layoutRect = this.magazineLayout.getViewRect();
            RectF targetRect = new RectF(touchX - (dragWidth / 2.0f), touchY - (dragHeight / 2.0f), touchX + (dragWidth / 2.0f), touchY + (dragHeight / 2.0f));
            targetRect.offset(layoutRect.left, layoutRect.top);
            Bitmap bitmap = magazineItem.getFilterBitmap(200);
            this.coverView.setImageBitmap(bitmap);
            this.coverView.animateFrom(originalRect, targetRect, sourceRect);
        }
    }

    @Override
    public void updateDrag(float touchX, float touchY) {
        // Moves the cover by the offset from the drag start.
        float moveX = touchX - this.dragStartX;
        float moveY = touchY - this.dragStartY;
        this.coverView.moveBy(moveX, moveY);
    }

    @Override
    public void cancelDrag() {
        // A cancelled drag hides the cover; an ended drag lets it finish its preview.
        if (this.coverView != null) {
            this.coverView.setShow(false);
        }
    }

    @Override
    public void endDrag() {
        if (this.coverView != null) {
            this.coverView.finishPreview();
        }
    }

    /**
     * The magazine layout re-lays its cells out after a GIF or video swap: the loading cover stays up
     * until onRelayoutDone.
     */
    @Override
    public void onRelayout() {
        showLoading();
    }

    @Override
    public void onRelayoutDone() {
        hideLoading();
    }

    @Override
    public void onItemUnselected() {
        hideFloatingPanel();
    }

    @Override
    public void showLoading() {
        this.loadingCoverView.setVisibility(View.VISIBLE);
        showProgressAnimation();
    }

    @Override
    public void hideLoading() {
        this.loadingCoverView.setVisibility(View.GONE);
        hideProgressAnimation();
    }

    @Override
    public void onItemSelected(CollageItem collageItem) {
        toggleFloatingPanel((View) collageItem);
        if (isFromTemplate()) {
            Analytics.logEvent("pic", "click");
        }
    }

    private void toggleFloatingPanel(Object item) {
        // Selecting the item already shown closes the toolbar, since refreshCurrentLayout hides
        // it.
        if (this.toolbarView.getVisibility() == View.VISIBLE && this.toolbarView.getTag() == item) {
            refreshCurrentLayout();
            return;
        }
        if (isFromTemplate() && this.insideBottomBar != null) {
            this.insideBottomBar.setVisibility(View.INVISIBLE);
        }
        // already visible
        if (this.toolbarView.getVisibility() == View.VISIBLE) {
            // When the toolbar is already open only its content and tag change.
            updateFloatingPanelContent(item);
            this.toolbarView.setTag(item);
            return;
        }
        // Hides whichever outsideBottomBar children are visible and keeps the last one in lastChildView,
        // so hideFloatingPanel can show it again when its animation ends. INVISIBLE rather than
        // GONE keeps the bar's space reserved.
        int count = this.outsideBottomBar.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.outsideBottomBar.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                this.lastChildView = child;
                this.lastChildView.setVisibility(View.INVISIBLE);
            }
        }
        // The template bar slides away when the edit bar is closed in template mode; otherwise the
        // bottom bar does.
        final View shiftView = (isFromTemplate() && findViewById(R.id.ll_edit_bar).getVisibility() != View.VISIBLE) ? this.magazineTempletBar : this.bottomBarView;
        final int shiftViewHeight = shiftView.getHeight();
        final int toolbarViewHeight = this.toolbarView.getHeight();
        if (this.panelHideAnimator != null) {
            this.panelHideAnimator.removeAllUpdateListeners();
        }
        // The bar slides down by its height as the toolbar slides up from its height; at 0.5 with
        // a 200 px bar both move 100 px.
        this.panelShowAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.panelShowAnimator.setDuration(300);
        this.panelShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                int shiftY = (int) (shiftViewHeight * value);
                shiftView.setTranslationY(shiftY);
                int toolbarY = (int) (toolbarViewHeight * (1.0f - value));
                CollageActivity.this.toolbarView.setTranslationY(toolbarY);
            }
        });
        updateFloatingPanelContent(item);
        this.panelShowAnimator.start();
        this.toolbarView.setTag(item);
        this.toolbarView.setVisibility(View.VISIBLE);
    }

    private void updateFloatingPanelContent(Object item) {
        // A video item shows only the sound toggle; other items show rotate, mirror and flip.
        if (item != null && (item instanceof CollageVideoView)) {
            boolean isVoiceOff = ((CollageVideoView) item).isMuted();
            this.voiceOffLayout.setVisibility(View.VISIBLE);
            this.voiceOffIcon.setImageResource(isVoiceOff ? R.drawable.icon_grid_voice_off : R.drawable.icon_grid_voice_on);
            this.voiceOffText.setText(isVoiceOff ? "VOICE OFF" : "VOICE ON");
            this.rotateLayout.setVisibility(View.GONE);
            this.mirrorLayout.setVisibility(View.GONE);
            this.flipLayout.setVisibility(View.GONE);
            return;
        }
        this.voiceOffLayout.setVisibility(View.GONE);
        this.rotateLayout.setVisibility(View.VISIBLE);
        this.mirrorLayout.setVisibility(View.VISIBLE);
        this.flipLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void hideFloatingPanel() {
        if (this.toolbarView != null && this.toolbarView.getVisibility() == View.VISIBLE) {
            final int top;
            final int height;
            final View shiftView;
            // The template bar returns when the edit bar is closed; otherwise the bottom bar
            // returns.
            if (isFromTemplate() && findViewById(R.id.ll_edit_bar).getVisibility() != View.VISIBLE) {
                top = 0;
                height = this.magazineTempletBar.getHeight();
                shiftView = this.magazineTempletBar;
            } else {
                if (isFromTemplate()) {
                    // With the edit bar up, the toolbar ends that bar's height lower; a 150 px
                    // toolbar and 120 px bar end at 270 px.
                    top = -findViewById(R.id.ll_edit_bar).getHeight();
                } else {
                    top = 0;
                }
                height = this.bottomBarView.getHeight();
                shiftView = this.bottomBarView;
            }
            final int toolHeight = this.toolbarView.getHeight();
            if (this.panelHideAnimator != null) {
                this.panelHideAnimator.removeAllUpdateListeners();
            }
            this.panelHideAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            this.panelHideAnimator.setDuration(300);
            this.panelHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    int translationY = (int) (((float) height) * (1.0f - value));
                    shiftView.setTranslationY((float) translationY);
                    CollageActivity.this.toolbarView.setTranslationY((float) (((int) (((float) toolHeight) * value)) - top));
                    // The hidden outsideBottomBar child is shown again only on the final frame, so it
                    // never overlaps the toolbar that is sliding out.
                    if (value == 1.0f && CollageActivity.this.lastChildView != null) {
                        CollageActivity.this.lastChildView.setVisibility(View.VISIBLE);
                    }
                }
            });
            this.panelHideAnimator.start();
            // The toolbar is marked invisible at once while the animation runs, so the next toggle
            // treats it as closed.
            this.toolbarView.setVisibility(View.INVISIBLE);
            this.toolbarView.setTag(null);
        }
    }

    public Animation getBottomInAnimation() {
        if (this.bottomInAnimation == null) {
            this.bottomInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
        } else {
            this.bottomInAnimation.reset();
        }
        return this.bottomInAnimation;
    }

    public Animation getBottomOutAnimation() {
        if (this.slideAnimation == null) {
            this.slideAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
        } else {
            this.slideAnimation.reset();
        }
        return this.slideAnimation;
    }

    public Animation getTopInAnimation() {
        if (this.topInAnimation == null) {
            this.topInAnimation = AnimationUtils.loadAnimation(this, R.anim.top_in);
        } else {
            this.topInAnimation.reset();
        }
        return this.topInAnimation;
    }

    public Animation getTopOutAnimation() {
        if (this.slideOutAnimation == null) {
            this.slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.top_out);
        } else {
            this.slideOutAnimation.reset();
        }
        return this.slideOutAnimation;
    }

    private void showExitDialog() {
        // Built once and shown again later; the positive button leaves the editor.
        if (this.alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNegativeButton(R.string.image_edit_exit_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CollageActivity.this.alertDialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.image_edit_exit_dialog_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Busy is cleared before leaving, so a running save drops its result; the
                    // loader gets code 8.
                    CollageActivity.this.isBusy = false;
                    if (CollageActivity.this.dataLoader != null) {
                        CollageActivity.this.dataLoader.setResultCode(8);
                    }
                    CollageActivity.this.exitCollage();
                }
            });
            builder.setTitle(R.string.image_edit_exit_dialog_title);
            builder.setMessage(R.string.image_edit_exit_dialog_message);
            this.alertDialog = builder.create();
            this.alertDialog.setCancelable(true);
            this.alertDialog.setCanceledOnTouchOutside(false);
            this.alertDialog.show();
            TextViewUtils.applyDialogFont(this.alertDialog);
            return;
        }
        this.alertDialog.show();
    }

    /**
     * Still save for the magazine layout: graffiti, stickers and the watermark are drawn onto its
     * render and it is saved as a JPEG.
     */
    private AsyncTask createSaveTask() {
        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return saveCollage(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onSaveResult((Boolean) o);
            }

            @Override
            protected void onPreExecute() {
                CollageActivity.this.showLoading();
            }

            protected Boolean saveCollage(Object... params) {
                Bitmap magazineCollageBitmap = CollageActivity.this.magazineLayout.getCollageBitmap();
                Canvas bmpCanvas = new Canvas(magazineCollageBitmap);
                CollageActivity.this.graffitiView.drawTo(bmpCanvas, ((float) magazineCollageBitmap.getWidth()) / CollageActivity.this.magazineLayout.getAllChildRect().width());
                CollageActivity.this.stickerContainer.drawOverlay(bmpCanvas, magazineCollageBitmap.getWidth() / CollageActivity.this.magazineLayout.getAllChildRect().width(), 0);
                if (CollageActivity.this.watermarkEnabled) {
                    WatermarkLayoutUtil.drawWatermark(AppContext.getContext(), bmpCanvas, CollageActivity.this.watermark);
                }
                CollageActivity.this.watermark.release();
                // Unlike the other still saves, the share screen opens straight from the scan
                // callback.
                return ImageBeanUtil.saveBitmap(CollageActivity.this, magazineCollageBitmap, (String) params[0], (String) params[1], new MediaFileUtils.MediaScanCallback() {
                    @Override
                    public void onScanCompleted(String filePath, Uri imageUri, int type) {
                        CollageActivity.this.openShareScreen(imageUri, filePath, 0);
                    }
                });
            }

            protected void onSaveResult(Boolean result) {
                // A success bumps the edit count; a failure finishes the screen.
                CollageActivity.this.hideLoading();
                Analytics.reportSaveResult(result.booleanValue());
                if (result) {
                    AppPrefs.setEditCount(AppPrefs.getEditCount() + 1);
                    Toast toast = Toast.makeText(CollageActivity.this.getApplicationContext(), CollageActivity.this.getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                Toast.makeText(CollageActivity.this.getApplicationContext(), CollageActivity.this.getResources().getString(R.string.image_edit_save_fail), Toast.LENGTH_SHORT).show();
                CollageActivity.this.finish();
            }
        };
    }


    private LinearLayout bottomBarLayout;
    private LinearLayout editBarLayout;

    private BitmapBean pickedBean;


    /**
     * 已经使用的 Bitmap 列表
     */
    private Map<BitmapBean, Bitmap> originalBitmaps;
    /**
     * Filtered bitmaps keyed by the same beans as originalBitmaps; null until the first filter,
     * emptied on cancel or default filter.
     */
    private Map<BitmapBean, Bitmap> filteredBitmaps;
    /**
     * The frame getBitmap returns: for still layouts a fresh copy of stillFrame on every call, for
     * animated ones the frame rendered for that time.
     */
    private Bitmap canvasBitmap;
    /** The still layout's picture, rendered once per export (exportGif clears it). */
    private Bitmap stillFrame;

    private AlertDialog confirmDialog;

    private String tempFile = null;
    /**
     * Active layout: 0 puzzle, 1 magazine, 2 free style; background tasks read it when they run.
     */
    private int layoutMode = 0;
    private int currentTemplate = 0;


    private AsyncTask createSaveCollageTask() {
        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onSaved((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            protected Boolean saveInBackground(Object... params) {
                // Puzzle still save: graffiti, stickers and the watermark are drawn onto the
                // render before saving.
                Bitmap collageBitmap = collageLayout.getCollageBitmap();
                Canvas canvas = new Canvas(collageBitmap);
                graffitiView.drawTo(canvas, (float) collageBitmap.getWidth() / collageLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) collageBitmap.getWidth() / collageLayout.getAllChildRect().width(), 0);
                // The watermark is drawn only when enabled, but release() runs regardless.
                if (watermarkEnabled) {
                    WatermarkLayoutUtil.drawWatermark(AppContext.getContext(), canvas, watermark);
                }
                watermark.release();
                return ImageBeanUtil.saveBitmap(CollageActivity.this, collageBitmap, (String) params[0], (String) params[1], new MediaFileUtils.MediaScanCallback() {
                    @Override
                    public void onScanCompleted(String filePath, Uri uri, int flag) {
                        // The share screen opens through scheduleSave with action 0.
                        CollageActivity.this.scheduleSave(uri, filePath, 0);
                    }
                });
            }

            protected void onSaved(Boolean success) {
                hideLoading();
                Analytics.reportSaveResult(success.booleanValue());
                if (success) {
                    AppPrefs.setEditCount(AppPrefs.getEditCount() + 1);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_edit_save_fail), Toast.LENGTH_SHORT).show();
                    CollageActivity.this.finish();
                }
            }
        };
    }

    private AsyncTask createSaveFreeStyleTask() {
        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onSaved((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            protected Boolean saveInBackground(Object... params) {
                // Free-style still save, the same steps on the free-style render; it does not
                // report the result to analytics.
                Bitmap currentBitmap = freeStyleContainer.getCurrentBitmap();
                Canvas canvas = new Canvas(currentBitmap);
                graffitiView.drawTo(canvas, (float) currentBitmap.getWidth() / freeStyleContainer.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) currentBitmap.getWidth() / freeStyleContainer.getAllChildRect().width(), 0);
                if (watermarkEnabled) {
                    WatermarkLayoutUtil.drawWatermark(AppContext.getContext(), canvas, watermark);
                }
                watermark.release();
                return ImageBeanUtil.saveBitmap(CollageActivity.this, currentBitmap, (String) params[0], (String) params[1], new MediaFileUtils.MediaScanCallback() {
                    @Override
                    public void onScanCompleted(String filePath, Uri uri, int flag) {
                        CollageActivity.this.scheduleSave(uri, filePath, 0);
                    }
                });
            }

            protected void onSaved(Boolean success) {
                hideLoading();
                if (success) {
                    AppPrefs.setEditCount(AppPrefs.getEditCount() + 1);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_edit_save_fail), Toast.LENGTH_SHORT).show();
                    CollageActivity.this.finish();
                }
            }
        };
    }

    /**
     * Frame source for the export encoder. layoutMode picks the source: 0 uses collageLayout, 1
     * magazineLayout and 2 freeStyleContainer. Any other value yields null.
     */
    @Override
    public Bitmap getBitmap(long ms) {
        if (isFinishing()) {
            return null;
        }
        // Returns null when the activity is finishing or a view is missing.
        if (collageLayout == null || stickerContainer == null || magazineLayout == null) {
            return null;
        }
        if (layoutMode == 0) {
            if (!collageLayout.hasGifContent()) {
                // The still frame is rendered once per export and kept in stillFrame. Every call
                // draws graffiti and stickers at the new time onto a fresh copy of it.
                if (stillFrame == null) {
                    stillFrame = collageLayout.getCollageBitmap().copy(Bitmap.Config.ARGB_8888, true);
                }
                canvasBitmap = stillFrame.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(canvasBitmap);
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / collageLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / collageLayout.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            } else {
                // Animated content is rendered again for each time.
                canvasBitmap = collageLayout.getBitmap(ms);
                Canvas canvas = new Canvas(canvasBitmap);
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / collageLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / collageLayout.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            }

        } else if (layoutMode == 1) {
            // Still when the layout has no GIF bean and its template container is idle.
            if (!magazineLayout.hasGifBean() && !magazineLayout.isContainerBusy()) {
                if (stillFrame == null) {
                    stillFrame = magazineLayout.getCollageBitmap();
                }
                canvasBitmap = stillFrame.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(canvasBitmap);
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            } else {
                canvasBitmap = magazineLayout.renderCollage(ms);
                Canvas canvas = new Canvas(canvasBitmap);
                if (magazineLayout.isContainerBusy()) {
                    // The overlay container, which holds the template's own GIF frames, is drawn
                    // only when it has them. It goes in before graffiti and stickers, so those stay
                    // on top.
                    overlayContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width(), (int) ms);
                }
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            }

        } else if (layoutMode == 2) {

            // Still when the free-style layout has neither a GIF background nor GIF beans.
            if (!freeStyleContainer.hasGifBackground() && !freeStyleContainer.hasGifBean()) {
                if (stillFrame == null) {
                    stillFrame = freeStyleContainer.getCurrentBitmap().copy(Bitmap.Config.ARGB_8888, true);
                }
                canvasBitmap = stillFrame.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(canvasBitmap);
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / freeStyleContainer.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / freeStyleContainer.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            } else {
                canvasBitmap = freeStyleContainer.drawToBitmap(ms);
                Canvas canvas = new Canvas(canvasBitmap);
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / freeStyleContainer.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / freeStyleContainer.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            }
        }

        return null;
    }

    private void showConfirmDialog() {
        // Built once; its only button dismisses it and starts the GIF export.
        if (confirmDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.check_gif_to_video_sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmDialog.dismiss();
                    exportGif();

                }
            });
            builder.setTitle(R.string.image_edit_exit_dialog_title);
            builder.setMessage(R.string.check_gif_to_video_message);
            confirmDialog = builder.create();

            confirmDialog.setCancelable(true);
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.show();
            TextViewUtils.applyDialogFont(confirmDialog);
        } else {
            confirmDialog.show();
        }
    }

    private void exportGif() {

        AppPrefs.setSaveGif(true);
        // Marks the save busy before work starts, so callbacks proceed.
        isBusy = true;
        showSavingAnimation();

        // Layout selections are cleared and free-style GIFs and sticker animation stopped before
        // frames are pulled.
        magazineLayout.resetTouchState();
        collageLayout.clearSelection();

        freeStyleContainer.stopBeanGifs();
        freeStyleContainer.stopBgGifDrawable();

        stickerContainer.stopAnimation();
        stickerContainer.release();
        // The still picture is rendered again for this export, with the edits made since the last.
        stillFrame = null;

        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Output file in the media directory; the size comes from the active layout.
                final File file = MediaFileUtils.createMediaFile(CollageActivity.this, MediaFileUtils.TYPE_VIDEO, false);
                int width, height;
                if (layoutMode == 0) {
                    Rect rect = collageLayout.getOutputSize();
                    width = rect.width();
                    height = rect.height();
                } else if (layoutMode == 1) {
                    Rect rect = magazineLayout.computeOutputRect(true);
                    width = rect.width();
                    height = rect.height();
                } else {
                    Rect rect = freeStyleContainer.getOutputSizeFor(true);
                    width = rect.width();
                    height = rect.height();
                }
                List filters = new ArrayList<>();
                BitmapSourceFilter sourceFilter = new BitmapSourceFilter(CollageActivity.this);
                // Frames come from getBitmap, whose animated frames are the layouts' own render
                // buffers. Recycling is turned off so those stay usable on the next call.
                sourceFilter.setNeedRecycle(false);
                filters.add(sourceFilter);
                // The watermark blend filter is added only when watermarkEnabled is set, but
                // watermark.release() runs either way.
                if (watermarkEnabled) {
                    filters.add(createBlendFilter(width, height));
                }
                watermark.release();

                // Frame count and start frame come from the active layout.
                int maxFrame = 0;
                float startFrame = 0;

                boolean hasGif = false;
                if (layoutMode == 0) {
                    hasGif = collageLayout.hasGifContent();
                    maxFrame = collageLayout.getGifDuration();
                    startFrame = collageLayout.getGifBgFrame();
                } else if (layoutMode == 1) {
                    hasGif = magazineLayout.hasGifBean() || magazineLayout.isContainerBusy();
                    maxFrame = magazineLayout.getGifDuration();
                    startFrame = magazineLayout.getGifBgFrame();
                } else if (layoutMode == 2) {
                    hasGif = freeStyleContainer.hasGifBean() || freeStyleContainer.hasGifBackground();
                    maxFrame = freeStyleContainer.getGifDurationTotal();
                    startFrame = freeStyleContainer.getGifFrameTotal();
                }

                // Animated layouts run as long as the longer of layout and stickers; still layouts
                // run for the stickers alone, so 3000 and 2000 give 3000, or 2000 without
                // animation.
                if (hasGif) {
                    maxFrame = Math.max(maxFrame, stickerContainer.getDuration());
                } else {
                    maxFrame = stickerContainer.getDuration();
                }

                // GIF beans can extend the count further. With a total duration of 90, the
                // export runs to 90 even if the stickers last only 60.
                if (hasGifBean()) {//视频最大帧数
                    maxFrame = Math.max(getTotalDuration(), maxFrame);
                }

                // The start frame is at least the stickers' frame.
                startFrame = Math.max(startFrame, stickerContainer.getFrame());

                // The saving animation runs toward 90 over twice the frame count.
                savingAnimationView.animateTo(90, maxFrame * 2);

                GifVideoEncoder.encode(
                        file,
                        filters,
                        width,
                        height,
                        startFrame,
                        20000000,
                        maxFrame,
                        new ExportCallback() {
                            @Override
                            public void onFailed() {
                                if (!deleteTempFile(null)) return;
                                onSaveFailed();
                                Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", false, width, height);
                            }

                            @Override
                            public void onFinished(File source) {
                                // Returns early when deleteTempFile rejects the result,
                                // before any file check or reporting.
                                if (!deleteTempFile(source.getAbsolutePath())) return;

                                boolean isGifInvalid = FileUtils.isVideoInvalid(source.getAbsolutePath());
                                Analytics.logEvent(CollageActivity.class.getSimpleName() + "_gif", !isGifInvalid, width, height);

                                if (isGifInvalid) {
                                    FileUtils.deleteFile(source.getAbsolutePath());
                                    onSaveFailed();
                                } else {
                                    savingAnimationView.setProgress(100);
                                    MediaFileUtils.scanFile(CollageActivity.this, source, null, new MediaFileUtils.MediaScanCallback() {
                                        @Override
                                        public void onScanCompleted(String filePath, Uri uri, int flag) {
                                            CollageActivity.this.scheduleSave(uri, filePath, 4);
                                        }
                                    });
                                }
                            }
                        }
                );
            }
        });
    }

    private void scheduleSave(final Uri uri, final String fileFullPath, final int actionId) {
        // Inside the delayed task, busy is cleared, the cover hidden, the save logged and the
        // share screen opened.
        this.runDelayedTask(new DelayedTask(1) {
            @Override
            public void run() {
                CollageActivity.this.isBusy = false;
                CollageActivity.this.hideLoading();
                CollageActivity.this.reportSaveEvent();
                CollageActivity.this.openShareScreen(uri, fileFullPath, actionId);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101: replacement picture from the gallery; 102: new background picture.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (collageLayout == null || data == null) {
                return;
            }

            Bundle bundle = data.getBundleExtra("images");
            final BitmapBean model = bundle.getParcelable("images");

            if (model == null) return;

            // The bean is decoded with the puzzle's template number as params[1].
            asyncTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return decodeInBackground(params);
                }

                @Override
                protected void onPostExecute(Object bitmap) {
                    onBitmapDecoded((Bitmap) bitmap);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }

                protected Bitmap decodeInBackground(Object... params) {

                    return ImageBeanUtil.decodeBean((BitmapBean) params[0], (int) params[1]);
                }

                protected void onBitmapDecoded(final Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    hideLoading();
                    BitmapBean old = null;
                    if (bitmap != null) {
                        Bitmap dest;

                        // A filter in force is applied to the replacement before it is placed.
                        if (currentFilter != null) {
                            if (gpuImage == null) {
                                gpuImage = new GPUImage(AppContext.getContext(), false);
                            }
                            dest = gpuImage.getExternalBitmapWithFilterApplied(bitmap, currentFilter);
                        } else {
                            dest = null;
                        }
                        // The active layout replaces its selected picture and returns the old
                        // bean; the other layouts replace that bean. Magazine mode spreads it only
                        // when currentTemplate is 0.
                        if (layoutMode == 0) {
                            if (collageLayout != null) {
                                old = collageLayout.placeBean(dest != null ? dest : bitmap, model);
                                if (old != null) {
                                    magazineLayout.replaceBean(dest != null ? dest : bitmap, old, model);
                                    freeStyleContainer.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                                }
                            }
                        } else if (layoutMode == 1) {
                            if (magazineLayout != null) {
                                old = magazineLayout.replaceSelectedBean(dest != null ? dest : bitmap, model);
                                if (old != null && currentTemplate == 0) {
                                    collageLayout.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                                    freeStyleContainer.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                                }
                            }
                        } else if (layoutMode == 2) {

                            old = freeStyleContainer.replaceSelectedBitmapWithBean(dest != null ? dest : bitmap, model);
                            if (old != null) {
                                collageLayout.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                                magazineLayout.replaceBean(dest != null ? dest : bitmap, old, model);
                            }
                        }

                        // The time tip is recounted for the new bean.
                        updateTimeTip();
                        if (old != null) {
                            int pos = beanList.indexOf(old);
                            if (pos >= 0 && pos < bitmapList.size()) {
                                // bitmapList gets the unfiltered bitmap at the old bean's index.
                                bitmapList.set(pos, bitmap);
                                beanList.set(pos, model);
                            }
                            // The maps are rekeyed from the old bean to the new one.
                            // filteredBitmaps changes only when a filter produced a bitmap.
                            originalBitmaps.remove(old);
                            originalBitmaps.put(model, bitmap);

                            if (dest != null && filteredBitmaps != null) {
                                filteredBitmaps.remove(old);
                                filteredBitmaps.put(model, dest);
                            }
                        }
                    }
                    // Without video the border adjust row is shown again.
                    if (!hasVideoBean()) {
                        if (borderAdjustLayout != null) {
                            borderAdjustLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    updateLayoutVisibility();
                    refreshCurrentLayout();
                }
            };
            asyncTask.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, model, collageLayout.getTempletNumber());
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            if (collageLayout == null || data == null) {
                return;
            }
            final Uri uri = data.getData();

            if (uri == null) return;

            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    return loadBeanInBackground(params);
                }

                @Override
                protected void onPostExecute(Void result) {
                    onBeanLoaded(result);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }

                protected Void loadBeanInBackground(Void... params) {

                    // Runs off the main thread; the bitmap and bean are kept for onBeanLoaded.
                    BitmapBean bean = ImageBeanUtil.createBitmapBean(CollageActivity.this, uri);
                    if (bean != null) {
                        pickedBitmap = ImageBeanUtil.loadBitmap(bean);
                        pickedBean = bean;
                    }
                    return null;
                }

                protected void onBeanLoaded(Void result) {
                    super.onPostExecute(result);
                    hideLoading();
                    if (pickedBitmap != null) {
                        // The picked picture becomes the puzzle and free-style background.
                        collageLayout.setBgBitmap(pickedBitmap, pickedBean, false);
                        freeStyleContainer.setBgBitmap(pickedBitmap, pickedBean, false);
                    }

                }

            }.execute();

        }
    }

    private TextView boundsUpdater;


    private LinearLayout bottomLayout3;


    private boolean isBusy = false;


    private void updateBarHighlight(int id) {
        // Every icon and tab background is reset before one tab is marked; an unknown id leaves
        // none marked.
        normalPuzzleIcon.setImageResource(R.drawable.icon_pip_layout);
        frameIcon.setImageResource(R.drawable.icon_pip_frame);
        backgroundIcon.setImageResource(R.drawable.edit_icon_freestyle);
        magazineIcon.setImageResource(R.drawable.icon_pip_template);
        stickerTabIcon.setImageResource(R.drawable.tool_icon_sticker);
        filterTabIcon.setImageResource(R.drawable.edit_icon_filter);
        textTabIcon.setImageResource(R.drawable.tool_icon_text);
        graffitiTabIcon.setImageResource(R.drawable.tool_icon_doodle);
        watermarkTabIcon.setImageResource(R.drawable.tool_icon_watermark);

        normalPuzzleTab.setBackground(null);
        frameTab.setBackground(null);
        backgroundTab.setBackground(null);
        magazineTab.setBackground(null);
        stickerTab.setBackground(null);

        filterTab.setBackground(null);
        textTab.setBackground(null);
        graffitiTab.setBackground(null);
        watermarkTab.setBackground(null);

        switch (id) {
            case R.id.normal_puzzle_layout:
                normalPuzzleTab.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.frame_layout:
                frameTab.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.menu_background_layout:
                backgroundTab.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.magazine_puzzle_layout:
                magazineTab.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_sticker:
                stickerTab.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_filter:
                filterTab.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_text:
                textTab.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_graffiti:
                graffitiTab.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_watermark:
                watermarkTab.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            default:
                break;
        }
    }

    private MagazineTempletBar getMagazineBar(){
        // Inflated once; its statistic label, data, video support and edit button are set here.
        if(magazineTempletBar == null){
            magazineTempletBar = (MagazineTempletBar)((ViewStub)findViewById(R.id.magazine_bar_stub)).inflate();
            if(isFromTemplate()){
                magazineTempletBar.setMoreStatisticValue("template");
            }else {
                magazineTempletBar.setMoreStatisticValue("gallery");
            }
            magazineTempletBar.setData(onPieceChangeListener, !isFromTemplate(), false, hasMediaBean());
            magazineTempletBar.setNeedSupportVideo(hasMediaBean());
            View editBtns = magazineTempletBar.findViewById(R.id.template_bar_edit_btns);
            if(editBtns != null){
                editBtns.setOnClickListener(this);
            }
        }
        return magazineTempletBar;
    }

    public void hideProgress() {
        loadingProgress.setVisibility(View.GONE);
    }

    public boolean isFromTemplate() {
        return entranceMode == MODE_TEMPLATE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the active mode resumes, and only when no save is running; stickers resume in every
        // mode.
        if (collageLayout != null && !isBusy && layoutMode == 0) {
            collageLayout.startVideos(isLooping);
        } else if (magazineLayout != null && !isBusy && layoutMode == 1) {
            magazineLayout.setPlaying(isLooping);
            overlayContainer.resume();
        }else if(freeStyleContainer != null && !isBusy && layoutMode == 2){
            freeStyleContainer.resumeBeanGifs();
            freeStyleContainer.refreshBgGif();
        }
        if (stickerContainer != null){
            stickerContainer.resume();
        }
        if(!isBusy){
            // The saving overlay is hidden unless a save is running.
            hideSavingAnimation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // All modes are paused and the containers released when the screen stops.
        if (collageLayout != null) {
            collageLayout.stopVideos();
        }
        if (magazineLayout != null) {
            magazineLayout.pauseAllMedia();
        }
        if (freeStyleContainer != null) {
            freeStyleContainer.stopBeanGifs();
            freeStyleContainer.stopBgGifDrawable();
        }
        if (stickerContainer != null) {
            stickerContainer.release();
        }
        if (overlayContainer != null) {
            overlayContainer.release();
        }
    }


    private void showSearchView() {
        // Inflated once; a result loads as a background on a background thread.
        if (searchView == null) {
            searchView = (SearchView) ((ViewStub) findViewById(R.id.viewstub_search)).inflate();
            searchView.setOnSearchImgListener(new SearchImgListener() {
                @Override
                public void onSearchResult(boolean success, final String path, int from) {
                    if (!success) {
                        hideLoading();
                        searchView.stopLoading();
                        // A failed download stops the loading and shows a toast.
                        Toast.makeText(AppContext.getContext(), R.string.download_fail, Toast.LENGTH_SHORT).show();

                    } else {
                        new AsyncTask() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                searchView.stopLoading();
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                return loadSearchBean((Void[]) params);
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                applySearchResult((Void) result);
                            }

                            protected Void loadSearchBean(Void... params) {
                                // Cleared first, so a failed decode shows the unsupported toast
                                // rather than reusing an earlier picture.
                                pickedBitmap = null;
                                BitmapBean bean = ImageBeanUtil.createBitmapBean(CollageActivity.this, Uri.fromFile(new File(path)));
                                if (bean != null) {
                                    pickedBitmap = ImageBeanUtil.loadBitmap(bean);
                                    pickedBean = bean;
                                }
                                return null;
                            }

                            protected void applySearchResult(Void result) {
                                super.onPostExecute(result);
                                hideLoading();
                                if (pickedBitmap != null) {
                                    collageLayout.setBgBitmap(pickedBitmap, pickedBean, true);
                                    freeStyleContainer.setBgBitmap(pickedBitmap, pickedBean, true);

                                } else {
                                    Toast.makeText(AppContext.getContext(), R.string.img_type_unsupport, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }.execute(new Void[0]);
                    }
                }

                @Override
                public void onSearchClose() {
                    searchView.setVisibility(View.INVISIBLE);
                    // Closing the search shows the loading cover.
                    showLoading();
                }
            });
            searchView.setActivity(this);
            searchView.init();
        }
        searchView.setVisibility(View.VISIBLE);
    }


    private void showStickerBar() {
        // Inflated once with the manager, panel background and listener; later calls only show it.
        if (emojiBar == null) {
            emojiBar = (EmojiBarView) ((ViewStub) findViewById(R.id.sticker_bar_stub)).inflate();
            emojiBar.setManager(emojiHelper);
            emojiBar.setStickerBackground(stickerPanelBitmap);
            emojiBar.setStickerViewListener(new StickerView.StickerListener() {

                @Override
                public void onTouchStart() {
                    stickerContainer.setFullTouchable(true);
                }

                @Override
                public void onTouchEnd() {
                    stickerContainer.setFullTouchable(false);
                }

                @Override
                public void onEmojiSelected(EmojiBean emoji) {
                    // Element types 0 to 2 add the emoji's text element, 3 and 4 add new image
                    // elements 114 and 115, and 5 adds nothing; other emojis are added as beans.
                    if (emoji.isElement()) {
                        if (emoji.getType() == 0) {
                            final TextStickerElement textStickerElement = (TextStickerElement) emoji.getElement();
                            // New elements go inside the bound rect, or the container rect before
                            // a bound rect is set.
                            stickerContainer.addElement(textStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 1) {
                            final TextStickerElement textStickerElement = (TextStickerElement) emoji.getElement();
                            stickerContainer.addElement(textStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 2) {
                            final TextStickerElement textStickerElement = (TextStickerElement) emoji.getElement();
                            stickerContainer.addElement(textStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 3) {
                            final ImageStickerElement imageStickerElement = new ImageStickerElement(114);
                            stickerContainer.addElement(imageStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 4) {
                            final ImageStickerElement imageStickerElement = new ImageStickerElement(115);
                            stickerContainer.addElement(imageStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 5) {
                        }
                    } else {
                        stickerContainer.addBean(emoji);
                    }
                }

                @Override
                public void onTextSelected(String text) {
                    stickerContainer.addTextSticker(text);
                }

                @Override
                public void onStoreClick() {
                    Intent intent = new Intent(CollageActivity.this, StoreActivity.class);
                    intent.putExtra("extra_store_entrance", 21);
                    // Media collages open the store with scrolling disabled.
                    if (hasMediaBean()) {
                        intent.putExtra("EXTRA_CAN_NOT_SCROLL", true);
                    }
                    startActivity(intent);
                }
            });

            emojiBar.init();

            // Stickers take full touches while the panel is open.
            stickerContainer.setFullTouchable(true);

        } else if (emojiBar.getVisibility() != View.VISIBLE) {

            emojiBar.setVisibility(View.VISIBLE);
        }
    }

    private void showTextBar() {
        // Inflated once; text, style and font changes go to the selected sticker.
        if (textBar == null) {
            textBar = (TextBarView) ((ViewStub) findViewById(R.id.addtext_bar_stub)).inflate();
            textBar.setTextBarListener(new TextBarView.TextBarListener() {

                @Override
                public void onTextChanged(String newText) {
                    stickerContainer.updateText(newText);
                }

                @Override
                public void onStyleChanged(int style, int textColor, int bgColor, int bgAlpha) {
                    stickerContainer.updateTextStyle(style, textColor, bgColor, bgAlpha);
                }

                @Override
                public void onFontChanged(Typeface tf, String fontPath) {
                    stickerContainer.updateFont(tf, fontPath);
                }
            });
            textBar.init();
            textBar.setVisibility(View.VISIBLE);
            stickerContainer.setFullTouchable(true);
            // Text editing is enabled whenever the panel is shown.
            stickerContainer.setEditEnabled(true, true);

        } else if (textBar.getVisibility() != View.VISIBLE) {
            textBar.setVisibility(View.VISIBLE);
            stickerContainer.setFullTouchable(true);
            stickerContainer.setEditEnabled(true, true);
        }
    }


    private void showFilterBar() {
        // Inflated once with source type 4 and shown.
        if (filterBar == null) {
            filterBar = (FilterBarView) ((ViewStub) findViewById(R.id.filter_bar_stub)).inflate();
            filterBar.setSourceType(4);
            filterBar.init();
            filterBar.setSaveStatus(true);
            filterBar.setVisibility(View.VISIBLE);
        } else if (filterBar.getVisibility() != View.VISIBLE) {
            filterBar.setVisibility(View.VISIBLE);
        }
    }

    private FilterBarView getFilterBar() {
        // Same setup as showFilterBar, but the bar is not made visible.
        if (filterBar == null) {
            filterBar = (FilterBarView) ((ViewStub) findViewById(R.id.filter_bar_stub)).inflate();
            filterBar.setSourceType(4);
            filterBar.init();
            filterBar.setSaveStatus(true);
        }
        return filterBar;
    }

    private void showDoodleBar() {
        // Inflated once; graffiti gets a bitmap the size of the sticker container and the active
        // layout's bounds.
        if (doodleBar == null) {
            doodleBar = (DoodleBarView) ((ViewStub) findViewById(R.id.doodle_bar_stub)).inflate();
            doodleBar.setGraffitoView(graffitiView);
            doodleBar.setHasMosaic(false);
            doodleBar.setSaveStatus(true);
            doodleBar.init();
            doodleBar.setBackgroundColor(Color.TRANSPARENT);

            RectF stickerRct = stickerContainer.getRect();
            Bitmap tmpGraffiti = Bitmap.createBitmap((int) stickerRct.width(), (int) stickerRct.height(), Bitmap.Config.ARGB_8888);
            doodleBar.setGraffitiBitmap(tmpGraffiti);

            if (layoutMode == 0) {
                graffitiView.setBoundRect(collageLayout.getContentRectOfScreen());
            } else if (layoutMode == 1){
                graffitiView.setBoundRect(magazineLayout.getContentRectOfScreen());
            }else if (layoutMode == 2){
                graffitiView.setBoundRect(freeStyleContainer.getContentRectOfScreen());
            }

            graffitiView.setVisibility(View.VISIBLE);
            graffitiView.setEnabled(true);

            // While doodling, the containers and layouts ignore touches; selectToolbarItem
            // restores them.
            stickerContainer.setTouchable(false);
            collageLayout.setTouchAble(false);
            overlayContainer.setTouchable(false);
            freeStyleContainer.setTouchable(false);

        } else if (doodleBar.getVisibility() != View.VISIBLE) {
            doodleBar.setVisibility(View.VISIBLE);
            graffitiView.setEnabled(true);
            stickerContainer.setTouchable(false);
            collageLayout.setTouchAble(false);
            overlayContainer.setTouchable(false);
            freeStyleContainer.setTouchable(false);
        }
    }

    /**
     * 初始化水印视图
     */
    private void initWatermark() {
        // Sets the watermark image, then places the frame on the first layout pass.
        boundRectView = findViewById(R.id.watermark_layout);
        watermarkImage = findViewById(R.id.iv_watermark);

        Watermark mark = watermark.getSelected();
        if (watermark.isNoneWatermark(mark)) {
            watermarkImage.setImageBitmap(null);
        } else {
            Bitmap bm = watermark.getWatermarkBitmap(mark);
            if (bm != null) {
                watermarkImage.setImageBitmap(bm);
            }

        }

        // One-shot: positions the frame for the active mode, 100 ms later in magazine mode, then
        // removes itself.
        containerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {

                if (layoutMode == 0) {
                    layoutWatermark(ViewRectUtil.getRectOnScreen((View) collageLayout.getParent()), collageLayout.getContentRectOfScreen());
                } else if (layoutMode == 1) {
                    ThreadPool.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (magazineLayout != null) {
                                layoutWatermark(ViewRectUtil.getRectOnScreen((View) magazineLayout.getParent()), magazineLayout.getContentRectOfScreen());
                            }

                        }
                    }, 100);
                }else if(layoutMode == 2){
                    layoutWatermark(ViewRectUtil.getRectOnScreen((View) freeStyleContainer.getParent()), freeStyleContainer.getContentRectOfScreen());
                }
                boundRectView.setVisibility(View.VISIBLE);
                containerLayout.removeOnLayoutChangeListener(this);
            }
        });

        boundRectView.setOnClickListener(this);
    }

    private void refreshWatermarkPosition() {

        // Posted so it runs after pending layout; does nothing while the frame is not visible.
        containerLayout.post(new Runnable() {
            @Override
            public void run() {
                if (boundRectView != null && boundRectView.getVisibility() == View.VISIBLE) {
                    if (layoutMode == 0) {
                        layoutWatermark(ViewRectUtil.getRectOnScreen((View) collageLayout.getParent()), collageLayout.getContentRectOfScreen());
                    } else if (layoutMode == 1) {
                        layoutWatermark(ViewRectUtil.getRectOnScreen((View) magazineLayout.getParent()), magazineLayout.getContentRectOfScreen());
                    } else if (layoutMode == 2) {
                        layoutWatermark(ViewRectUtil.getRectOnScreen((View) freeStyleContainer.getParent()), freeStyleContainer.getContentRectOfScreen());
                    }
                }
            }
        });
    }

    private void layoutWatermark(RectF parentRct, RectF contentRct) {
        // The frame is the watermark rect grown 5 dp on each side and clipped to the content; at
        // density 3 a right edge of 1050 grows to 1065 but is clipped to content right 1060.
        RectF bakedRct = WatermarkLayoutUtil.computeLayout(this, contentRct, watermark.getSelected());
        int extraPixels = DensityUtils.dp2px(this, 5.0f);
        float boundRectLeft = bakedRct.left - extraPixels;
        if (boundRectLeft < contentRct.left) {
            boundRectLeft = contentRct.left;
        }

        float boundRectTop = bakedRct.top - extraPixels;
        if (boundRectTop < contentRct.top) {
            boundRectTop = contentRct.top;
        }

        float boundRectRight = bakedRct.right + extraPixels;
        if (boundRectRight > contentRct.right) {
            boundRectRight = contentRct.right;
        }

        float boundRectBottom = bakedRct.bottom + extraPixels;
        if (boundRectBottom > contentRct.bottom) {
            boundRectBottom = contentRct.bottom;
        }
        RectF boundRect = new RectF(boundRectLeft, boundRectTop, boundRectRight, boundRectBottom);

        RelativeLayout.LayoutParams boundLayoutParams = (RelativeLayout.LayoutParams) boundRectView.getLayoutParams();
        int boundWidth = (int) (boundRect.width() + 0.5f);
        int boundHeight = (int) (boundRect.height() + 0.5f);
        int boundMarginTop = (int) (boundRect.top - parentRct.top - boundLayoutParams.bottomMargin);
        int boundMarginLeft = (int) (boundRect.left - parentRct.left);

        // Layout params are rewritten only when a value changed, so repeated calls do not request
        // layout.
        if (boundWidth != boundLayoutParams.width ||
                boundHeight != boundLayoutParams.height ||
                boundMarginTop != boundLayoutParams.topMargin ||
                boundMarginLeft != boundLayoutParams.leftMargin) {
            boundLayoutParams.width = boundWidth;
            boundLayoutParams.height = boundHeight;
            boundLayoutParams.topMargin = boundMarginTop;
            boundLayoutParams.leftMargin = boundMarginLeft;
            boundRectView.setLayoutParams(boundLayoutParams);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) watermarkImage.getLayoutParams();
        int waterMarkWidth = (int) (bakedRct.width());
        int waterMarkHeight = (int) (bakedRct.height());
        // The watermark sits inside the frame at its distance from the frame edge, 15 px when
        // unclipped at density 3.
        int waterMarkMarginleft = (int) (bakedRct.left - boundRectLeft);
        int waterMarkMarginTop = (int) (bakedRct.top - boundRectTop);
        if (waterMarkWidth != layoutParams.width ||
                waterMarkHeight != layoutParams.height ||
                waterMarkMarginTop != layoutParams.topMargin ||
                waterMarkMarginleft != layoutParams.leftMargin) {
            layoutParams.width = waterMarkWidth;
            layoutParams.height = waterMarkHeight;
            layoutParams.topMargin = waterMarkMarginTop;
            layoutParams.leftMargin = waterMarkMarginleft;
            watermarkImage.setLayoutParams(layoutParams);
        }

        // A frame faded to 0 by onPreparing fades back in here.
        if (boundRectView.getAlpha() == 0) {
            final Animation hudFadeIn = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.watermark_fade_in);
            boundRectView.startAnimation(hudFadeIn);
            boundRectView.setAlpha(1);
        }
    }

    private void setWatermarkVisible(boolean visible) {
        // Changes visibility only when it differs.
        if (visible && boundRectView.getVisibility() != View.VISIBLE) {
            boundRectView.setVisibility(View.VISIBLE);
        } else if (!visible && boundRectView.getVisibility() == View.VISIBLE) {
            boundRectView.setVisibility(View.GONE);
        }
    }


    // 九宫格编辑界面
    private static final int LAYOUT_MODE_COLLAGE = 0;
    // 照片墙界面
    private static final int LAYOUT_MODE_MAGAZINE = 1;
    // 自由编辑界面
    private static final int LAYOUT_MODE_FREESTYLE = 2;


    // 编辑区域容器
    private CollageRelativeLayout collageLayout;

    //用于存放可堆叠类型的表情
    private ContainerView stickerContainer;


    // 滤镜栏
    private View filterTab;


    private ImageView confirmIcon;
    private TextView subtitleText;
    private TextView tipText;


    // 水印
    private View watermarkBar;


    /**
     * Also decides totals: true takes the longest duration, false adds them up.
     */
    private boolean isLooping = true;//是否循环播放视频


    // 保存滤镜前后的bitmap
    private Map<BitmapBean, Bitmap> bitmapCache;


    private void showWatermarkBar() {
        // Inflated once with a select view per watermark; a tap applies the tagged watermark.
        if(watermarkBar == null) {
            watermarkBar = ((ViewStub) findViewById(R.id.watermark_bar_stub)).inflate();
            LinearLayout watermarkBarLayout = watermarkBar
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
                // The selected watermark is marked in the bar.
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

    private void applyWatermark(Watermark watermark) {
        // The none watermark disables drawing and clears the preview; any other enables it and
        // shows its bitmap.
        this.watermark.select(watermark);
        if(this.watermark.isNoneWatermark(watermark)) {
            watermarkEnabled = false;
            watermarkImage.setImageBitmap(null);
            if(isFromTemplate()) {
                Analytics.logEvent("edit_watermark_none", "click");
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
     * The snapshot is moved into filteredBitmaps and then emptied, so a second restore leaves the
     * bitmaps untouched. In any non-collage mode the bitmaps go to magazineLayout.
     */
    private void restoreFilterBitmaps() {
        if (savedWatermark != null) {
            applyWatermark(savedWatermark);
        }
        if (bitmapCache != null && bitmapCache.size() > 0) {
            if (filteredBitmaps == null) {
                filteredBitmaps = new HashMap<BitmapBean, Bitmap>();
            }
            filteredBitmaps.clear();
            filteredBitmaps.putAll(bitmapCache);
            bitmapCache.clear();
            if (layoutMode == LAYOUT_MODE_COLLAGE) {
                collageLayout.setFilterBitmaps(filteredBitmaps);
            } else {
                magazineLayout.setFilterBitmaps(filteredBitmaps);
            }
        }
        // The filter from the snapshot is selected again if it changed.
        if (filterBar != null && savedFilterBean != filterBar.getCurrentFilterBean()) {
            filterBar.selectFilterBean(savedFilterBean);
        }
    }

    private void saveFilterState() {
        savedWatermark = watermark.getSelected();
        // The snapshot holds the filtered bitmaps if any, else the originals.
        if (bitmapCache == null) {
            bitmapCache = new HashMap<BitmapBean, Bitmap>();
        }
        bitmapCache.clear();
        if (filteredBitmaps != null && filteredBitmaps.size() > 0) {
            bitmapCache.putAll(filteredBitmaps);
        } else {
            bitmapCache.putAll(originalBitmaps);
        }
        if (filterBar != null) {
            savedFilterBean = filterBar.getCurrentFilterBean();
        }
    }

    @Override
    public void onElementDragStart(ContainerElement element, boolean shouldFocus) {
        // Type 2 elements are cast to TextModule. With focus requested, the text tab is opened
        // once: every outsideBottomBar child is hidden and the text bar is shown (inflated on the first
        // time). Without focus, only the style of a bar already made is synced. Any other type
        // hides the text bar.
        if (element.getType() == 2) {
            if (shouldFocus) {
                if (currentButtonId != R.id.ll_collage_text) {
                    currentButtonId = R.id.ll_collage_text;
                    refreshCurrentLayout();
                    int textBarLayoutCount = outsideBottomBar.getChildCount();
                    for (int i = 0; i != textBarLayoutCount; ++i) {
                        outsideBottomBar.getChildAt(i).setVisibility(View.GONE);
                    }
                    showTextBar();
                    stickerContainer.setFullTouchable(true);
                    stickerContainer.setEditEnabled(true, false);
                    updateBarHighlight(currentButtonId);
                }
                String text = ((TextModule) element).getText();
                // The default placeholder text shows as empty in the text bar.
                if (getResources().getString(R.string.default_string).equals(text)) {
                    text = "";
                }
                textBar.setText(text);
                TextModule textModule = (TextModule) element;
                textBar.setTextStyle(textModule.getFontName(), textModule.getTextColor(), textModule.getTextSize());
            } else if (textBar != null) {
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
    public void onContainerTouch() {
        // Touching the container hides the emoji bar while stickers are selected.
        if (emojiBar != null && currentButtonId == R.id.ll_collage_sticker) {
            emojiBar.setVisibleAnimated(false, true);
            emojiBar.setVisible(false);
        }
    }

    @Override
    public void onElementPressed(ContainerElement element) {

    }

    @Override
    public void onEmptyClick() {

    }

    @Override
    public void onElementChanging() {
        // Auto scroll starts once per touch, only in puzzle mode with more than 10 pictures and no
        // media.
        if (!autoScrolling) {
            if (layoutMode == LAYOUT_MODE_COLLAGE
                    && imageCount > 10 && !hasMediaBean()) {
                autoScrolling = true;
                collageLayout.startAutoScroll();
            }
        }
    }

    @Override
    public void onTouchEnd() {
        // Stops the auto scroll and clears the flag.
        if (layoutMode == LAYOUT_MODE_COLLAGE && !hasMediaBean()) {
            collageLayout.stopAutoScroll();
            autoScrolling = false;
        }
    }

    @Override
    public void onElementSelected(ContainerElement element) {
        // Selecting or removing an element hides the text bar and records its use.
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
    public void onElementRemoved(int index, ContainerElement element) {
        if (textBar != null) {
            textBar.hide();
        }
        if (element != null && effectInfo != null) {
            effectInfo.onItemUsed(element);
        }
    }

    private boolean hasVideoBean() {
        // True when any bean is type 4; false for an empty list.
        for (BitmapBean bean : beanList) {
            if (bean.type == 4) {
                return true;
            }
        }
        return false;
    }

    private boolean hasGifBean() {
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
        // True when any bean is not type 4, so an empty list gives false.
        for (BitmapBean bean : beanList) {
            if (bean.type != 4) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp, int currentQueueIndex) {
        // Ignored during a save.
        if (isBusy) {
            return;
        }
        if (isLooping) {
            long maxLength = 0;
            int maxIndex = 0;
            // The longest bean is found; ties go to the later index. When it finishes, all media
            // restart.
            for (int i = 0; i < beanList.size(); i++) {
                BitmapBean bean = beanList.get(i);
                if (maxLength == 0 || bean.duration >= maxLength) {
                    maxLength = bean.duration;
                    maxIndex = i;
                }
            }
            if (maxIndex == currentQueueIndex) {
                if (layoutMode == LAYOUT_MODE_COLLAGE) {
                    collageLayout.startCurrentPiece();
                } else if (layoutMode == LAYOUT_MODE_MAGAZINE) {
                    magazineLayout.startAllMedia();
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
                // In order: the next media child after the finished one starts, wrapping to the
                // first; with media at 1 and 3, finishing 3 starts 1.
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
                        ((CollageItem) group.getChildAt(piece)).startPlayback();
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
        // The inside seek bar's value.
        return insideBottomBar.getProgress();
    }

    // 滤镜
    @Override
    protected void applyFilter(GPUImageFilter filter) {
        // The default filter restores the originals in the active mode; nothing happens when no
        // filter is applied.
        if (filter == filterBar.getDefaultFilter()) {
            if (null == filteredBitmaps || filteredBitmaps.isEmpty()) {
                return;
            }
            filteredBitmaps.clear();
            if (layoutMode == LAYOUT_MODE_COLLAGE) {
                collageLayout.setFilterBitmaps(originalBitmaps);
            } else if (layoutMode == LAYOUT_MODE_MAGAZINE) {
                magazineLayout.setFilterBitmaps(originalBitmaps);
            } else if (layoutMode == LAYOUT_MODE_FREESTYLE) {
                freeStyleContainer.applyFilterToBeans(originalBitmaps, null);
            }
            return;
        }
        // Kept for the intensity slider and replacement pictures.
        currentFilter = filter;
        if (gpuImage == null) {
            gpuImage = new GPUImage(this, false);
        }
        showLoading();
        if (filteredBitmaps == null) {
            filteredBitmaps = new HashMap<BitmapBean, Bitmap>();
        }
        filteredBitmaps.clear();
        // Filtering runs off the main thread over originalBitmaps and fills filteredBitmaps. The
        // result is then handed over on the main thread. layoutMode is read only when the work
        // completes, so the result goes to whichever mode is active at that moment.
        ThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                Set<BitmapBean> beans = originalBitmaps.keySet();
                for (BitmapBean bean : beans) {
                    filteredBitmaps.put(bean,
                            gpuImage.getExternalBitmapWithFilterApplied(originalBitmaps.get(bean), currentFilter));
                }
                ThreadPool.runOnMain(new Runnable() {

                    @Override
                    public void run() {
                        if (layoutMode == LAYOUT_MODE_COLLAGE) {
                            collageLayout.setFilterBitmaps(filteredBitmaps);
                        } else if (layoutMode == LAYOUT_MODE_MAGAZINE) {
                            magazineLayout.setFilterBitmaps(filteredBitmaps);
                        } else if (layoutMode == LAYOUT_MODE_FREESTYLE) {
                            freeStyleContainer.applyFilterToBeans(filteredBitmaps, filterBar.getCurrentFilterBean());
                        }
                        hideLoading();
                    }
                });
            }
        });
    }

    private void applyFilterBean(FilterBean filterBean) {
        // Runs synchronously in doInBackground, filtering bitmapList by index into
        // filteredBitmaps.
        if (null != filterBean) {
            currentFilter = FilterUtils.createFilter(this, filterBean);
            if (gpuImage == null) {
                gpuImage = new GPUImage(this, false);
            }
            if (filteredBitmaps == null) {
                filteredBitmaps = new HashMap<BitmapBean, Bitmap>();
            }
            filteredBitmaps.clear();
            for (int i = 0; i < bitmapList.size(); i++) {
                filteredBitmaps.put(beanList.get(i),
                        gpuImage.getExternalBitmapWithFilterApplied(bitmapList.get(i), currentFilter));
            }
        }
    }

    @Override
    protected void onFilterReset() {

    }

    /**
     * Intensity is divided by 100, so 75 becomes 0.75f. A new map is created instead of clearing
     * the old one, so the map passed earlier to a layout is not emptied while this runs. Each run
     * fills its own map, one run at a time, and only the newest run's map is shown, so a run still
     * going when the slider moves again neither writes into the new map nor shows its older
     * intensity. Nothing happens unless a filter has been applied before.
     */
    private void applyFilterIntensity(final int intensity) {
        if (currentFilter != null) {
            showLoading();
            final Map<BitmapBean, Bitmap> filtered = new HashMap<BitmapBean, Bitmap>();
            filteredBitmaps = filtered;
            FilterUtils.setIntensity(currentFilter, intensity / 100.0f);
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (gpuImage) {
                        Set<BitmapBean> beans = originalBitmaps.keySet();
                        for (BitmapBean bean : beans) {
                            filtered.put(bean,
                                    gpuImage.getExternalBitmapWithFilterApplied(originalBitmaps.get(bean), currentFilter));
                        }
                    }
                    ThreadPool.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (filtered != filteredBitmaps) {
                                return;
                            }
                            if (layoutMode == LAYOUT_MODE_COLLAGE) {
                                collageLayout.setFilterBitmaps(filtered);
                            } else if (layoutMode == LAYOUT_MODE_MAGAZINE) {
                                magazineLayout.setFilterBitmaps(filtered);
                            } else if (layoutMode == LAYOUT_MODE_FREESTYLE) {
                                freeStyleContainer.applyFilterToBeans(filtered, filterBar.getCurrentFilterBean());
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

    private void onNextClicked() {
        if (isBusy) {
            return;
        }
        // Pending text is committed first so it counts as content.
        stickerContainer.commitEdit();
        boolean hasTextOrSticker = stickerContainer.hasContentChange();
        // Still content uses saveImageTask, text or GIF beans saveVideoTask, animation without
        // text exportVideoTask, and the rest exportGifTask.
        if ((layoutMode == LAYOUT_MODE_COLLAGE && !collageLayout.hasGifAnimation() && !hasTextOrSticker)
                || (layoutMode == LAYOUT_MODE_MAGAZINE && !magazineLayout.hasGifBean() && !magazineLayout.isContainerBusy() && !hasTextOrSticker)) {
            postSaveImageTask();
        } else if ((layoutMode == LAYOUT_MODE_COLLAGE && hasTextOrSticker && !collageLayout.hasGifAnimation())
                || (layoutMode == LAYOUT_MODE_MAGAZINE && (hasTextOrSticker || magazineLayout.hasGifBean()) && !magazineLayout.isContainerBusy())) {
            AppPrefs.setSaveGif(true);
            postSaveVideoTask();
        } else if ((layoutMode == LAYOUT_MODE_COLLAGE && collageLayout.hasGifAnimation() && !hasTextOrSticker)
                || (layoutMode == LAYOUT_MODE_MAGAZINE && magazineLayout.isContainerBusy() && !hasTextOrSticker)) {
            postExportVideoTask();
        } else {
            AppPrefs.setSaveGif(true);
            postExportGifTask();
        }
    }

    private void onSaveFailed() {
        // Busy is cleared, then on the main thread a toast names storage full, no permission or
        // another cause, and playback resumes.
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
                    collageLayout.startVideos(isLooping);
                } else if (magazineLayout != null && layoutMode == LAYOUT_MODE_MAGAZINE) {
                    magazineLayout.setPlaying(isLooping);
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

    private void postSaveImageTask() {
        // Marks busy before posting, so the task's checks proceed.
        isBusy = true;
        saveHandler.post(saveImageTask);
        showSavingAnimation();
    }

    /**
     * Sums every duration, then adds the longest one again unless isLoopMode is true. Example:
     * 2000 and 5000 give 12000, or 7000 when the flag is true. An empty list gives 0.
     */
    private long computeTotalDuration(List<MediaItem> mediaItems, boolean isLoopMode) {
        long maxDurationMill = 0;
        long totalDurationMilli = 0;
        for (MediaItem item : mediaItems) {
            if (item.videoDuration > maxDurationMill) {
                maxDurationMill = item.videoDuration;
            }
            totalDurationMilli += item.videoDuration;
        }
        if (!isLoopMode) {
            totalDurationMilli += maxDurationMill;
        }
        return totalDurationMilli;
    }

    private void postSaveVideoTask() {
        // Videos stop and stickers reset before the compose.
        showSavingAnimation();
        isBusy = true;
        magazineLayout.stopAllVideos();
        collageLayout.stopVideos();
        stickerContainer.resetStickers();
        saveHandler.post(saveVideoTask);
    }

    private void postExportVideoTask() {
        // Selections are cleared before frames are pulled.
        showSavingAnimation();
        isBusy = true;
        collageLayout.stopVideos();
        collageLayout.refresh();
        magazineLayout.stopAllVideos();
        magazineLayout.resetTouchState();
        saveHandler.post(exportVideoTask);
    }

    private void postExportGifTask() {
        showSavingAnimation();
        isBusy = true;
        collageLayout.stopVideos();
        collageLayout.refresh();
        magazineLayout.stopAllVideos();
        magazineLayout.resetTouchState();
        stickerContainer.resetStickers();
        saveHandler.post(exportGifTask);
    }

    public boolean deleteTempFile(String file) {
        // Returns true while busy, keeping the file; otherwise deletes a non-empty path and
        // returns false, ending the caller's work.
        if (isBusy) {
            return true;
        }
        if (!TextUtils.isEmpty(file)) {
            FileUtils.deleteFile(file);
        }
        return false;
    }

    @Override
    public boolean isFeatureEnabled(int featureId) {
        // Feature 1 is on only without media; 3 to 6 are on; others off.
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
        // Touch is inverted for the containers; the sticker container is left alone in template
        // mode.
        if (stickerContainer != null && !isFromTemplate()) {
            stickerContainer.setTouchable(!enabled);
        }
        if (overlayContainer != null) {
            overlayContainer.setTouchable(!enabled);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveVideoFinishEvent(SaveVideoEvent event) {
        // When not busy the event finishes the screen with RESULT_OK.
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
        // A successful file is added to the media store and scanned; the delayed task goes through
        // finishWithResult.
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
        // The effect is built from effectInfo, and magazine mode passes the template name.
        ShareActivity.startWithTemplate(this, uri, type, filePath,
                effectInfo != null ? EffectFactory.createEffect(uri.getPath(), type, null, 0, effectInfo) : null,
                isFromTemplate(),
                layoutMode == LAYOUT_MODE_MAGAZINE ? getMagazineBar().getCurrentMagazineName() : "");
    }

    private void showSaveSuccess(Uri uri, String filePath, int type) {
        Toast.makeText(AppContext.getContext(),
                getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
        openShareScreen(uri, filePath, type);
    }


    private View maskView;
    private LinearLayout topBarLayout;
    private ImageView backImageView;
    private ImageView confirmImageView;


    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void refreshSticker(final PayloadEvent event) {
        // Type 2 events stop here; EventBus allows cancelEventDelivery only in a POSTING
        // subscriber, as this one is.
        if (event.type == 2) {
            EventBus.getDefault().cancelEventDelivery(event);
        }
        // State fields and toolbar calls below run later on the main thread, after the posting
        // has returned. emojiHelper is checked when the task runs, so a null helper at that point
        // skips the whole update.
        ThreadPool.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (emojiHelper != null) {
                    if (event.type == 2) {
                        pendingStickerPkgName = event.payload;
                        gifTitle = event.title;
                        // TextUtils.isEmpty treats null as empty, so a null or empty title stores
                        // the position as the sticker auto-scroll position and a non-empty one
                        // stores it as the gif auto-scroll position.
                        if (!TextUtils.isEmpty(gifTitle)) {
                            gifAutoScrollPosition = event.position;
                        } else {
                            stickerAutoScrollPosition = event.position;
                        }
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
                    emojiHelper.notifyChanged();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSortFilterCategory(SortCategoryEvent sortCategoryEvent) {
        // Sorting applies only once the filter bar exists.
        if (filterBar != null) {
            filterBar.sortCategories(sortCategoryEvent);
        }
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onRefreshFilterCategory(final FilePairEvent event) {
        // The filter tab is selected only when both halves are non-empty, as initViews posts them.
        if (!TextUtils.isEmpty(event.packageName) && !TextUtils.isEmpty(event.categoryId)) {
            if (currentButtonId != R.id.ll_collage_filter) {
                currentButtonId = R.id.ll_collage_filter;
                selectToolbarItem(currentButtonId);
            }
            EventBus.getDefault().cancelEventDelivery(event);
        }
        // The category refresh runs 250 ms later for every event, if the bar exists.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (filterBar != null) {
                    filterBar.refreshCategory(event);
                }
            }
        }, 250);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshTemplate(final PackageStateEvent event) {
        // Runs only once the magazine bar exists.
        if (magazineLayout != null && magazineTempletBar != null) {
            // The magazine layout rereads the installed templates for every event type before any
            // selection changes, so the bar's positions name the same templates in it.
            magazineLayout.refreshMagazineList();
            if (event.type == 2) {
                // Type 2 selects a new package, switching collage entrances to magazine mode first
                // and selecting 500 ms later.
                if (entranceMode == MODE_COLLAGE && layoutMode != 1) {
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
        // The render is shrunk to one fifth and blurred with radius 25.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5, false);
        Bitmap blurredBitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blurredBitmap = BlurUtil.RenderScriptHelper.blur(AppContext.getContext(), scaledBitmap, 25);
        } else {
            blurredBitmap = FastBlur.blur(scaledBitmap, 25, true);
        }
        stickerPanelBitmap = Bitmap.createBitmap(ImageBeanUtil.MAX_EDGE, (int) AppContext.getContext().getResources().getDimension(R.dimen.image_edit_emoji_panel_height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(stickerPanelBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The strip height keeps the panel's aspect: a panel 1000x500 over a 200 px blurred width
        // takes 100 rows.
        int stripHeight = (int) (stickerPanelBitmap.getHeight() * blurredBitmap.getWidth() * 1.0f / ImageBeanUtil.MAX_EDGE);
        canvas.drawBitmap(blurredBitmap, new Rect(0, blurredBitmap.getHeight() - stripHeight, blurredBitmap.getWidth(), blurredBitmap.getHeight()),
                new Rect(0, 0, stickerPanelBitmap.getWidth(), stickerPanelBitmap.getHeight()), paint);
        canvas.drawColor(getResources().getColor(R.color.sticker_bg_cover));
        if (emojiBar != null) {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    emojiBar.setStickerBackground(stickerPanelBitmap);
                }
            });
        }
        // The page background is the blurred image at alpha 30.
        backgroundBitmap = Bitmap.createBitmap(blurredBitmap.getWidth(), blurredBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(backgroundBitmap);
        paint.setAlpha(30);
        c.drawBitmap(blurredBitmap, 0, 0, paint);
        blurredBitmap.recycle();
    }


    @Override
    public void showStickerSettings() {
        // Inflated once with the top view; closing it shows the outside bar again.
        if (stickerSettingView == null) {
            stickerSettingView = (StickerSettingView) ((ViewStub) findViewById(R.id.sticker_setting_stub)).inflate();
            stickerSettingView.setEditStickerView(stickerContainer);
            stickerSettingView.setStickerSettingListener(new StickerSettingView.StickerSettingListener() {
                @Override
                public void onSettingsClosed() {
                    outsideBottomBar.setVisibility(View.VISIBLE);
                }
            });
            stickerTopView = (StickerSettingTopView) ((ViewStub) findViewById(R.id.sticker_setting_stub_top)).inflate();
            stickerSettingView.setTopView(stickerTopView);
        }
        if (stickerSettingView.getVisibility() != View.VISIBLE) {
            stickerSettingView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps outsideBottomBar's layout space while the sticker settings cover it,
            // and onSettingsClosed makes it visible again.
            outsideBottomBar.setVisibility(View.INVISIBLE);
        }
    }


    private View contentView2;
    private LinearLayout bottomBarMagazine;

    private GPUImageFilter createBlendFilter(int outWidth, int outHeight) {
        // A transparent bitmap of output size with the watermark drawn becomes a blend filter.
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


    @Override
    public void finish() {
        // Unless the loader took over, its callback is cleared.
        super.finish();
        if (!handedOff) {
            if (dataLoader != null) {
                dataLoader.setCallback(null);
            }
        }
    }

    private void deleteTempFiles() {
        // Removes the cache copies made during loading.
        if (tempVideoPaths != null && tempVideoPaths.size() > 0) {
            for (String path : tempVideoPaths) {
                com.ox.component.utils.FileUtils.deleteFile(new File(path));
            }
        }
    }

    /**
     * Writes the bean's video into a temporary mp4 file and points the bean at it.
     */
    private void exportBeanVideo(BitmapBean bean) {
        String cacheDirectory = com.ox.component.utils.FileUtils.getCacheDirectory(AppContext.getContext(), "cltmp");
        String saveFile = cacheDirectory + File.separator + System.currentTimeMillis() + ".mp4";
        if (this.tempVideoPaths == null) {
            this.tempVideoPaths = new ArrayList<String>();
        }
        tempVideoPaths.add(saveFile);
        // The copy is recorded for deletion before the bean is repointed and registered.
        VideoComposer.transcode(bean.path, saveFile, 0, 30);
        bean.path = saveFile;
        BeanRegistry.register(bean);
    }


    private void exitCollage() {
        // Records the exit and ends the session before finishing.
        DataLoader.record("exit", "where", "collage");
        reportCancel();
        SessionTracker.endSession();
        finish();
    }


    private void finishWithResult(final DelayedTask task) {
        // The loader runs the task after its state change; without a loader the task runs at once.
        if (dataLoader != null) {
            handedOff = true;
            dataLoader.setState(2);
            dataLoader.load(task, "collage");
        } else if (task != null) {
            task.run();
        }
    }


    /**
     * Copies videos whose path contains a space into temporary files.
     */
    private void transcodeBeans(ArrayList<BitmapBean> beans) {
        if (beans == null || beans.size() == 0) {
            return;
        }
        for (BitmapBean bitmapBean : beans) {
            String path = bitmapBean.path;
            if (!TextUtils.isEmpty(path) && path.contains(" ")) {
                String cacheDirectory = com.ox.component.utils.FileUtils.getCacheDirectory(AppContext.getContext(), "cltmp");
                String copyDest = cacheDirectory + File.separator + System.currentTimeMillis() + ".mp4";
                try {
                    com.ox.component.utils.FileUtils.copyFile(path, copyDest, true);
                } catch (Exception e) {
                    // A failed copy leaves the bean's path unchanged.
                    continue;
                }
                // Copies are recorded in tempVideoPaths so deleteTempFiles removes them.
                if (tempVideoPaths == null) {
                    tempVideoPaths = new ArrayList<String>();
                }
                tempVideoPaths.add(copyDest);
                bitmapBean.path = copyDest;
                BeanRegistry.register(bitmapBean);
            }
        }
    }

    private void reportSaveEvent() {
        // Template saves log the entrance and a tag; others log the mode.
        if (isFromTemplate()) {
            if (isFromCamera)
                Analytics.logEvent("save_entrance", "template");
            else
                Analytics.logEvent("save_entrance", "camera");
            String saveStatus = buildSaveTag();
            Analytics.logEvent("savetemplate", saveStatus);
        } else {
            String mode = "layout";
            if (layoutMode == 1)
                mode = "template";
            else if (layoutMode == 2)
                mode = "freestyle";
            Analytics.logEvent("save", mode);
        }
        // Depending on status.mode, the magazine package or background category is recorded.
        StatusInfo status = AppApplication.getInstance().getStatus();
        if (status != null) {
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
        // Builds a tag such as "_sticker_text_watermark" from the content saved.
        StringBuffer targetString = new StringBuffer();
        if (stickerContainer != null && stickerContainer.hasStickers()) {
            targetString.append("_sticker");
        }
        if (stickerContainer != null && stickerContainer.hasText()) {
            targetString.append("_text");
        }
        if (filterApplied) {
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
        // Template mode logs the entrance; others log cancel.
        if (isFromTemplate()) {
            if (isFromCamera)
                Analytics.logEvent("cancel", "template");
            else
                Analytics.logEvent("cancel", "camera");
        } else {
            Analytics.logEvent("cancel", "cancel");
        }
    }

    private boolean isStoreParamPresent(int param) {
        // True when a store child's param parses to the count; a non-numeric param ends the search
        // with false.
        StoreOnlineBean module = StoreModuleManager.getInstance().getModule("401");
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


    static class SnapshotBitmapProvider implements BitmapSourceFilter.BitmapProvider {

        private WeakReference<CollageActivity> activityRef;

        public SnapshotBitmapProvider(CollageActivity activity) {
            activityRef = new WeakReference<CollageActivity>(activity);
        }

        @Override
        public Bitmap getBitmap(long position) {
            // A fresh transparent bitmap of output size gets the cover, busy container, graffiti
            // and stickers; mode other than 0 uses the magazine layout.
            CollageActivity activity = activityRef.get();
            Bitmap bitmap = null;
            if (activity != null) {
                Rect rect;
                RectF rectF;
                if (activity.layoutMode == 0) {
                    rect = activity.collageLayout.getOutputSize();
                    rectF = activity.collageLayout.getAllChildRect();
                } else {
                    rect = activity.magazineLayout.computeOutputRect(true);
                    rectF = activity.magazineLayout.getAllChildRect();
                }
                bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                if (activity.layoutMode == 1) {
                    activity.magazineLayout.drawCover(canvas, bitmap);
                }
                if (activity.layoutMode == 1 && activity.magazineLayout.isContainerBusy()) {
                    activity.overlayContainer.drawOverlay(canvas, (float) bitmap.getWidth() / rectF.width(), (int) position);
                }
                activity.graffitiView.drawTo(canvas, (float) bitmap.getWidth() / rectF.width());
                activity.stickerContainer.drawOverlay(canvas, (float) bitmap.getWidth() / rectF.width(), (int) position);
            }
            return bitmap;
        }
    }

    /**
     * The layouts have swapped two of their pictures; bitmapList and beanList follow, so that an
     * index a layout hands back (replaceBitmap) still names the same picture here.
     */
    @Override
    public void onBitmapExchange(int from, int to) {
        // Keeps both lists aligned after a swap.
        Collections.swap(bitmapList, from, to);
        Collections.swap(beanList, from, to);
    }

    /**
     * A pinch or rotate on a magazine cell started or ended; the layout moves the picture itself and
     * nothing else on this screen depends on it.
     */
    @Override
    public void onOperationChanged(boolean operating) {
    }
}
