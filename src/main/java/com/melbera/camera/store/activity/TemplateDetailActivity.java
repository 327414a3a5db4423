/*
 * Shows one store template's detail page and its action button. The page shows a preview (a gif, a
 * looping video or a still image), the name, an author link, the story and a banner ad. The button
 * applies an installed template, downloads it directly, opens its store listing, or holds the
 * download behind a reward video. The StoreOnlineBean from the intent drives everything:
 * initFromIntent binds the views, resolves the button state, then requests the banner and reward
 * ads, and runs again on onNewIntent. Progress arrives through a weakly held
 * PackageDownloadListener, and package changes arrive through EventBus only while the page is
 * resumed. The adRequired flag, cleared after a reward, decides whether startStoreDownload shows
 * the download dialog.
 */
package com.melbera.camera.store.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.b1.b2.b3.ui.view.BaseNativeAdView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;
import com.ox.component.utils.DebugUtils;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.ad.AdButtonBackground;
import com.melbera.camera.ad.AdConfigManager;
import com.melbera.camera.ad.AdController;
import com.melbera.camera.ad.AdLoader;
import com.melbera.camera.ad.AdConfig;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.cache.CachePaths;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.event.DownloadFinishEvent;
import com.melbera.camera.event.OverlayPermissionEvent;
import com.melbera.camera.event.PackageStateEvent;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.download.DownloadCallback;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.link.AuthorLinkOpener;
import com.melbera.camera.store.module.PackageReceiver;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.store.adflow.StoreDownloader;
import com.melbera.camera.store.view.DownloadDialogFragment;
import com.melbera.camera.ui.EffectFactory;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.umeng.TemplateStats;
import com.melbera.camera.util.BezierInterpolator;
import com.melbera.camera.util.PermissionUtils;
import com.melbera.camera.util.PluginVersionChecker;
import com.melbera.camera.util.UrlUtils;
import com.melbera.camera.download.VideoDownloadManager;
import com.melbera.camera.download.VideoDownloadTask;
import com.melbera.camera.widget.ChangeableRectButton;
import com.melbera.camera.widget.CircleFillProgressView;
import com.melbera.camera.widget.ScaleManager;
import com.melbera.camera.widget.TextureVideoView;
import com.superpro.sdk.SdkEnvironment;
import com.superpro.ads.core.AdCacheManager;
import com.allinone.ads.Ad.IconNativeAd;
import com.superpro.common.task.DelayedTask;
import com.superpro.ads.util.BrowserUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import me.xiaopan.sketch.SketchImageView;
import me.xiaopan.sketch.drawable.ImageAttrs;
import me.xiaopan.sketch.request.CancelCause;
import me.xiaopan.sketch.request.DisplayListener;
import me.xiaopan.sketch.request.ErrorCause;
import me.xiaopan.sketch.request.ImageFrom;
import me.xiaopan.sketch.util.SketchUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TemplateDetailActivity extends XActivity implements View.OnClickListener, AdRewardManager.RewardListener {

    private SketchImageView previewImage;
    private View contentLayout;
    private ScrollView scrollView;
    private TextView nameView;
    private ImageView closeButton;
    private TextView authorView;
    private TextView storyView;
    private ImageView downloadIcon;
    private CircleFillProgressView progressView;
    private TextureVideoView videoView;
    private ChangeableRectButton watchAdButton;
    private RelativeLayout downloadLayout;
    /**
     * Bean from the current intent, replaced on each onNewIntent; a null value finishes the
     * activity before any view, listener or ad is set up.
     */
    private StoreOnlineBean storeBean;
    /**
     * Registered with DownloadManager in setupDownloadState and removed in onDestroy; stays null
     * when the bean has no package name.
     */
    private DownloadCallback downloadListener;
    /**
     * Holds whichever of the hide or restore animations was started last; both drive the download
     * layout's alpha and scale.
     */
    private ValueAnimator animator;
    private AdRewardManager rewardAdManager;
    /**
     * Starts true and is cleared only in setupWatchAdButton after a reward; while it is false,
     * startStoreDownload shows no download dialog.
     */
    private boolean adRequired = true;


    private int fromWhere;
    private AdController bannerHelper;
    private ViewGroup adLayout;
    private AuthorLinkOpener authorOpener;
    private int storeEntrance;
    private String statisticValue;
    private AdLoader bannerAdLoader;
    /**
     * Set once a banner ad is shown; while it holds an ad, loadBannerAd does nothing, and
     * releaseAds destroys and clears it.
     */
    private AdItemBean adItem;
    private View adView;

    /**
     * Given to the download dialog in startStoreDownload; a successful download opens the template
     * at once, provided a bean is still set.
     */
    StoreDownloader.DownloadCallback stateListener = new StoreDownloader.DownloadCallback() {

        @Override
        public void onDownloadSuccess() {
            if (storeBean != null) {
                openTemplate(storeBean);
            }
        }

        @Override
        public void onStateChanged(boolean background, boolean taskStop) {
            super.onStateChanged(background, taskStop);
        }
    };

    /**
     * Opens the detail page for a result with request code 1002. Nothing opens for a null context,
     * and for a store-listing template whose app is already installed, that app is launched
     * instead.
     */
    public static void start(Activity context, StoreOnlineBean bean, int entrance, String mainBtnEntrance, String statisticValue) {
        if (context == null) {
            return;
        }
        if (launchIfInstalled(context, bean)) {
            return;
        }
        Intent intent = new Intent(context, TemplateDetailActivity.class);
        intent.putExtra("EXTRA_STORE_ONLINE_BEAN", bean);
        intent.putExtra("extra_store_entrance", entrance);
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", mainBtnEntrance);
        intent.putExtra("statisticValue", statisticValue);
        context.startActivityForResult(intent, 1002);
    }

    /**
     * Same as start, plus banner origin and position extras; the fromWhere argument goes under the
     * same entrance key that start uses.
     */
    public static void startWithBanner(Activity context, StoreOnlineBean bean, int fromWhere, String bannerFromWhere, int bannerPosition, String mainBtnEntrance, String statisticValue){
        if (context == null) {
            return;
        }

        if(launchIfInstalled(context, bean)){
            return;
        }

        Intent intent = new Intent(context, TemplateDetailActivity.class);
        intent.putExtra("EXTRA_STORE_ONLINE_BEAN",bean);
        intent.putExtra("extra_store_entrance", fromWhere);
        intent.putExtra("bannerFromWhere", bannerFromWhere);
        intent.putExtra("bannerPosition", bannerPosition);
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", mainBtnEntrance);
        intent.putExtra("statisticValue", statisticValue);
        context.startActivityForResult(intent, 1002);
    }

    /**
     * Returns true only for a store-listing (isDownloadOnGP) bean whose package PackageReceiver
     * reports installed and which yields a launch intent. A null bean, a direct-download bean or
     * an installed app without a launch activity all return false, so the caller opens the detail
     * page.
     */
    private static boolean launchIfInstalled(Activity context, StoreOnlineBean bean) {
        boolean hasLaunched = false;
        if (bean != null && bean.isDownloadOnGP()) {
            String pkgName = bean.getPkgName();
            if (PackageReceiver.isInstalled(pkgName)) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                    hasLaunched = true;
                }
            }
        }

        return hasLaunched;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_template_details);
        // initFromIntent may call finish when the intent carries no bean, but the show event and
        // the overlay check below still run in that case.
        initFromIntent(getIntent());
        Analytics.trackTemplate("show", statisticValue);
        // Overlay permission exists from API 23. The preference flag is cleared before the
        // request, so after one request no further detail page asks again until the flag is set
        // back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isGranted = Settings.canDrawOverlays(this);
            if (!isGranted && AppPrefs.isReqFloatwindowPermission()) {
                AppPrefs.setReqFloatwindowPermission(false);
                PermissionUtils.requestOverlayPermission(this);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Dismiss a download dialog that is still showing before handling the new intent
        Fragment dialogFragment = getFragmentManager().findFragmentByTag("download_dialog");
        if (dialogFragment instanceof DownloadDialogFragment) {
            ((DownloadDialogFragment) dialogFragment).dismiss();
        }
        initFromIntent(intent);
    }

    /**
     * A null bean finishes the activity and skips both ad loads. Otherwise the views are bound,
     * the button state is resolved, and the banner and reward ads are requested in that order.
     * Views are looked up again on every call, so onNewIntent rebinds the same layout with the new
     * bean.
     */
    private void initFromIntent(Intent intent) {
        String target = "template";
        Analytics.logEvent("detail_in", "where", target);
        // -1 when the extra is absent.
        storeEntrance = intent.getIntExtra("extra_store_entrance", -1);
        fromWhere = intent.getIntExtra("bean_from", 1);
        storeBean = (StoreOnlineBean) intent.getSerializableExtra("EXTRA_STORE_ONLINE_BEAN");
        statisticValue = intent.getStringExtra("statisticValue");

        if (storeBean != null) {
            initViews();
            setupDownloadState();
        } else {
            finish();
            return;
        }

        loadBannerAd();
        loadRewardAd();
    }

    /**
     * Creates a fresh manager on each call and makes this activity its listener, so onRewarded is
     * invoked when the user earns the reward.
     */
    private void initRewardManager() {
        rewardAdManager = new AdRewardManager(this);
        rewardAdManager.setRewardListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With registration here and removal in onPause, onPackageStateChanged and
        // onDownloadFinish fire only while the page is in the foreground; events posted while it
        // is paused are not delivered to it.
        EventBus.getDefault().register(this);
        // The manager exists only when loadRewardAd decided that a reward ad is needed.
        if (rewardAdManager != null) {
            rewardAdManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
        if (rewardAdManager != null) {
            rewardAdManager.onPause();
        }
    }

    /**
     * Loads nothing when the bean's package is installed or the bean has no reward source for
     * 5. The manager is created only on the load path, so it can stay null.
     */
    private void loadRewardAd() {
        if (storeBean == null) {
            return;
        }

        if (storeBean != null) {
            //是否已安装
            boolean isInstalled = hasPackage(storeBean.getPkgName());
            //是否包含激励视频广告源
            boolean isRequestAd = AdRewardManager.isRewardRequired(storeBean, 5);
            if (isInstalled || !isRequestAd) {
                return;
            }

            initRewardManager();
            rewardAdManager.loadAd();
        }
    }

    /**
     * Decides the first button state: apply when the template is installed, a progress circle when
     * a download is already waiting or running, otherwise whatever updateButtonState picks. An
     * empty package name registers no listener and leaves the button views as the layout defines
     * them.
     */
    private void setupDownloadState() {
        String pkgName = storeBean.getPkgName();
        if (!TextUtils.isEmpty(pkgName)) {
            // The listener is registered before the state check, so progress for a download
            // already underway reaches this page.
            downloadListener = new PackageDownloadListener(pkgName, this);
            DownloadManager.getInstance().addCallback(downloadListener);
            if (hasPackage(pkgName)) {
                showApplyState();
            } else if (isDownloadInProgress()) {
                downloadLayout.setVisibility(View.GONE);
                int progress = DownloadManager.getInstance().getProgress(pkgName);
                // A download reported at 0 is drawn at 1, the same starting value that
                // onDownloadStarted uses; any other value, such as 37, stays as reported.
                progress = progress == 0 ? 1 : progress;
                progressView.setProgress(progress);
                progressView.setVisibility(View.VISIBLE);
                watchAdButton.setVisibility(View.GONE);
            } else {
                // Only direct-download beans without a reward gate are prepared ahead through
                // StoreDownloader; store-listing and reward-gated beans wait for a click or a
                // reward.
                if (!storeBean.isDownloadOnGP() && !AdRewardManager.isRewardRequired(storeBean, 5)) {
                    queueDownload();
                }
                updateButtonState();
            }
        }
    }

    private void showApplyState() {
        downloadIcon.setImageResource(R.drawable.store_icon_apply);
        downloadLayout.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        watchAdButton.setVisibility(View.GONE);
    }

    /**
     * Chooses among three states for a template that is not mid-download. A store-listing template
     * shows the apply icon when PackageReceiver reports it installed, and otherwise the watch-ad
     * button in store type. A direct template that needs a reward for 5 shows the button in
     * video-ad type, and any other direct template shows the download icon. Installation here
     * comes from PackageReceiver, not from hasPackage.
     */
    private void updateButtonState() {
        if (storeBean.isDownloadOnGP()) {
            final String pkgName = storeBean.getPkgName();
            if (PackageReceiver.isInstalled(pkgName)) {
                // package exists
                downloadIcon.setImageResource(R.drawable.store_icon_apply);
                downloadLayout.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
                watchAdButton.setVisibility(View.GONE);
            } else {
                watchAdButton.setGooglePlayType();
                watchAdButton.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            }
        } else {
            boolean ron = AdRewardManager.isRewardRequired(storeBean, 5);
            if (ron) {
                // isDownloadOnGP is always false in this branch, because the store-listing case
                // was handled above.
                watchAdButton.setVideoADType(storeBean.isDownloadOnGP());
                watchAdButton.setVisibility(View.VISIBLE);

                downloadLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            } else {
                downloadIcon.setImageResource(R.drawable.store_icon_download);
                downloadLayout.setVisibility(View.VISIBLE);

                progressView.setVisibility(View.GONE);
                watchAdButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after a reward is earned. Clearing adRequired first makes the later startStoreDownload
     * call skip the dialog. A store-listing bean opens its listing at once and keeps the button in
     * store type. A direct bean disables the button so it cannot be tapped during the hide
     * animation, and starts the download when that animation ends.
     */
    private void setupWatchAdButton() {
        adRequired = false;

        if (storeBean.isDownloadOnGP()) {
            // The template's package name is put into the listing address before it is opened.
            String url = "https://play.google.com/store/apps/details?id=PACKAGE_NAME_REPLACEMENT&referrer=utm_source%3DPhotoEditor%26utm_medium%3Dicon%26utm_campaign%3DDialog";
            BrowserUtils.openUrl(AppContext.getContext(), url.replace("PACKAGE_NAME_REPLACEMENT", storeBean.getPkgName()));
            reportDownload();
            watchAdButton.setGooglePlayType();
            watchAdButton.setVisibility(View.VISIBLE);

            downloadLayout.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        } else {
            watchAdButton.setEnabled(false);
            watchAdButton.playHideAnimation(new ChangeableRectButton.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    watchAdButton.setVisibility(View.GONE);
                    // Passing true makes onDownloadStarted show the progress circle at once
                    // instead of animating the download layout away, since that layout is not
                    // visible here.
                    onDownloadStarted(true);
                }
            });
        }

    }

    private void initViews() {
        downloadLayout = (RelativeLayout) findViewById(R.id.iv_category_download);
        downloadLayout.setOnClickListener(this);
        progressView = (CircleFillProgressView) findViewById(R.id.progress_view);
        downloadIcon = (ImageView) findViewById(R.id.iv_download);
        contentLayout = findViewById(R.id.content_layout);
        scrollView = (ScrollView) findViewById(R.id.scrollview);
        closeButton = (ImageView) findViewById(R.id.sticker_details_close);
        watchAdButton = (ChangeableRectButton) findViewById(R.id.btn_watch_ad);
        previewImage = (SketchImageView) findViewById(R.id.sticker_details_pager);
        videoView = (TextureVideoView) findViewById(R.id.textureVideoView);
        // Looping and scale type are set before initPlayer, which runs even when the preview turns
        // out to be a gif or a still image.
        videoView.setPlayLooping(true);
        videoView.setScaleType(ScaleManager.ScaleType.CENTER);
        videoView.initPlayer();

        adLayout = (ViewGroup) findViewById(R.id.ad_layout);

        View previewContainer = findViewById(R.id.preview_container);
        ViewGroup.LayoutParams lParam = previewContainer.getLayoutParams();
        // The cast requires the preview container's parent to be a LinearLayout; any other parent
        // throws ClassCastException here.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lParam;

        // Height is DESIGN_WIDTH scaled by 434/360, capped at screen height minus 200dp. For
        // example, DESIGN_WIDTH 720 gives 868px, but a 1000px screen at density 2 caps it at
        // 600px.
        int max = DensityUtils.getScreenHeight() - DensityUtils.dp2px(200.0F);
        layoutParams.height = Math.min(ImageBeanUtil.DESIGN_WIDTH * 434 / 360, max);
        layoutParams.width = ImageBeanUtil.DESIGN_WIDTH;
        previewContainer.setLayoutParams(layoutParams);

        nameView = (TextView) findViewById(R.id.sticker_name);
        nameView.setText(storeBean.getName());

        closeButton.setOnClickListener(this);
        watchAdButton.setOnClickListener(this);

        if (!TextUtils.isEmpty(storeBean.getPreview())) {
            // Only the first '#'-separated entry is used: "a.gif#b.gif" previews only a.gif. A
            // preview made only of '#' characters splits to an empty array, which the length check
            // catches.
            String[] previewUrls = storeBean.getPreview().split("#");

            if (previewUrls.length > 0) {
                //gif
                String previewUrl = StoreOnlineBean.removeQueryString(previewUrls[0]);
                if (!TextUtils.isEmpty(previewUrl) && previewUrl.endsWith(".gif")) {
                    int gifPadding = DensityUtils.dp2px(TemplateDetailActivity.this, 32.0F);
                    RelativeLayout.LayoutParams gifLayoutParam = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
                    // lParam is the same object as layoutParams, so its width is DESIGN_WIDTH
                    // here. A square gif area is left with 32dp on each side; for example, 720
                    // wide at density 3 gives 528x528.
                    gifLayoutParam.width = lParam.width - gifPadding * 2;
                    gifLayoutParam.height = gifLayoutParam.width;
                    previewImage.getOptions().SR(true);
                    previewContainer.setBackgroundResource(R.drawable.default_image);
                    previewImage.displayImage(previewUrls[0]);
                    previewImage.setDisplayListener(new DisplayListener() {

                        @Override
                        public void onStarted() {

                        }

                        @Override
                        public void onError(ErrorCause errorCause) {

                        }

                        @Override
                        public void onCanceled(CancelCause cause) {

                        }

                        @Override
                        public void onCompleted(Drawable drawable,
                                       ImageFrom imageFrom, ImageAttrs imageAttrs) {
                            // Once the gif has loaded, the placeholder background gives way to a
                            // solid color resource.
                            findViewById(R.id.preview_container).setBackgroundColor(getResources().getColor(R.color.template_gif_preview_bg));
                            Drawable displayDrawable = SketchUtils.getLastDrawable(previewImage.getDrawable());
                            if (displayDrawable != null && displayDrawable instanceof me.xiaopan.sketch.drawable.Uj) {
                                me.xiaopan.sketch.drawable.Uj gifDrawable = (me.xiaopan.sketch.drawable.Uj) displayDrawable;
                                gifDrawable.SR(65535);
                            }
                        }

                    });
                } else {
                    // For a video template no preview image is displayed. The image view stays in
                    // place until the video file is ready, then gives way to the video view.
                    if (storeBean.getIsVideo()) {
                        // The local file sits in the video cache directory under the name UrlUtils
                        // takes from the video URL. A completed download at that path plays at
                        // once; any other state hands the download to loadVideo.
                        String localVideoPath = CachePaths.VIDEO_DIR + File.separator + UrlUtils.getFileName(storeBean.getVideoUrl());
                        int downloadState = VideoDownloadManager.getInstance().getDownloadState(storeBean.getVideoUrl(), localVideoPath);
                        if (downloadState == FileDownloadStatus.completed) {
                            previewImage.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                            videoView.setVideoFilePath(localVideoPath);
                            videoView.start();
                        } else {
                            loadVideo(storeBean.getVideoUrl(), localVideoPath);
                        }
                    } else {
                        // The options are reset and the gif listener cleared because the same view
                        // may have shown a gif for an earlier intent.
                        previewImage.getOptions().SR(false);
                        previewImage.setDisplayListener(null);
                        previewContainer.setBackgroundResource(R.drawable.default_image);
                        ImageLoader.display(previewUrls[0], 0, previewImage);
                    }
                }
            }
        }
        authorView = (TextView) findViewById(R.id.author);
        storyView = (TextView) findViewById(R.id.story);
        authorView.setText(storeBean.getAuthor());
        authorView.setOnClickListener(this);
        // setFlags replaces all of the paint's flags with underline alone, so anti-aliasing is
        // switched back on in the next line.
        authorView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        authorView.getPaint().setAntiAlias(true);
        storyView.setText(storeBean.getStory());

        // Created while binding, so it exists before the author view can be clicked; onClick
        // passes it the bean's author URL.
        authorOpener = new AuthorLinkOpener(this);
    }

    /**
     * Dispatches by view id among the four views that initViews gives this listener.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.sticker_details_close) {
            onBackClick();
        } else if (i == R.id.iv_category_download) {
            onDownloadClick();
        } else if (i == R.id.author) {
            authorOpener.open(storeBean.getAuthorUrl());
        } else if (i == R.id.btn_watch_ad) {
            // The watch-ad button acts by its current type: type 2 on a store-listing bean opens
            // the listing, type 1 shows the reward ad for 5, and any other type does nothing.
            int type = watchAdButton.getType();
            if (type == 2 && storeBean.isDownloadOnGP()) {
                String url = "https://play.google.com/store/apps/details?id=PACKAGE_NAME_REPLACEMENT&referrer=utm_source%3DPhotoEditor%26utm_medium%3Dicon%26utm_campaign%3DDialog";
                BrowserUtils.openUrl(AppContext.getContext(), url.replace("PACKAGE_NAME_REPLACEMENT", storeBean.getPkgName()));
                reportDownload();

            } else if (type == 1) {
                // A missing manager throws only when either debug switch is on; otherwise the tap
                // shows nothing, yet the watch-ad event below is still tracked.
                if (rewardAdManager == null) {
                    if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                        throw new RuntimeException("reward ad manager is null");
                    }
                } else {
                    rewardAdManager.showRewardAd(storeBean, 5, view);
                }
                Analytics.trackWatchAd("sticker_category_" + storeBean.getName());
            }
        }
    }

    /**
     * Nothing happens for an empty package name or while a download is waiting or running. An
     * installed template opens, and a store-listing template launches its installed app or opens
     * the listing. A direct template starts downloading, raises the per-day download count by one
     * (3 becomes 4) and shows the download prompt.
     */
    private void onDownloadClick() {
        String pkgName = storeBean.getPkgName();
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        if (hasPackage(pkgName)) {
            openTemplate(storeBean);
        } else if (!isDownloadInProgress()) {
            Analytics.logEvent("fun", "download_state", "event", "free_click");
            if (storeBean.isDownloadOnGP()) {
                if (PackageReceiver.isInstalled(pkgName)) {
                    // installed from Google Play, launch it
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                    // The launch counts as an apply even when the package manager gave no launch
                    // intent and nothing started.
                    reportApply();
                } else {
                    String url = "https://play.google.com/store/apps/details?id=PACKAGE_NAME_REPLACEMENT&referrer=utm_source%3DPhotoEditor%26utm_medium%3Dicon%26utm_campaign%3DDialog";
                    BrowserUtils.openUrl(AppContext.getContext(), url.replace("PACKAGE_NAME_REPLACEMENT", storeBean.getPkgName()));
                    reportDownload();
                }
            } else {
                onDownloadStarted(false);
                int cnt = AppPrefs.getDownloadCntPerDay();
                cnt += 1;
                AppPrefs.setDownloadCntPerDay(cnt);

                EffectFactory.showDownloadPrompt(this);
            }
        }
    }

    /**
     * Common start path for a direct download: it queues the download with DownloadManager for 5.
     * After a click (isAd false) it animates the download layout away; after a reward it shows the
     * progress circle at 1 directly. The dialog, the AdController notice and the download
     * statistics follow in that order.
     */
    private void onDownloadStarted(boolean isAd) {
        DownloadManager.getInstance().download(storeBean, 5);
        if (!isAd) {
            animateHideDownloadButton();
        } else {
            if (progressView != null) {
                progressView.setProgress(1);
                progressView.setVisibility(View.VISIBLE);
            }
        }
        startStoreDownload(storeBean);
        AdController.getInstance().onDownloadStarted();
        reportDownload();
    }

    /**
     * Counts a download in both statistics sinks, tagged with the statistic value from the intent.
     */
    private void reportDownload() {
        Analytics.trackTemplate("download", statisticValue);
        TemplateStats.onDownload(storeBean.getPkgName());
    }

    private void reportApply() {
        Analytics.trackTemplate("apply", statisticValue);
        TemplateStats.onApply(storeBean.getPkgName());
    }

    /**
     * Hands onReward to AdController, which decides when it runs; the result flag is passed
     * through unchanged.
     */
    private void requestReward(boolean result, DelayedTask onReward) {
        AdController.getInstance().runAfterAd(result, onReward);
    }

    /**
     * Fades and shrinks the download layout from 1 to 0 over 400ms. The progress circle appears at
     * 1 only when the animation ends, and only if the download is still running by then.
     */
    private void animateHideDownloadButton() {
        animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(400);
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = ((Float) animation.getAnimatedValue()).floatValue();
                if (downloadLayout != null) {
                    downloadLayout.setAlpha(ratio);
                    downloadLayout.setScaleX(ratio);
                    downloadLayout.setScaleY(ratio);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (progressView != null && isDownloadInProgress()) {
                    progressView.setProgress(1);
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * A waiting download counts as in progress, so a queued download blocks another click just as
     * a running one does.
     */
    private boolean isDownloadInProgress() {
        switch (DownloadManager.getInstance().getDownloadState(storeBean.getPkgName())) {
            case DownloadManager.STATE_WAITING:
            case DownloadManager.STATE_DOWNLOADING:
                return true;
            default:
                return false;
        }
    }

    /**
     * A null or empty package name counts as not installed without asking ControllerManager.
     */
    private boolean hasPackage(String pkgName) {
        return !TextUtils.isEmpty(pkgName) && ControllerManager.getInstance().isInstalled(pkgName);
    }

    /**
     * The version check uses storeBean's version code rather than the argument's; a version that
     * is too low only reports a failure and opens nothing. Otherwise the launch runs as a
     * DelayedTask through requestReward. With no return target registered for 5, the gallery opens
     * for this template; with a target, a type-2 package event is posted and the target is brought
     * forward. Either way an apply is reported.
     */
    private void openTemplate(final StoreOnlineBean bean) {
        if (storeBean != null && !PluginVersionChecker.checkPluginVersion(this, 5, storeBean.getVersioncode())) {
            AdController.getInstance().reportFailure("plugin_version_too_low");
        } else {
            requestReward(true, new DelayedTask(1) {
                @Override
                public void run() {
                    Class clazz = ReturnTargetRegistry.getInstance().getTarget(5);
                    if (clazz == null) {
                        // Integer.valueOf throws NumberFormatException when the bean's param is
                        // not a decimal integer, for example an empty string.
                        GalleryActivity.startTemplateFrom(TemplateDetailActivity.this, bean.getPkgName(), Integer.valueOf(bean.getParam()).intValue(), bean.isSupportVideo(), getIntent().getStringExtra("EXTRA_MAIN_BTN_ENTRANCE"));
                    } else {
                        PackageStateEvent event = new PackageStateEvent(2,
                                bean.getPkgName());
                        EventBus.getDefault().post(event);
                        Intent intent = new Intent(TemplateDetailActivity.this, clazz);
                        // When an instance of the target is already in the task, CLEAR_TOP
                        // finishes every activity above it, this page included, instead of
                        // stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    reportApply();
                }
            });
        }
    }

    /**
     * Releases what this page registered or loaded: the reward manager, the DownloadManager
     * callback and the banner ad objects. Clearing bannerAdLoader here makes a late onAdLoaded
     * only report the ad as not shown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (rewardAdManager != null) {
            rewardAdManager.release();
        }

        if (downloadListener != null) {
            DownloadManager.getInstance().removeCallback(downloadListener);
        }

        releaseAds();
        if (bannerHelper != null) {
            bannerHelper.release();
        }
    }

    private void resetDownloadButton(boolean showApply) {
        restoreDownloadButton(showApply);
    }

    /**
     * Brings the download layout back after a finished download. Progress is reset to 0 and
     * hidden, and the watch-ad button is hidden and re-enabled (setupWatchAdButton disabled it).
     * The icon shows apply or download, then the layout grows and fades in from 0 to 1 over 400ms,
     * undoing the zero scale and alpha the hide animation left.
     */
    private void restoreDownloadButton(boolean showApply) {
        progressView.setProgress(0);
        progressView.setVisibility(View.GONE);
        watchAdButton.setVisibility(View.GONE);
        watchAdButton.setEnabled(true);
        downloadLayout.setVisibility(View.VISIBLE);
        if (showApply) {
            downloadIcon.setImageResource(R.drawable.store_icon_apply);
        } else {
            downloadIcon.setImageResource(R.drawable.store_icon_download);
        }
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(400);
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = ((Float) animation.getAnimatedValue()).floatValue();
                if (downloadLayout != null) {
                    downloadLayout.setAlpha(ratio);
                    downloadLayout.setScaleX(ratio);
                    downloadLayout.setScaleY(ratio);
                }
            }
        });
    }

    /**
     * Sets the circle to the reported percentage. Only exactly 100 switches back to the download
     * layout with the apply icon; a value such as 99 only moves the circle.
     */
    private void updateDownloadProgress(final int progress) {
        progressView.setProgress(progress);
        if (progress == 100) {
            // The listener already calls this on the UI thread, where runOnUiThread runs the reset
            // immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetDownloadButton(true);
                }
            });
        }
    }

    /**
     * After 1000ms, unless the page is finishing, shows a failure toast and returns the download
     * layout to full size and opacity with the download icon, hiding the circle. The explicit
     * alpha and scale reset is needed because the hide animation left both at 0. The watch-ad
     * button is left as it is.
     */
    private void showDownloadFailed() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    Toast.makeText(TemplateDetailActivity.this, getResources().getString(R.string.filter_download_failed), Toast.LENGTH_SHORT).show();
                    downloadLayout.setAlpha(1.0f);
                    downloadLayout.setScaleX(1.0f);
                    downloadLayout.setScaleY(1.0f);
                    downloadIcon.setImageResource(R.drawable.store_icon_download);

                    progressView.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.VISIBLE);
                }
            }
        }, 1000L);
    }

    /**
     * Holds the activity only through a WeakReference, so DownloadManager keeping this listener
     * does not keep a destroyed page in memory. Callbacks are matched against the package name,
     * which getUrl returns as the key. Callbacks for other packages, or ones that arrive after the
     * page is collected or finishing, are dropped.
     */
    public static class PackageDownloadListener implements DownloadCallback {

        private String pkgName;
        private WeakReference<TemplateDetailActivity> activityRef;
        private String activityName;

        public PackageDownloadListener(String pkgName, TemplateDetailActivity activity) {
            this.pkgName = pkgName;
            this.activityRef = new WeakReference<>(activity);
            this.activityName = activity.getClass().getCanonicalName();
        }

        @Override
        public String getUrl() {
            return this.pkgName;
        }

        /**
         * Progress for this package is moved to the UI thread before the circle is updated.
         */
        @Override
        public void setUrlAndProgress(final String url, final int progress) {
            if (!TextUtils.isEmpty(url) && pkgName.equals(url) && activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().updateDownloadProgress(progress);
                    }
                });
            }
        }

        /**
         * A callback that carries only the URL is treated as a failed download for this package.
         */
        @Override
        public void setUrl(final String url) {
            if (!TextUtils.isEmpty(url) && pkgName.equals(url) && activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().showDownloadFailed();
                    }
                });
            }
        }
    }


    /**
     * Called by AdRewardManager once the reward is earned; setupWatchAdButton works from
     * storeBean, not from the bean passed in.
     */
    @Override
    public void onRewarded(StoreOnlineBean bean) {
        setupWatchAdButton();
    }

    /**
     * Loads only when no ad is held and no request is running. adLoading prevents overlapping
     * requests and is cleared on load, on failure and on protocol rejection. The ad layout stays
     * hidden until an ad is shown. The config for scene 77 must pass checkProtocol, which writes
     * its rejection reason into the one-element array; on rejection the reason is reported and
     * nothing loads.
     */
    private void loadBannerAd() {
        if (adItem == null || !adItem.hasAd()) {
            if (adLoading) {
                return;
            }
            adLayout.setVisibility(View.GONE);
            adLoading = true;

            String name = storeBean.getName();
            Context appContext = AppContext.getContext();
            int scene = 77;
            final String from = "template_layout";
            AdConfigManager configHelper = AdConfigManager.getInstance();
            String posId = "YOUR_AD_UNIT_ID";
            AdConfig.Protocol config = configHelper.getConfig(scene);
            String[] unQualifiedReason = new String[1];
            if (!configHelper.checkProtocol(scene, posId, from, "filter", config, unQualifiedReason)) {
                AdLoader.reportError(from, "protocol_un_fit:" + unQualifiedReason[0]);
                adLoading = false;
                return;
            }
            int touchType = 1;

            // Without a config the defaults stay: touch type 1 and the initial placement id.
            if (config != null) {
                touchType = config.getTouchType();
                posId = config.getPlacementId(2, posId);
            }

            // The loader is created once and reused by later calls until releaseAds clears it.
            if (bannerAdLoader == null) {
                bannerAdLoader = new AdLoader(from, posId,
                        scene);
                bannerAdLoader.setStatisticsParams(new String[]{"name", name});
            }

            // The builder lists every accepted source type under the same tag, and its key is the
            // cache entry removed when a loaded ad cannot be shown.
            final AdCacheManager.Builder cacheObjectBuilder = AdCacheManager.getInstance().newRequestBuilder();
            cacheObjectBuilder.setTag(from).addNativeSource(appContext, 300, 80).addAppInstallSource(appContext).addMediaSource(appContext, 280, 80).addBannerSource(appContext, 280, 80).addContentSource(appContext).addVideoSource(appContext)
                    .addIconSource(appContext).addOfferSource(appContext).addDefaultSource(appContext);
            final int finalTouchType = touchType;
            bannerAdLoader.setListener(new AdLoader.AdListener() {
                @Override
                public void onAdLoaded(String adUnionId) {
                    adLoading = false;

                    // bannerAdLoader is null once releaseAds has run in onDestroy, so a load that
                    // finishes after the page is gone is only reported.
                    if (bannerAdLoader == null) {
                        AdLoader.reportNotShown(from, "page_no_showing");
                        return;
                    }

                    if (adLayout == null){
                        String key = cacheObjectBuilder.getKey();
                        AdCacheManager.getInstance().remove(key);
                        AdLoader.reportNotShown(from, "page_no_showing");
                        return;
                    }


                    String key = bannerAdLoader.getCacheKey();
                    if (TextUtils.isEmpty(key)) {
                        String tmpKey = cacheObjectBuilder.getKey();
                        AdCacheManager.getInstance().remove(tmpKey);
                        return;
                    }

                    // An invalid cached ad falls back to the hot cache key; with neither key
                    // usable, nothing is shown and no cache entry is removed.
                    boolean isAdValid = AdCacheManager.getInstance().isValid((Object) key);
                    if (!isAdValid) {
                        String tmpKey = bannerAdLoader.getHotCacheKey();
                        if (TextUtils.isEmpty(tmpKey)) {
                            bannerAdLoader.reportNotShown("no_valid_ad");
                            return;
                        }
                        key = tmpKey;
                    }

                    adItem = new AdItemBean(key);
                    adItem.setAdTouchType(finalTouchType);
                    adItem.setNeedRandomButtonBackground(true);
                    int backgroundId = AdButtonBackground.random();
                    // The random button background chosen here is also recorded by name in the
                    // loader's extras.
                    adItem.setRandomBackgroundId(backgroundId);
                    bannerAdLoader.addExtras(new String[]{
                            "backgroundId", AdButtonBackground.getName(backgroundId)});
                    adLayout.removeAllViews();
                    adLayout.setVisibility(View.VISIBLE);

                    adView = adItem.createAdView(R.layout.ad_sticker_banner_view);
                    BaseNativeAdView baseNativeAdView = adItem.getBaseNativeView();
                    // Icon-style ads get a transparent background.
                    if (baseNativeAdView.getThirdPartyAd() instanceof IconNativeAd) {
                        baseNativeAdView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    adLayout.addView(adView);
                    BezierInterpolator mFastInFastOutSmallOverShootInterpolator =
                            new BezierInterpolator(0.0, 1.06, 0.73, 1.0);
                    // Slides the ad layout in from one full width to the right of its place over
                    // 800ms; the bezier control value above 1 makes it overshoot slightly before
                    // it settles.
                    TranslateAnimation showAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
                    showAnim.setDuration(800);
                    showAnim.setInterpolator(mFastInFastOutSmallOverShootInterpolator);
                    adLayout.startAnimation(showAnim);
                }

                @Override
                public void onAdFailed(String adUnionId) {
                    // A failed load only clears the flag, so a later call can try again.
                    adLoading = false;
                }

                @Override
                public void onAdClicked(String adUnionId) {

                }

                @Override
                public void onAdClosed(String adUnionId) {

                }
            });
            bannerAdLoader.load(cacheObjectBuilder);
        }
    }

    /**
     * True from the start of a banner request until it loads or fails; a protocol rejection also
     * resets it.
     */
    private boolean adLoading = false;

    /**
     * Destroys the shown banner item and releases the loader; both are nulled, so a late load
     * callback finds no loader.
     */
    private void releaseAds() {
        if (adItem != null) {
            adItem.destory();
            adItem = null;
        }
        if (bannerAdLoader != null) {
            bannerAdLoader.release();
            bannerAdLoader = null;
        }
    }

    /**
     * Prepares the download for 5 through StoreDownloader before any click; setupDownloadState
     * calls it only for direct, reward-free beans.
     */
    private void queueDownload() {
        StoreDownloader.getInstance().prepareDownload(storeBean, 5);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinish(DownloadFinishEvent event) {
        event.getPkgName();
    }

    /**
     * Shows the store download dialog with stateListener, so a successful download opens the
     * template. A code error is reported instead when a dialog tagged download_dialog already
     * exists, or when the bean does not match storeBean by package name. After a reward
     * (adRequired false) nothing is shown beyond a debug log.
     */
    private void startStoreDownload(StoreOnlineBean bean) {
        Fragment fragment = getFragmentManager().findFragmentByTag("download_dialog");
        if (fragment != null) {
            // 已经有一个dialog了，直接报错
            StoreDownloader.getInstance().reportError("code_error");
            return;
        }

        if (bean == null || storeBean == null || !bean.getPkgName().equals(storeBean.getPkgName())) {
            StoreDownloader.getInstance().reportError("code_error");
            if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                AppLogger.d(getClass().getSimpleName(), "store_download, " + bean.getName() + " bean type not equals");
            }
        } else if (!adRequired) {
            if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                AppLogger.d(getClass().getSimpleName(), "store_download, " + bean.getName() + " bean is not need ad");
            }
        } else {
            StoreDownloader.getInstance().showDownloadDialog(this, bean, stateListener);
        }
    }

    private boolean wasPaused = false;

    /**
     * The system back key is routed through onBackClick, so it is counted like the close button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onBackClick();
    }

    /**
     * Exit statistics are recorded before finish and the back event after it; both still run while
     * the page is closing.
     */
    public void onBackClick() {
        TemplateStats.onExit();
        finish();
        Analytics.trackTemplate("back", statisticValue);
    }

    /**
     * Ignores events for other packages. Type 3 recomputes the button through updateButtonState,
     * and type 1 shows the apply state only if ControllerManager now reports the package
     * installed. Other types, including the type 2 that openTemplate posts, change nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPackageStateChanged(PackageStateEvent stateEvent) {
        if (storeBean == null || !storeBean.getPkgName().equals(stateEvent.packageName)) {
            return;
        }
        if (stateEvent.type == 3) {
            updateButtonState();
            return;
        }
        if (stateEvent.type == 1 && hasPackage(storeBean.getPkgName())) {
            showApplyState();
        }
    }

    /**
     * Downloads the preview video to localUrl; on completion the still image gives way to the
     * looping video, played from the task's target path. Progress reports are ignored.
     */
    private void loadVideo(String video, String localUrl) {
        VideoDownloadManager.getInstance().download(new VideoDownloadTask(video, localUrl) {
            @Override
            public void onProgress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            public void onCompleted(BaseDownloadTask task) {
                previewImage.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoFilePath(task.getTargetFilePath());
                videoView.start();
            }
        });
    }

    /**
     * Any result for request code 4008, granted or not, posts an OverlayPermissionEvent; other
     * request codes are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4008) {
            EventBus.getDefault().post(new OverlayPermissionEvent());
        }
    }
}
