/*
 * Runs the media picker and gallery screen. parseIntent turns the launching action into a numeric
 * sourceType, and that value decides the media filter, the selection limits, the bottom selection
 * strip and where the chosen items go next. A GalleryViewPager holds the pages: a photo grid at
 * index 0 and, when showVideo is true, a GalleryFragment at index 1. tabIndex names the page that
 * the top-bar buttons, the back key and the count text act on. Pages report check-mode changes
 * through selectionChangeListener and ask for reloads through pageCallback; the folder list,
 * loaded on a database executor, picks currentAlbum and flags the pages to reload. Picks made in
 * collage, template, freestyle and lock-background modes collect in selectedImages and a thumbnail
 * strip, and select-next hands them to the collage or freestyle screens or returns them as a
 * result.
 */
package com.melbera.camera.ui.gallery;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ox.component.AppContext;
import com.ox.component.ui.widget.ripple.RippleTextView;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.ad.AdLoader;
import com.melbera.camera.ad.AdConfigManager;
import com.melbera.camera.ad.AdConfigManager2;
import com.melbera.camera.app.BaseFragment;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.gallery.common.GalleryCache;
import com.melbera.camera.gallery.common.GalleryRowItem;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.model.DateHeader;
import com.melbera.camera.model.DateTime;
import com.melbera.camera.model.Folder;
import com.melbera.camera.model.ThumbnailBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.collage.CollageActivity;
import com.melbera.camera.ui.collage.freestyle.FreeStyleActivity;
import com.melbera.camera.ui.dialog.WaitingDialog;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.main.MainActivity;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.umeng.SessionStats;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.MimeUtils;
import com.melbera.camera.util.PermissionUtils;
import com.melbera.camera.util.PreviewZoomHelper;
import com.melbera.camera.util.ToastUtils;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.widget.CenteredImageSpan;
import com.superpro.core.config.BroadcastActions;
import com.superpro.common.task.DelayedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Every screen mode lives in this one class. The mode is chosen once in onCreate and read
 * afterwards through the isX methods, each of which compares sourceType with a single number.
 */
public class GalleryActivity extends XActivity {

    /**
     * These static date-section labels are shared beyond the activity. They are read when the
     * class loads and rewritten from resources in every onStart, and groupByDateWithAds uses them
     * both as header text and as map keys.
     */
    public static String todayText = AppContext.getContext().getString(R.string.today);
    public static String yesterdayText = AppContext.getContext().getString(R.string.yesterday);
    public static String thisMonthText = AppContext.getContext().getString(R.string.this_month);
    /**
     * Prefix of the map keys that groupByDateWithAds writes for banner ads, as sponsoredTag, an
     * underscore and the ad index; each of these keys maps to 0.
     */
    public static String sponsoredTag = "sponsored";
    /**
     * Suffix of the map keys that hold a section's icon-ad count; for example, the today section's
     * count sits under todayText followed by "_ad".
     */
    public static String adTag = "ad";
    private HorizontalScrollView scrollView;
    private View shadeBottom;
    private TextView myAlbumText;
    private LinearLayout selectLayout;
    private LinearLayout scrollViewLayout;
    /**
     * Holds the picked items in pick order. parseIntent creates it only for source types 4, 8, 13,
     * 14 and 15. canSelect, addSelectedImage, getVideoCount and the strip buttons read it
     * directly, so they need one of those modes.
     */
    private ArrayList<BitmapBean> selectedImages;
    private TextView numText;
    private View topPanel;
    private ContentObserver mediaObserver;
    private ArrayList<Folder> albums;
    private RippleTextView selectDeleteAllButton;
    private String templatePkgName;
    private ImageView backButton;
    private String entrance;
    private PageChangeListener pageListener;
    private View selectBanner;
    private ArrayList<BaseFragment> pages;
    private String backgroundCategory;
    /**
     * True only when the launch carried with_data together with a parcelable "data" item;
     * initViews clears it otherwise.
     */
    private boolean hasInitialData;
    private View lineLayout;
    private View numLayout;
    private String gifTitle;
    private ValueAnimator fadeAnimator;
    private AdLoader clickAdStat;
    private String stickerPkgName;
    private ImageView deleteButton;
    private PreviewZoomHelper zoomAnimator;
    private AlertDialog tipDialog;
    /**
     * Keeps the shoot_show event to one log per activity, however often groupByDateWithAds
     * rebuilds the grid.
     */
    private boolean shootShown;
    private ArrayList<ThumbnailBean> initialThumbnails;
    private String filterCategoryId;
    private AlertDialog pickerDialog;
    private TextView selectTips;
    private RippleTextView selectNextButton;
    private String filterPkgName;
    private View galleryBannerLine;
    /**
     * Holds one entry per strip cell ever added. Each entry links the BitmapBean in selectedImages
     * to the grid's ThumbnailBean and to the page the item came from. Removing a single cell
     * leaves its entry here, and delete-all walks the whole list.
     */
    private List<GalleryActivity.SelectItem> selectItems;
    private Folder currentAlbum;
    private WaitingDialog waitingDialog;
    private PhotoPagerAdapter pagerAdapter;
    private TextView otherAlbumText;
    private ImageView shareButton;
    private ImageView arrowImage;
    private String backgroundItem;
    private int imageNum;
    private ImageView superscriptView;
    private ImageView cancelButton;
    private int normalColor;
    private RelativeLayout contentLayout;
    private FolderPopupWindow folderPopup;
    private int selectedColor;
    private TextView titleText;
    private View checkedTopPanel;
    private GalleryViewPager viewPager;
    /**
     * Index into pages of the page the buttons act on. initViews sets it from the "type" extra,
     * and switchTab and onPageChanged change it.
     */
    private int tabIndex = 0;
    /**
     * Upper bound on selectedImages.size(), enforced in canSelect. Template and add-to-freestyle
     * launches replace it with their image count when that count is positive.
     */
    public int maxSelect = 15;
    /**
     * Upper bound on selected items of type 1 or 4, the types getVideoCount counts. A template
     * launch with IMAGE_NUM 3 sets it to 3, so every slot may hold one of those types.
     */
    public int maxVideoCount = 4;
    private String todayLabel = todayText;
    private String yesterdayLabel = yesterdayText;
    private String thisMonthLabel = thisMonthText;
    /**
     * Tracks whether the current page is in select-all state. The count button toggles it,
     * onAllSelectedChanged mirrors it from the pages, and clearing grid or folder checks resets
     * it.
     */
    private boolean selectMode = false;
    /**
     * Launch mode that parseIntent sets from the intent action: 0 for an unrecognised or null
     * action, otherwise one number from 1 to 16 per action. Every isX method and every
     * getMediaFilter branch reads it.
     */
    private int sourceType = 0;
    private String mimeType = null;
    /**
     * Grid position that a sticker launch asks for; -1 means none. Any other value also makes
     * onCreate show the choose-photo toast.
     */
    private int autoScrollPosition = -1;
    /**
     * Whether the second page exists. It is false for change-image launches and for templates
     * launched with SUPROTVIDEO false; switchTab, dismissPopups and setCurrentAlbum check it
     * before touching page 1.
     */
    private boolean showVideo = true;
    /**
     * Video count most recently reported by a page through onSelectionModeChangedWithCount.
     */
    private int checkedVideoCount = 0;
    /**
     * Checked count most recently reported through onSelectedCountChanged; getCheckedPictureCount
     * subtracts checkedVideoCount from it.
     */
    private int checkedCount = 0;
    private boolean supportGif = true;
    /**
     * parseIntent clears this for source types 1, 2, 5, 15 and 16; isSelectionLocked returns its
     * negation.
     */
    private boolean selectable = true;
    private String pageName = "";
    /**
     * Holds the negation of what PermissionUtils.requestPermission returned when the storage
     * request was made.
     */
    private boolean permissionDenied = false;

    /**
     * Pages call back into this object. onPageChanged asks a page to refresh, and onTabSelected
     * flags a page for reload. The broadcast receiver and startShoot both call onTabSelected for
     * indexes 0 and 1.
     */
    private GalleryCallback pageCallback = new GalleryCallback() {
        @Override
        public void onPageChanged(int index) {
            // The page's view now exists; it loads when an album is already chosen.
            pages.get(index).refreshIfAdded();
        }

        @Override
        public void onTabSelected(int index) {
            // Tab 1 marks its folder view dirty in mode 1, and its item view otherwise. Page 1
            // exists only when showVideo is true.
            if (index >= pages.size()) {
                // startShoot and the refresh receiver always pass both 0 and 1, so this return
                // turns the call for index 1 into a no-op when pages holds a single entry.
                return;
            }
            if (index == 1) {
                GalleryFragment fragment = (GalleryFragment) pages.get(1);
                if (fragment.getMode() == 1) {
                    fragment.reloadAfterChange(true);
                } else {
                    fragment.setNeedReload(true);
                }
            } else {
                pages.get(index).setNeedReload(true);
            }
        }
    };

    /**
     * Receives check-mode events from the pages and keeps the top bar, the count text and the
     * share and delete buttons in step with the current page.
     */
    private OnSelectionChangeListener selectionChangeListener = new OnSelectionChangeListener() {

        @Override
        public void onSelectionModeChanged(boolean allowEnter) {
            // allowEnter true swaps the normal top panel for the checked panel. INVISIBLE keeps
            // the normal panel's space in the layout, while GONE removes the checked panel from
            // layout altogether.
            if (allowEnter) {
                topPanel.setVisibility(View.INVISIBLE);
                checkedTopPanel.setVisibility(View.VISIBLE);
            } else {
                topPanel.setVisibility(View.VISIBLE);
                checkedTopPanel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSelectionModeChangedWithCount(boolean allowEnter, int num) {
            checkedVideoCount = num;
        }

        @Override
        public void onSelectedCountChanged(boolean allowEnter, int num) {
            checkedCount = num;
            // Shows checked over total for the current page; for example, 3 checked of 40 items
            // gives "3/40".
            numText.setText(num + "/" + pages.get(tabIndex).getItemCount());
            if (tabIndex == 0) {
                // With nothing checked, share and delete drop to 0.6 alpha and are disabled. On
                // the grid page the adapter also leaves check mode, and clearGridChecks resets
                // selectMode.
                if (num == 0) {
                    shareButton.setAlpha(0.6f);
                    shareButton.setEnabled(false);
                    deleteButton.setAlpha(0.6f);
                    deleteButton.setEnabled(false);

                    // getAdapter can return null before the page has built its list, so the reset
                    // is skipped in that case.
                    ListGridAdapter listGridAdapter = pages.get(tabIndex).getAdapter();
                    if (listGridAdapter != null) {
                        clearGridChecks(listGridAdapter);
                    }

                } else {
                    shareButton.setAlpha(1f);
                    deleteButton.setAlpha(1f);
                    shareButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                }
            } else if (tabIndex == 1) {
                GalleryFragment fragment = (GalleryFragment) pages.get(tabIndex);
                // In mode 1 both share and delete follow the count. In the other branch only
                // delete does, because updateTabStyle hides the share button when the page is in
                // mode 0.
                if (fragment.getMode() == 1) {
                    if (num == 0) {
                        shareButton.setAlpha(0.6f);
                        shareButton.setEnabled(false);
                        deleteButton.setAlpha(0.6f);
                        deleteButton.setEnabled(false);
                        fragment.updateActionBar();
                    } else {
                        shareButton.setAlpha(1f);
                        deleteButton.setAlpha(1f);
                        shareButton.setEnabled(true);
                        deleteButton.setEnabled(true);
                    }
                } else {
                    if (num == 0) {
                        deleteButton.setAlpha(0.6f);
                        deleteButton.setEnabled(false);
                        fragment.updateActionBar();
                    } else {
                        deleteButton.setAlpha(1f);
                        deleteButton.setEnabled(true);
                    }
                }
            }
        }

        @Override
        public void onAllSelectedChanged(boolean allSelected) {
            // Keeping selectMode in step lets the next tap on the count area, handled by
            // onNumLayoutClicked, invert the state the page really has.
            selectMode = allSelected;
        }
    };

    /**
     * Registered in onCreate for two actions. Only action_refresh_gallery does anything, flagging
     * both pages for reload; CONFIG_UPDATED passes the filter but is ignored here.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(BroadcastActions.ACTION_CONFIG_UPDATED)) {
                if (intent.getAction().equals("action_refresh_gallery")) {
                    pageCallback.onTabSelected(0);
                    pageCallback.onTabSelected(1);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes albums, the same list that onFoldersLoaded used to build the
            // FolderPopupWindow.
            setCurrentAlbum(albums.get(position));
        }
    };

    /**
     * Each launcher sets an explicit component, so the action string only tells parseIntent which
     * mode to enter. The cast to Activity for the transition means context must be an Activity;
     * otherwise a ClassCastException is thrown after the new activity has already been started.
     */
    public static void startPickToEdit(Context context) {
        Intent intent = new Intent("com.melbera.camera.action.PICK_TO_EDIT");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * Opens beauty-edit mode (sourceType 11), for which getMediaFilter returns "1" and pageName
     * becomes beauty.
     */
    public static void startPickToBeautyEdit(Context context) {
        Intent intent = new Intent("com.melbera.camera.action.PICK_TO_BEAUTY_EDIT");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * Opens collage selection (sourceType 4) with an empty selectedImages list and no background,
     * sticker or filter extras, so select-next later uses the main-entrance collage launch.
     */
    public static void startSelectToCollage(Context context) {
        Intent intent = new Intent("com.melbera.camera.action.SELECT_IMAGE_TO_COLLAGE");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * Same as startPickToEdit, but records the entrance, which logBack and logNext report and the
     * later collage and freestyle launches receive.
     */
    public static void startPickToEditFrom(Context context, String entrance) {
        Intent intent = new Intent("com.melbera.camera.action.PICK_TO_EDIT");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", entrance);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    public static void startPickToBeautyEditFrom(Context context, String entrance) {
        Intent intent = new Intent("com.melbera.camera.action.PICK_TO_BEAUTY_EDIT");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", entrance);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    public static void startSelectToCollageFrom(Context context, String entrance) {
        Intent intent = new Intent("com.melbera.camera.action.SELECT_IMAGE_TO_COLLAGE");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", entrance);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * Freestyle mode (14) shows the photo-only selection strip, and select-next opens
     * FreeStyleActivity with request code 106.
     */
    public static void startSelectToFreestyleFrom(Context context, String entrance) {
        Intent intent = new Intent("com.melbera.camera.action.SELECT_IMAGE_TO_FREESTYLE");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.setType("image/*");
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", entrance);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * The background extras make select-next call CollageActivity.launchWithBackground, which
     * takes priority over sticker and filter extras.
     */
    public static void startCollageWithBackground(Context context, String categoryName, String itemName) {
        Intent intent = new Intent("com.melbera.camera.action.SELECT_IMAGE_TO_COLLAGE");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.putExtra("com.melbera.camera.extra.EXTRA_BACKGROUND_CATEGORY_NAME", categoryName);
        intent.putExtra("com.melbera.camera.extra.EXTRA_BACKGROUND_ITEM_NAME", itemName);
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * A non-empty sticker package is used only when no background category came with the launch.
     */
    public static void startCollageWithSticker(Context context, String pkgName) {
        Intent intent = new Intent("com.melbera.camera.action.SELECT_IMAGE_TO_COLLAGE");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.putExtra("com.melbera.camera.extra.EXTRA_STICKER_PKG_NAME", pkgName);
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * Filter extras are checked last in onSelectNextBtnClicked, after background and sticker.
     */
    public static void startCollageWithFilter(Context context, String pkgName, String categoryId) {
        Intent intent = new Intent("com.melbera.camera.action.SELECT_IMAGE_TO_COLLAGE");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.putExtra("com.melbera.camera.extra.EXTRA_FILTER_PKG_NAME", pkgName);
        intent.putExtra("com.melbera.camera.extra.EXTRA_FILTER_CATEGORY_ID", categoryId);
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * IMAGE_NUM becomes both maxSelect and maxVideoCount when positive. Without a SUPROTVIDEO
     * extra, showVideo stays true and the strip uses the photo-and-video wording.
     */
    public static void startTemplate(Context context, String pkgName, int imageCount) {
        Intent intent = new Intent("com.melbera.camera.action.SELECT_IMAGE_TO_TEMPLATE");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.putExtra("com.melbera.camera.extra.PACKAGE_NAME", pkgName);
        intent.putExtra("com.melbera.camera.extra.IMAGE_NUM", imageCount);
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * supportVideo false drops the second page and switches the strip to photo-only wording.
     * getMediaFilter then returns "1" instead of "0".
     */
    public static void startTemplateWithVideo(Context context, String pkgName, int imageCount, boolean supportVideo) {
        Intent intent = new Intent("com.melbera.camera.action.SELECT_IMAGE_TO_TEMPLATE");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.putExtra("com.melbera.camera.extra.PACKAGE_NAME", pkgName);
        intent.putExtra("com.melbera.camera.extra.IMAGE_NUM", imageCount);
        intent.putExtra("com.melbera.camera.extra.SUPROTVIDEO", supportVideo);
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    public static void startTemplateFrom(Context context, String pkgName, int imageCount, boolean supportVideo,
            String entrance) {
        Intent intent = new Intent("com.melbera.camera.action.SELECT_IMAGE_TO_TEMPLATE");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.putExtra("com.melbera.camera.extra.PACKAGE_NAME", pkgName);
        intent.putExtra("com.melbera.camera.extra.IMAGE_NUM", imageCount);
        intent.putExtra("com.melbera.camera.extra.SUPROTVIDEO", supportVideo);
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", entrance);
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * Delegates to startCollageWithSticker; title is not passed on.
     */
    public static void startStickerCollage(Context context, String pkgName, String title) {
        startCollageWithSticker(context, pkgName);
    }

    /**
     * scrollPosition becomes autoScrollPosition, which getAutoScrollPosition exposes. Any value
     * other than -1 also shows the choose-photo toast in onCreate.
     */
    public static void startAddStickerEdit(Context context, String pkgName, String gifTitle, int scrollPosition) {
        Intent intent = new Intent("com.melbera.camera.action.PICK_TO_ADD_STICKER_EDIT");
        intent.setComponent(new ComponentName(context, GalleryActivity.class));
        intent.putExtra("com.melbera.camera.extra.PACKAGE_NAME", pkgName);
        intent.putExtra("com.melbera.camera.extra.GIF_TITLE", gifTitle);
        intent.putExtra("com.melbera.camera.extra.EXTRA_AUTO_SCROLL_POSITION", scrollPosition);
        intent.setType("image/*");
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    public static void startFilterCollage(Context context, String pkgName, String categoryId) {
        startCollageWithFilter(context, pkgName, categoryId);
    }

    /**
     * Started for a result. parseIntent turns off the video page and check mode for this action,
     * and getMediaFilter returns "4".
     */
    public static void changeImageForCollage(Activity activity, int requestCode) {
        Intent intent = new Intent("com.melbera.camera.action.CHANGE_IMAGE_TO_COLLAGE");
        intent.setComponent(new ComponentName(activity, GalleryActivity.class));
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * supportGif chooses the media filter for this mode: true gives "1" and false gives "4".
     */
    public static void changeImageForFreestyle(Activity activity, int requestCode, boolean supportGif) {
        Intent intent = new Intent("com.melbera.camera.action.CHANGE_IMAGE_TO_FREESTYLE");
        intent.setComponent(new ComponentName(activity, GalleryActivity.class));
        intent.setType("image/*");
        intent.putExtra("com.melbera.camera.extra.EXTRA_SUPPORT_GIF", supportGif);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setComponent(new ComponentName(activity, GalleryActivity.class));
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * A gifCount of 0 sends EXTRA_SUPPORT_GIF false and makes maxVideoCount 0, so canSelect
     * refuses every type 1 or 4 item. imageCount becomes maxSelect only when positive.
     */
    public static void addImagesForFreestyle(Activity activity, int requestCode, int imageCount, int gifCount) {
        Intent intent = new Intent("com.melbera.camera.action.ADD_IMAGES_FOR_FREESTYLE");
        intent.setComponent(new ComponentName(activity, GalleryActivity.class));
        intent.setType("image/*");
        intent.putExtra("com.melbera.camera.extra.IMAGE_NUM", imageCount);
        intent.putExtra("com.melbera.camera.extra.EXTRA_SUPPORT_GIF_COUNT", gifCount);
        intent.putExtra("com.melbera.camera.extra.EXTRA_SUPPORT_GIF", gifCount != 0);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    /**
     * Tears down what onCreate and onResume set up: the media observer, the cache and receiver,
     * the view bindings and the ad loader.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the observer that onResume registered on its first run.
        getContentResolver().unregisterContentObserver(mediaObserver);
        // Both calls share one try, so a throw from GalleryCache.release skips unregisterReceiver.
        // Neither throw stops the unbind and the ad release below.
        try {
            GalleryCache.getInstance().release();
            unregisterReceiver(refreshReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ButterKnife.unbind(this);
        if (clickAdStat != null) {
            clickAdStat.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState keeps the framework from restoring saved
        // fragments, so initViews always builds the pages fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_gallery);
        ButterKnife.bind(this);
        // parseIntent must run first: initViews reads sourceType, showVideo and maxSelect, and the
        // folder task's filter depends on the same fields.
        parseIntent();
        initViews();
        // Runs after initViews because addSelectedImage writes to selectTips and the strip views
        // that initViews looks up.
        loadUrisFromIntent();
        // Starts the first folder query on the database executor. A storage grant in
        // onRequestPermissionsResult starts another one.
        createFolderLoadTask().executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR, new String[]{getMediaFilter()});
        // Ad loader that runWithAd asks to show before select-next proceeds. Preload is off, and
        // it loads here only when config 76 exists and shouldLoad(0) agrees.
        clickAdStat = new AdLoader("gallery_click", "1", 76);
        clickAdStat.setStatisticsParams(new String[]{"where", pageName});
        clickAdStat.setPreload(false);
        if (AdConfigManager.getInstance().getConfig(76) != null && clickAdStat.shouldLoad(0)) {
            clickAdStat.load();
        }
        // The receiver stays registered until onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_CONFIG_UPDATED);
        intentFilter.addAction("action_refresh_gallery");
        registerReceiver(refreshReceiver, intentFilter);
        if (autoScrollPosition != -1) {
            Toast.makeText(this, "Choose your photo to add this", Toast.LENGTH_SHORT).show();
        }
        // Requested last, after the first folder query has already been started.
        requestStoragePermission();
    }

    /**
     * Only lock-background launches (sourceType 8) preload URIs. Each URI becomes a BitmapBean off
     * the main thread, and each non-null bean is added on the UI thread without the duplicate
     * check. Null beans are skipped, and adds stop being accepted once canSelect refuses at
     * maxSelect.
     */
    private void loadUrisFromIntent() {
        if (isScreenLockBg()) {
            final ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("com.melbera.camera.extra.URI_ARRAY");
            if (uris != null && uris.size() > 0) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        for (Uri uri : uris) {
                            final BitmapBean bean = ImageBeanUtil.createBitmapBean(AppContext.getContext(), uri);
                            if (bean != null) {
                                GalleryActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // tabIndex is read when the runnable runs, so the strip
                                        // item records whatever page is current at that moment.
                                        addSelectedImage(new ThumbnailBean(bean.path, bean.date, true, bean.uri,
                                                bean.degree, bean.type), false, tabIndex, null);
                                    }
                                });
                            }
                        }
                    }
                }.start();
            }
        }
    }

    public String getMediaFilter() {
        String filter = "0";
        if (isPickAction()) {
            if (isPipEdit()) {
                filter = "1";
            } else if (isChangeForCollage()) {
                filter = "4";
            } else if (!isChangeForFreestyle() && !isAddForFreestyle()) {
                if (!isPickToEdit() && !isEditAndPublish()) {
                    if (isBeautyEdit()) {
                        filter = "1";
                    } else if (!isCollage() && (!isTemplate() || !showVideo)) {
                        if (isFreestyle()) {
                            filter = "1";
                        } else if (isTemplate()) {
                            filter = "1";
                        } else {
                            // Only the pick, get-content, edit-and-share, lock-background, sticker
                            // and filter launches reach this MIME check; an empty or missing type
                            // leaves "0".
                            String mime = getMimeType();
                            if (!TextUtils.isEmpty(mime)) {
                                if (!mime.equalsIgnoreCase("image/*")
                                        && !MimeUtils.isImageType(MimeUtils.getMediaType(mime))) {
                                    if (mime.equalsIgnoreCase("video/*")
                                            || MimeUtils.isVideoType(MimeUtils.getMediaType(mime))) {
                                        filter = "2";
                                    }
                                } else {
                                    filter = "1";
                                }
                            }
                        }
                    } else {
                        filter = "0";
                    }
                } else {
                    // Edit launches (6 and 7) get "3" from API level 18 on and "1" below it.
                    filter = Build.VERSION.SDK_INT < 18 ? "1" : "3";
                }
            } else {
                filter = supportGif ? "1" : "4";
            }
        }
        return filter;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * True for every source type from 1 to 16, so only mode 0 is excluded.
     */
    public boolean isPickAction() {
        return sourceType == 2 || sourceType == 1 || sourceType == 3 || sourceType == 4 || sourceType == 14
                || sourceType == 5 || sourceType == 6 || sourceType == 7 || sourceType == 8 || sourceType == 9
                || sourceType == 12 || sourceType == 10 || sourceType == 11 || sourceType == 13 || sourceType == 15
                || sourceType == 16;
    }

    public boolean isEditAndShare() {
        return sourceType == 3;
    }

    public boolean isPickToEdit() {
        return sourceType == 6;
    }

    public boolean isPipEdit() {
        return sourceType == 10;
    }

    public boolean isBeautyEdit() {
        return sourceType == 11;
    }

    public boolean isEditAndPublish() {
        return sourceType == 7;
    }

    public boolean isCollage() {
        return sourceType == 4;
    }

    public boolean isFreestyle() {
        return sourceType == 14;
    }

    public boolean isTemplate() {
        return sourceType == 13;
    }

    public boolean isAddForFreestyle() {
        return sourceType == 15;
    }

    public boolean isChangeForCollage() {
        return sourceType == 5;
    }

    public boolean isChangeForFreestyle() {
        return sourceType == 16;
    }

    public boolean isScreenLockBg() {
        return sourceType == 8;
    }

    public boolean isAddSticker() {
        return sourceType == 9;
    }

    public boolean isApplyFilter() {
        return sourceType == 12;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * True for the sources that pick for a result (check mode is not offered there).
     */
    public boolean isSelectionLocked() {
        // selectable starts true; parseIntent clears it for source types 1, 2, 5, 15 and 16, and
        // setSelectable can change it later.
        return !selectable;
    }

    /**
     * Reads the launching intent once. The action picks sourceType; the mode's extras fill the
     * package, filter, background and limit fields; a shared tail then sets entrance, selectable
     * and pageName and logs gallery_in.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if ("android.intent.action.GET_CONTENT".equals(action)) {
            sourceType = 2;
            mimeType = intent.getType();
            getMediaFilter();
        } else if ("android.intent.action.PICK".equals(action)) {
            sourceType = 1;
            mimeType = intent.getType();
            getMediaFilter();
        } else if ("com.melbera.camera.action.IMAGE_PICK_TO_EDIT_AND_SHARE".equals(action)) {
            sourceType = 3;
            mimeType = intent.getType();
            getMediaFilter();
        } else if ("com.melbera.camera.action.SELECT_IMAGE_TO_COLLAGE".equals(action)) {
            sourceType = 4;
            backgroundCategory = intent.getStringExtra("com.melbera.camera.extra.EXTRA_BACKGROUND_CATEGORY_NAME");
            backgroundItem = intent.getStringExtra("com.melbera.camera.extra.EXTRA_BACKGROUND_ITEM_NAME");
            stickerPkgName = intent.getStringExtra("com.melbera.camera.extra.EXTRA_STICKER_PKG_NAME");
            filterPkgName = intent.getStringExtra("com.melbera.camera.extra.EXTRA_FILTER_PKG_NAME");
            filterCategoryId = intent.getStringExtra("com.melbera.camera.extra.EXTRA_FILTER_CATEGORY_ID");
            mimeType = intent.getType();
            selectedImages = new ArrayList<>();
        } else if ("com.melbera.camera.action.SELECT_IMAGE_TO_FREESTYLE".equals(action)) {
            sourceType = 14;
            backgroundCategory = intent.getStringExtra("com.melbera.camera.extra.EXTRA_BACKGROUND_CATEGORY_NAME");
            backgroundItem = intent.getStringExtra("com.melbera.camera.extra.EXTRA_BACKGROUND_ITEM_NAME");
            mimeType = intent.getType();
            selectedImages = new ArrayList<>();
        } else if ("com.melbera.camera.action.SELECT_IMAGE_TO_TEMPLATE".equals(action)) {
            sourceType = 13;
            mimeType = intent.getType();
            templatePkgName = intent.getStringExtra("com.melbera.camera.extra.PACKAGE_NAME");
            imageNum = intent.getIntExtra("com.melbera.camera.extra.IMAGE_NUM", 0);
            showVideo = intent.getBooleanExtra("com.melbera.camera.extra.SUPROTVIDEO", true);
            // Only a positive IMAGE_NUM changes the limits; 0 or a missing extra keeps 15 items
            // and 4 videos.
            if (imageNum > 0) {
                maxSelect = imageNum;
                maxVideoCount = imageNum;
            }
            selectedImages = new ArrayList<>();
        } else if ("com.melbera.camera.action.SELECT_SCREEN_LOCK_BG".equals(action)) {
            sourceType = 8;
            mimeType = intent.getType();
            selectedImages = new ArrayList<>();
        } else if ("com.melbera.camera.action.CHANGE_IMAGE_TO_COLLAGE".equals(action)) {
            sourceType = 5;
            mimeType = intent.getType();
            showVideo = false;
        } else if ("com.melbera.camera.action.CHANGE_IMAGE_TO_FREESTYLE".equals(action)) {
            sourceType = 16;
            supportGif = getIntent().getBooleanExtra("com.melbera.camera.extra.EXTRA_SUPPORT_GIF", true);
            mimeType = intent.getType();
            showVideo = false;
        } else if ("com.melbera.camera.action.PICK_TO_EDIT".equals(action)) {
            sourceType = 6;
        } else if ("com.melbera.camera.action.PICK_TO_EDIT_AND_PUBLISH".equals(action)) {
            sourceType = 7;
        } else if ("com.melbera.camera.action.PICK_TO_ADD_STICKER_EDIT".equals(action)) {
            sourceType = 9;
            mimeType = intent.getType();
            stickerPkgName = intent.getStringExtra("com.melbera.camera.extra.PACKAGE_NAME");
            gifTitle = intent.getStringExtra("com.melbera.camera.extra.GIF_TITLE");
            autoScrollPosition = intent.getIntExtra("com.melbera.camera.extra.EXTRA_AUTO_SCROLL_POSITION", -1);
        } else if ("com.melbera.camera.action.PICK_TO_APPLY_FILTER".equals(action)) {
            sourceType = 12;
            mimeType = intent.getType();
            filterPkgName = intent.getStringExtra("com.melbera.camera.extra.PACKAGE_NAME");
            filterCategoryId = intent.getStringExtra("com.melbera.camera.extra.CATEGORY_ID");
        } else if ("com.melbera.camera.action.PICK_TO_PIP_EDIT".equals(action)) {
            sourceType = 10;
        } else if ("com.melbera.camera.action.PICK_TO_BEAUTY_EDIT".equals(action)) {
            sourceType = 11;
        } else if ("com.melbera.camera.action.ADD_IMAGES_FOR_FREESTYLE".equals(action)) {
            sourceType = 15;
            supportGif = getIntent().getBooleanExtra("com.melbera.camera.extra.EXTRA_SUPPORT_GIF", true);
            // maxVideoCount defaults to 4 when the extra is absent, though addImagesForFreestyle
            // always sends it.
            maxVideoCount = getIntent().getIntExtra("com.melbera.camera.extra.EXTRA_SUPPORT_GIF_COUNT", 4);
            int count = intent.getIntExtra("com.melbera.camera.extra.IMAGE_NUM", 0);
            if (count > 0) {
                maxSelect = count;
            }
            mimeType = intent.getType();
            selectedImages = new ArrayList<>();
        } else {
            sourceType = 0;
            mimeType = null;
        }
        entrance = intent.getStringExtra("EXTRA_MAIN_BTN_ENTRANCE");
        // These five modes turn off check mode through selectable.
        if (sourceType == 1 || sourceType == 2 || sourceType == 15 || sourceType == 5 || sourceType == 16) {
            selectable = false;
        }
        // pageName groups modes for analytics: 3, 6, 7, 8 and 10 give edit; 4 and 5 give collage;
        // 14 to 16 give freestyle; 11 gives beauty; 9, 12 and 13 give effect. The click-ad
        // statistics also carry it.
        if (sourceType == 0) {
            pageName = "gallery";
        } else if (sourceType == 1) {
            pageName = "pick";
        } else if (sourceType == 2) {
            pageName = "get_content";
        } else if (sourceType != 6 && sourceType != 7 && sourceType != 3 && sourceType != 10 && sourceType != 8) {
            if (sourceType != 4 && sourceType != 5) {
                if (sourceType != 14 && sourceType != 15 && sourceType != 16) {
                    if (sourceType == 11) {
                        pageName = "beauty";
                    } else if (sourceType == 9 || sourceType == 12 || sourceType == 13) {
                        pageName = "effect";
                    }
                } else {
                    pageName = "freestyle";
                }
            } else {
                pageName = "collage";
            }
        } else {
            pageName = "edit";
        }
        Analytics.logEvent("gallery_in", "where", pageName);
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * Looks up the views, sets up the selection strip for the modes that use it, builds the pages
     * and reads the starting tab. parseIntent must already have run.
     */
    private void initViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.content);
        viewPager = (GalleryViewPager) findViewById(R.id.viewpager);
        titleText = (TextView) findViewById(R.id.title);
        backButton = (ImageView) findViewById(R.id.back);
        topPanel = findViewById(R.id.top_panel);
        selectBanner = findViewById(R.id.select_banner);
        checkedTopPanel = findViewById(R.id.checked_top_panel);
        cancelButton = (ImageView) findViewById(R.id.cancel);
        numLayout = findViewById(R.id.num_layout);
        numText = (TextView) findViewById(R.id.num);
        superscriptView = (ImageView) findViewById(R.id.superscript);
        shareButton = (ImageView) findViewById(R.id.share);
        deleteButton = (ImageView) findViewById(R.id.delete);
        selectLayout = (LinearLayout) findViewById(R.id.select_layout);
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollView);
        scrollViewLayout = (LinearLayout) findViewById(R.id.scrollView_layout);
        selectTips = (TextView) findViewById(R.id.select_tips);
        selectNextButton = (RippleTextView) findViewById(R.id.select_next);
        arrowImage = (ImageView) findViewById(R.id.iv_arrow);
        shadeBottom = findViewById(R.id.shade_bottom);
        TextViewUtils.applyBoldFont(selectNextButton);
        // && binds tighter than ||, so the strip shows for collage, for lock background, or for a
        // template with video; this block uses the photo-and-video wording.
        if (isCollage() || isScreenLockBg() || isTemplate() && showVideo) {
            selectLayout.setVisibility(View.VISIBLE);
            shadeBottom.setVisibility(View.VISIBLE);
            // A one-item limit uses the singular string. Both strings receive maxSelect and a
            // selected count of 0.
            if (maxSelect == 1) {
                selectTips.setText(getString(R.string.select_photo_video_one, Integer.valueOf(maxSelect),
                        Integer.valueOf(0)));
            } else {
                selectTips.setText(getString(R.string.select_photos_videos, Integer.valueOf(maxSelect),
                        Integer.valueOf(0)));
            }
            if (isScreenLockBg()) {
                selectNextButton.getLayoutParams().width = DensityUtils.dp2px(100.0f);
                selectNextButton.setText(R.string.set_custom_lock_background);
            }
        }
        // Photo-only wording for freestyle, add-to-freestyle and templates without video. Its
        // condition never holds together with the block above, so at most one of the two sets the
        // text.
        if (isFreestyle() || isAddForFreestyle() || isTemplate() && !showVideo) {
            selectLayout.setVisibility(View.VISIBLE);
            shadeBottom.setVisibility(View.VISIBLE);
            if (maxSelect == 1) {
                selectTips.setText(getString(R.string.select_photo_one, Integer.valueOf(maxSelect),
                        Integer.valueOf(0)));
            } else {
                selectTips.setText(getString(R.string.select_photos, Integer.valueOf(maxSelect),
                        Integer.valueOf(0)));
            }
            // Add-to-freestyle reuses the lock-background button width and label.
            if (isAddForFreestyle()) {
                selectNextButton.getLayoutParams().width = DensityUtils.dp2px(100.0f);
                selectNextButton.setText(R.string.set_custom_lock_background);
            }
        }
        selectDeleteAllButton = (RippleTextView) findViewById(R.id.select_delete_all);
        TextViewUtils.applyMediumFont(selectDeleteAllButton);
        myAlbumText = (TextView) findViewById(R.id.my_album);
        otherAlbumText = (TextView) findViewById(R.id.other_album);
        lineLayout = findViewById(R.id.line_layout);
        galleryBannerLine = findViewById(R.id.gallery_baner_line);
        // Built before tabIndex is read from the intent below, so the listener's field
        // initialisers see tabIndex 0.
        pageListener = new PageChangeListener();
        viewPager.setOnPageChangeListener(pageListener);
        selectedColor = getResources().getColor(R.color.gallery_select_banner_selected_text_color);
        normalColor = getResources().getColor(R.color.navagation_bar_normal);
        pages = new ArrayList<>();
        // Page order matters: index 0 is always the GalleryFragment2 grid and index 1, when
        // present, the GalleryFragment. Casts elsewhere depend on this order.
        pages.add(new GalleryFragment2(selectionChangeListener, pageCallback));
        if (showVideo) {
            pages.add(new GalleryFragment(selectionChangeListener, pageCallback));
            Analytics.logEvent("album", "video_show", templatePkgName == null ? "no_template" : templatePkgName);
        } else {
            selectBanner.setVisibility(View.GONE);
        }
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), pages);
        // Keeps the other page alive: with two pages the limit is 1, and with one page it is 0,
        // which ViewPager raises to its minimum of 1.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCanScroll(true);
        Intent intent = getIntent();
        // The starting tab comes from the "type" extra, default 0. The pager's current item is not
        // moved here.
        tabIndex = intent.getIntExtra("type", 0);
        hasInitialData = intent.getBooleanExtra("with_data", false);
        // with_data carries one BitmapBean under "data", copied field by field into a
        // ThumbnailBean. When that extra is missing, the flag and the list are reset so no initial
        // data is seen later.
        if (hasInitialData) {
            initialThumbnails = new ArrayList<>(1);
            BitmapBean data = intent.getParcelableExtra("data");
            if (data != null) {
                ThumbnailBean thumb = new ThumbnailBean();
                thumb.setUri(data.uri);
                thumb.setType(data.type);
                thumb.setDate(data.date);
                thumb.setDegree(data.degree);
                thumb.setPath(data.path);
                initialThumbnails.add(thumb);
            } else {
                hasInitialData = false;
                initialThumbnails = null;
            }
        }
        TextViewUtils.applyBoldFont(titleText, myAlbumText, otherAlbumText, numText);
        TextViewUtils.applyTypeface(selectTips, selectNextButton);
        // Styles the tab texts and share button for the starting tabIndex.
        refreshSelectViews();
    }

    /**
     * Slides the pager up from 50 dp below its place while fading it in over 100 ms; at fraction
     * 0.5 it sits 25 dp low at half alpha. The animator is created and started only once, so later
     * resumes show the pager without the animation.
     */
    private void startFadeIn() {
        final float offset = DensityUtils.dp2px(50.0f);
        if (fadeAnimator == null) {
            fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (Float) animation.getAnimatedValue();
                    float translation = offset * (1.0f - fraction);
                    viewPager.setTranslationY(translation);
                    viewPager.setAlpha(fraction);
                }
            });
            fadeAnimator.setDuration(100L);
            fadeAnimator.start();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Flips select-all for the current page after closing any share popups.
     */
    @OnClick(R.id.num_layout)
    void onNumLayoutClicked() {
        dismissPopups();
        selectMode = !selectMode;
        applySelectAll(selectMode);
    }

    @OnClick(R.id.ll_title)
    void onFolderListClicked() {
        // folderPopup exists only after the folder task has found at least one album, so taps
        // before that do nothing.
        if (folderPopup != null && !folderPopup.isShowing()) {
            folderPopup.showBelow(topPanel);
            setArrowUp(true);
        }
    }

    @OnClick(R.id.back)
    void onBackBtnClicked() {
        // The page leaves check mode, or logs back and closes the activity.
        pages.get(tabIndex).onBackClick(backButton);
    }

    @OnClick(R.id.cancel)
    void onCancelBtnClicked() {
        pages.get(tabIndex).onCancelClick(cancelButton);
    }

    @OnClick(R.id.share)
    void onShareBtnClicked() {
        pages.get(tabIndex).onShareClick(shareButton);
    }

    @OnClick(R.id.delete)
    void onDeleteBtnClicked() {
        dismissPopups();
        pages.get(tabIndex).onDeleteClick(deleteButton);
    }

    /**
     * Tapping the tab that is already active does nothing.
     */
    @OnClick(R.id.my_album)
    void onAlbumBtnClicked() {
        if (tabIndex != 0) {
            switchTab(0);
        }
    }

    /**
     * Stores the template's image count, returns to MainActivity's page 0 with the template
     * extras, and flags both pages for reload.
     */
    public void startShoot() {
        AppPrefs.saveTemplateImageNum(templatePkgName, imageNum);
        Analytics.logEvent("album", "shoot_click", "click");
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP reuses a running MainActivity and closes the
        // activities above it, including this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.melbera.camera.extra.PAGE", 0);
        intent.putExtra("com.melbera.camera.extra.PACKAGE_NAME", templatePkgName);
        intent.putExtra("com.melbera.camera.extra.IMAGE_NUM", imageNum);
        intent.putExtra("com.melbera.camera.extra.SUPROTVIDEO", showVideo);
        startActivity(intent);
        pageCallback.onTabSelected(0);
        pageCallback.onTabSelected(1);
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }

    /**
     * Switches to page 1 and logs the template package, or no_template when there is none.
     */
    @OnClick(R.id.other_album)
    void onOtherAlbumBtnClicked() {
        if (tabIndex != 1) {
            dismissPopups();
            switchTab(1);
            Analytics.logEvent("album", "video_click", templatePkgName == null ? "no_template" : templatePkgName);
        }
    }

    /**
     * Hands the selection to the next screen; an empty selection only shows a toast. The work is
     * wrapped in a DelayedTask so runWithAd can put an ad in front of it.
     */
    @OnClick(R.id.select_next)
    void onSelectNextBtnClicked() {
        if (selectedImages.size() > 0) {
            runWithAd(new DelayedTask(1) {
                @Override
                public void run() {
                    if (GalleryActivity.this.isTemplate()) {
                        // Templates taking more than one image refuse a lone item of type 4 or 1.
                        // The return also skips the analytics at the end of the task.
                        if (GalleryActivity.this.imageNum != 1 && GalleryActivity.this.selectedImages.size() == 1
                                && (GalleryActivity.this.selectedImages.get(0).type == 4
                                || GalleryActivity.this.selectedImages.get(0).type == 1)) {
                            ToastUtils.show(R.string.at_least_two_video);
                            return;
                        }
                        // Without a template package the selection opens the plain collage
                        // entrance. Request code 108, like 106, makes onActivityResult finish this
                        // activity on RESULT_OK.
                        if (TextUtils.isEmpty(GalleryActivity.this.templatePkgName)) {
                            CollageActivity.launchWithMainEntrance(GalleryActivity.this, GalleryActivity.this.selectedImages,
                                    108, GalleryActivity.this.entrance);
                        } else if (GalleryActivity.this.selectedImages.size() == GalleryActivity.this.imageNum) {
                            CollageActivity.launchWithTemplate(GalleryActivity.this,
                                    GalleryActivity.this.selectedImages, GalleryActivity.this.templatePkgName, 108,
                                    GalleryActivity.this.entrance);
                        } else {
                            // Fill the template's remaining slots by repeating the last selected image
                            BitmapBean last = GalleryActivity.this.selectedImages
                                    .get(GalleryActivity.this.selectedImages.size() - 1);
                            // For imageNum 4 and picks [A, B], the list becomes [A, B, B, B]. With
                            // imageNum 0 the loop adds nothing and the picks go as they are.
                            ArrayList padded = new ArrayList<>(GalleryActivity.this.imageNum);
                            padded.addAll(GalleryActivity.this.selectedImages);
                            for (int count = GalleryActivity.this.selectedImages.size();
                                    count < GalleryActivity.this.imageNum; count++) {
                                padded.add(last);
                            }
                            CollageActivity.launchWithTemplate(GalleryActivity.this, padded,
                                    GalleryActivity.this.templatePkgName, 108, GalleryActivity.this.entrance);
                        }
                    } else if (GalleryActivity.this.isFreestyle()) {
                        // Freestyle opens FreeStyleActivity for a result with request code 106.
                        FreeStyleActivity.startForResult(GalleryActivity.this, GalleryActivity.this.selectedImages,
                                106, GalleryActivity.this.entrance);
                    } else if (GalleryActivity.this.isAddForFreestyle()) {
                        // The result reuses the launching intent. It carries the picks in a Bundle
                        // under "images", which is itself stored as the extra "images".
                        Intent intent = GalleryActivity.this.getIntent();
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("images", GalleryActivity.this.selectedImages);
                        intent.putExtra("images", bundle);
                        GalleryActivity.this.setResult(Activity.RESULT_OK, intent);
                        GalleryActivity.this.finish();
                    } else {
                        // Collage and lock-background share this branch, and like templates they
                        // refuse a single item of type 4 or 1.
                        if (GalleryActivity.this.selectedImages.size() == 1
                                && (GalleryActivity.this.selectedImages.get(0).type == 4
                                || GalleryActivity.this.selectedImages.get(0).type == 1)) {
                            ToastUtils.show(R.string.at_least_two_video);
                            return;
                        }
                        // Extras are tried in order: background category, then sticker package,
                        // then filter package. A filter category id without a filter package has
                        // no effect.
                        if (GalleryActivity.this.backgroundCategory != null) {
                            CollageActivity.launchWithBackground(GalleryActivity.this,
                                    GalleryActivity.this.selectedImages, GalleryActivity.this.backgroundCategory,
                                    GalleryActivity.this.backgroundItem, 106);
                        } else if (!TextUtils.isEmpty(GalleryActivity.this.stickerPkgName)) {
                            CollageActivity.launchWithSticker(GalleryActivity.this,
                                    GalleryActivity.this.selectedImages, GalleryActivity.this.stickerPkgName, 106);
                        } else if (!TextUtils.isEmpty(GalleryActivity.this.filterPkgName)) {
                            CollageActivity.launchWithFilter(GalleryActivity.this,
                                    GalleryActivity.this.selectedImages, GalleryActivity.this.filterPkgName,
                                    GalleryActivity.this.filterCategoryId, 106);
                        } else {
                            CollageActivity.launchWithMainEntrance(GalleryActivity.this, GalleryActivity.this.selectedImages,
                                    106, GalleryActivity.this.entrance);
                        }
                    }
                    // hasVideo becomes true as soon as one pick has type 4; type 1 is not counted
                    // here.
                    Iterator iterator = GalleryActivity.this.selectedImages.iterator();
                    boolean hasVideo;
                    while (true) {
                        if (!iterator.hasNext()) {
                            hasVideo = false;
                            break;
                        }
                        if (((BitmapBean) iterator.next()).type == 4) {
                            hasVideo = true;
                            break;
                        }
                    }
                    // The label is "gallery" for sourceType 4 and "template" for every other mode,
                    // followed by the package, showVideo and hasVideo, all separated by slashes.
                    Analytics.logEvent("album", "start",
                            (GalleryActivity.this.sourceType == 4 ? "gallery" : "template") + "/"
                            + GalleryActivity.this.templatePkgName + "/" + GalleryActivity.this.showVideo + "/"
                            + hasVideo);
                    GalleryActivity.this.logNext();
                }
            });
        } else {
            ToastUtils.show(R.string.at_least_one_photo);
        }
    }

    /**
     * When tryShow returns true, the ad loader has taken the task. With no loader, or when tryShow
     * returns false, the task runs at once.
     */
    public void runWithAd(DelayedTask task) {
        if (clickAdStat == null || !clickAdStat.tryShow(task, "gallery")) {
            task.execute();
        }
    }

    /**
     * Clears the whole selection: the list, the strip views, the tip count and every recorded
     * thumbnail's selected count. It then redraws the page adapters so they show the reset counts.
     */
    @OnClick(R.id.select_delete_all)
    void onSelectDeleteAllBtnClick() {
        // A non-empty selection means addSelectedImage has run and created selectItems, so the
        // loop below never meets a null list.
        if (selectedImages.size() > 0) {
            selectedImages.clear();
            scrollViewLayout.removeAllViews();
            if (maxSelect == 1) {
                if (!isFreestyle() && !isAddForFreestyle() && (!isTemplate() || showVideo)) {
                    selectTips.setText(getString(R.string.select_photo_video_one, Integer.valueOf(maxSelect),
                            Integer.valueOf(selectedImages.size())));
                } else {
                    selectTips.setText(getString(R.string.select_photo_one, Integer.valueOf(maxSelect),
                            Integer.valueOf(selectedImages.size())));
                }
            } else if (!isFreestyle() && !isAddForFreestyle() && (!isTemplate() || showVideo)) {
                selectTips.setText(getString(R.string.select_photos_videos, Integer.valueOf(maxSelect),
                        Integer.valueOf(selectedImages.size())));
            } else {
                selectTips.setText(getString(R.string.select_photos, Integer.valueOf(maxSelect),
                        Integer.valueOf(selectedImages.size())));
            }
            selectDeleteAllButton.setVisibility(View.GONE);
            for (GalleryActivity.SelectItem item : selectItems) {
                item.thumbnailBean.setSelectedCount(0);
            }
            if (pages != null && pages.get(0) != null && pages.get(0).getAdapter() != null) {
                pages.get(0).getAdapter().notifyDataSetChanged();
            }
            // Page 1 is touched only when showVideo is true, because only then does pages have a
            // second entry.
            if (pages != null && showVideo && pages.get(1) != null && pages.get(1).getAdapter() != null) {
                pages.get(1).getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The casts follow the page order set in initViews.
     */
    private void dismissPopups() {
        ((GalleryFragment2) pages.get(0)).hideShareLayer();
        if (showVideo) {
            ((GalleryFragment) pages.get(1)).hideShareView();
        }
    }

    /**
     * Takes a grid adapter out of check mode and resets selectMode. switchTab, onPageChanged and
     * the count listener call it.
     */
    public void clearGridChecks(ListGridAdapter adapter) {
        selectMode = false;
        adapter.setCheckMode(false);
    }

    /**
     * Does the same reset for a FolderListAdapter.
     */
    public void clearFolderChecks(FolderListAdapter adapter) {
        selectMode = false;
        adapter.setSelectionMode(false);
    }

    /**
     * Page 1 receives select-all through its own setSelectAll. Other pages go straight to their
     * adapter, which may not exist yet.
     */
    private void applySelectAll(boolean selectAll) {
        if (tabIndex == 1) {
            ((GalleryFragment) pages.get(1)).setSelectAll(selectAll);
        } else {
            ListGridAdapter adapter = pages.get(tabIndex).getAdapter();
            if (adapter != null) {
                adapter.selectAll(selectAll);
            }
        }
    }

    /**
     * Re-reads the labels from resources on every start and copies them into the static fields, so
     * headers and map keys match the current strings. Any open picker or tip dialog is closed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        todayLabel = getString(R.string.today);
        yesterdayLabel = getString(R.string.yesterday);
        thisMonthLabel = getString(R.string.this_month);
        todayText = todayLabel;
        yesterdayText = yesterdayLabel;
        thisMonthText = thisMonthLabel;
        pages.get(tabIndex).onActivityStart();
        if (pickerDialog != null && pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        }
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }

    /**
     * 101 is the request code that onActivityResult forwards back to the current page.
     */
    public void openPreview(ThumbnailBean bean) {
        pages.get(tabIndex).openPreview(bean, 101);
    }

    /**
     * Handles tab taps. Because tabIndex is set before setCurrentItem, the onPageSelected callback
     * that follows sees position equal to tabIndex and returns, so the switch is handled only
     * once.
     */
    public void switchTab(int index) {
        // The adapter is taken from the page being left, before tabIndex changes, so it is the old
        // page's checks that get cleared.
        ListGridAdapter adapter = pages.get(tabIndex).getAdapter();
        if (adapter != null) {
            clearGridChecks(adapter);
        }
        // updateActionBar on page 1 runs on every switch, whichever tab is left.
        if (showVideo) {
            ((GalleryFragment) pages.get(1)).updateActionBar();
        }
        // Snaps the indicator line straight to the target tab instead of letting it follow the
        // pager's scroll.
        pageListener.resetIndicator(index);
        if (index == 0) {
            tabIndex = 0;
            viewPager.setCurrentItem(tabIndex, false);
            pages.get(tabIndex).refreshIfAdded();
            updateTabStyle(index);
        } else if (index == 1) {
            tabIndex = 1;
            viewPager.setCurrentItem(tabIndex, false);
            pages.get(tabIndex).refreshIfAdded();
            updateTabStyle(index);
        }
    }

    /**
     * Called by PageChangeListener after a swipe. The pager has already moved, so only the old
     * checks, tabIndex, the refresh and the tab style are handled here.
     */
    private void onPageChanged(int index) {
        ListGridAdapter adapter = pages.get(tabIndex).getAdapter();
        if (adapter != null) {
            clearGridChecks(adapter);
        }
        ((GalleryFragment) pages.get(1)).updateActionBar();
        if (index == 0) {
            tabIndex = 0;
            pages.get(tabIndex).refreshIfAdded();
            updateTabStyle(index);
        } else if (index == 1) {
            tabIndex = 1;
            pages.get(tabIndex).refreshIfAdded();
            updateTabStyle(index);
        }
    }

    /**
     * Page 0 always shows share. Page 1 shows it only in mode 1 and hides it in mode 0; any other
     * mode of that page leaves colours and button as they were.
     */
    private void updateTabStyle(int index) {
        if (index == 0) {
            shareButton.setVisibility(View.VISIBLE);
            myAlbumText.setTextColor(selectedColor);
            otherAlbumText.setTextColor(normalColor);
        } else if (index == 1) {
            GalleryFragment fragment = (GalleryFragment) pages.get(1);
            if (fragment.getMode() == 0) {
                shareButton.setVisibility(View.GONE);
                myAlbumText.setTextColor(normalColor);
                otherAlbumText.setTextColor(selectedColor);
            } else if (fragment.getMode() == 1) {
                shareButton.setVisibility(View.VISIBLE);
                myAlbumText.setTextColor(normalColor);
                otherAlbumText.setTextColor(selectedColor);
            }
        }
    }

    /**
     * 101 goes to the current page. RESULT_OK from 106, 107 or 108 closes this activity too, and
     * any other combination is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            pages.get(tabIndex).onActivityResult(requestCode, resultCode, data);
        } else if (requestCode != 106 && requestCode != 108 || resultCode != RESULT_OK) {
            if (requestCode == 107 && resultCode == RESULT_OK) {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * The current page gets the back key first. Only when the page returns false is the back
     * logged and the default handling run.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pages.get(tabIndex).onBackKey(keyCode, event)) {
                return true;
            }
            reportBack();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Registers the media observer once per activity and keeps it until onDestroy. The pager is
     * hidden on every resume and shown again 200 ms later through the fade-in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mediaObserver == null) {
            // Runs on mainHandler; every page is told through onMediaChanged when the external
            // images URI reports a change.
            mediaObserver = new ContentObserver(mainHandler) {
                @Override
                public void onChange(boolean selfChange) {
                    if (pages != null) {
                        for (Iterator iterator = pages.iterator(); iterator.hasNext();) {
                            BaseFragment fragment = (BaseFragment) iterator.next();
                            fragment.onMediaChanged();
                        }
                    }
                }
            };
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false,
                    mediaObserver);
        }
        // A waiting dialog left open while the activity was in the background is refreshed on
        // return.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.refresh();
        }
        viewPager.setVisibility(View.INVISIBLE);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setVisibility(View.VISIBLE);
                startFadeIn();
            }
        }, 200L);
    }

    /**
     * Mode 0 shows the general title and hides share. Mode 1 shows share and the name that page 1
     * gives the folder at folderIndex.
     */
    public void updateTitle(int mode, int folderIndex) {
        if (mode == 0) {
            titleText.setText(R.string.other_gallery);
            shareButton.setVisibility(View.GONE);
        } else if (mode == 1) {
            shareButton.setVisibility(View.VISIBLE);
            GalleryFragment fragment = (GalleryFragment) pages.get(1);
            titleText.setText(fragment.getFolderName(folderIndex));
        }
    }

    public int getCheckedPictureCount() {
        // Example: 5 checked with 2 videos among them gives 3.
        return checkedCount - checkedVideoCount;
    }

    public int getCheckedVideoCount() {
        return checkedVideoCount;
    }

    public void refreshSelectViews() {
        updateTabStyle(tabIndex);
    }

    /**
     * Same as groupByDateWithAds with an empty ad list, so only date headers and item rows are
     * built.
     */
    public ArrayList<Object> groupByDate(ArrayList<ThumbnailBean> list, HashMap<String, Integer> map,
            DateTime now, int columns) {
        return groupByDateWithAds(list, map, now, columns, new ArrayList());
    }

    // Builds the grid list: date headers, rows of at most "columns" items and ad items;
    // map receives the item count of each section
    public ArrayList<Object> groupByDateWithAds(ArrayList<ThumbnailBean> list, HashMap<String, Integer> map,
            DateTime now, int columns, List<AdItemBean> ads) {
        // Groups items in runs: a section ends at the first item whose day (or month, in month
        // sections) differs. The list should therefore be ordered newest first to get one section
        // per day or month. An empty list returns an empty result and leaves map untouched.
        ArrayList<Object> result = new ArrayList<>();
        int size = list.size();
        if (size != 0) {
            ThumbnailBean first = list.get(0);
            DateTime date = new DateTime(first.getDate());
            int adIndex = 0;
            // now is reset to the current time, so the caller's value only supplies the object.
            // yesterday is exactly 24 hours earlier.
            now.setTime(System.currentTimeMillis());
            DateTime yesterday = new DateTime(now.getTime() - 86400000L);
            // A banner whose line is 1 goes above the first header. Its key is sponsored_0, and
            // the ad index then moves on to 1.
            AdItemBean topAd = getAdItem(ads, 0);
            if (topAd != null && topAd.isBanner() && topAd.getAdPosition().getLine() - 1 == 0) {
                result.add(topAd);
                map.put(sponsoredTag + "_0", 0);
                adIndex = 1;
            }
            // These ints act as booleans and decide which stages below run, in this order: today,
            // yesterday, the week days, then months.
            int hasYesterday = 0;
            int reachedEnd = 0;
            int inWeek;
            int isToday;
            // The first item's date picks the first header. The yesterday header only ever follows
            // a today section, so a list whose newest item is from yesterday never gets it.
            if (date.isSameDay(now)) {
                result.add(new DateHeader(todayLabel, todayText));
                inWeek = 0;
                isToday = 1;
            } else if (date.isWithinDays(now, 7)) {
                // Within the last seven days, the section is headed by the day label and the week
                // stage will run.
                result.add(new DateHeader(date.getDayLabel()));
                inWeek = 1;
                isToday = 0;
            } else if (date.isSameMonth(now)) {
                result.add(new DateHeader(thisMonthLabel, thisMonthText));
                inWeek = 0;
                isToday = 0;
            } else {
                result.add(new DateHeader(date.getMonthLabel()));
                inWeek = 0;
                isToday = 0;
            }
            ArrayList row = new ArrayList<>();
            result.add(row);
            // A one-image template puts a non-selectable type-12 cell, copied from the first item,
            // at the head of the first row. It takes up a column but is not counted in any section
            // size.
            if (sourceType == 13 && imageNum == 1) {
                ThumbnailBean shootItem = new ThumbnailBean();
                shootItem.setPath(first.getPath());
                shootItem.setDate(first.getDate());
                shootItem.setSelectable(false);
                shootItem.setUri(first.getUri());
                shootItem.setDegree(first.getDegree());
                shootItem.setType(12);
                row.add(shootItem);
                if (!shootShown) {
                    shootShown = true;
                    Analytics.logEvent("album", "shoot_show", "show");
                }
            }
            // The first item is placed before fillSection runs, which is why fillSection starts
            // its count at 1.
            row.add(first);
            int position = 1;
            // Section numbers start at 1 and are compared with the ad positions' line numbers.
            int sectionIndex = 1;
            if (isToday != 0) {
                // Today's items are compared by day (compareMode 1); for example, three photos
                // from today give map[todayText] = 3.
                int[] state = fillSection(list, map, date, columns, ads, result, 1, 1, adIndex, 1);
                position = state[0];
                adIndex = state[2];
                map.put(todayText, state[1]);
                map.put(todayText + "_" + adTag, state[3]);
                // When items remain, the next one opens the following section right here, with its
                // header and first row, and sectionIndex becomes 2. Otherwise today held
                // everything and reachedEnd is set.
                if (position < size) {
                    date = new DateTime(list.get(position).getDate());
                    // After today the next item decides: yesterday only sets hasYesterday, a week
                    // day also sets inWeek, and anything older leads to the month stage.
                    if (date.isSameDay(yesterday)) {
                        hasYesterday = 1;
                        result.add(new DateHeader(yesterdayLabel, yesterdayText));
                    } else if (date.isWithinDays(now, 7)) {
                        inWeek = 1;
                        result.add(new DateHeader(date.getDayLabel()));
                        hasYesterday = 0;
                    } else if (date.isSameMonth(now)) {
                        result.add(new DateHeader(thisMonthLabel, thisMonthText));
                        hasYesterday = 0;
                    } else {
                        result.add(new DateHeader(date.getMonthLabel()));
                        hasYesterday = 0;
                    }
                    ArrayList nextRow = new ArrayList<>();
                    result.add(nextRow);
                    nextRow.add(list.get(position));
                    position++;
                    sectionIndex = 2;
                } else {
                    reachedEnd = 1;
                }
            }
            int yesterdayEnded;
            if (hasYesterday != 0) {
                // Yesterday is filled by day as well. If items remain, the next section opens as a
                // week day, as this month or as an older month.
                int[] state = fillSection(list, map, date, columns, ads, result, sectionIndex, position, adIndex, 1);
                position = state[0];
                adIndex = state[2];
                map.put(yesterdayText, state[1]);
                map.put(yesterdayText + "_" + adTag, state[3]);
                if (position < size) {
                    date = new DateTime(list.get(position).getDate());
                    // inWeek is set here too, so the week stage follows yesterday when the next
                    // item is within seven days.
                    if (date.isWithinDays(now, 7)) {
                        inWeek = 1;
                        result.add(new DateHeader(date.getDayLabel()));
                    } else if (date.isSameMonth(now)) {
                        result.add(new DateHeader(thisMonthLabel, thisMonthText));
                    } else {
                        result.add(new DateHeader(date.getMonthLabel()));
                    }
                    ArrayList nextRow = new ArrayList<>();
                    result.add(nextRow);
                    nextRow.add(list.get(position));
                    position++;
                    sectionIndex++;
                    yesterdayEnded = 0;
                } else {
                    yesterdayEnded = 1;
                }
            } else {
                yesterdayEnded = 0;
            }
            int weekEnded;
            // Labelled block. Leaving the week for a month header breaks out with position just
            // past that month's first item, and the month stage continues from there.
            weekSections: {
                if (yesterdayEnded == 0 && inWeek != 0) {
                    int next;
                    // Each pass fills one day, stores its count under the day label, and opens the
                    // next day's section. position jumps to next + 1 because the opened section's
                    // first item is already in its row.
                    for (; position < size; position = next + 1) {
                        int[] state = fillSection(list, map, date, columns, ads, result, sectionIndex, position,
                                adIndex, 1);
                        next = state[0];
                        adIndex = state[2];
                        map.put(date.getDayLabel(), state[1]);
                        map.put(date.getDayLabel() + "_" + adTag, state[3]);
                        // When next equals size, the increment ends the loop and weekEnded becomes
                        // 1.
                        if (next < size) {
                            date = new DateTime(list.get(next).getDate());
                            if (!date.isWithinDays(now, 7)) {
                                if (date.isSameMonth(now)) {
                                    result.add(new DateHeader(thisMonthLabel, thisMonthText));
                                    ArrayList nextRow = new ArrayList<>();
                                    result.add(nextRow);
                                    nextRow.add(list.get(next));
                                    position = next + 1;
                                    weekEnded = 0;
                                    sectionIndex++;
                                    break weekSections;
                                }
                                result.add(new DateHeader(date.getMonthLabel()));
                                ArrayList nextRow = new ArrayList<>();
                                result.add(nextRow);
                                nextRow.add(list.get(next));
                                position = next + 1;
                                weekEnded = 0;
                                sectionIndex++;
                                break weekSections;
                            }
                            result.add(new DateHeader(date.getDayLabel()));
                            ArrayList nextRow = new ArrayList<>();
                            result.add(nextRow);
                            nextRow.add(list.get(next));
                            sectionIndex++;
                        }
                    }
                    // Reached when the week days used up the list, so the month stage is skipped.
                    weekEnded = 1;
                } else {
                    weekEnded = 0;
                }
            }
            // The month stage runs unless an earlier stage consumed every item; months compare by
            // month (compareMode 2).
            if (reachedEnd == 0 && yesterdayEnded == 0 && weekEnded == 0) {
                int next;
                for (; position < size; position = next + 1) {
                    int[] state = fillSection(list, map, date, columns, ads, result, sectionIndex, position, adIndex,
                            2);
                    next = state[0];
                    adIndex = state[2];
                    String key;
                    // The current month is keyed by thisMonthText, and older months by their month
                    // label.
                    if (date.isSameMonth(now)) {
                        key = thisMonthText;
                    } else {
                        key = date.getMonthLabel();
                    }
                    map.put(key, state[1]);
                    map.put(key + "_" + adTag, state[3]);
                    if (next < size) {
                        date = new DateTime(list.get(next).getDate());
                        // Every later section gets a month label; in a newest-first list the date
                        // has left the current month by this point.
                        result.add(new DateHeader(date.getMonthLabel()));
                        ArrayList nextRow = new ArrayList<>();
                        result.add(nextRow);
                        nextRow.add(list.get(next));
                        sectionIndex++;
                    }
                }
                // A section opened at the list's last item holds that item alone; a filled one keeps
                // its count.
                if (date.isSameMonth(now)) {
                    if (!map.containsKey(thisMonthText)) {
                        map.put(thisMonthText, 1);
                    }
                } else if (!map.containsKey(date.getMonthLabel())) {
                    map.put(date.getMonthLabel(), 1);
                }
            }
            // A banner at the final ad index is appended after the last section and keyed with
            // that index.
            AdItemBean bottomAd = getAdItem(ads, adIndex);
            if (bottomAd != null && bottomAd.isBanner()) {
                result.add(bottomAd);
                map.put(sponsoredTag + "_" + adIndex, 0);
            }
        }
        return result;
    }

    // Returns {next position, items in the section, next ad index, icon ads added}
    private int[] fillSection(ArrayList<ThumbnailBean> list, HashMap<String, Integer> map, DateTime date,
            int columns, List<AdItemBean> ads, ArrayList<Object> result, int sectionIndex, int position,
            int adIndex, int compareMode) {
        // Appends the rest of one section, from position on, into the last row of result or into
        // new rows of at most columns cells, inserting this section's icon ads at their index. It
        // stops at the first item outside the section, or at the list's end, and returns that
        // position.
        AdItemBean ad = getAdItem(ads, adIndex);
        Object last = result.get(result.size() - 1);
        ArrayList row;
        if (last instanceof ArrayList) {
            row = (ArrayList) last;
        } else {
            row = new ArrayList<>();
        }
        int size = list.size();
        // count starts at 1 for the section's first item, which the caller has already placed.
        int count = 1;
        int rowSize = row.size();
        int adCount = 0;
        for (; position < size; position++) {
            AdConfigManager2.AdLineConfig adPosition;
            // An icon ad for this section goes in once the cells so far, items plus earlier ads,
            // reach its index. With index 2 and one item placed, the next item goes in first and
            // the ad then becomes the third cell.
            if (ad != null && ad.isIcon() && (adPosition = ad.getAdPosition()).getLine() == sectionIndex
                    && adPosition.getIndex() <= count + adCount) {
                if (rowSize < columns) {
                    row.add(ad);
                } else {
                    row = new ArrayList<>();
                    rowSize = 0;
                    result.add(row);
                    row.add(ad);
                }
                rowSize++;
                adCount++;
                // position is stepped back so that the loop's increment returns to the same item
                // after the ad is placed.
                position--;
                adIndex++;
                ad = getAdItem(ads, adIndex);
            } else {
                DateTime itemDate = new DateTime(list.get(position).getDate());
                // True when the item falls outside the section; the section ends here.
                if ((compareMode != 1 || !itemDate.isSameDay(date))
                        && (compareMode != 2 || !itemDate.isSameMonth(date))) {
                    // An icon ad still waiting for this section is put at its end, unless the row
                    // already ends with an ad. Ads whose line belongs to an earlier section are
                    // then passed over.
                    if (ad != null && ad.isIcon()) {
                        if (ad.getAdPosition().getLine() == sectionIndex) {
                            if (!(row.get(rowSize - 1) instanceof AdItemBean)) {
                                if (rowSize < columns) {
                                    row.add(ad);
                                } else {
                                    ArrayList newRow = new ArrayList<>();
                                    result.add(newRow);
                                    newRow.add(ad);
                                }
                            }
                            adIndex++;
                            ad = getAdItem(ads, adIndex);
                        }
                        for (; ad != null && ad.getAdPosition().getLine() < sectionIndex;
                                ad = getAdItem(ads, adIndex)) {
                            adIndex++;
                        }
                    }
                    // A banner whose line is sectionIndex + 1 goes between this section and the
                    // next header, keyed with its ad index.
                    if (ad != null && ad.isBanner() && ad.getAdPosition().getLine() - 1 == sectionIndex) {
                        result.add(ad);
                        map.put(sponsoredTag + "_" + adIndex, 0);
                        adIndex++;
                        getAdItem(ads, adIndex);
                    }
                    break;
                }
                // A full row starts a new one; for example, with 4 columns the fifth cell opens
                // row two.
                if (rowSize < columns) {
                    row.add(list.get(position));
                } else {
                    row = new ArrayList<>();
                    rowSize = 0;
                    result.add(row);
                    row.add(list.get(position));
                }
                count++;
                rowSize++;
            }
        }
        return new int[]{position, count, adIndex, adCount};
    }

    /**
     * A null list or an index past its end yields null, which callers treat as having no further
     * ads.
     */
    private AdItemBean getAdItem(List<AdItemBean> ads, int index) {
        return ads != null && ads.size() > index ? ads.get(index) : null;
    }

    /**
     * Returns 0 when there is no intent or no TOPIC_ID extra.
     */
    public int getTopicId() {
        Intent intent = getIntent();
        return intent != null ? intent.getIntExtra("com.melbera.camera.extra.TOPIC_ID", 0) : 0;
    }

    /**
     * Adds one item to the selection and the strip when canSelect allows it; canSelect shows its
     * own toast otherwise. checkDuplicate uses List.contains, so equality is BitmapBean.equals.
     * pageIndex names the page to refresh on removal, and a non-null bitmap is shown instead of
     * loading the URI.
     */
    public void addSelectedImage(ThumbnailBean bean, boolean checkDuplicate, int pageIndex, Bitmap bitmap) {
        if (canSelect(bean.getType())) {
            BitmapBean bitmapBean = new BitmapBean();
            bitmapBean.uri = bean.getUri();
            bitmapBean.type = bean.getType();
            bitmapBean.path = bean.getPath();
            bitmapBean.degree = bean.getDegree();
            bitmapBean.duration = bean.getDuration();
            // A refused duplicate leaves both the list and the strip unchanged.
            if (checkDuplicate && selectedImages.contains(bitmapBean)) {
                ToastUtils.show(R.string.slecet_duplicate_picture);
            } else {
                selectedImages.add(bitmapBean);
                // The tip text chooses singular or plural and photo-and-video or photo-only
                // wording by the same rules as initViews, now with the new count.
                if (maxSelect == 1) {
                    if (!isFreestyle() && !isAddForFreestyle() && (!isTemplate() || showVideo)) {
                        selectTips.setText(getString(R.string.select_photo_video_one, Integer.valueOf(maxSelect),
                                Integer.valueOf(selectedImages.size())));
                    } else {
                        selectTips.setText(getString(R.string.select_photo_one, Integer.valueOf(maxSelect),
                                Integer.valueOf(selectedImages.size())));
                    }
                } else if (!isFreestyle() && !isAddForFreestyle() && (!isTemplate() || showVideo)) {
                    selectTips.setText(getString(R.string.select_photos_videos, Integer.valueOf(maxSelect),
                            Integer.valueOf(selectedImages.size())));
                    // Videos longer than 30 seconds get a one-time hint
                    if (bean.getDuration() > 30000L && AppPrefs.isShowTipSelBeyond30sVideo()) {
                        // Clearing the preference before the dialog shows means later long videos
                        // skip the dialog.
                        AppPrefs.setShowTipSelBeyond30sVideo(false);
                        showLongVideoDialog(this, null);
                    }
                } else {
                    selectTips.setText(getString(R.string.select_photos, Integer.valueOf(maxSelect),
                            Integer.valueOf(selectedImages.size())));
                }
                // Each strip cell is a RelativeLayout tagged with its SelectItem, which the remove
                // listener reads back.
                RelativeLayout layout = new RelativeLayout(this);
                if (selectItems == null) {
                    selectItems = new ArrayList<>();
                }
                GalleryActivity.SelectItem item = new GalleryActivity.SelectItem(bitmapBean, bean, pageIndex);
                selectItems.add(item);
                layout.setTag(item);
                int bitmapSize = getResources().getDimensionPixelSize(R.dimen.gallery_select_bitmap_size);
                int closeSize = getResources().getDimensionPixelSize(R.dimen.gallery_select_close_size);
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(bitmapSize, bitmapSize);
                ImageView imageView = new ImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Offsetting the image by half the close icon's size lets the close icon, pinned
                // top-left, overlap the image's corner; for example, a 20 px icon gives 10 px
                // margins.
                imageParams.topMargin = closeSize / 2;
                imageParams.leftMargin = closeSize / 2;
                layout.addView(imageView, imageParams);
                if (bitmap == null) {
                    // Without a bitmap the thumbnail loads from bitmapBean.uri, so the bean must
                    // carry a URI.
                    ImageLoader.display(this, bitmapBean.uri.toString(), R.drawable.default_image, imageView);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
                ImageView closeView = new ImageView(this);
                closeView.setTag("close");
                closeView.setImageResource(R.drawable.icon_collage_select_cancle);
                RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layout.addView(closeView, closeParams);
                // Shared by the image and the close icon. Tapping either one removes the cell and
                // its BitmapBean, lowers the thumbnail's selected count by one, and redraws the
                // page the item came from.
                View.OnClickListener removeListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RelativeLayout parent = (RelativeLayout) view.getParent();
                        GalleryActivity.SelectItem tag = (GalleryActivity.SelectItem) parent.getTag();
                        // remove takes out the first bean equal to this one, as judged by
                        // BitmapBean.equals.
                        selectedImages.remove(tag.bitmapBean);
                        scrollViewLayout.removeView(parent);
                        if (maxSelect == 1) {
                            if (!isFreestyle() && !isAddForFreestyle() && (!isTemplate() || showVideo)) {
                                selectTips.setText(getString(R.string.select_photo_video_one,
                                        Integer.valueOf(maxSelect), Integer.valueOf(selectedImages.size())));
                            } else {
                                selectTips.setText(getString(R.string.select_photo_one,
                                        Integer.valueOf(maxSelect), Integer.valueOf(selectedImages.size())));
                            }
                        } else if (!isFreestyle() && !isAddForFreestyle() && (!isTemplate() || showVideo)) {
                            selectTips.setText(getString(R.string.select_photos_videos,
                                    Integer.valueOf(maxSelect), Integer.valueOf(selectedImages.size())));
                        } else {
                            selectTips.setText(getString(R.string.select_photos,
                                    Integer.valueOf(maxSelect), Integer.valueOf(selectedImages.size())));
                        }
                        // The delete-all button shows only while two or more items are selected.
                        if (selectedImages.size() < 2 && selectDeleteAllButton.getVisibility() == View.VISIBLE) {
                            selectDeleteAllButton.setVisibility(View.GONE);
                        }
                        tag.thumbnailBean.setSelectedCount(tag.thumbnailBean.getSelectedCount() - 1);
                        // pageIndex was recorded at add time, so the page that showed the item is
                        // the one refreshed.
                        pages.get(tag.pageIndex).getAdapter().notifyDataSetChanged();
                    }
                };
                imageView.setOnClickListener(removeListener);
                closeView.setOnClickListener(removeListener);
                int layoutWidth = getResources().getDimensionPixelSize(R.dimen.gallery_select_layout_width);
                int layoutHeight = getResources().getDimensionPixelSize(R.dimen.gallery_select_layout_height);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(layoutWidth, layoutHeight);
                scrollViewLayout.addView(layout, layoutParams);
                // Posted so that the scroll happens after the new cell is laid out and fullScroll
                // can reach it.
                scrollViewLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
                if (selectedImages.size() >= 2 && selectDeleteAllButton.getVisibility() != View.VISIBLE) {
                    selectDeleteAllButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows a tip dialog with an emoji drawn inline in its message. listener, when given, runs on
     * the positive button before the dialog is dismissed.
     */
    public static void showLongVideoDialog(Context context, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(R.string.check_gif_to_video_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
                dialog.dismiss();
            }
        });
        builder.setTitle(R.string.tip);
        Drawable drawable = AppContext.getContext().getResources().getDrawable(R.drawable.update_emoji1);
        // The 18 by 15 dp bounds set the drawn size of the inline drawable.
        drawable.setBounds(0, 0, DensityUtils.dp2px(18.0f), DensityUtils.dp2px(15.0f));
        CenteredImageSpan span = new CenteredImageSpan(drawable);
        span.setOffset(0);
        String text = AppContext.getContext().getResources().getString(R.string.sel_beyond_30s_video_dialog_msg);
        SpannableString message = new SpannableString(text);
        // The "1" in the message text is drawn as the emoji image
        int emojiIndex = text.indexOf("1");
        // The message must contain a "1", since indexOf returns -1 otherwise and setSpan rejects a
        // negative start.
        message.setSpan(span, emojiIndex, emojiIndex + 1, 1);
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        TextViewUtils.applyDialogFont(dialog);
        dialog.show();
    }

    /**
     * At the limit, the refusal toast chooses its string by maxSelect == 1 and by collage mode.
     * Below the limit, types other than 1 and 4 always pass, and those two types pass only while
     * fewer than maxVideoCount are selected. Example: with maxSelect 15, maxVideoCount 4 and four
     * videos picked, a fifth video is refused but photos are accepted until 15 items.
     */
    public boolean canSelect(int type) {
        boolean allowed = false;
        if (selectedImages.size() >= maxSelect) {
            if (maxSelect == 1) {
                if (isCollage()) {
                    ToastUtils.showMessage(getString(R.string.already_select_photos_videos,
                            Integer.valueOf(maxSelect)));
                } else {
                    ToastUtils.showMessage(getString(R.string.already_select_photo_video_one,
                            Integer.valueOf(maxSelect)));
                }
            } else if (isCollage()) {
                ToastUtils.showMessage(getString(R.string.already_select_photos, Integer.valueOf(maxSelect)));
            } else {
                ToastUtils.showMessage(getString(R.string.already_select_photo_one, Integer.valueOf(maxSelect)));
            }
        } else if (type != 1 && type != 4 || getVideoCount() < maxVideoCount) {
            allowed = true;
        } else {
            ToastUtils.showMessage(getString(R.string.collage_video_max_tip, Integer.valueOf(maxVideoCount)));
        }
        return allowed;
    }

    /**
     * Counts selected items whose type is 4 or 1.
     */
    public int getVideoCount() {
        int count = 0;
        for (BitmapBean bean : selectedImages) {
            count = bean.type != 4 && bean.type != 1 ? count : count + 1;
        }
        return count;
    }

    /**
     * Every finish, including those after results and after a permission denial, uses the same
     * transition pair as the launchers.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    public String getStickerPkgName() {
        return stickerPkgName;
    }

    public String getGifTitle() {
        return gifTitle;
    }

    public int getAutoScrollPosition() {
        return autoScrollPosition;
    }

    public String getFilterPkgName() {
        return filterPkgName;
    }

    public String getFilterCategoryId() {
        return filterCategoryId;
    }

    /**
     * Shown only when there is a bitmap. The row's parent stops intercepting touches and pager
     * swiping is turned off, so the gesture stays with the item until hideZoomPreview undoes both.
     */
    public void showZoomPreview(ViewGroup group, GalleryRowItem item, ThumbnailBean bean, RectF rect, Bitmap bitmap) {
        if (bitmap != null) {
            if (zoomAnimator == null) {
                zoomAnimator = new PreviewZoomHelper();
            }
            ViewParent parent = item.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            viewPager.setCanScroll(false);
            zoomAnimator.show(this, group, item, bean, rect, bitmap, null, false);
        }
    }

    /**
     * Restores touch interception and swiping in every case; the helper is hidden only if it was
     * ever created.
     */
    public void hideZoomPreview(GalleryRowItem item) {
        ViewParent parent = item.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        viewPager.setCanScroll(true);
        if (zoomAnimator != null) {
            zoomAnimator.hide();
        }
    }

    public String getEntrance() {
        return entrance;
    }

    /**
     * Back-key path: logBack plus the session counter.
     */
    public void reportBack() {
        logBack();
        SessionStats.onBack();
    }

    /**
     * The entrance is logged only when one was passed. The album back event uses the same
     * gallery-or-template split as the start event.
     */
    public void logBack() {
        if (!TextUtils.isEmpty(entrance)) {
            Analytics.logEntranceBack(entrance);
        }
        Analytics.logEvent("album", "back", sourceType == 4 ? "gallery" : "template");
    }

    public void logNext() {
        if (!TextUtils.isEmpty(entrance)) {
            Analytics.logEntranceNext(entrance);
        }
    }

    public AsyncTask<String, Integer, ArrayList<Folder>> createFolderLoadTask() {
        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Runs on the executor with the filter array passed to executeOnExecutor; the
                // folders come from ImageBeanUtil.loadFolders.
                return queryFolders((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onFoldersLoaded((ArrayList) result);
            }

            protected ArrayList<Folder> queryFolders(String... params) {
                return ImageBeanUtil.loadFolders(GalleryActivity.this);
            }

            protected void onFoldersLoaded(ArrayList<Folder> list) {
                // A null or empty result leaves albums, the popup and currentAlbum as they were,
                // so the pages get no album.
                if (list != null && list.size() != 0) {
                    GalleryActivity.this.albums = list;
                    GalleryActivity.this.folderPopup = new FolderPopupWindow(GalleryActivity.this,
                            GalleryActivity.this.albums, GalleryActivity.this.itemClickListener);
                    GalleryActivity.this.folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            GalleryActivity.this.setArrowUp(false);
                        }
                    });
                    GalleryActivity.this.setArrowUp(false);
                    // Prefers the folder whose path is DCIM/Camera on external storage; when none
                    // matches and no album has been chosen yet, the first folder is used. On a
                    // later load, an album chosen before is kept unless the camera folder is
                    // found.
                    String cameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                            .getAbsolutePath() + File.separator + "Camera";
                    for (Folder folder : GalleryActivity.this.albums) {
                        if (folder.getPath().equals(cameraPath)) {
                            GalleryActivity.this.setCurrentAlbum(folder);
                            break;
                        }
                    }
                    if (GalleryActivity.this.currentAlbum == null && !GalleryActivity.this.albums.isEmpty()) {
                        GalleryActivity.this.setCurrentAlbum(GalleryActivity.this.albums.get(0));
                    }
                    return;
                }
            }
        };
    }

    public Folder getCurrentAlbum() {
        return currentAlbum;
    }

    public ArrayList<Folder> getAlbums() {
        return albums;
    }

    /**
     * Flags each page for reload before asking it to refresh, then updates the title and closes
     * the folder popup. Page 1 is touched only when it exists.
     */
    private void setCurrentAlbum(Folder album) {
        this.currentAlbum = album;
        pages.get(0).setNeedReload(true);
        if (showVideo) {
            pages.get(1).setNeedReload(true);
            pages.get(1).refreshIfAdded();
        }
        pages.get(0).refreshIfAdded();
        titleText.setText(this.currentAlbum.getName());
        if (folderPopup != null) {
            folderPopup.dismiss();
        }
    }

    private void setArrowUp(boolean up) {
        if (up) {
            arrowImage.setImageResource(R.drawable.gallery_icon_up);
        } else {
            arrowImage.setImageResource(R.drawable.gallery_icon_down);
        }
    }

    /**
     * Asks for storage access only when PermissionUtils says it is needed; the answer arrives in
     * onRequestPermissionsResult under request code 4008.
     */
    public void requestStoragePermission() {
        if (PermissionUtils.shouldRequest("android.permission.WRITE_EXTERNAL_STORAGE")) {
            Analytics.logEvent("permission_gallery", "storage_dlg_show", String.valueOf(true));
            permissionDenied = !PermissionUtils.requestPermission(this, 4008,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    /**
     * A storage grant reloads the folders. A denial, or empty result arrays from a cancelled
     * request, closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index = 0;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4008) {
            boolean granted = false;
            // Any granted WRITE_EXTERNAL_STORAGE entry counts as a grant, whatever the other
            // entries say.
            for (; index < permissions.length; index++) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED
                        && permissions[index].equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    granted = true;
                }
            }
            Analytics.logEvent("permission_gallery", "storage_dlg_click", String.valueOf(granted));
            if (granted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createFolderLoadTask().executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR,
                                new String[]{getMediaFilter()});
                    }
                });
            } else {
                finish();
            }
        }
    }

    /**
     * Links one strip cell to its selected bean, to the grid item whose selected count it raised,
     * and to the page that item came from.
     */
    class SelectItem {
        BitmapBean bitmapBean;
        ThumbnailBean thumbnailBean;
        int pageIndex;

        public SelectItem(BitmapBean bitmapBean, ThumbnailBean thumbnailBean, int pageIndex) {
            this.bitmapBean = bitmapBean;
            this.thumbnailBean = thumbnailBean;
            this.pageIndex = pageIndex;
        }
    }

    /**
     * Moves the tab indicator with the pager. lineLayout.scrollTo with a negative x shifts the
     * line right by half a screen per page, so page 0 rests at 0 and page 1 at minus half the
     * screen width.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * These initialisers run when initViews creates the listener, before tabIndex is read from
         * the intent, so they always start from tab 0: currentPage 0, forward true and lastOffset
         * 0.
         */
        int currentPage = tabIndex;
        boolean dragging = false;
        boolean forward = tabIndex == 0;
        int lastOffset = !forward ? ImageBeanUtil.screenWidth : 0;

        @Override
        public void onPageSelected(int position) {
            // A position equal to tabIndex was already handled by switchTab, so only swipes reach
            // onPageChanged.
            if (position != tabIndex) {
                currentPage = position;
                onPageChanged(currentPage);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.e("pager", position + "..." + positionOffset + "..." + positionOffsetPixels);
            // While dragging, a growing offset means moving toward the next page and a shrinking
            // one means moving back. The lastOffset of -1 that resetIndicator sets skips the first
            // callback after a reset.
            if (dragging && lastOffset != -1) {
                if (lastOffset > positionOffsetPixels) {
                    forward = false;
                } else if (lastOffset < positionOffsetPixels) {
                    forward = true;
                }
            }
            // The line moves by half the pixel offset. On a 1080 px screen, half a swipe from page
            // 0 (offset 540) scrolls to -270, and a full swipe reaches -540, which is page 1's
            // rest position.
            if (lastOffset != -1 && positionOffsetPixels != 0) {
                if (currentPage == 0) {
                    lineLayout.scrollTo(-positionOffsetPixels / 2, 0);
                } else if (currentPage == 1) {
                    if (forward) {
                        if (position == 0) {
                            lineLayout.scrollTo(-positionOffsetPixels / 2, 0);
                        } else if (position == 1) {
                            lineLayout.scrollTo(-ImageBeanUtil.screenWidth / 2 - positionOffsetPixels / 2, 0);
                        }
                    } else if (position == 0) {
                        lineLayout.scrollTo(-positionOffsetPixels / 2, 0);
                    } else if (position == 1) {
                        lineLayout.scrollTo(-ImageBeanUtil.screenWidth / 2 - positionOffsetPixels / 2, 0);
                    }
                } else if (currentPage == 2) {
                    lineLayout.scrollTo(-ImageBeanUtil.screenWidth / 2 - positionOffsetPixels / 2, 0);
                }
            }
            lastOffset = positionOffsetPixels;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            dragging = state == ViewPager.SCROLL_STATE_DRAGGING;
            // When the pager settles, the line snaps to the rest position of tabIndex.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                resetIndicator(tabIndex);
            }
        }

        /**
         * Indexes other than 0 and 1 leave the indicator untouched.
         */
        public void resetIndicator(int index) {
            if (index == 0) {
                currentPage = 0;
                lineLayout.scrollTo(0, 0);
                lastOffset = -1;
            } else if (index == 1) {
                currentPage = 1;
                lineLayout.scrollTo(-ImageBeanUtil.screenWidth / 2, 0);
                lastOffset = -1;
            }
        }
    }
}
