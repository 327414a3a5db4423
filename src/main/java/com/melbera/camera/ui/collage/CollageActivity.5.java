package com.melbera.camera.ui.collage;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ox.graffiti.GraffitoView;
import com.melbera.camera.R;
import com.melbera.camera.data.DataLoader;
import com.melbera.camera.image.emoji.EmojiHelper;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.collage.search.SearchView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.ResourceManager;
import com.melbera.camera.widget.TextureVideoView;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * 拼图页面
 *
 */
public class CollageActivity extends MediaEditBaseActivity implements View.OnClickListener
        , CollageRelativeLayout.BitmapExchangeListener
        , CollageRelativeLayout.ItemClickListener, BitmapSourceFilter.BitmapProvider, ActivityFrameProvider, CanvasEditEmojiView.Listener, ContainerView.ContainerListener
        , TextureVideoView.Listener {

    public View toolbarView;
    private View bottomBarView;
    private View panelView;
    private View coverView;
    private LinearLayout menuLayout;
    private LinearLayout optionLayout;
    private CollageRelativeLayout collageLayout;
    private MagazineCollageRelativeLayout magazineLayout;
    private ImageView layoutIcon;
    private ImageView cropIcon;
    private ImageView extraIcon;
    private ImageView bannerIcon;
    private ImageView changeIcon;

    private ImageView backgroundImage;
    private RelativeLayout containerLayout;
    private Bitmap backgroundBitmap;
    private CollageFilterBarView collageFilterBar;
    // 原始图片数据
    private ArrayList<BitmapBean> beanList;
    public ArrayList<Bitmap> bitmapList;
    private ArrayList<Bitmap> cachedBitmaps;
    private AsyncTask asyncTask;
    private String firstImagePath = null;
    private ContainerView stickerContainer;

    // 拼图布局：0 九宫格布局、1 杂志布局、2 自由拼图
    private int layoutMode = 0;

    private FreeStyleContainerView freeStyleContainer;

    private boolean isLooping = true;
    private boolean progressChanged = false;
    private GraffitoView graffitiView;

    private ImageView filterButton;
    private Animation slideAnimation;
    private ValueAnimator panelShowAnimator;
    private ValueAnimator alphaAnimator;
    private EmojiHelper emojiHelper;
    private ContainerView overlayContainer;
    private Map<BitmapBean, Bitmap> originalBitmaps;
    private Map<BitmapBean, Bitmap> cachedBitmaps2;
    private Map<BitmapBean, Bitmap> bitmapCache;
    private DataLoader dataLoader;
    private SearchView searchView;
    private Bitmap resultBitmap;


    static class ActivityBitmapProvider implements BitmapSourceFilter.BitmapProvider {

        /**
         * Held weakly so this provider does not keep a finished activity alive; once the activity
         * is gone or finishing, getBitmap returns null.
         */
        private WeakReference<CollageActivity> activityRef;

        public ActivityBitmapProvider(CollageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Bitmap getBitmap(long uniqueId) {
            CollageActivity activity = this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Only mode 0 reads from the grid layout; every other mode, including free style
                // (2), is served by magazineLayout.
                if (activity.layoutMode == 0) {
                    return activity.collageLayout.getBitmap(uniqueId);
                }
                return activity.magazineLayout.getBitmap(uniqueId);
            }
            return null;
        }
    }

    /**
     * 获取将要保存的视频的总时长，单位：毫秒
     *
     */
    private int getTotalDuration() {
        // Works out the saved video length in milliseconds from beans of type 4 or 1; other types
        // add nothing, and an empty list gives 0. When looping, clips play side by side, so the
        // longest one wins. Otherwise they play one after another and their lengths are summed.
        // For example, 3000 and 5000 give 5000 when looping and 8000 when not.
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

    private TextView videoTimeTip;

    // 更新保存时的视频时长提示
    private void updateTimeTip() {
        if (hasMediaBean()) {
            videoTimeTip.setVisibility(View.VISIBLE);
            int duration = getTotalDuration();
            if (duration > 0) {
                // Whole seconds, rounded down but never below 1, so a short clip still shows a
                // time: 400 ms shows 1 and 2500 ms shows 2. A total of 0 hides the tip instead.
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
        // Applies only to the grid layout. progressChanged is set only when the value was actually
        // passed on.
        if (collageLayout != null) {
            collageLayout.setRoundProgress(progress);
            progressChanged = true;
        }
    }

    public void setDistanceProgress(int progress) {
        if (collageLayout != null) {
            collageLayout.setDistanceProgress(progress);
            progressChanged = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered on destroy so the activity receives no more bus events once it is gone.
        EventBus.getDefault().unregister(this);
        if (dataLoader != null) {
            dataLoader.release();
        }
        // Update listeners are dropped before cancelling so the animator keeps no reference back
        // into this activity.
        if (panelShowAnimator != null) {
            panelShowAnimator.removeAllUpdateListeners();
            panelShowAnimator.cancel();
            panelShowAnimator = null;
        }
        if (alphaAnimator != null) {
            alphaAnimator.removeAllUpdateListeners();
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
        // Any Throwable during cleanup is swallowed, so the ResourceManager release and temp file
        // deletion below still run.
        try {
            if (null != asyncTask) {
                asyncTask.cancel(true);
            }
            // The lists and maps are only emptied here; of the bitmaps this method touches, only
            // resultBitmap and backgroundBitmap are recycled.
            if (null != bitmapList) {
                bitmapList.clear();
            }
            if (originalBitmaps != null) {
                originalBitmaps.clear();
            }
            if (cachedBitmaps2 != null) {
                cachedBitmaps2.clear();
            }
            if (bitmapCache != null) {
                bitmapCache.clear();
            }
            if (cachedBitmaps != null) {
                cachedBitmaps.clear();
            }
            if (collageLayout != null) {
                collageLayout.release();
            }
            if (magazineLayout != null) {
                magazineLayout.release();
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
            // The isRecycled check keeps a bitmap from being recycled twice, and the field is
            // nulled so later code cannot draw it.
            if (resultBitmap != null && !resultBitmap.isRecycled()) {
                resultBitmap.recycle();
                resultBitmap = null;
            }
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
            System.gc();
        } catch (Throwable e) {
        }
        ResourceManager.getInstance().release();
        deleteTempFiles();
        // The file at firstImagePath is deleted on exit, but only when a path was set.
        if (!TextUtils.isEmpty(firstImagePath)) {
            File f = new File(firstImagePath);
            if (f != null && f.exists()) {
                f.delete();
            }
        }
    }

    public void applyThemeColors() {
        int color = getResources().getColor(R.color.collage_highlight_color);
        // Each view is null-checked because this may run while any of them is still unset.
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
        if (filterButton != null) {
            filterButton.setImageResource(R.drawable.edit_icon_filter);
            filterButton.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (cropIcon != null) {
            cropIcon.setImageResource(R.drawable.icon_grid_replace);
            cropIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (layoutIcon != null) {
            layoutIcon.setImageResource(R.drawable.edit_icon_rotate);
            layoutIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (extraIcon != null) {
            extraIcon.setImageResource(R.drawable.tool_icon_rotate_mirror);
            extraIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (changeIcon != null) {
            changeIcon.setImageResource(R.drawable.edit_icon_layout_change);
            changeIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (bannerIcon != null) {
            bannerIcon.setImageResource(R.drawable.tool_icon_up_mirror);
            bannerIcon.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.icon_grid_voice_off);
            backgroundImage.setBackgroundResource(R.drawable.collage_pop_menu_button_bg_selector);
        }
    }

    // 拼图页入口：主界面拼图
    public static void launchWithMainEntrance(Activity activity, ArrayList<BitmapBean> beanList, int reqCode,
                                              String entrance) {
        // The bean list is wrapped in a Bundle stored under "images", so the receiver must read
        // that Bundle before reading the list. The same layout is used by every launch method.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beanList);
        intent.putExtra("images", bundle);
        // The request code is also sent as an extra, so the page can tell which entrance opened
        // it; the result comes back to the caller under this same code.
        intent.putExtra("req_code", reqCode);
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", entrance);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * 拼图页入口：带背景
     *
     */
    public static void launchWithBackground(Activity activity, ArrayList<BitmapBean> beanList, String categoryName, String itemName, int reqCode) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beanList);
        intent.putExtra("images", bundle);
        intent.putExtra("req_code", reqCode);
        intent.putExtra("IMAGE_BACKGROUND_CATEGORY_NAME", categoryName);
        intent.putExtra("IMAGE_BACKGROUND_ITEM_NAME", itemName);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    public static void launchWithSticker(Activity activity, ArrayList<BitmapBean> beanList, String stickerPkName, int reqCode) {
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
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("images", beanList);
        intent.putExtra("images", bundle);
        intent.putExtra("req_code", reqCode);
        intent.putExtra("IMAGE_TMEPLATE_PKG_NAME", templatePkgName);
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", mainBtnEntrance);
        intent.setClass(activity, CollageActivity.class);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * 刷新当前拼图模式
     *
     */
    public void refreshCurrentLayout() {
        hideFloatingPanel();
        // Free style mode (2) has nothing to re-lay out, so only its selection is cleared. An
        // unknown mode just hides the floating panel.
        if (layoutMode == 0) {
            collageLayout.refresh();
        } else if (layoutMode == 1) {
            magazineLayout.refresh();
        } else if (layoutMode == 2) {
            freeStyleContainer.clearSelection();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bRet;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:   // 返回键
                // Back closes a visible search view first and only then asks about leaving; either
                // way the key is consumed.
                if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
                    searchView.close();
                } else {
                    showExitDialog();
                }
                bRet = true;
                break;
            default:
                bRet = super.onKeyUp(keyCode, event);
                break;
        }
        return bRet;
    }
}
