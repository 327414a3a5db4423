/*
 * Shows a finished picture or video from the Uri passed in the intent, with a horizontal row of
 * share targets, an ad at the bottom and, for one entry mode, a button that converts a video to
 * GIF. onCreate builds the views and the shared BitmapBean first, then starts the ad load and the
 * optional rate effect. Taps in the row and in the "more" bottom sheet follow the same route:
 * check the package is installed, share through Instagram's or the generic path, then count the
 * share and log analytics. Ad state (loader, cache key, view in the layout tag) and the progress
 * dialog live in fields released in onDestroy.
 */
package com.melbera.camera.ui.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.b1.b2.b3.ui.view.AdView;
import com.ox.av.gif.VideoToGifConverter;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.ad.AdConfig;
import com.melbera.camera.ad.AdConfigManager;
import com.melbera.camera.ad.AdLoader;
import com.melbera.camera.app.AppApplication;
import com.melbera.camera.app.ListScrollLoader;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.sharing.ShareHelper;
import com.melbera.camera.sharing.ShareUriUtils;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.EffectFactory;
import com.melbera.camera.ui.entrance.EntranceActivity;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.entrance.view.EntranceAdView;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.media.MediaFileUtils;
import com.melbera.camera.util.ShareModeUtils;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.util.ToastUtils;
import com.superpro.ads.core.AdCacheManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends XActivity {

    @Bind(R.id.share_top_rl)
    RelativeLayout mShareTopRl;

    @Bind(R.id.share_back_iv)
    ImageView mShareBackIv;
    @Bind(R.id.share_save_or_share)
    TextView mShareSaveOrShare;

    @Bind(R.id.share_picture_iv)
    ImageView mSharePicIv;

    @Bind(R.id.share_save_tv)
    TextView mShareSaveTv;
    @Bind(R.id.share_contitue_tv)
    TextView mShareConTv;
    @Bind(R.id.share_for_picture_tv)
    TextView mSharePicTv;
    @Bind(R.id.share_rv)
    RecyclerView mShareRv;

    @Bind(R.id.ad_content)
    RelativeLayout mAdLayout;
    @Bind(R.id.share_convert_to_gif_tv)
    TextView mShareTransVideoToGif;

    private Bitmap previewBitmap;
    /**
     * Entry mode from the intent, defaulting to 1; only the value 4 changes behaviour (bean mode
     * and GIF button).
     */
    private int fromWhere;
    private ShareAdapter2 bottomAdapter;
    private RecyclerView bottomRecyclerView;
    private BottomSheetDialog bottomSheetDialog;
    private ShareAdapter2 horizontalAdapter;
    private Uri shareUri;
    /**
     * Cache key of the ad currently shown; removed from AdCacheManager before a new ad replaces it
     * and again in onDestroy.
     */
    private String adPlacementId;
    private boolean showNavigationBar;
    /**
     * Set only after the GIF has been inserted into the media store; afterwards taps on the GIF
     * button just show the saved toast.
     */
    private boolean gifConverted;
    private boolean gifPending = false;
    /**
     * Guards against stacking a second bottom sheet; set when one opens and reset by its dismiss
     * listener.
     */
    private boolean bottomSheetShowing = false;
    private String templateName;
    private boolean fromTemplate;
    private AdLoader adLoader;
    private ProgressDialog progressDialog;
    private BitmapBean shareBean;
    /**
     * Reused backing list for the bottom sheet adapter, cleared each time the sheet is rebuilt.
     */
    private List<ListItem> bottomItems = new ArrayList<>();

    /**
     * initViews must come before loadAd: the ad callback writes into mAdLayout and reads
     * showNavigationBar, both set up there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
        loadAd();
        showRateEffect();
    }

    /**
     * Reads the optional bundle put in by start or startWithTemplate; when no handler comes back,
     * nothing is shown.
     */
    private void showRateEffect() {
        Bundle data = getIntent().getBundleExtra("INTENT_RATE_EFFECT_BUNDLE");
        EffectFactory.RateEffectHandler handler = EffectFactory.createRateEffectHandler(data, true);
        if (handler != null) {
            handler.show(this);
        }
    }

    /**
     * The GIF button becomes visible only for fromWhere 4; for every other mode it keeps the
     * visibility the layout gives it.
     */
    private void setupGifEntry() {
        if (fromWhere == 4) {
            mShareTransVideoToGif.setVisibility(View.VISIBLE);
            Analytics.logEvent("template_share", "gifshow", "gifshow");
        }
    }

    /**
     * Picks one of two layouts by navigation bar, binds views, reads the intent extras, then
     * builds the bean and the share row.
     */
    private void initViews(Bundle savedInstanceState) {

        showNavigationBar = hasNavigationBar(this);
        if (showNavigationBar) {
            setContentView(R.layout.activity_share_navigation_bar);
        } else {
            setContentView(R.layout.activity_share);
        }
        // Must follow setContentView, since binding looks up views in the layout just set.
        ButterKnife.bind(this);
        mShareTopRl.setBackgroundResource(R.drawable.store_top_panel_bg);
        mShareSaveOrShare.setTextColor(getResources().getColor(R.color.title_color));
        TextViewUtils.applyBoldFont(mShareSaveOrShare);
        TextViewUtils.applyTypeface(mShareSaveTv);
        TextViewUtils.applyTypeface(mShareConTv);
        TextViewUtils.applyTypeface(mSharePicTv);
        AppApplication.getInstance().init();
        Intent intent = getIntent();
        // The shareUri extra is required: initShareBean and the image load below both dereference
        // it.
        shareUri = intent.getParcelableExtra("shareUri");
        fromWhere = intent.getIntExtra("fromWhere", 1);
        fromTemplate = intent.getBooleanExtra("is_from_template", false);
        // The template name is read only when the template flag is set; otherwise templateName
        // stays null.
        if (fromTemplate) {
            templateName = intent.getStringExtra("template_name");
        }
        // Must run before the image load and setupHorizontalList, which both read shareBean.
        initShareBean();
        ImageLoader.display(this, shareBean.uri.toString(), R.drawable.default_image, mSharePicIv);
        setupHorizontalList();
        onPostInit();
    }

    private void onPostInit() {
    }

    /**
     * Fills shareBean from the intent: uri as given, a file path, and a mode derived from
     * fromWhere.
     */
    private void initShareBean() {
        shareBean = new BitmapBean();
        shareBean.uri = shareUri;
        if (getIntent().getStringExtra("path") != null
                && !getIntent().getStringExtra("path").equals("")) {
            shareBean.path = getIntent().getStringExtra("path");
        } else {
            shareBean.path = shareUri.getPath();
        }
        // The mode mirrors fromWhere: 4 stays 4, any other value (including the default 1) becomes
        // 3; ShareModeUtils later classifies this value as video, photo or GIF-convertible.
        if (fromWhere == 4) {
            shareBean.mode = 4;
        } else {
            shareBean.mode = 3;
        }
    }

    /**
     * Builds the horizontal share row from ShareHelper's list, requesting type 1 for video and 2
     * otherwise, and passing true as the last flag when the mode is not photo.
     */
    private void setupHorizontalList() {
        boolean isVideo = ShareModeUtils.isVideoMode(shareBean.mode);
        boolean isPhoto = ShareModeUtils.isPhotoMode(shareBean.mode);
        horizontalAdapter = new ShareAdapter2();
        List<ListItem> items = new ArrayList<>();
        List<ShareImageItem.ItemData> shareItems = ShareHelper.getShareItems(this, isVideo ? 1 : 2, true, !isPhoto);
        // A null list leaves the row empty rather than failing.
        if (shareItems != null) {
            for (ShareImageItem.ItemData shareItem : shareItems) {
                ShareAdapter2.ShareItem item = new ShareAdapter2.ShareItem();
                item.setItemData(shareItem);
                items.add(item);
            }
        }
        horizontalAdapter.setItems(items);
        mShareRv.setAdapter(horizontalAdapter);
        // A plain LinearLayoutManager is vertical, so the orientation is switched to make the row
        // scroll sideways.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mShareRv.setLayoutManager(layoutManager);
        setupHorizontalItemClick(mShareRv, horizontalAdapter);
        setupGifEntry();
    }

    /**
     * Routes a tap on a row item by its package name: null opens the "more" sheet, "print_local"
     * goes to startPrintLocal, anything else is shared to that app.
     */
    private void setupHorizontalItemClick(RecyclerView list, final ShareAdapter2 adapter) {
        ListScrollLoader loader = new ListScrollLoader(list, adapter);
        loader.setOnItemClickListener(new ListScrollLoader.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                List<ListItem> items = adapter.getItems();
                // Position indexes the adapter's own item list, so the list must not change
                // between layout and tap.
                ListItem listItem = items.get(position);
                if (listItem instanceof ShareAdapter2.ShareItem) {
                    ShareAdapter2.ShareItem item = (ShareAdapter2.ShareItem) listItem;
                    ShareImageItem.ItemData itemData = item.getItemData();
                    String pkg = itemData.getPackageName();
                    boolean video = ShareModeUtils.isVideoMode(shareBean.mode);
                    if (pkg == null) {
                        // The flag stays true until the sheet is dismissed, so repeated taps open
                        // only one sheet.
                        if (!bottomSheetShowing) {
                            bottomSheetShowing = true;
                            showBottomSheet();
                        }
                    } else if (pkg.equals("print_local")) {
                        startPrintLocal();
                    } else {
                        // An app that is not installed gets the same not_install toast as a share
                        // that returned false.
                        if (ShareHelper.isAppInstalled(getApplication(), pkg)) {
                            boolean shareResult;
                            // Instagram gets the bare Uri for images, but for video it first gets
                            // a provider Uri from ShareUriUtils.
                            if ("com.instagram.android".equals(itemData.getPackageName())) {
                                if (video) {
                                    shareResult = ShareHelper.shareToInstagram(ShareActivity.this, itemData.getPackageName(), itemData.getClassName(), ShareUriUtils.toProviderUri(shareBean.uri), ShareModeUtils.isVideoMode(shareBean.mode));
                                } else {
                                    shareResult = ShareHelper.shareToInstagram(ShareActivity.this, itemData.getPackageName(), itemData.getClassName(), shareBean.uri, ShareModeUtils.isVideoMode(shareBean.mode));
                                }
                            } else {
                                // Other apps receive the whole bean (uri, path, mode); video
                                // shares are additionally recorded with ControllerManager.
                                shareResult = ShareHelper.shareToApp(AppApplication.getInstance(), itemData.getPackageName(), itemData.getClassName(), shareBean);
                                if (video) {
                                    ControllerManager.getInstance().recordShare(itemData.getPackageName(), itemData.getClassName());
                                }
                            }
                            if (shareResult) {
                                Analytics.logEvent("preview_share_channel_" + itemData.getId());
                                // Adds one to the stored per-day count of shares, e.g. 2 becomes
                                // 3, before logging where the content came from.
                                int operateCntPerDay = AppPrefs.getOperateAppCntPerDay();
                                operateCntPerDay += 1;
                                AppPrefs.setOperateAppCntPerDay(operateCntPerDay);
                                if (fromTemplate) {
                                    Analytics.logEvent("template_share", "share_from_where", "FROM_TEMPLATE");
                                    Analytics.logEvent("template_share", "share_template_name", templateName);
                                } else {
                                    Analytics.logEvent("template_share", "share_from_where", "FROM_COLLAGE");
                                }
                                Analytics.logEvent("template_share", "share_app_name", pkg);
                            } else {
                                Toast.makeText(AppApplication.getInstance(), R.string.not_install, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(AppApplication.getInstance(), R.string.not_install, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen returns to the foreground, such as after coming back from a
        // share target app.
        ShareUriUtils.cleanup();
    }

    /**
     * Acts only when the bean exists, is marked convertible and is in video mode; otherwise a tap
     * on "print_local" does nothing.
     */
    private void startPrintLocal() {
        if (shareBean != null) {
            boolean withFileSource = shareBean.convertible;
            final boolean videoMode = ShareModeUtils.isVideoMode(shareBean.mode);
            if (withFileSource && videoMode) {
                new Thread() {
                    public void run() {
                        super.run();
                    }
                }.start();
            }
        }

    }


    /**
     * Builds a fresh dialog, adapter and grid each time, so the sheet always reflects the current
     * "more" list for the bean's mode.
     */
    private void showBottomSheet() {
        bottomSheetDialog = new BottomSheetDialog(this);
        View bottomSheet = getLayoutInflater().inflate(R.layout.dialog_share_img_bottom, null, false);
        bottomRecyclerView = (RecyclerView) bottomSheet.findViewById(R.id.rv_share);
        bottomAdapter = new ShareAdapter2();
        // Clearing first keeps repeated openings from piling duplicate items into the shared list.
        bottomItems.clear();
        List<ShareImageItem.ItemData> shareItems = ShareHelper.getMoreShareItems(ShareActivity.this, ShareModeUtils.isVideoMode(shareBean.mode));
        if (shareItems != null) {
            for (ShareImageItem.ItemData shareItem : shareItems) {
                ShareAdapter2.ShareItem item = new ShareAdapter2.ShareItem();
                item.setItemData(shareItem);
                bottomItems.add(item);
            }
        }
        bottomAdapter.setItems(bottomItems);
        bottomRecyclerView.setAdapter(bottomAdapter);
        // Four columns per row in the sheet.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        bottomRecyclerView.setLayoutManager(gridLayoutManager);
        setupBottomList(bottomRecyclerView, bottomAdapter);
        bottomSheetDialog.setContentView(bottomSheet);
        // design_bottom_sheet is the container view BottomSheetDialog wraps around its content;
        // its peek height is set to 375dp.
        BottomSheetBehavior.from(bottomSheetDialog.getWindow().findViewById(R.id.design_bottom_sheet)).setPeekHeight(DensityUtils.dp2px(ShareActivity.this, 375));
        bottomSheetDialog.show();
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bottomSheetShowing = false;
            }
        });
    }

    /**
     * Same share route as the horizontal row, without the null-package case that opens the sheet.
     */
    private void setupBottomList(RecyclerView list, final ShareAdapter2 adapter) {
        ListScrollLoader loader = new ListScrollLoader(list, adapter);
        loader.setOnItemClickListener(new ListScrollLoader.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                List<ListItem> items = adapter.getItems();
                ListItem listItem = items.get(position);
                if (listItem instanceof ShareAdapter2.ShareItem) {
                    ShareAdapter2.ShareItem item = (ShareAdapter2.ShareItem) listItem;
                    ShareImageItem.ItemData itemData = item.getItemData();
                    String pkg = itemData.getPackageName();
                    boolean video = ShareModeUtils.isVideoMode(shareBean.mode);
                    // Called directly on the package name, so every item from getMoreShareItems
                    // must carry a non-null package.
                    if (pkg.equals("print_local")) {
                        startPrintLocal();
                    } else {
                        if (ShareHelper.isAppInstalled(getApplication(), pkg)) {
                            boolean shareResult;
                            if ("com.instagram.android".equals(itemData.getPackageName())) {
                                if (video) {
                                    shareResult = ShareHelper.shareToInstagram(ShareActivity.this, itemData.getPackageName(), itemData.getClassName(), ShareUriUtils.toProviderUri(shareBean.uri), ShareModeUtils.isVideoMode(shareBean.mode));
                                } else {
                                    shareResult = ShareHelper.shareToInstagram(ShareActivity.this, itemData.getPackageName(), itemData.getClassName(), shareBean.uri, ShareModeUtils.isVideoMode(shareBean.mode));
                                }
                            } else {
                                shareResult = ShareHelper.shareToApp(AppApplication.getInstance(), itemData.getPackageName(), itemData.getClassName(), shareBean);
                                if (video) {
                                    ControllerManager.getInstance().recordShare(itemData.getPackageName(), itemData.getClassName());
                                }
                            }
                            if (shareResult) {
                                Analytics.logEvent("preview_share_channel_" + itemData.getId());
                                int operateCntPerDay = AppPrefs.getOperateAppCntPerDay();
                                operateCntPerDay += 1;
                                AppPrefs.setOperateAppCntPerDay(operateCntPerDay);
                                if (fromTemplate) {
                                    Analytics.logEvent("template_share", "share_from_where", "FROM_TEMPLATE");
                                    Analytics.logEvent("template_share", "share_template_name", templateName);
                                } else {
                                    Analytics.logEvent("template_share", "share_from_where", "FROM_COLLAGE");
                                }
                                Analytics.logEvent("template_share", "share_app_name", pkg);
                            } else {
                                Toast.makeText(AppApplication.getInstance(), R.string.not_install, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(AppApplication.getInstance(), R.string.not_install, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

    }


    /**
     * Releases the ad loader and drops its listener, removes the cached ad entry, destroys the ad
     * view and unbinds views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adLoader != null) {
            adLoader.release();
            adLoader.setListener(null);
            // With adLoader null, an ad arriving late takes the "page_no_showing" report path in
            // the listener.
            adLoader = null;
        }
        if (!TextUtils.isEmpty(adPlacementId)) {
            AdCacheManager.getInstance().remove(adPlacementId);
        }
        // The tag holds the ad view stored by the load callback; it is destroyed only when it is
        // an AdView.
        Object adView = mAdLayout.getTag();
        if (adView != null && adView instanceof AdView) {
            ((AdView) adView).destroy();
            mAdLayout.removeAllViews();
        }
        // Unbinding nulls mAdLayout, which the ad callback checks before touching the layout.
        ButterKnife.unbind(this);
        releasePreviewBitmap();
    }


    /**
     * Recycles only a bitmap that is present and not yet recycled, and always clears the
     * reference.
     */
    private void releasePreviewBitmap() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
    }


    /**
     * Logs whether the user came from a template or a collage, then closes the screen.
     */
    @OnClick(R.id.share_back_iv)
    void onClickBack() {
        if (!fromTemplate) {
            Analytics.logEvent("template_share", "back", "FROM_COLLAGE");
        } else {
            Analytics.logEvent("template_share", "back", "FROM_TEMPLATE");
        }

        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }


    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked above an existing EntranceActivity,
     * this one included, and brings it forward.
     */
    @OnClick(R.id.share_contitue_tv)
    void onClickContinue() {
        Intent intent = new Intent(this, EntranceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Acts only while the button is visible; the gifclick event is logged on every such tap,
     * whatever the outcome.
     */
    @OnClick(R.id.share_convert_to_gif_tv)
    void onClickTransVideoToGif() {
        if (mShareTransVideoToGif.getVisibility() == View.VISIBLE) {
            // Once the GIF is in the media store (gifConverted), later taps only show the saved toast.
            if (!gifConverted) {
                // Conversion needs a GIF-convertible mode, a path that is a video file and the
                // bean's convertible flag; if any is missing the tap does nothing beyond logging.
                if (ShareModeUtils.isGifConvertibleMode(shareBean.mode) && MediaFileUtils.isVideoFile(shareBean.path)
                        && shareBean.convertible) {
                    try {
                        // The converter reads the video at shareBean.path and writes into a new
                        // media file created here.
                        VideoToGifConverter convertGif = new VideoToGifConverter(new File(shareBean.path),
                                MediaFileUtils.createMediaFile(this, 4, false), new VideoToGifConverter.ConvertListener() {

                            @Override
                            public void onProgress(final float progress) {
                                // Progress arrives off the UI thread and is posted back; the
                                // dialog has max 100, so a fraction is turned into a rounded
                                // percent, e.g. 0.456 gives (int)(45.6 + 0.5) = 46.
                                ShareActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            progressDialog.setProgress((int) (progress * 100 + 0.5f));
                                        }
                                    }
                                });
                            }

                            // The failed output file is deleted, the dialog closed and a
                            // save-failed toast shown.
                            @Override
                            public void onFailed(final File file) {
                                file.delete();
                                ShareActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (file != null) {
                                            file.delete();
                                        }
                                        dismissProgress();
                                        Toast.makeText(ShareActivity.this, R.string.video_edit_save_failed, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(final File outputFile) {
                                // inJustDecodeBounds fills outWidth, outHeight and outMimeType
                                // without allocating pixels; these values feed the media file and
                                // the store insert.
                                final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                                decodeOptions.inSampleSize = 1;
                                decodeOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(outputFile.getAbsolutePath(), decodeOptions);
                                // File creation and the media insert run on a separate thread.
                                // Only the dismiss, the toast and the converted mark go back to
                                // the UI thread; a failed insert says so and a later tap converts
                                // again.
                                new Thread() {
                                    public void run() {
                                        super.run();
                                        final File gifFile = MediaFileUtils.createMediaFile(ShareActivity.this, outputFile, decodeOptions.outMimeType);
                                        // The insert receives the GIF's name, MIME type, current
                                        // time, byte size and decoded dimensions; a null Uri means
                                        // it failed.
                                        final Uri uri = MediaFileUtils.insertImage(ShareActivity.this, gifFile.getName(), decodeOptions.outMimeType, System.currentTimeMillis(), null, 0,
                                                (int) gifFile.length(), gifFile.getAbsolutePath(), decodeOptions.outWidth, decodeOptions.outHeight);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgress();
                                                if (uri != null) {
                                                    gifConverted = true;
                                                    Toast.makeText(ShareActivity.this, getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(ShareActivity.this, R.string.video_edit_save_failed, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                }.start();
                            }
                        });
                        // Shown before start so progress callbacks find a dialog: max 100, not
                        // cancelable, with the count shown.
                        showProgress(getString(R.string.more_menu_convert_to_gif), 100, false, true);
                        convertGif.start();
                    } catch (Exception e) {
                        // Covers failures while creating the temp file, constructing the converter
                        // or starting it; a dialog already shown is closed.
                        dismissProgress();
                        Toast.makeText(this, R.string.video_edit_open_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // After a successful conversion, further taps only repeat the saved message.
                ToastUtils.showMessage(getResources().getString(R.string.share_save_gif_success));
            }
            Analytics.logEvent("template_share", "gifclick", "gifclick");
        }
    }

    /**
     * No path or template extras are set, so initShareBean falls back to the Uri path and
     * fromTemplate stays false.
     */
    public static void start(Context context, Uri shareUri, int fromWhere, Bundle rateEffectBundle) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("fromWhere", fromWhere);
        intent.putExtra("shareUri", shareUri);
        if (rateEffectBundle != null) {
            intent.putExtra("INTENT_RATE_EFFECT_BUNDLE", rateEffectBundle);
        }
        context.startActivity(intent);
    }

    public static void startWithTemplate(Context context, Uri shareUri, int fromWhere, String path, Bundle rateEffectBundle, boolean isFromTemplate, String templateName) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("fromWhere", fromWhere);
        intent.putExtra("shareUri", shareUri);
        intent.putExtra("path", path);
        intent.putExtra("is_from_template", isFromTemplate);
        // The template name is put only when the flag is set and the name is non-empty; otherwise
        // the activity reads templateName as null.
        if (isFromTemplate && templateName != null && !templateName.equals("")) {
            intent.putExtra("template_name", templateName);
        }
        if (rateEffectBundle != null) {
            intent.putExtra("INTENT_RATE_EFFECT_BUNDLE", rateEffectBundle);
        }
        context.startActivity(intent);
    }

    /**
     * Starts with the placeholder ad id and touch type 1, replaced by the configured values when a
     * config is present.
     */
    private void loadAd() {
        String adId = "YOUR_AD_UNIT_ID";
        int adTouchType = 1;
        AdConfig.Protocol configItem = AdConfigManager.getInstance().getConfig(-1);
        if (configItem != null) {
            adId = configItem.getAdId("YOUR_AD_UNIT_ID");
            adTouchType = configItem.getTouchType();
        }
        // The loader and its listener are created once; later calls reuse them and only trigger
        // another load.
        if (adLoader == null) {
            adLoader = AdLoader.create("share", adId, -1);

            final int finalAdTouchType = adTouchType;
            AdLoader.AdListener adListener = new AdLoader.AdListener() {
                @Override
                public void onAdLoaded(String adId) {

                    if (adLoader == null) {
                        AdLoader.reportNotShown("share", "page_no_showing");
                    }

                    // the page may already be gone when the ad arrives; skip showing it then
                    if (mAdLayout != null) {
                        // The previous ad's cache entry is dropped first, so the page keeps at
                        // most one cached ad at a time.
                        if (!TextUtils.isEmpty(adPlacementId)) {
                            AdCacheManager.getInstance().remove(adPlacementId);
                        }
                        // A hot-cache key is preferred; otherwise the plain cache key is used, and
                        // an empty key reports "no_valid_ad" and shows nothing.
                        boolean ready = adLoader.hasHotCache();
                        if (!ready) {
                            adPlacementId = adLoader.getCacheKey();
                            if (TextUtils.isEmpty(adPlacementId)) {
                                adLoader.reportNotShown("no_valid_ad");
                                return;
                            }
                        } else {
                            adPlacementId = adLoader.getHotCacheKey();
                        }

                        AdItemBean adItemBean = new AdItemBean(adPlacementId);
                        adItemBean.setNeedLimitAdHeight(true);
                        adItemBean.setAdTouchType(finalAdTouchType);
                        EntranceAdView adView = EntranceAdView.create((ViewGroup) null);


                        // The top margin is 16dp without a navigation bar and 7dp with one,
                        // matching the two layouts.
                        int topM = !showNavigationBar ? DensityUtils.dp2px(16) : DensityUtils.dp2px(7);
                        adView.setLayout(DensityUtils.dp2px(10), -1, -1, topM);
                        adView.setOffset(DensityUtils.dp2px(10), DensityUtils.dp2px(10), 0, 0);
                        // The no-ad button is fixed at 24x24dp with a 10dp right margin.
                        RelativeLayout.LayoutParams noAdLayoutParams = adView.getNoAdLayoutParams();
                        noAdLayoutParams.height = DensityUtils.dp2px(24);
                        noAdLayoutParams.width = DensityUtils.dp2px(24);
                        noAdLayoutParams.rightMargin = DensityUtils.dp2px(10);

                        TextView textView = adView.getTitleName();
                        if (textView != null) {
                            // 14sp is converted to pixels and applied as a pixel size.
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.sp2px(14));
                        }
                        adView.setAdLayoutId(R.layout.ad_stare_view);
                        adView.bind(adItemBean);
                        // Any earlier ad view is replaced, and the new one is stored in the tag
                        // for onDestroy to destroy.
                        mAdLayout.removeAllViews();
                        mAdLayout.addView(adView);
                        mAdLayout.setTag(adView);
                    } else {
                        AdLoader.reportNotShown("share", "page_no_showing");
                    }
                }


                @Override
                public void onAdFailed(String error) {

                }

                @Override
                public void onAdClicked(String adId) {

                }

                @Override
                public void onAdClosed(String adId) {
                }
            };

            adLoader.setListener(adListener);
        }
        adLoader.load();
    }

    /**
     * Starts from the framework's config_showNavigationBar bool (false when that resource id is
     * 0), then lets the qemu.hw.mainkeys system property override it.
     */
    public boolean hasNavigationBar(Context context) {
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNav = false;
        if (id > 0) {
            hasNav = rs.getBoolean(id);
        }

        try {
            // SystemProperties is not public API, so it is reached by reflection.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // "1" clears the result and "0" sets it; any other value, e.g. an empty string, keeps
            // the resource value.
            if ("1".equals(navBarOverride)) {
                hasNav = false;
            } else if ("0".equals(navBarOverride)) {
                hasNav = true;
            }
        } catch (Exception ignored) {
            // Any reflection failure gives false, even when the resource said true.
            hasNav = false;
        }
        return hasNav;
    }


    /**
     * Dismisses only a dialog that is showing while the activity is not finishing; any Throwable
     * from dismiss is swallowed.
     */
    private void dismissProgress() {
        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                if (!isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The dialog is created once and reused; it is dismissed before being reconfigured and shown
     * again with progress 0.
     */
    private void showProgress(String title, int maxValue, boolean cancelable, boolean showNumber) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        dismissProgress();
        // With showNumber the count reads like 46/100; null hides it.
        progressDialog.setProgressNumberFormat(showNumber ? "%1d/%2d" : null);
        progressDialog.setCancelable(cancelable);
        progressDialog.setTitle(title);
        progressDialog.setMax(maxValue);
        progressDialog.show();
        progressDialog.setProgress(0);
    }

}
