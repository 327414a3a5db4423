package com.melbera.camera.ui.collage;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.ox.component.AppContext;
import com.ox.graffiti.GraffitoView;
import com.melbera.camera.R;
import com.melbera.camera.data.DataLoader;
import com.melbera.camera.db.BackgroundBean;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.image.FilterBarView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.image.watermark.WatermarkHelper;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.util.ViewRectUtil;
import com.melbera.camera.util.WatermarkLayoutUtil;
import com.melbera.camera.util.media.MediaFileUtils;
import com.melbera.camera.widget.BottomInsideBarView;
import com.melbera.camera.widget.CustomNumSeekBar;
import com.melbera.camera.widget.CustomNumSeekBarListener;
import com.melbera.camera.widget.TextureVideoView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CollageActivity extends MediaEditBaseActivity implements View.OnClickListener,
        CollageRelativeLayout.BitmapExchangeListener, CollageRelativeLayout.ItemDragListener,
        BitmapSourceFilter.BitmapProvider, ActivityFrameProvider,
        CanvasEditEmojiView.EmojiEditListener, ContainerView.ContainerListener, TextureVideoView.MediaPlayerListener {

    private static final float DRAG_SCALE_FACTOR = 1.1F;

    private LinearLayout menuLayout;
    private LinearLayout bottomBar2;

    public View toolbarView;
    private View magazineBarTopDivider;
    private View chooseTab;
    private LinearLayout magazineBar;
    private TextView backgroundText;
    private LinearLayout filterLayout;

    private TextView titleText;
    private ImageView changeIcon;
    private ImageView extraIcon;
    private ImageView cropIcon;

    private ImageView backgroundImage;
    private LinearLayout voiceLayout;
    private LinearLayout bottomLayout;
    private LinearLayout flipLayout;

    private View borderAdjustLayout;
    private AlertDialog alertDialog;
    private Animation fadeAnimation;
    private Animation slideAnimation;
    private WatermarkHelper watermark;

    private LinearLayout bottomLayout2;
    private CollageCoverView coverView;
    private MagazineCollageRelativeLayout magazineLayout;
    private CollageRelativeLayout collageLayout;
    private RelativeLayout containerLayout;
    private CollageFilterBarView collageFilterBar;
    private com.melbera.camera.ui.BackgroundBarView backgroundBar2;
    private TempletBarView templetBar;
    private FreeStyleContainerView freeStyleContainer;
    private GraffitoView graffitiView;
    private ProgressBarView progressBarView;
    private ToggleButton backgroundToggle;
    private ToggleButton templateToggle;
    private View bottomPanelHint;
    private TextView progressText;
    private ToggleButton frameToggle;
    private ContainerView stickerContainer;
    private ContainerView overlayContainer;
    private ImageView filterButton;
    private BottomInsideBarView bottomBar3;
    private LinearLayout backgroundOptionsLayout;
    private View loadingCoverView;
    private View bottomBarView;
    private MagazineTempletBar magazineTempletBar;
    private DataLoader dataLoader;
    private AlphaAnimation fadeAnimation2;
    private Animation bottomInAnimation;

    private FilterBarView filterBar;
    private Animation slideOutAnimation;
    private AlphaAnimation fadeOutAnimation;

    private View lastChildView;

    private ArrayList<BitmapBean> beanList;

    private String firstImagePath = null;

    private int layoutMode = 0;
    private int entranceMode = 0;
    private int currentButtonId = R.id.template_btn;

    private ValueAnimator alphaAnimator;
    private ValueAnimator panelShowAnimator;
    private float dragStartX;
    private float dragStartY;
    private boolean isBusy = false;
    private boolean watermarkEnabled = true;

    /**
     * Hides every bottomBar2 child first, then resets filter, watermark, sticker and graffiti
     * state before showing the panel for viewId. Each branch returns after showing exactly one
     * panel.
     */
    private void selectToolbarItem(int viewId) {
        int childCount = this.bottomBar2.getChildCount();
        for (int idx = 0; idx < childCount; idx++) {
            this.bottomBar2.getChildAt(idx).setVisibility(View.GONE);
        }
        if (viewId == R.id.ll_collage_filter) {
            this.collageLayout.setIsFilter(true);
        } else {
            this.collageLayout.setIsFilter(false);
            if (isFromTemplate() && this.bottomBar3 != null) {
                this.bottomBar3.setVisibility(View.INVISIBLE);
            }
        }
        setWatermarkVisible(true);
        if (viewId != R.id.ll_collage_text) {
            this.stickerContainer.setFullTouchable(false);
            this.stickerContainer.setDragEnabled(false, false);
        }
        // Leaving graffiti mode turns touch back on for every layer that drawing had blocked.
        if (viewId != R.id.ll_collage_graffiti && this.graffitiView.isEnabled()) {
            this.graffitiView.setEnabled(false);
            this.stickerContainer.setTouchable(true);
            this.overlayContainer.setTouchable(true);
            this.collageLayout.setTouchAble(true);
            this.freeStyleContainer.setTouchable(true);
        }
        // Selections stay only for the sticker and text tools, and those tools also hide the
        // watermark.
        if (viewId != R.id.ll_collage_sticker && viewId != R.id.ll_collage_text) {
            this.stickerContainer.clearSelection();
            this.overlayContainer.clearSelection();
        } else {
            setWatermarkVisible(false);
        }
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
            // A layoutMode of 0 selects the plain collage layout. Any other value selects the
            // magazine layout. The same rule is used by ActivityBitmapProvider.
            if (this.layoutMode == 0) {
                getCollageFilterBar().setSourceBitmap(0, this.collageLayout.getCurrentSourceBitmap());
                return;
            } else {
                getCollageFilterBar().setSourceBitmap(0, this.magazineLayout.getCurrentSourceBitmap());
                return;
            }
        } else if (viewId == R.id.normal_puzzle_layout) {
            // Routed through the toggle's own click handling rather than setting the toggle's
            // state directly.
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
        View view;
        if (this.progressBarView == null) {
            // A ViewStub can be inflated only once, so the result is cached and the null check
            // keeps later calls from inflating again. The border adjust row is hidden when a video
            // bean is present.
            progressBarView = (ProgressBarView) ((ViewStub) findViewById(R.id.progress_bar_stub)).inflate();
            view = this.progressBarView;
            this.borderAdjustLayout = view.findViewById(R.id.collage_border_adjust_layout);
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
        if (this.collageFilterBar == null) {
            this.collageFilterBar = (CollageFilterBarView) ((ViewStub) findViewById(R.id.collage_filter_bar_stub)).inflate();
        }
        // Runs on every call, not only the first, so each lookup also resets the inside bar's
        // name.
        showBottomBarName(FilterUtils.originalFilterName);
        return this.collageFilterBar;
    }

    private com.melbera.camera.ui.BackgroundBarView getBackgroundBarView() {
        if (this.backgroundBar2 == null) {
            this.backgroundBar2 = (com.melbera.camera.ui.BackgroundBarView) ((ViewStub) findViewById(R.id.background_bar_stub)).inflate();
            this.backgroundBar2.setOnClickListener(new com.melbera.camera.ui.BackgroundBarView.BackgroundListener() {
                @Override
                public void onBackgroundChanged(BackgroundBean bg) {
                    // A null background is ignored. Type 3 applies a colour and type 4 decodes a
                    // local file. Any other type leaves the background unchanged. Both layouts get
                    // the same colour or the same decoded bitmap.
                    if (bg != null) {
                        if (bg.getType().intValue() == 3) {
                             CollageActivity.this.collageLayout.setBgColor(bg.getColor());
                             CollageActivity.this.freeStyleContainer.setBgColor(bg.getColor());
                        } else if (bg.getType().intValue() == 4) {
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
        return this.backgroundBar2;
    }

    /**
     * Holds the activity weakly so the provider does not keep a finished activity in memory. It
     * returns null once the activity is collected or finishing.
     */
    static class ActivityBitmapProvider implements BitmapSourceFilter.BitmapProvider {
        private WeakReference<CollageActivity> activityRef;

        public ActivityBitmapProvider(CollageActivity collageActivity) {
            this.activityRef = new WeakReference<>(collageActivity);
        }

        @Override
        public Bitmap getBitmap(long position) {
            CollageActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            return activity.layoutMode == 0 ? activity.collageLayout.getBitmap(position) : activity.magazineLayout.getBitmap(position);
        }
    }

    private void initBottomInsideBar() {
        this.bottomBar3 = (BottomInsideBarView) ((ViewStub) findViewById(R.id.bottom_layout_inside_stub)).inflate();
        this.bottomBar3.setOnProgressChangeListener(new CustomNumSeekBarListener() {
            @Override
            public void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser) {
                CollageActivity.this.progressText.setText("" + progress);
                // The label follows every progress step, but intensity is applied live only while
                // the filter tool is the current button.
                if (CollageActivity.this.currentButtonId == R.id.ll_collage_filter) {
                    CollageActivity.this.filterBar.applyIntensity(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(CustomNumSeekBar seekBar) {
                // The main bar fades out while the slider is dragged and comes back on release,
                // when the final progress is applied.
                CollageActivity.this.bottomBar2.startAnimation(CollageActivity.this.getFadeOutAnimation());
                CollageActivity.this.bottomBar2.setVisibility(View.INVISIBLE);
                CollageActivity.this.bottomPanelHint.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(CustomNumSeekBar seekBar) {
                CollageActivity.this.bottomBar2.startAnimation(CollageActivity.this.getFadeInAnimation());
                CollageActivity.this.bottomBar2.setVisibility(View.VISIBLE);
                CollageActivity.this.bottomPanelHint.setVisibility(View.GONE);
                CollageActivity.this.applyFilterIntensity(seekBar.getProgress());
            }
        });
        this.bottomBar3.setOnClickListener(this);
    }

    /**
     * One animation object is cached per direction and reset before reuse, so a restart begins at
     * the first frame. The fade lasts 180 ms.
     */
    public Animation getFadeInAnimation() {
        if (this.fadeAnimation2 == null) {
            this.fadeAnimation2 = new AlphaAnimation(0.0f, 1.0f);
            this.fadeAnimation2.setDuration(180);
        } else {
            this.fadeAnimation2.reset();
        }
        return this.fadeAnimation2;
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
        if (this.bottomBar3 == null) {
            initBottomInsideBar();
        }
        this.bottomBar3.setNameText(action);
        // Coming from a template, the inside bar stays invisible for name-only updates but is
        // shown as type 2 for progress updates.
        if (isFromTemplate()) {
            this.bottomBar3.setVisibility(View.INVISIBLE);
        } else {
            switchBottomBar(false, 1);
        }
    }

    @Override
    public void showBottomBarProgress(int pos, int texid) {
        if (this.bottomBar3 == null) {
            initBottomInsideBar();
        }
        this.bottomBar3.setProgress(pos);
        if (isFromTemplate()) {
            this.bottomBar3.setVisibility(View.VISIBLE);
            this.bottomBar3.setType(2);
        } else {
            switchBottomBar(false, 2);
        }
    }

    @Override
    public void switchBottomBar(boolean b, int pos) {
        if (this.bottomBar3 == null) {
            initBottomInsideBar();
        }
        if (b && this.bottomLayout2.getVisibility() == View.GONE) {
            this.bottomLayout2.setVisibility(View.VISIBLE);
            this.bottomBar3.setVisibility(View.GONE);
            this.bottomLayout2.startAnimation(getBottomInAnimation());
            this.bottomBar3.startAnimation(getTopOutAnimation());
        } else if (!b && this.bottomBar3.getVisibility() == View.GONE) {
            this.bottomBar3.setType(pos);
            this.bottomBar3.setVisibility(View.VISIBLE);
            this.bottomLayout2.setVisibility(View.GONE);
            this.bottomLayout2.startAnimation(getBottomOutAnimation());
            this.bottomBar3.startAnimation(getTopInAnimation());
        } else if (!b) {
            this.bottomBar3.setType(pos);
        }
    }

    @Override
    public void showDragPreview(CollageItem collageItem, CollageItem magazineItem, float touchX, float touchY) {
        RectF originalRect;
        if (this.coverView != null) {
            RectF targetRect;
            // A non-null collage item takes priority. Otherwise magazineItem must be non-null,
            // because its rectangle and bitmap are read without a check.
            if (collageItem != null) {
                this.dragStartX = touchX;
                this.dragStartY = touchY;
                originalRect = ViewRectUtil.getRect((View) collageItem);
                Matrix matrix = new Matrix();
                targetRect = this.collageLayout.getViewRect();
                // Scales the item's rectangle by 1.1 around the touch point, converted to screen
                // coordinates by adding the layout's left and top. The touched spot stays under
                // the finger. Example: a 100 px wide cell becomes 110 px wide.
                matrix.postScale(DRAG_SCALE_FACTOR, DRAG_SCALE_FACTOR, targetRect.left + touchX, targetRect.top + touchY);
                RectF scaledRect = new RectF();
                matrix.mapRect(scaledRect, originalRect);
                Bitmap targetBitmap = collageItem.getFilterBitmap(200);
                this.coverView.setImageBitmap(targetBitmap);
                this.coverView.animateFrom(originalRect, scaledRect, originalRect);
                return;
            }
            this.dragStartX = touchX;
            this.dragStartY = touchY;
            originalRect = ViewRectUtil.getRect((View) magazineItem);
            Matrix matrix = new Matrix();
            targetRect = this.magazineLayout.getViewRect();
            matrix.postScale(DRAG_SCALE_FACTOR, DRAG_SCALE_FACTOR, targetRect.left + touchX, targetRect.top + touchY);
            RectF scaledRect = new RectF();
            matrix.mapRect(scaledRect, originalRect);
            Bitmap targetBitmap = magazineItem.getFilterBitmap(200);
            this.coverView.setImageBitmap(targetBitmap);
            this.coverView.animateFrom(originalRect, scaledRect, originalRect);
        }
    }

    @Override
    public void showDragPreviewWithOffset(CollageItem collageItem, CollageItem magazineItem, float touchX, float touchY, float targetX, float targetY) {
        if (this.coverView != null) {
            RectF originalRect;
            float endX;
            float endY;
            RectF originalRect2;
            if (collageItem != null) {
                this.dragStartX = touchX;
                this.dragStartY = touchY;
                originalRect = ViewRectUtil.getRect((View) collageItem);
                RectF sourceRect = new RectF(originalRect);
                // The preview starts at the item's rectangle shifted by (targetX, targetY). It
                // ends at a rectangle of the same size centred on the touch point in layout
                // coordinates. sourceRect keeps the unshifted original.
                originalRect.offset(targetX, targetY);
                endX = originalRect.width();
                endY = originalRect.height();
                originalRect2 = this.collageLayout.getViewRect();
                // Example: a 200 x 100 item touched at (50, 60) gives (-50, 10, 150, 110), which
                // is then offset by the layout's left and top.
                RectF targetRect = new RectF(touchX - (endX / 2.0f), touchY - (endY / 2.0f), touchX + (endX / 2.0f), touchY + (endY / 2.0f));
                targetRect.offset(originalRect2.left, originalRect2.top);
                Bitmap bitmap = collageItem.getFilterBitmap(200);
                this.coverView.setImageBitmap(bitmap);
                this.coverView.animateFrom(originalRect, targetRect, sourceRect);
                return;
            }
            this.dragStartX = touchX;
            this.dragStartY = touchY;
            originalRect = ViewRectUtil.getRect((View) magazineItem);
            RectF sourceRect = new RectF(originalRect);
            originalRect.offset(targetX, targetY);
            endX = originalRect.width();
            endY = originalRect.height();
            originalRect2 = this.magazineLayout.getViewRect();
            RectF targetRect = new RectF(touchX - (endX / 2.0f), touchY - (endY / 2.0f), touchX + (endX / 2.0f), touchY + (endY / 2.0f));
            targetRect.offset(originalRect2.left, originalRect2.top);
            Bitmap bitmap = magazineItem.getFilterBitmap(200);
            this.coverView.setImageBitmap(bitmap);
            this.coverView.animateFrom(originalRect, targetRect, sourceRect);
        }
    }

    @Override
    public void moveDragPreview(float touchX, float touchY) {
        float moveX = touchX - this.dragStartX;
        float moveY = touchY - this.dragStartY;
        this.coverView.moveBy(moveX, moveY);
    }

    @Override
    public void hideDragPreview() {
        if (this.coverView != null) {
            this.coverView.setShow(false);
        }
    }

    @Override
    public void finishDragPreview() {
        if (this.coverView != null) {
            this.coverView.finishPreview();
        }
    }

    @Override
    public void showLoading() {
        this.loadingCoverView.setVisibility(View.VISIBLE);
        showAnimator();
    }

    @Override
    public void hideLoading() {
        this.loadingCoverView.setVisibility(View.GONE);
        hideAnimator();
    }

    @Override
    public void onCollageItemClick(CollageItem collageItem) {
        toggleFloatingPanel((View) collageItem);
        if (isFromTemplate()) {
            Analytics.onEvent("pic", "click");
        }
    }

    /**
     * Shows the floating tool panel for the tapped item. Tapping the item that already owns the
     * visible panel refreshes the layout instead of hiding the panel. Tapping another item while
     * the panel is visible only swaps the panel's content. Otherwise the panel slides in. The tag
     * records the owning item and is compared by identity.
     */
    private void toggleFloatingPanel(Object obj) {
        if (this.toolbarView.getVisibility() == View.VISIBLE && this.toolbarView.getTag() == obj) {
            refreshCurrentLayout();
            return;
        }
        if (isFromTemplate() && this.bottomBar3 != null) {
            this.bottomBar3.setVisibility(View.INVISIBLE);
        }
        // already visible
        if (this.toolbarView.getVisibility() == View.VISIBLE) {
            updateFloatingPanelContent(obj);
            this.toolbarView.setTag(obj);
            return;
        }
        // Hides whichever bottomBar2 children are visible and keeps the last one in lastChildView,
        // so hideFloatingPanel can show it again when its animation ends. INVISIBLE rather than
        // GONE keeps the bar's space reserved.
        int count = this.bottomBar2.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.bottomBar2.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                this.lastChildView = child;
                this.lastChildView.setVisibility(View.INVISIBLE);
            }
        }
        // The bar pushed off-screen is the magazine template bar only when coming from a template
        // with the edit bar hidden. In every other case it is the bottom bar. hideFloatingPanel
        // must choose the same view by the same test, or the wrong bar is slid back.
        final View shiftView = (isFromTemplate() && findViewById(R.id.ll_edit_bar).getVisibility() != View.VISIBLE) ? (View) this.magazineTempletBar : (View) this.bottomBarView;
        final int shiftViewHeight = shiftView.getHeight();
        final int toolbarViewHeight = this.toolbarView.getHeight();
        // Drops the listeners of a hide animation that may still be running, so it cannot keep
        // writing translations that fight the show animation.
        if (this.alphaAnimator != null) {
            this.alphaAnimator.removeAllUpdateListeners();
        }
        this.panelShowAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.panelShowAnimator.setDuration((long) 300);
        this.panelShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                // The shift view moves down by value times its height while the toolbar rises from
                // its own height to zero. Example: with a 120 px bar at value 0.5, the bar is
                // shifted 60 px.
                int top2 = ((int) (((float) shiftViewHeight) * value)) - 0;
                shiftView.setTranslationY((float) top2);
                int height2 = ((int) (((float) toolbarViewHeight) * (1.0f - value))) + 0;
                CollageActivity.this.toolbarView.setTranslationY((float) height2);
            }
        });
        updateFloatingPanelContent(obj);
        this.panelShowAnimator.start();
        this.toolbarView.setTag(obj);
        this.toolbarView.setVisibility(View.VISIBLE);
    }

    private void updateFloatingPanelContent(Object obj) {
        if (obj != null && (obj instanceof CollageVideoView)) {
            boolean isVoiceOff = ((CollageVideoView) obj).isVoiceOff();
            this.voiceLayout.setVisibility(View.VISIBLE);
            this.backgroundImage.setImageResource(isVoiceOff ? R.drawable.icon_grid_voice_off : R.drawable.icon_grid_voice_on);
            this.titleText.setText(isVoiceOff ? "VOICE OFF" : "VOICE ON");
            this.magazineBar.setVisibility(View.GONE);
            this.bottomLayout.setVisibility(View.GONE);
            this.flipLayout.setVisibility(View.GONE);
            return;
        }
        this.voiceLayout.setVisibility(View.GONE);
        this.magazineBar.setVisibility(View.VISIBLE);
        this.bottomLayout.setVisibility(View.VISIBLE);
        this.flipLayout.setVisibility(View.VISIBLE);
    }


    @Override
    public void hideFloatingPanel() {
        if (this.toolbarView != null && this.toolbarView.getVisibility() == View.VISIBLE) {
            final int top;
            final int height;
            final View shiftView;
            if (isFromTemplate() && findViewById(R.id.ll_edit_bar).getVisibility() != View.VISIBLE) {
                top = 0;
                height = this.magazineTempletBar.getHeight();
                shiftView = this.magazineTempletBar;
            } else {
                // From a template with the edit bar visible, top is minus the edit bar's height,
                // so the toolbar ends below it as well. Example: toolbar 150 px and edit bar 80 px
                // give a final translation of 150 - (-80) = 230 px.
                if (isFromTemplate()) {
                    top = -findViewById(R.id.ll_edit_bar).getHeight();
                } else {
                    top = 0;
                }
                height = this.bottomBarView.getHeight();
                shiftView = this.bottomBarView;
            }
            final int toolHeight = this.toolbarView.getHeight();
            if (this.alphaAnimator != null) {
                this.alphaAnimator.removeAllUpdateListeners();
            }
            this.alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            this.alphaAnimator.setDuration((long) 300);
            this.alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    int translationY = (int) (((float) height) * (1.0f - value));
                    shiftView.setTranslationY((float) translationY);
                    CollageActivity.this.toolbarView.setTranslationY((float) (((int) (((float) toolHeight) * value)) - top));
                    // The hidden bottomBar2 child is shown again only on the final frame, so it
                    // never overlaps the toolbar that is sliding out.
                    if (value == 1.0f && CollageActivity.this.lastChildView != null) {
                        CollageActivity.this.lastChildView.setVisibility(View.VISIBLE);
                    }
                }
            });
            this.alphaAnimator.start();
            this.toolbarView.setVisibility(View.INVISIBLE);
            this.toolbarView.setTag(null);
        }
    }

    /**
     * Loaded once from resources and reset on later calls so each start replays from the
     * beginning.
     */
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
        if (this.fadeAnimation == null) {
            this.fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.top_in);
        } else {
            this.fadeAnimation.reset();
        }
        return this.fadeAnimation;
    }

    public Animation getTopOutAnimation() {
        if (this.slideOutAnimation == null) {
            this.slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.top_out);
        } else {
            this.slideOutAnimation.reset();
        }
        return this.slideOutAnimation;
    }

    /**
     * The dialog is built once and shown again on later calls. The cancel-labelled button only
     * dismisses. The save-labelled button clears the busy flag, sets result code 8 on the data
     * loader when one exists, and exits the collage.
     */
    private void showExitDialog() {
        if (this.alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.kE(R.string.image_edit_exit_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CollageActivity.this.alertDialog.dismiss();
                }
            });
            builder.SR(R.string.image_edit_exit_dialog_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CollageActivity.this.isBusy = false;
                    if (CollageActivity.this.dataLoader != null) {
                        CollageActivity.this.dataLoader.setResultCode(8);
                    }
                    CollageActivity.this.exitCollage();
                }
            });
            builder.SR(R.string.image_edit_exit_dialog_title);
            builder.kE(R.string.image_edit_exit_dialog_message);
            this.alertDialog = builder.kE();
            this.alertDialog.setCancelable(true);
            this.alertDialog.setCanceledOnTouchOutside(false);
            this.alertDialog.show();
            // Styled after show(), since an AlertDialog creates its content views in show().
            TextViewUtils.applyDialogStyle(this.alertDialog);
            return;
        }
        this.alertDialog.show();
    }

    /**
     * The task expects two String parameters, read as params[0] and params[1] in saveCollage. The
     * loading cover is shown before the background work and hidden when the result arrives.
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
                Bitmap bmpTakewize = CollageActivity.this.magazineLayout.getCollageBitmap();
                Canvas bmpCanvas = new Canvas(bmpTakewize);
                // Graffiti and stickers are drawn at the output scale, which is the bitmap's width
                // over the on-screen width of all children. Example: a 2000 px bitmap over a 1000
                // px wide layout draws at scale 2.
                CollageActivity.this.graffitiView.drawOn(bmpCanvas, ((float) bmpTakewize.getWidth()) / CollageActivity.this.magazineLayout.getAllChildRect().width());
                CollageActivity.this.stickerContainer.drawOn(bmpCanvas, bmpTakewize.getWidth() / CollageActivity.this.magazineLayout.getAllChildRect().width(), 0);
                if (CollageActivity.this.watermarkEnabled) {
                    WatermarkLayoutUtil.drawWatermark(AppContext.getContext(), bmpCanvas, CollageActivity.this.watermark);
                }
                // The watermark is released whether or not it was drawn.
                CollageActivity.this.watermark.release();
                return ImageBeanUtil.saveImage(CollageActivity.this, bmpTakewize, (String) params[0], (String) params[1], new MediaFileUtils.MediaScanCallback() {
                    @Override
                    public void onScanCompleted(String filePath, Uri imageUri, int imageCount) {
                        // The share screen opens from the media scan callback, after the saved
                        // file has been scanned.
                        CollageActivity.this.openShareScreen(imageUri, filePath, 0);
                    }
                });
            }

            protected void onSaveResult(Boolean result) {
                CollageActivity.this.hideLoading();
                Analytics.reportSaveResult(result.booleanValue());
                // On success the edit count is increased and the activity stays open. On failure
                // the activity finishes after the toast.
                if (result) {
                    AppPrefs.setEditCount(AppPrefs.getEditCount() + 1);
                    Toast toast = Toast.makeText(CollageActivity.this.getApplicationContext(), CollageActivity.this.getResources().getString(R.string.image_edit_save_success), 0);
                    toast.show();
                    return;
                }
                Toast.makeText(CollageActivity.this.getApplicationContext(), CollageActivity.this.getResources().getString(R.string.image_edit_save_fail), 0).show();
                CollageActivity.this.finish();
            }
        };
    }

}
