package com.melbera.camera.ui.collage;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.airbnb.lottie.LottieAnimationView;
import com.ox.av.video.export.ExportCallback;
import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;
import com.ox.gpuimage.GPUImage;
import com.ox.gpuimage.GPUImageFilter;
import com.ox.graffiti.GraffitoView;
import com.ox.media.MediaItem;
import com.ox.media.VideoComposer;
import com.melbera.camera.R;
import com.melbera.camera.controller.UseEffectInfo;
import com.melbera.camera.data.DataLoader;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.image.collage.templet.PuzzleStateHolder;
import com.melbera.camera.image.collage.templet.Ratio;
import com.melbera.camera.image.collage.templet.Templet;
import com.melbera.camera.image.emoji.EmojiManager;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.ui.SavingVideoAnimationView;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.collage.search.SearchView;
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
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.FileUtils;
import com.melbera.camera.util.GifVideoEncoder;
import com.melbera.camera.util.WatermarkLayoutUtil;
import com.melbera.camera.util.media.MediaFileUtils;
import com.melbera.camera.widget.BottomInsideBarView;
import com.melbera.camera.widget.TextureVideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collage editor with two layouts chosen by layoutMode: collageLayout for 0, magazineLayout
 * otherwise. The save runnables compose the background, media items and overlays into a video, and
 * the video task also encodes a GIF from it.
 */
public class CollageActivity extends MediaEditBaseActivity implements
        View.OnClickListener,
        CollageRelativeLayout.BitmapExchangeListener,
        CollageRelativeLayout.ItemListener,
        BitmapSourceFilter.BitmapProvider,
        ActivityFrameProvider,
        CanvasEditEmojiView.EmojiListener,
        ContainerView.ContainerListener,
        TextureVideoView.VideoListener {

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
            // Returns null once the activity is collected or finishing, so callers must accept a
            // missing frame.
            CollageActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // layoutMode 0 reads the free collage; any other value reads the magazine layout.
                if (activity.layoutMode == 0) {
                    return activity.collageLayout.getBitmap(timeStamp);
                } else {
                    return activity.magazineLayout.getBitmap(timeStamp);
                }
            }
            return null;
        }
    }

    private boolean handedOff;
    private TextView titleText;
    private Bitmap resultBitmap;
    private Bitmap canvasBitmap;
    private TextView progressText;
    private View chooseTab;
    private ArrayList<Bitmap> cachedBitmaps;
    private View playPanel;
    private Bitmap backgroundBitmap;
    private ImageView collageFilterIcon;
    private Animation bottomInAnimation;
    private String menuName;
    private ImageView previewImage;
    private LinearLayout bottomMenuLayout;
    private View toolbarView;
    private ImageView frameIcon;
    private TextView hintText;
    private FilterBean savedFilterBean;
    private View progressView;
    private ProgressBarView progressBarView;
    private SavingVideoAnimationView savingAnimationView;
    private GPUImage gpuImage;
    private ImageView filterButton;
    private ContainerView overlayContainer;
    private FilterBarView filterBar;
    private FreeStyleContainerView freeStyleContainer;
    private View loadingCoverView;
    private float dragStartX;
    private AlphaAnimation fadeOutAnimation;
    private TextView confirmText;
    private View closeLayout;
    private Handler handler;
    private View closeIcon;
    private ImageView stickerIcon;
    private ImageView playModeIcon;
    private DoodleBarView doodleBar;
    private TextView stickerText;
    private ImageView magazineIcon;
    private ImageView filterIcon;
    private ImageView doodleIcon;
    private LinearLayout magazineBar;
    private View settingsContent;
    public View editPanel;
    private AsyncTask asyncTask;
    private TextView frameText;
    private TextView watermarkText;
    private ToggleButton templateToggle;
    private ContainerView stickerContainer;
    private GPUImageFilter currentFilter;
    private ProgressBar loadingProgress;
    private View hideView;
    private String menuId;
    private ValueAnimator alphaAnimator;
    private TextView templateText;
    private com.melbera.camera.ui.BackgroundBarView backgroundBar;
    private ImageView backgroundImage;
    private RelativeLayout contentLayout;
    private ImageView extraIcon;
    private MagazineCollageRelativeLayout magazineLayout;
    private View completeView;
    private float dragStartY;
    private LinearLayout bottomLayout;
    private Animation bottomOutAnimation;
    private TextView backgroundText;
    private ImageView watermarkIcon;
    private TextBarView textBar;
    private TextView videoSoundText;
    private boolean autoScrolling;
    private View bottomPanelHint;
    private StickerSettingTopView stickerTopView;
    private ToggleButton frameToggle;
    private boolean isFromCamera;
    private View watermarkBar;
    private ImageView watermarkImage;
    private LinearLayout flipLayout;
    private ImageView textIcon;
    private View cancelView;
    private RelativeLayout containerLayout;
    private TextView durationText;
    private View mediaFrame;
    private ImageView layoutIcon;
    private ValueAnimator panelShowAnimator;
    private AlphaAnimation fadeInAnimation;
    private ImageView cropIcon;
    private ImageView changeIcon;
    private Map<BitmapBean, Bitmap> originalBitmaps;
    private StickerSettingView stickerSettingView;
    private android.support.v7.app.SR confirmDialog;
    private ImageView cancelIcon;
    private SearchView searchView;
    private TextView magazineText;
    private View timeTips;
    private ArrayList<String> imagePaths;
    private Animation slideInAnimation;
    private LottieAnimationView lottieView;
    private TextView filterText;
    private TextView mirrorText;
    private EmojiManager emojiHelper;
    private UseEffectInfo useEffectInfo;
    private TextView layoutTitleText;
    private TextView graffitiText;
    private Bitmap pickedBitmap;
    private LinearLayout backgroundLayout;
    private View contentView;
    private View filterFrameLayout;
    private LinearLayout voiceLayout;
    private BitmapBean selectedBean;
    private ImageView freestyleIcon;
    private CollageCoverView coverView;
    private TextView cropText;
    private MagazineTempletBar magazineTempletBar;
    private BottomInsideBarView bottomInsideBar;
    private CollageRelativeLayout collageLayout;
    private CollageFilterBarView collageFilterBar;
    private android.support.v7.app.SR exitDialog;
    private Map<BitmapBean, Bitmap> cachedBitmapMap;
    private View lastChildView;
    private TextView doodleText;
    private WatermarkHelper watermark;
    private GraffitoView graffitiView;
    private TextView videoTimeTip;
    private TextView changeText;
    private LinearLayout toolLayout;
    private View bottomBarView;
    private DataLoader dataLoader;
    private int imageCount;
    private RelativeLayout boundRectView;
    private Map<BitmapBean, Bitmap> bitmapCache;
    private TextView emptyText;
    private EmojiBarView emojiBar;
    private Handler mainHandler;
    private TextView tipsText;
    private LinearLayout menuLayout;
    public ArrayList<Bitmap> bitmapList;
    private String pageId;
    private Animation slideOutAnimation;
    private ImageView bannerIcon;
    private Watermark savedWatermark;
    private ToggleButton backgroundToggle;
    private LinearLayout tabLayout;
    private TempletBarView templetBar;
    private ArrayList<BitmapBean> beanList;
    private View bottomBar;
    private String firstImagePath = null;
    private int layoutMode = 0;//0 自由拼图， 1 杂志封面
    private int entranceMode = 0;
    private int currentButtonId = R.id.template_btn;
    private boolean isBusy = false;
    private boolean isLooping = true;
    private boolean voiceMuted = false;
    private boolean autoSwitchEnabled = true;
    private boolean puzzleBitmapsLoaded = true;
    private boolean watermarkEnabled = true;
    private String eventName = "";
    private boolean filterEditing = false;
    private boolean progressChanged = false;
    private String restoreCode = null;
    private String recoverCode = null;

    private CollageCoverListener collageCoverListener = new CollageCoverListener() {
        @Override
        public void onCollageReset(boolean fromMagazineLayout) {
            // A reset coming from the magazine layout is ignored. Any other reset clears collage
            // state first, then refreshes the magazine layout.
            if (!fromMagazineLayout) {
                collageLayout.resetState();
                magazineLayout.refresh();
            }
        }
    };

    private PuzzleStateHolder onTempletChangeListener = new PuzzleStateHolder() {
        @Override
        public void onTempletChanged(Templet templet) {
            collageLayout.setTemplet(templet);
            refreshCurrentLayout();
        }

        @Override
        public void onRatioChanged(Ratio.RATIO type) {
            // The ratio reaches collageLayout before refreshCurrentLayout, and the bound rects are
            // read after it, so stickers and graffiti are clipped to the resized content area.
            collageLayout.setType(type);
            templetBar.setType(type);
            freeStyleContainer.setRatioType(type);
            refreshCurrentLayout();
            stickerContainer.setBoundRect(collageLayout.getContentRectOfScreen());
            graffitiView.setBoundRect(collageLayout.getContentRectOfScreen());
            if (boundRectView != null) {
                refreshWatermarkPosition();
            }
            if (layoutMode == 0 && hasMediaBean()) {
                RectF rectF = collageLayout.getContentRectOfScreen();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoTimeTip.getLayoutParams();
                // Only in free-collage mode with media present. The margin is the content top plus
                // 10 dp, so a rect top of 150 px at density 2 gives 170 px.
                layoutParams.setMargins(0, (int) rectF.top + DensityUtils.dpToPx(getApplicationContext(), 10.0F), 0, 0);
            }
        }
    };
    private PieceChangeListener onPieceChangeListener = new PieceChangeListener() {
        @Override
        public void onPieceChanged(Object piece, int dir, float magnitude) {
            magazineLayout.applyPieceChange(magnitude, dir, piece);
            // Bound rects and the time tip are read 200 ms after applyPieceChange. The layoutMode
            // check runs when the runnable fires, so a switch away from mode 1 within that window
            // skips the tip margin.
            runDelayed(new Runnable() {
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
                        // Tip sits 10 dp below the top of the content rect. For example, a rect
                        // top of 200 px at density 3 gives 200 + 30 = 230 px.
                        layoutParams.setMargins(0, (int) rectF.top + DensityUtils.dpToPx(getApplicationContext(), 10.0F), 0, 0);
                    }
                }
            }, 200L);
        }

        @Override
        public void onEditToggled(boolean edit) {
            // Only a true value switches mode. false leaves the mode unchanged, but both hide a
            // visible bound-rect view by setting its alpha to 0.
            if (edit) {
                switchToMagazineMode();
            }
            if (boundRectView != null && boundRectView.getVisibility() == View.VISIBLE) {
                boundRectView.setAlpha(0);
            }
        }

        @Override
        public void onPositionChanged(int position) {
            magazineLayout.selectPiece(position);
        }
    };

    private boolean exitPending = false;

    private Runnable saveImageTask = new Runnable() {
        @Override
        public void run() {

            // Builds a video from the active layout: background bitmap, media beans, and an ARGB
            // overlay carrying the magazine frame, graffiti, stickers and an optional watermark.
            ArrayList<MediaItem> beans;
            RectF outputSize;
            Bitmap bitmap;
            if (layoutMode == 0) {
                if (isLooping && !hasNonVideoBean() && collageLayout.hasColorBackground()) {
                    bitmap = collageLayout.getCollageColorBg();
                } else {
                    bitmap = collageLayout.getCollageBitmap(false);
                }
                // The layout is frozen only after its background bitmap is taken, and before the
                // beans and child rect are read.
                collageLayout.freezeLayout();
                beans = collageLayout.getBeans();
                outputSize = collageLayout.getAllChildRect();
            } else {
                bitmap = magazineLayout.getCollageBitmap();
                magazineLayout.freezeLayout();
                beans = magazineLayout.getBeans();
                outputSize = magazineLayout.getAllChildRect();
            }

            boolean isLoop = isLooping;
            final File videoFile = MediaFileUtils.createMediaFile(getApplicationContext(), 3, false);

            System.currentTimeMillis();

            // Overlay layers (magazine frame, graffiti, stickers, watermark) are drawn onto a separate bitmap
            final Bitmap overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas overlayCanvas = new Canvas(overlayBitmap);

            if (layoutMode == 1) {
                magazineLayout.drawTo(overlayCanvas, overlayBitmap);
            }

            // The overlay scale is output width over the child rect width. For example, a 1080 px
            // wide bitmap over a 540 px wide rect gives 2.0, so graffiti and stickers drawn at
            // rect size fill the output.
            graffitiView.drawTo(overlayCanvas, overlayBitmap.getWidth() / outputSize.width());
            stickerContainer.drawTo(overlayCanvas, overlayBitmap.getWidth() / outputSize.width(), 0);
            if (watermarkEnabled) {
                WatermarkLayoutUtil.drawWatermark(AppContext.getContext(), overlayCanvas, watermark);
            }

            // Runs whether or not the watermark was drawn.
            watermark.reset();

            long totalDuration = computeTotalDuration(beans, isLoop);

            savingAnimationView.updateProgress(90, totalDuration);
            System.currentTimeMillis();

            if (isLooping && !hasNonVideoBean() && collageLayout.hasColorBackground() && layoutMode != 1) {
                VideoComposer.compose(bitmap, overlayBitmap, isLoop, beans, videoFile.getAbsolutePath(), false);
            } else {
                VideoComposer.compose(bitmap, overlayBitmap, isLoop, beans, videoFile.getAbsolutePath(), true);
            }

            if (bitmapList != null && bitmapList.size() > 0) {
                videoFile.exists();

                // Progress goes from 90 before composing to 100 here, before validity is checked.
                savingAnimationView.setProgress(100);

                if (deleteTempFile(videoFile.getAbsolutePath())) {
                    // The result of isVideoValid is handled as a failure flag: true finalizes the
                    // file and reports onSaveFailed, false goes on to the media scan. Analytics
                    // records the inverse as success.
                    boolean isFailed = FileUtils.isVideoValid(videoFile.getAbsolutePath());
                    Rect outputRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Analytics.reportEvent(CollageActivity.class.getSimpleName() + "_ffmpeg", !isFailed, outputRect.width(), outputRect.height());

                    if (isFailed) {

                        FileUtils.finalizeVideo(videoFile.getAbsolutePath());

                        onSaveFailed();

                    } else {
                        MediaFileUtils.scanFile(CollageActivity.this,
                                videoFile, null, new MediaFileUtils.MediaScanCallback() {
                                    @Override
                                    public void onMediaScanned(String filePath, Uri uri, int saveType) {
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

            // Output name is the current time in milliseconds with an .mp4 extension, so two saves
            // in the same millisecond share a path.
            String videoPath = FileUtils.getVideoDir() + File.separator + System.currentTimeMillis() + ".mp4";
            Bitmap bgBitmap;
            ArrayList<MediaItem> medieBeanList;
            boolean drawFrameForGif = false;
            int gifWidth;
            int gifHeight;
            Rect outputRect;
            if (layoutMode == 0) { // 自由拼图模式
                // drawFrameForGif stays false only when a looping, video-only collage reuses its
                // color background. Both magazine mode and the non-reused case set it to true.
                if (isLooping && !hasNonVideoBean() && collageLayout.hasColorBackground()) { // 循环，且都是视频
                    bgBitmap = collageLayout.getCollageColorBg(); // 复用背景

                } else { // 不复用背景
                    bgBitmap = collageLayout.getCollageBitmap(false);
                    drawFrameForGif = true;
                }
                outputRect = collageLayout.getOutputSize();
                gifWidth = outputRect.width();
                gifHeight = outputRect.height();
                medieBeanList = collageLayout.getBeans();
            } else {  // 杂志模式
                bgBitmap = magazineLayout.getCollageBitmap();
                outputRect = magazineLayout.getOutputSize(true);
                gifWidth = outputRect.width();
                gifHeight = outputRect.height();
                medieBeanList = magazineLayout.getBeans();
                drawFrameForGif = true;
            }


            // Duration is computed from the same bean list and loop flag that are passed to
            // compose, so the progress estimate matches the output.
            long totalDuration = computeTotalDuration(medieBeanList, isLooping);

            // Progress reaches 50 before the video compose, 90 before GIF encoding and 100 only
            // after the GIF is scanned.
            savingAnimationView.updateProgress(50, totalDuration);

            VideoComposer.compose(bgBitmap, null, isLooping, medieBeanList, videoPath, drawFrameForGif);

            // The GIF stage runs only when deleteTempFile succeeds and bitmapList is non-null and
            // non-empty. Otherwise the task ends without calling onSaveFailed.
            if (deleteTempFile(videoPath) && bitmapList != null
                    && bitmapList.size() > 0) {
                // Same flag convention as the image save: true from isVideoValid means the save
                // failed, and only in that case is the ffmpeg result reported to Analytics here.
                boolean isFailed = FileUtils.isVideoValid(videoPath);
                if (isFailed) { // 保存失败
                    Analytics.reportEvent(CollageActivity.class.getSimpleName() + "_ffmpeg", !isFailed, outputRect.width(), outputRect.height());

                    FileUtils.finalizeVideo(videoPath);

                    onSaveFailed();

                } else { // 生成gif
                    File gifFile;
                    gifFile = MediaFileUtils.createMediaFile(CollageActivity.this, 3, false);

                    List<GPUImageFilter> filters = new ArrayList<>();
                    // Filter order matters: the bitmap source comes first and the watermark blend,
                    // when enabled, is layered after it.
                    BitmapSourceFilter bitmapSourceFilter = new BitmapSourceFilter(new SnapshotBitmapProvider(CollageActivity.this));
                    bitmapSourceFilter.setNeedRecycle(false);

                    filters.add(bitmapSourceFilter);

                    if (watermarkEnabled) {
                        // The blend filter is sized to the output rect, not to the background
                        // bitmap.
                        filters.add(createBlendFilter(gifWidth, gifHeight));
                    }
                    watermark.reset();

                    savingAnimationView.updateProgress(90, totalDuration);
                    // Copies that the callback below can capture
                    int w = gifWidth;
                    int h = gifHeight;
                    GifVideoEncoder.encode(new File(videoPath), true, gifFile, filters, new ExportCallback() {

                        @Override
                        public void onFailed() {
                            if (deleteTempFile((String) null)) {

                                onSaveFailed();

                                Analytics.reportEvent(CollageActivity.class.getSimpleName() + "_gif", false, w, h);
                            }
                        }

                        @Override
                        public void onFinished(File videoFile) {
                            if (deleteTempFile(videoFile.getAbsolutePath())) {

                                // The encoded GIF output is checked with the same convention: true
                                // is failure, false leads to progress 100, a media scan and
                                // scheduleSave with type 4.
                                boolean isFailed = FileUtils.isVideoValid(videoFile.getAbsolutePath());

                                Analytics.reportEvent(CollageActivity.class.getSimpleName() + "_gif", !isFailed, w, h);

                                if (isFailed) {

                                    FileUtils.finalizeVideo(videoFile.getAbsolutePath());

                                    onSaveFailed();
                                } else {
                                    savingAnimationView.setProgress(100);

                                    MediaFileUtils.scanFile(CollageActivity.this,
                                            videoFile, null, new MediaFileUtils.MediaScanCallback() {
                                                @Override
                                                public void onMediaScanned(String filePath, Uri uri, int saveType) {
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
}
