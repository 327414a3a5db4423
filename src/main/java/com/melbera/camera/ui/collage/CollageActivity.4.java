package com.melbera.camera.ui.collage;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.ox.graffiti.GraffitoView;
import com.melbera.camera.R;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.event.FilePairEvent;
import com.melbera.camera.event.PayloadEvent;
import com.melbera.camera.image.collage.templet.PuzzleTempletRegistry;
import com.melbera.camera.image.collage.templet.Ratio;
import com.melbera.camera.image.collage.templet.SimpleTempletRegistry;
import com.melbera.camera.image.collage.templet.Templet;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.image.watermark.WatermarkHelper;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.ui.stash.container.module.ImageStickerElement;
import com.melbera.camera.ui.stash.container.module.StickerTransferBean;
import com.melbera.camera.ui.stash.container.module.TextStickerElement;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.widget.BottomInsideBarView;
import com.melbera.camera.widget.TextureVideoView;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CollageActivity extends MediaEditBaseActivity
        implements View.OnClickListener,
        CollageRelativeLayout.BitmapExchangeListener,
        CollageRelativeLayout.OperationListener,
        BitmapSourceFilter.BitmapProvider,
        ActivityFrameProvider,
        CanvasEditEmojiView.EditListener,
        ContainerView.ContainerListener,
        TextureVideoView.MediaPlayerCallback {

    private boolean isFromCamera;
    private TextView frameText;
    private TextView textTabText;
    private View frameTab;
    private ArrayList<Bitmap> singleSourceBitmaps;
    private View normalPuzzleTab;
    private Bitmap backgroundBitmap;
    private ImageView filterIcon;
    private ImageView watermarkPreview;
    private LinearLayout editOperationView;
    private View backgroundTab;
    private ImageView normalPuzzleIcon;
    private TextView voiceOffText;
    private View bottomTab;
    private ImageView watermarkTabIcon;
    private ContainerView dynamicElementContainer;
    private FreeStyleContainerView freeStyleContainer;
    private View chooseTab;
    private TextView primaryActionText;
    private View filterTab;
    private View progressLayout;
    private ImageView mirrorIcon;
    private ImageView textTabIcon;
    private TextView secondaryActionText;
    private ImageView frameNewFlag;
    private ImageView backgroundIcon;
    private ImageView changeIcon;
    private LinearLayout filterLayout;
    public View popMenu;
    private TextView changeText;
    private TextView rotateText;
    private ToggleButton backgroundButton;
    private ContainerView stickerContainer;
    private ProgressBar loadingProgress;
    private String backgroundData;
    private TextView videoModeText;
    private ImageView replaceIcon;
    private RelativeLayout contentLayout;
    private ImageView graffitiTabIcon;
    private MagazineCollageRelativeLayout magazineLayout;
    private View watermarkTab;
    private LinearLayout replaceLayout;
    private Animation animation;
    private TextView videoSoundText;
    private ImageView videoSoundIcon;
    private TextView flipText;
    private View topLayout;
    private ToggleButton progressButton;
    private View closeLayout;
    private ImageView filterTabIcon;
    private LinearLayout rotateLayout;
    private ImageView flipIcon;
    private View magazineTab;
    private RelativeLayout imageContent;
    private TextView backgroundText;
    private View stickerTab;
    private ImageView rotateIcon;
    private ImageView videoModeIcon;
    private ImageView voiceOffIcon;
    private Map<BitmapBean, Bitmap> sourceBitmapMap;
    private ImageView stickerTabIcon;
    private TextView filterText;
    private View videoModeTab;
    private TextView magazineText;
    private TextView graffitiTabText;
    private TextView progressText;
    private TextView entranceText;
    private LinearLayout bottomLayoutOutside;
    private View videoSoundTab;
    private View textTab;
    private LinearLayout mirrorLayout;
    private ImageView frameIcon;
    private CollageCoverView collageCover;
    private TextView mirrorText;
    private BottomInsideBarView bottomInsideBar;
    private CollageRelativeLayout collageLayout;
    private Map<BitmapBean, Bitmap> filterBitmaps;
    private View graffitiTab;
    private TextView stickerTabText;
    private WatermarkHelper watermark;
    private GraffitoView graffitoView;
    private TextView videoTimeTip;
    private TextView watermarkText;
    private LinearLayout voiceOffLayout;
    private int sourceCount;
    private TextView normalPuzzleText;
    private TextView replaceText;
    private LinearLayout flipLayout;
    public ArrayList<Bitmap> sourceBitmaps;
    private String backgroundId;
    private ImageView magazineIcon;
    private ToggleButton templateButton;
    private LinearLayout changeLayout;
    private TempletBarView templetBar;
    private ArrayList<BitmapBean> sourceBitmapBeans;

    /** 0: normal collage layout, 1: magazine layout. */
    private int layoutMode = 0;

    private int currentButtonId = R.id.template_btn;
    private boolean normalPuzzleDefault = true;
    private boolean watermarkEnabled = true;
    private String templatePackageName = "";
    private String eventSecondValue = null;
    private String eventFirstValue = null;

    private CollageCoverListener collageCoverListener = new CollageCoverListener() {

        @Override
        public void onCollageReset(boolean shuffle) {

            // A shuffle reset leaves the current selection and the magazine layout untouched; any
            // other reset clears both.
            if (!shuffle) {
                collageLayout.clearSelection();
                magazineLayout.resetLayout();
            }
        }
    };

    private String payloadValue = "";

    /**
     * Holds the activity only weakly, so this provider does not keep a finished activity alive;
     * callers get null once it is collected or finishing.
     */
    static class ActivityBitmapProvider implements BitmapSourceFilter.BitmapProvider {

        private WeakReference<CollageActivity> activityWeakReference;

        public ActivityBitmapProvider(CollageActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public Bitmap getBitmap(long position) {

            CollageActivity activity = activityWeakReference.get();

            if (activity != null && !activity.isFinishing()) {

                // Reads from whichever layout is active, so the answer follows layoutMode as it
                // changes between the collage and magazine layouts.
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
        bottomTab = findViewById(R.id.bottom_tab);

        frameNewFlag = findViewById(R.id.frame_new_flag);

        editOperationView = findViewById(R.id.edit_operation_view);

        bottomLayoutOutside = findViewById(R.id.bottom_layout_outside);

        templetBar = findViewById(R.id.template_bar);

        imageContent = findViewById(R.id.image_content);
        collageLayout = findViewById(R.id.collage_layout);
        magazineLayout = findViewById(R.id.magazine_layout);
        magazineLayout.setMediaPlayerCallback(this);
        magazineLayout.setOnBitmapExchangeListener(this);
        magazineLayout.setOnOperationListener(this);
        magazineLayout.setIsFromCamera(isFromCamera);

        collageLayout.setMediaPlayerCallback(this);
        collageLayout.setOnBitmapExchangeListener(this);
        collageLayout.setOnOperationListener(this);
        freeStyleContainer = findViewById(R.id.free_style_layout);
        freeStyleContainer.setContainerListener(containerListener);

        imageContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (!collageLayout.hasSelectedItem() || !magazineLayout.hasSelectedItem()) {
                        refreshCurrentLayout();
                    }
                }

                // Consumes every touch on the content area, so its children's touch handling does
                // not see these events through this listener.
                return true;
            }
        });

        popMenu = findViewById(R.id.pop_menu);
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

        // The filter entry in the pop menu is hidden from the start, whatever the media type.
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

        templateButton = findViewById(R.id.template_btn);
        progressButton = findViewById(R.id.progress_btn);
        backgroundButton = findViewById(R.id.background_btn);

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

        TextViewUtils.applyTypefaces(normalPuzzleText, frameText, backgroundText, magazineText, stickerTabText,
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
        videoSoundIcon.setImageResource(R.drawable.icon_grid_voice_on);
        videoModeIcon.setImageResource(R.drawable.icon_grid_playall);

        progressLayout = findViewById(R.id.progress_layout);
        progressText = findViewById(R.id.progress_tv);

        TextViewUtils.applyTypeface(progressText);

        collageCover = findViewById(R.id.collage_cover);
        loadingProgress = findViewById(R.id.loading_progress);

        collageCover.setListener(collageCoverListener);

        normalPuzzleTab.setOnClickListener(this);
        frameTab.setOnClickListener(this);
        backgroundTab.setOnClickListener(this);
        magazineTab.setOnClickListener(this);

        stickerTab.setOnClickListener(this);
        filterTab.setOnClickListener(this);
        textTab.setOnClickListener(this);
        graffitiTab.setOnClickListener(this);

        templateButton.setOnClickListener(this);
        progressButton.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);
        videoModeTab.setOnClickListener(this);
        videoSoundTab.setOnClickListener(this);
        watermarkTab.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
        primaryActionText.setOnClickListener(this);
        secondaryActionText.setOnClickListener(this);
        replaceLayout.setOnClickListener(this);
        rotateLayout.setOnClickListener(this);
        mirrorLayout.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        changeLayout.setOnClickListener(this);
        flipLayout.setOnClickListener(this);
        voiceOffLayout.setOnClickListener(this);

        watermark = new WatermarkHelper(this);
        watermark.setListener(new WatermarkHelper.Callback() {

            @Override
            public void onWatermarkChanged() {
                refreshWatermarkPosition();
                watermarkPreview.setImageBitmap(watermark.createWatermarkBitmap(watermark.getCurrentIndex()));
            }
        });

        // The enabled flag is read from the helper before initWatermark runs.
        watermarkEnabled = watermark.isEnabled();
        initWatermark();

        stickerContainer = (ContainerView) findViewById(R.id.collage_container_view);
        stickerContainer.setContainerListener(this);
        stickerContainer.setStickerEditListener(this);

        dynamicElementContainer = (ContainerView) findViewById(R.id.dynamic_element_container);
        // While a dynamic element is held, the sticker container stops taking touches, and it
        // takes them again on release, so only one of the two containers handles a gesture at a
        // time.
        dynamicElementContainer.setContainerListener(new ContainerView.ContainerListener() {

            @Override
            public void onElementChanged(ContainerElement element, boolean pressed) {

            }

            @Override
            public void onScrollStart() {

            }

            @Override
            public void onElementPressed(ContainerElement element) {

                if (stickerContainer != null) {
                    stickerContainer.setTouchable(false);
                }
            }

            @Override
            public void onTouchDown() {

            }

            @Override
            public void onTouchUp() {

            }

            @Override
            public void onElementReleased() {

                if (stickerContainer != null) {
                    stickerContainer.setTouchable(true);
                }
            }

            @Override
            public void onElementRemoved(ContainerElement element) {

            }

            @Override
            public void onElementAdded(int type, ContainerElement element) {

            }
        });

        bindItemListeners();

        // Set only after the dynamic container and its listener exist.
        magazineLayout.setDynamicElementContainer(dynamicElementContainer);

        // Runs once: the listener removes itself at the end of the first layout pass, so later
        // size changes do not move the sticker bounds again.
        imageContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // videoTimeTip is looked up further down in initViews; this relies on the first
                // layout pass coming after initViews returns.
                if (layoutMode == 0) {
                    RectF rectF = collageLayout.getContentRectOfScreen();

                    stickerContainer.setBoundRect(rectF);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoTimeTip.getLayoutParams();

                    // The tip sits 10 dp below the top of the collage content; with content top at
                    // 120 px and a density of 3 that is 120 + 30 = 150 px.
                    layoutParams.setMargins(0, (int) rectF.top + DensityUtils.dpToPx(getApplicationContext(), 10.0F), 0, 0);

                    updateTimeTip();
                } else if (layoutMode == 1) {

                    // In magazine mode the bounds are read 200 ms later rather than during this
                    // pass, and both the sticker and the dynamic-element containers are bounded by
                    // the same rectangle.
                    ThreadPool.runDelayedTask(new Runnable() {
                        @Override
                        public void run() {

                            stickerContainer.setBoundRect(magazineLayout.getContentRectOfScreen());

                            dynamicElementContainer.setBoundRect(magazineLayout.getContentRectOfScreen());

                            updateTimeTip();
                        }
                    }, 200L);
                }

                imageContent.removeOnLayoutChangeListener(this);
            }
        });

        graffitoView = (GraffitoView) findViewById(R.id.graffiti_view);

        // sourceBitmaps must already be filled here; its size picks the template list and decides
        // the single-image path.
        sourceCount = sourceBitmaps.size();

        if (AppPrefs.isCollageNew()) {
            frameNewFlag.setVisibility(View.VISIBLE);
        } else {
            frameNewFlag.setVisibility(View.GONE);
        }
        // With exactly one source, the collage gets its own list holding just that first bitmap;
        // otherwise the list stays empty and the full list is used.
        singleSourceBitmaps = new ArrayList<>();
        if (sourceCount == 1) {
            singleSourceBitmaps.add(sourceBitmaps.get(0));
        }

        // Template entry forces magazine mode and hides the normal layout tabs; the source beans
        // are handed over before the template is selected by package name and the magazine tab
        // click is replayed.
        if (isFromTemplate()) {

            layoutMode = 1;

            entranceText.setText(R.string.entrance_template);

            normalPuzzleTab.setVisibility(View.GONE);
            frameTab.setVisibility(View.GONE);
            backgroundTab.setVisibility(View.GONE);
            collageLayout.setVisibility(View.GONE);
            magazineLayout.setVisibility(View.VISIBLE);
            magazineTab.setVisibility(View.GONE);

            updateBarHighlight(R.id.magazine_puzzle_layout);
            applyThemeColors();

            magazineLayout.setSourceBeans(sourceBitmapBeans, sourceBitmaps);
            getMagazineBar().selectByPackage(templatePackageName, true);

            // Replays the tab click even though the tab was just hidden, so the click handling for
            // the magazine tab still runs.
            onClick(magazineTab);

            bottomTab.setVisibility(View.INVISIBLE);

            TextView textView = findViewById(R.id.tv_edit);
            TextViewUtils.applyTypeface(textView);

            findViewById(R.id.iv_cancel_edit).setOnClickListener(this);
            findViewById(R.id.iv_comfirm_edit).setOnClickListener(this);
        } else {

            layoutMode = 0;

            entranceText.setText(R.string.entrance_edit);

            ArrayList<Templet> templets;

            if (hasMediaBean()) {
                // templets.get(0) further down assumes the registry returns a non-empty list for
                // this source count.
                templets = PuzzleTempletRegistry.templets.get(sourceCount);
                // A single media bean keeps only the first template from the list.
                if (sourceBitmapBeans.size() == 1) {

                    Templet templet = templets.get(0);

                    templets = new ArrayList<>();
                    templets.add(templet);
                }
            } else {
                templets = SimpleTempletRegistry.templets.get(sourceCount);
            }

            Ratio.RATIO ratio = Ratio.RATIO.RATIO_1_1;
            collageLayout.setType(ratio);

            // Mirrors the single-source split above so the collage never receives more than the
            // one bitmap when sourceCount is 1.
            if (sourceCount == 1) {
                collageLayout.setSourceBitmaps(singleSourceBitmaps);
            } else {
                collageLayout.setSourceBitmaps(sourceBitmaps);
            }
            collageLayout.setSourceBitmapBeans(sourceBitmapBeans);
            collageLayout.setTemplet(templets.get(0));
            collageLayout.setDistanceProgress(15);
            collageLayout.applyLayout();

            templetBar.setTemplets(templets, ratio, onTempletChangeListener);

            // With store parameters and no background id, the magazine layout opens first and
            // normalPuzzleDefault is cleared; a background id keeps the normal template bar in
            // front.
            if (TextUtils.isEmpty(backgroundId) && isStoreParamPresent(sourceBitmaps.size())) {
                magazineLayout.setSourceBitmaps(sourceBitmapMap);
                normalPuzzleDefault = false;

                selectToolbarItem(R.id.magazine_puzzle_layout);
            } else {
                templetBar.setVisibility(View.VISIBLE);
                updateBarHighlight(R.id.normal_puzzle_layout);
            }
            applyThemeColors();
            // The background is applied after the theme colours, and only when an id was passed
            // in.
            if (!TextUtils.isEmpty(backgroundId)) {
                getBackgroundBarView().applyBackground(backgroundId, backgroundData);
            }

            // The payload event is posted only for a non-empty value.
            if (!TextUtils.isEmpty(payloadValue)) {

                EventBus.getDefault().post(new PayloadEvent(2, payloadValue));
            }

            // The file pair is posted only when both halves are non-empty; one value alone posts
            // nothing.
            if (!TextUtils.isEmpty(eventFirstValue) && !TextUtils.isEmpty(eventSecondValue)) {

                FilePairEvent pairEvent = new FilePairEvent();
                pairEvent.first = eventFirstValue;
                pairEvent.second = eventSecondValue;

                EventBus.getDefault().post(pairEvent);
            }
        }
        updateLayoutVisibility();

        videoTimeTip = findViewById(R.id.video_time_tip);
        TextViewUtils.applyTypeface(videoTimeTip);

        // Builds the sticker background 250 ms after setup from whichever layout matches the entry
        // path; the image view is set back on the UI thread.
        ThreadPool.runDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (!isFromTemplate()) {
                        createStickerBackground(collageLayout.getCollageBitmap());
                    } else {
                        createStickerBackground(magazineLayout.getCollageBitmap());
                    }

                    // Failures are only printed, so on error or a null bitmap the background view
                    // is left as it was.
                    if (backgroundBitmap != null) {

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

        // Must run after layoutMode is decided above, since the filtered bitmaps go to the layout
        // matching that mode.
        applyIntentExtras();

        // Logged only for the normal entry path when store parameters are present.
        if (!isFromTemplate() && isStoreParamPresent(sourceBitmaps.size())) {

            Analytics.logEvent("template_show", "show");
        }
    }

    /**
     * Restores stickers, filter and filtered bitmaps passed in with the intent.
     */
    private void applyIntentExtras() {

        // Each sticker bean is restored by its type: types 1 and 5 add path or resource stickers,
        // 114 and 115 add image elements, and 111 to 113 add text elements; any other type adds
        // nothing.
        ArrayList<StickerTransferBean> stickerTransferBeans = getIntent().getParcelableArrayListExtra("IMAGE_STICKER_BEANS");
        if (stickerTransferBeans != null && stickerTransferBeans.size() > 0) {
            for (StickerTransferBean bean : stickerTransferBeans) {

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

                // Every type outside 111 to 113 stops here, including the ones already handled
                // above.
                if (bean.getType() != 111 && bean.getType() != 112 && bean.getType() != 113) {
                    continue;
                }

                stickerContainer.addElement(new TextStickerElement(
                        bean.getType(),
                        bean.getX(), bean.getY(),
                        bean.getText(),
                        bean.getTextColor(), bean.getTextColor(), bean.getTextSize()));
            }
        }

        Serializable serializable = getIntent().getSerializableExtra("IMAGE_FILTER_BEAN");

        // The instanceof check also rejects null; the filter bar is made invisible before the
        // filter is applied.
        if (serializable != null && serializable instanceof FilterBean) {

            getFilterBar().setVisibility(View.INVISIBLE);
            getFilterBar().setFilter((FilterBean) serializable);
        }

        // Null or empty maps are ignored; otherwise the bitmaps go to the layout of the current
        // mode only.
        if (filterBitmaps != null && filterBitmaps.size() > 0) {
            if (layoutMode == 0) {
                collageLayout.setFilterBitmaps(filterBitmaps);
            } else if (layoutMode == 1) {
                magazineLayout.setFilterBitmaps(filterBitmaps);
            }
        }
    }

    /**
     * Updates visibility of the toolbar items that depend on the media type.
     */
    private void updateLayoutVisibility() {

        // Media beans show the video mode tab and hide the filter tab; the sound tab depends only
        // on video beans.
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

        if (hasMediaBean()) {
            filterTab.setVisibility(View.GONE);
        } else {
            filterTab.setVisibility(View.VISIBLE);
        }

        // Without store parameters the magazine tab is always hidden; on the template path it is
        // left hidden as set in initViews.
        if (!isStoreParamPresent(sourceBitmaps.size())) {
            magazineTab.setVisibility(View.GONE);
        } else if (!isFromTemplate()) {
            magazineTab.setVisibility(View.VISIBLE);
        }

        // Video beans hide the background tab; it is never shown again here when there are none.
        if (hasVideoBean()) {
            backgroundTab.setVisibility(View.GONE);
        }
    }
}
