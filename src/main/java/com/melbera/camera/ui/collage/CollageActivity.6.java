package com.melbera.camera.ui.collage;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.ox.graffiti.GraffitoView;
import com.melbera.camera.R;
import com.melbera.camera.controller.UseEffectInfo;
import com.melbera.camera.db.FilterCategoryBean;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.ui.image.FilterBarView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.FileUtils;
import com.melbera.camera.util.media.MediaFileUtils;
import com.melbera.camera.widget.TextureVideoView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * Editing screen holding three layouts, selected by layoutMode. Only one is visible at a time, and
 * rotate and flip changes are replayed on all three.
 */
public class CollageActivity extends MediaEditBaseActivity implements View.OnClickListener,
        CollageRelativeLayout.BitmapExchangeListener, CollageRelativeLayout.SelectionListener, BitmapSourceFilter.BitmapProvider,
        ActivityFrameProvider, CanvasEditEmojiView.EmojiListener, ContainerView.ContainerListener, TextureVideoView.MediaPlayerListener {

    private View frameLayout;
    private ArrayList<Bitmap> cachedBitmaps;
    private Animation fadeAnimation;
    private LinearLayout bottomMenuLayout;
    private TextView titleText;
    private View bottomBarView;
    private ContainerView overlayContainer;
    private FilterBarView filterBar;
    private FreeStyleContainerView freeStyleContainer;
    private View chooseTab;
    private TextView hintText;
    private ImageView cancelIcon;
    private View magazinePuzzleLayout;
    public View toolbarView;
    private TextView durationText;
    private ContainerView stickerContainer;
    private ValueAnimator panelShowAnimator;
    private TextView modeLabel;
    private ImageView layoutIcon;
    private MagazineCollageRelativeLayout magazineLayout;
    private LinearLayout bottomLayout;
    private Animation bottomInAnimation;
    private ImageView videoSoundIcon;
    private TextView timeTipText;
    private View borderAdjustLayout;
    private LinearLayout magazineBar;
    private View panelView;
    private RelativeLayout containerLayout;
    private ImageView cropIcon;
    private ImageView playModeIcon;
    private ImageView backgroundImage;
    private Map<BitmapBean, Bitmap> originalBitmaps;
    private View completeView;
    private Animation slideOutAnimation;
    private UseEffectInfo effectInfo;
    private LinearLayout menuLayout;
    private LinearLayout editMenuLayout;
    private MagazineTempletBar magazineTempletBar;
    private CollageRelativeLayout collageLayout;
    private CollageFilterBarView collageFilterBar;
    private android.support.v7.app.SR dialog;
    private Map<BitmapBean, Bitmap> cachedBitmaps2;
    private GraffitoView graffitiView;
    private int imageCount;
    private RelativeLayout boundRectView;
    private TextView countText;
    public ArrayList<Bitmap> bitmapList;
    private Animation slideAnimation;
    private String firstImagePath = null;
    // 0: puzzle, 1: magazine, 2: free style
    private int layoutMode = 0;
    private int entranceMode = 0;
    private int currentButtonId = R.id.template_btn;
    private boolean voiceMuted = false;
    private boolean isLooping = true;
    private boolean autoSwitchEnabled = true;
    private boolean puzzleBitmapsLoaded = true;
    private boolean filterEditing = false;

    // Holds the activity weakly so that a pending bitmap lookup does not keep it alive.
    static class ActivityBitmapProvider implements BitmapSourceFilter.BitmapProvider {
        private WeakReference<CollageActivity> activityRef;

        public ActivityBitmapProvider(CollageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Bitmap getBitmap(long bitmapId) {
            CollageActivity activity = activityRef.get();
            // Returns null once the activity has been collected or is finishing, so callers must
            // accept a missing bitmap.
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            // Only mode 0 reads from the puzzle layout. Every other mode, free style included,
            // looks the bitmap up in the magazine layout.
            if (activity.layoutMode == 0) {
                return activity.collageLayout.findBitmap(bitmapId);
            } else {
                return activity.magazineLayout.findBitmap(bitmapId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.save) {
            String savedPath = MediaFileUtils.getSavePath();
            if (layoutMode == 0 && hasMediaBean()) {
                AppPrefs.setSaveVideoCollage(true);
            } else if (layoutMode == 1 && magazineLayout.isDynamicTemplate()) {
                AppPrefs.setSaveDynamicTemplate(true);
            }

            // Video content leaves through onNextClicked before the GIF and still-image checks.
            // The preference flags above are set first, so they are recorded on this route too.
            if (hasVideoBean()) {
                onNextClicked();
                return;
            }

            // Animated content is exported as a GIF instead of a still image.
            if (collageLayout.hasGif() || stickerContainer.hasGifItem() || magazineLayout.isDynamicTemplate() || magazineLayout.hasGif()
                    || freeStyleContainer.hasBeanGifs() || freeStyleContainer.hasBgGif()) {
                // The first animated save only shows the confirmation dialog and marks the
                // preference; exportGif is not called on that click. Later saves export directly.
                if (!AppPrefs.isHasSaveGif()) {
                    showConfirmDialog();
                    AppPrefs.markHasSaveGif();
                } else {
                    exportGif();
                }
                return;
            }

            if (stickerContainer != null) {
                stickerContainer.deselectAll();
            }

            // Each layout mode has its own save task. Each task gets the save path and a
            // time-based ".jpg" name under FileUtils.SAVE_DIR. A layoutMode outside 0–2 saves
            // nothing.
            if (layoutMode == 0) {
                createSaveTask2().execute(savedPath, FileUtils.SAVE_DIR + ImageBeanUtil.getFileNameByTime(System.currentTimeMillis()) + ".jpg");
            } else if (layoutMode == 1) {
                createSaveTask().execute(savedPath, FileUtils.SAVE_DIR + ImageBeanUtil.getFileNameByTime(System.currentTimeMillis()) + ".jpg");
            } else if (layoutMode == 2) {
                createExportTask().execute(savedPath, FileUtils.SAVE_DIR + ImageBeanUtil.getFileNameByTime(System.currentTimeMillis()) + ".jpg");
            }
        } else if (id == R.id.exit) {
            showExitDialog();
        } else if (id == R.id.confirm) {
            confirmFilterEdit();
        } else if (id == R.id.cancel) {
            cancelFilterEdit();
        } else if (id == R.id.template_btn) {
            currentButtonId = R.id.template_btn;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
        } else if (id == R.id.frame_layout) {
            currentButtonId = R.id.frame_layout;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
        } else if (id == R.id.menu_background_layout) {
            // Entering free style hides the other layouts and stops their videos, then starts the
            // free-style GIFs.
            if (layoutMode != 2) {
                layoutMode = 2;
                frameLayout.setVisibility(View.GONE);
                collageLayout.setVisibility(View.GONE);
                collageLayout.stopVideos();
                magazineLayout.setVisibility(View.GONE);
                magazineLayout.stopVideos();
                overlayContainer.setVisibility(View.GONE);
                completeView.setVisibility(View.GONE);
                freeStyleContainer.startBeanGifs();
                freeStyleContainer.startBgGifDrawable();
                freeStyleContainer.setVisibility(View.VISIBLE);
                // One-shot: the free-style view receives the source bitmaps only on its first
                // activation. Later visits keep whatever it already holds.
                if (puzzleBitmapsLoaded) {
                    freeStyleContainer.setSourceBitmapList(originalBitmaps);
                    puzzleBitmapsLoaded = false;
                }
                stickerContainer.setBoundRect(freeStyleContainer.getContentRectOfScreen());
                graffitiView.setBoundRect(freeStyleContainer.getContentRectOfScreen());
                if (boundRectView != null) {
                    refreshWatermarkPosition();
                }
                // Bitmaps from the whole-collage filter are reapplied to the layout being shown,
                // so the filter carries across a mode switch. Cancelling that filter empties this
                // map.
                if (cachedBitmaps2 != null && !cachedBitmaps2.isEmpty()) {
                    freeStyleContainer.applyFilterToBeans(cachedBitmaps2, filterBar.getCurrentFilterBean());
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
            // Unlike the other tool buttons, the toolbar is re-selected only when text is not
            // already current.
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
            // The watermark entry shares ll_collage_watermark as its current button. It also
            // reveals the edit bar and hides the template bar.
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
            // Filter mode exists only for the puzzle and magazine layouts; in free style this just
            // selects the button.
            currentButtonId = R.id.filter;
            selectToolbarItem(currentButtonId);
            chooseTab.setVisibility(View.GONE);
            if (layoutMode == 0) {
                collageLayout.setFilterMode(true);
            } else if (layoutMode == 1) {
                magazineLayout.setFilterMode(true);
            }
        } else if (id == R.id.close_layout) {
            // In the template flow, the template bar returns only if the edit bar is not showing.
            if (isFromTemplate() && findViewById(R.id.ll_edit_bar).getVisibility() != View.VISIBLE) {
                magazineTempletBar.setVisibility(View.VISIBLE);
            }
            refreshCurrentLayout();
        } else if (id == R.id.template_bar_edit_btns) {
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
            // When the whole-collage filter panel is open, cancelFilterEdit hides it, and the bar
            // swap waits 300 ms for that. Otherwise the swap runs at once. The sticker, graffiti
            // and filter restores below run immediately, not in the delayed task.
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
            stickerContainer.setTouchable(false);
            stickerContainer.restoreState();
            graffitiView.restoreState();
            restoreFilterBitmaps();
            Analytics.logEvent("edit_cancel", getMagazineBar().getCurrentMagazineName());
        } else if (id == R.id.iv_comfirm_edit) {
            // Same 300 ms rule as the cancel path. Nothing is restored here, so edits made since
            // the snapshot are kept.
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
            GalleryActivity.startChangeImageForCollage(this, 101);
        } else if (id == R.id.change_layout) {
            Toast.makeText(this, getString(R.string.swap_hint), Toast.LENGTH_SHORT).show();
            if (layoutMode == 0) {
                collageLayout.startSwapMode();
            } else if (layoutMode == 1) {
                magazineLayout.startSwapMode();
            }
        } else if (id == R.id.rotate_layout) {
            // The rotation is applied to the selected bean in the active layout and then replayed
            // on the same bean in the other two. A null bean means nothing was selected, and
            // nothing is replayed.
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
            // Same syncing as rotate. This button passes false; the mirror button below passes
            // true.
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
            // completeView reappears only when a media bean is present.
            if (layoutMode != 0) {
                layoutMode = 0;
                frameLayout.setVisibility(View.VISIBLE);
                collageLayout.setVisibility(View.VISIBLE);
                collageLayout.startVideos(isLooping);
                freeStyleContainer.setVisibility(View.GONE);
                freeStyleContainer.stopBeanGifs();
                freeStyleContainer.stopBgGifDrawable();
                magazineLayout.setVisibility(View.GONE);
                magazineLayout.stopVideos();
                overlayContainer.setVisibility(View.GONE);
                if (hasMediaBean()) {
                    completeView.setVisibility(View.VISIBLE);
                }
                stickerContainer.setBoundRect(collageLayout.getContentRectOfScreen());
                graffitiView.setBoundRect(collageLayout.getContentRectOfScreen());
                if (boundRectView != null) {
                    refreshWatermarkPosition();
                }
                if (cachedBitmaps2 != null && !cachedBitmaps2.isEmpty()) {
                    collageLayout.setFilterBitmaps(cachedBitmaps2);
                }
            }
            currentButtonId = id;
            selectToolbarItem(currentButtonId);
            refreshCurrentLayout();
        } else if (id == R.id.magazine_puzzle_layout) {
            // A repeated click on the magazine button is ignored.
            if (currentButtonId != R.id.magazine_puzzle_layout) {
                if (layoutMode != 1) {
                    // The mode changes only when the magazine bar has a selection.
                    if (getMagazineBar().hasSelection()) {
                        switchToMagazineMode();
                    }
                    // One-shot, like puzzleBitmapsLoaded: source bitmaps are pushed into the
                    // magazine layout once. This runs even when switchToMagazineMode was skipped.
                    if (autoSwitchEnabled) {
                        magazineLayout.setSourceBitmaps(originalBitmaps);
                        autoSwitchEnabled = false;
                    }
                    if (cachedBitmaps2 != null && !cachedBitmaps2.isEmpty()) {
                        magazineLayout.setFilterBitmaps(cachedBitmaps2);
                    }
                }
                currentButtonId = R.id.magazine_puzzle_layout;
                if (toolbarView.getVisibility() == View.VISIBLE) {
                    toolbarView.setVisibility(View.GONE);
                }
                chooseTab.setVisibility(View.GONE);
                selectToolbarItem(currentButtonId);
                refreshCurrentLayout();
                // One-time flag: the first magazine visit clears it and hides cancelIcon.
                if (AppPrefs.isCollageNew()) {
                    AppPrefs.setCollageNew(false);
                    hideOverlayIcon();
                }
                Analytics.logTemplateEvent("template_click", "click");
            }
        } else if (id == R.id.voice_off_layout) {
            // The floating panel's target video is carried as the toolbar view's tag. This toggles
            // mute on that one video only.
            Object tag = toolbarView.getTag();
            if (tag != null && tag instanceof CollageVideoView) {
                CollageVideoView videoView = (CollageVideoView) tag;
                videoView.setMuted(!videoView.isMuted());
                updateFloatingPanelContent(videoView);
            }
        } else if (id == R.id.video_sound_layout) {
            // Applies one mute state to every direct CollageVideoView child of the active
            // container. Any mode other than 0 uses the magazine layout.
            if (collageLayout != null || magazineLayout != null) {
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
            // True plays all videos together and false plays them in order, matching the labels.
            // Videos are stopped and restarted 300 ms later with the new mode; any mode other than
            // 0 restarts the magazine layout.
            isLooping = !isLooping;
            if (isLooping) {
                modeLabel.setText(R.string.collage_video_mode_playall);
                playModeIcon.setImageResource(R.drawable.icon_grid_playall);
            } else {
                modeLabel.setText(R.string.collage_video_mode_inorder);
                playModeIcon.setImageResource(R.drawable.icon_grid_inorder);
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
                magazineLayout.stopVideos();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        magazineLayout.startVideos(isLooping);
                    }
                }, 300L);
            }
            updateTimeTip();
        }
    }

    /**
     * No-op when already in magazine mode. This is the only mode that shows overlayContainer.
     */
    private void switchToMagazineMode() {
        if (layoutMode != 1) {
            layoutMode = 1;
            frameLayout.setVisibility(View.GONE);
            collageLayout.setVisibility(View.GONE);
            collageLayout.stopVideos();
            freeStyleContainer.setVisibility(View.GONE);
            freeStyleContainer.stopBeanGifs();
            freeStyleContainer.stopBgGifDrawable();
            magazineLayout.setVisibility(View.VISIBLE);
            magazineLayout.startVideos(isLooping);
            overlayContainer.setVisibility(View.VISIBLE);
            if (hasMediaBean()) {
                completeView.setVisibility(View.VISIBLE);
            }
            // Bound rects are read 200 ms after the magazine layout becomes visible. The other two
            // modes read them immediately.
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
        GalleryActivity.startGetContent(this, 102);
    }

    public void hideOverlayIcon() {
        cancelIcon.setVisibility(View.GONE);
    }

    /**
     * Confirms one of two filter flows. R.id.filter edits the selected image through
     * collageFilterBar; ll_collage_filter edits the whole collage through filterBar. The filter
     * category is recorded only when both effectInfo and the category are present. Any other
     * current button does nothing.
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
                // replaceBitmap returns the slot index. When it is negative the source bitmap was
                // not found and the lists stay untouched.
                int index = collageLayout.replaceBitmap(collageFilterBar.getSourceBitmap(), filterBitmap);
                if (index >= 0) {
                    // With a single image in puzzle mode, the filtered bitmap goes into
                    // cachedBitmaps instead of bitmapList. Magazine mode always updates
                    // bitmapList.
                    if (imageCount == 1) {
                        cachedBitmaps.set(index, filterBitmap);
                    } else {
                        bitmapList.set(index, filterBitmap);
                    }
                }
                collageLayout.refreshFilterState();
            } else {
                int index = magazineLayout.replaceBitmap(collageFilterBar.getSourceBitmap(), filterBitmap);
                if (index >= 0) {
                    bitmapList.set(index, filterBitmap);
                }
                magazineLayout.refreshFilterState();
            }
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
            // Set by confirm and cleared by cancel.
            filterEditing = true;
        }
    }

    /**
     * Undoes the same two flows. The single-image flow restores the source bitmap as the preview
     * and leaves filter mode. The whole-collage flow resets the filter, puts the original bitmaps
     * back into the active layout and empties cachedBitmaps2, so later mode switches do not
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
                magazineLayout.refreshFilterState();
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
            if (cachedBitmaps2 != null) {
                cachedBitmaps2.clear();
            }
            filterEditing = false;
        }
    }

    private void refreshToolbar() {
        selectToolbarItem(currentButtonId);
        refreshCurrentLayout();
    }

    /**
     * Any mode other than 0 sends the preview to the magazine layout.
     */
    public void applyFilterPreview(Bitmap filteredBitmap) {
        if (layoutMode == 0) {
            collageLayout.setFilterBitmap(filteredBitmap);
        } else {
            magazineLayout.setFilterBitmap(filteredBitmap);
        }
    }
}
