/*
 * Shows the store modules of one label, named by the intent's labelName extra, in a two-column
 * staggered grid, and opens or downloads a module when its card is tapped. onCreate binds the
 * views, starts a worker HandlerThread and loads data. On the worker, the modules are read from
 * StoreModuleManager and the children of the first module are kept by label. The new item list
 * then goes back through mainHandler to the adapter. A tap on a downloaded module opens its editor
 * after an ad step; other taps go through a reward ad, an external store page or a download dialog
 * whose success opens the editor. Scrolling fades the top title bar and slides the open button,
 * and the open button restores both.
 */
package com.melbera.camera.ui.entrance;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;
import com.ox.component.ui.widget.ripple.RippleImageView;
import com.ox.component.utils.DebugUtils;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.ad.AdController;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.app.ListScrollLoader;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.event.DownloadFinishEvent;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.activity.TemplateDetailActivity;
import com.melbera.camera.store.adflow.StoreDownloader;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.PackageReceiver;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.EffectFactory;
import com.melbera.camera.ui.entrance.view.CategoryItem;
import com.melbera.camera.ui.entrance.view.CategoryItemListener;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.PluginVersionChecker;
import com.melbera.camera.util.TextViewUtils;
import com.superpro.sdk.SdkEnvironment;
import com.superpro.common.task.DelayedTask;
import com.superpro.ads.util.BrowserUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主页label列表过滤界面
 */
public class FeedLabelFilterActivity extends XActivity implements ListScrollLoader.OnItemClickListener{

    private final String tag = FeedLabelFilterActivity.class.getSimpleName();
    /**
     * Started in onCreate and quit in onDestroy. The handler posts onto its looper, so module
     * reads and list building run off the main thread.
     */
    private HandlerThread workerThread;
    private Handler handler;
    private List<ListItem> labelItems = new ArrayList<ListItem>();
    private FeedAdapter adapter;
    /**
     * Set on the first load, so the module list refreshes only once per activity instance. A
     * retry only re-reads the modules.
     */
    private boolean dataLoaded = false;
    /**
     * Items are matched to this label, and the value "All" matches every child. A null or empty
     * value yields an empty list.
     */
    private String labelName;
    /**
     * Accumulated vertical scroll, kept between 0 and FeedFragment.SCROLL_LIMIT. It drives the
     * title bar fade and the open button shift.
     */
    private float scrollOffset;

    private float scrollRatio;
    private float titleOffsetX;
    /**
     * Flipped in onScrolled when the offset reaches either end, and reset to true by the open
     * click.
     */
    private boolean titleExpanded = true;

    @Bind(R.id.list_view)
    RecyclerView mListView;
    @Bind(R.id.tv_head_text)
    TextView mTitleView;
    @Bind(R.id.error_layout)
    View mErrorLayout;
    @Bind(R.id.titlebar_bottom)
    LinearLayout mTitleBarBottom;
    @Bind(R.id.titlebar_top)
    LinearLayout mTitleBarTop;
    @Bind(R.id.iv_open)
    RippleImageView mOpenView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feed_label_filter);
        // The manager must exist before any card tap. The reward branch throws in debug builds
        // when it is null.
        rewardAdManager = new AdRewardManager(this);
        // Binding must follow setContentView, because the binder looks up the views in the
        // inflated layout.
        ButterKnife.bind(this);

        labelName = getIntent().getStringExtra("labelName");
        if (!TextUtils.isEmpty(labelName)) {
            mTitleView.setText(labelName);
        }
        // The worker thread must be started before loadData, which posts to its handler.
        initWorkerThread();
        setupFonts();
        setupRecyclerView();
        loadData();

        Analytics.logEvent("group_list", "show", "label");
    }

    private void initWorkerThread() {

        workerThread = new HandlerThread("entrance_data_init_thread");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    private void setupFonts() {

        TextViewUtils.applyTypeface(mTitleView);
        TextViewUtils.applyTypeface(
                (TextView) findViewById(R.id.error),
                (TextView) findViewById(R.id.tv_message),
                (TextView) findViewById(R.id.retry_btn));
    }

    /**
     * Handles card taps from the adapter; a null bean is ignored. A downloaded module that is not
     * on the external store opens directly. Every other tap goes through the download count, the
     * reward ad or openStoreItem.
     */
    protected CategoryItemListener itemClickListener = new CategoryItemListener() {
        @Override
        public void onItemClick(final StoreOnlineBean bean, ImageView iconView, View hostView, String category) {

            if (bean == null) {
                return;
            }

            if (ModuleUtils.isDownloaded(bean) && !bean.isDownloadOnGP()) {

                // The editor of the module's type opens only if the plugin version check passes. The
                // open events below are logged either way.
                final int moduleType = StoreModuleManager.getInstance().getModuleType(bean);
                if (PluginVersionChecker.checkPluginVersion(FeedLabelFilterActivity.this, moduleType, bean.getVersioncode())) {

                    // The editor opens inside a DelayedTask handed to AdController with showAd
                    // true, so it runs when the controller runs it.
                    runAfterAd(true, new DelayedTask(1) {
                        @Override
                        public void run() {
                            ArrayList<StoreOnlineBean> childModules = bean.getChildModules();
                            // The first child's package name is used when there are children;
                            // otherwise the bean's name is used. Example: a filter with children
                            // [a, b] opens with a's package, and one without children opens with
                            // its own name.
                            String subModulePkgName = childModules != null && childModules.size() > 0 ? childModules.get(0).getPkgName() : bean.getName();
                            // A template's getParam must parse as an integer. A non-numeric or null
                            // value throws NumberFormatException.
                            if (moduleType == StoreModuleManager.TYPE_TEMPLATE) {
                                GalleryActivity.startTemplate(
                                        FeedLabelFilterActivity.this,
                                        bean.getPkgName(),
                                        Integer.valueOf(bean.getParam()).intValue());
                            } else if (moduleType == StoreModuleManager.TYPE_STICKER) {
                                GalleryActivity.startStickerCollage(FeedLabelFilterActivity.this, bean.getPkgName(), "");
                            } else if (moduleType == StoreModuleManager.TYPE_FILTER) {
                                GalleryActivity.startCollageWithFilter(FeedLabelFilterActivity.this, subModulePkgName, bean.getId());
                            } else if (moduleType == StoreModuleManager.TYPE_BACKGROUND) {
                                GalleryActivity.startCollageWithBackground(FeedLabelFilterActivity.this, bean.getName(), subModulePkgName);
                            }
                        }
                    });
                }

                // These events use the template_ prefix for every module type, unlike the per-type
                // prefixes used after a download.
                Analytics.trackOpen("template_" + bean.getName());
                Analytics.trackApply("template_" + bean.getName());
            } else {

                // A download state of 1 adds one to the day's download count and shows the prompt.
                // The reward or open step below still runs.
                if (DownloadManager.getInstance().getDownloadState(bean.getPkgName()) == 1) {
                    Analytics.trackDownload("template_download_" + bean.getName());
                    Analytics.trackStart("template_" + bean.getName());
                    Analytics.trackFinish("template_" + bean.getName());

                    AppPrefs.setDownloadCntPerDay(AppPrefs.getDownloadCntPerDay() + 1);
                    EffectFactory.showDownloadPrompt(FeedLabelFilterActivity.this);
                }

                // A reward ad applies only to modules downloaded in the app. A module on the
                // external store goes to openStoreItem.
                if (AdRewardManager.isRewardRequired(bean, 5) && !bean.isDownloadOnGP()) {

                    if (FeedLabelFilterActivity.this.rewardAdManager == null) {
                        // Only debug builds throw here. In other builds a missing manager makes
                        // the tap do nothing.
                        if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                            throw new RuntimeException("reward ad manager is null");
                        }
                    } else {
                        rewardAdManager.showRewardAd(bean, 5, hostView);
                    }
                } else {
                    if (bean.isDownloadOnGP()) {
                        Analytics.logEvent("fun", "download_state", "event", "apk_click");
                    } else {
                        Analytics.logEvent("fun", "download_state", "event", "free_click");
                    }
                    openStoreItem(bean, 5);
                }
            }
        }

        @Override
        public void onDetailClick(StoreOnlineBean bean, ImageView iconView, String category, boolean ad) {
            if (bean == null) {
                return;
            }

            // Opens the detail screen, passing 22, an empty string and "label" as given. No
            // download starts from here.
            TemplateDetailActivity.start(
                    FeedLabelFilterActivity.this,
                    bean,
                    22,
                    "",
                    "label");

            Analytics.trackDetail("template_" + bean.getName());
            Analytics.trackPreview("template_" + bean.getName());
        }
    };

    private void setupRecyclerView() {

        // The adapter starts with an empty list, so the grid can bind before the worker delivers
        // items.
        adapter = new FeedAdapter(itemClickListener, 2, this);
        List<ListItem> placeList = new ArrayList<ListItem>();
        adapter.setItems(placeList);
        adapter.bindRecyclerView(mListView);

        final int colNum = 2;
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(colNum, StaggeredGridLayoutManager.VERTICAL);
        ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration(
                -DensityUtils.dp2px(9.5f),
                -DensityUtils.dp2px(9.5f),
                0);
        mListView.addItemDecoration(itemDecoration);

        mListView.setLayoutManager(layoutManager);
        mListView.setAdapter(adapter);

        // The loader watches both the list and the adapter, and its item clicks come back to
        // onItemClick.
        ListScrollLoader loader = new ListScrollLoader(mListView, adapter);
        loader.setOnItemClickListener(this);
        adapter.setScrollLoader(loader);
        // Turning off child clipping lets item views draw outside the list's bounds.
        mListView.setClipChildren(false);

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // This check uses the offset from before this event's dy. Once the offset has
                // reached the limit, the title is marked collapsed and the offset is pinned; once
                // it has reached 0, the title is marked expanded. The fade below follows the
                // offset alone, not this flag.
                if (scrollOffset >= FeedFragment.SCROLL_LIMIT && titleExpanded) {
                    titleExpanded = false;
                    scrollOffset = FeedFragment.SCROLL_LIMIT;
                } else if (scrollOffset <= 0 && !titleExpanded) {
                    titleExpanded = true;
                    scrollOffset = 0;
                }

                // Only vertical movement changes the fade; events with no vertical movement leave
                // it as it was.
                if (dy > 0 || dy < 0) {

                    scrollOffset += dy;
                    if (scrollOffset >= FeedFragment.SCROLL_LIMIT) {
                        scrollOffset = FeedFragment.SCROLL_LIMIT;
                    } else if (scrollOffset <= 0) {
                        scrollOffset = 0;
                    }

                    // The ratio maps the clamped offset into 0 to 1. With a limit of 200 px and an
                    // offset of 50, the ratio is 0.25, the top bar alpha is 0.75 and the open
                    // button shifts left by 1.5dp in pixels. At the limit the bar is invisible and
                    // the button sits 6dp left.
                    scrollRatio = scrollOffset / FeedFragment.SCROLL_LIMIT;
                    mTitleBarTop.setAlpha(1 - scrollRatio);

                    titleOffsetX = -DensityUtils.dp2px(6f) * scrollRatio;
                    mOpenView.setTranslationX(titleOffsetX);
                }
            }
        });
    }

    /**
     * The module list refreshes only on the first call, but the modules are read on every call,
     * including a retry.
     */
    private void loadData() {

        if (!dataLoaded) {
            dataLoaded = true;
            StoreModuleManager.getInstance().refresh();
        }

        loadStoreModules();
    }

    private void loadStoreModules() {

        // Reading the modules and building the items run on the worker thread. Only the visibility
        // change and the adapter update are posted back through mainHandler.
        handler.post(new Runnable() {
            @Override
            public void run() {

                final List<StoreOnlineBean> list = StoreModuleManager.getInstance().getModules();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // A null or empty list leaves the error layout as it was; only a non-empty
                        // list hides it.
                        if (list != null && list.size() > 0) {
                            mErrorLayout.setVisibility(View.GONE);
                        }
                    }
                });

                // This runs on the worker right after the visibility post, so that post reaches
                // mainHandler before the adapter update.
                buildLabelItems(list);
            }
        });
    }

    private void buildLabelItems(List<StoreOnlineBean> sourceList) {
        // A new list each time, so a retry never refills the list the main thread reads.
        labelItems = new ArrayList<ListItem>();

        // Only the first module is read, and only when its home page is "feed" and a label is set.
        // Otherwise the list stays empty and the adapter is cleared.
        if (sourceList != null && !sourceList.isEmpty()
                && TextUtils.equals("feed", sourceList.get(0).getHomePage()) && !TextUtils.isEmpty(labelName)) {

            for (StoreOnlineBean bean : sourceList.get(0).getChildModules()) {

                // Example: with labelName "Travel", a child labelled "Travel" is added and one
                // labelled "Food" is not. With "All", both are added.
                if (TextUtils.equals(labelName, bean.getLabel())
                        || TextUtils.equals(labelName, "All")) {

                    CategoryItem item = new CategoryItem();
                    // The item is added before its type and bean are set, and later setters still
                    // show because the list holds the same object. A module outside the four types
                    // is added without a type set.
                    labelItems.add(item);
                    // map the module type to the list item type
                    if (StoreModuleManager.getInstance().getModuleType(bean) == StoreModuleManager.TYPE_FILTER) {
                        item.setType(1);
                    } else if (StoreModuleManager.getInstance().getModuleType(bean) == StoreModuleManager.TYPE_STICKER) {
                        item.setType(3);
                    } else if (StoreModuleManager.getInstance().getModuleType(bean) == StoreModuleManager.TYPE_TEMPLATE) {
                        item.setType(7);
                    } else if (StoreModuleManager.getInstance().getModuleType(bean) == StoreModuleManager.TYPE_BACKGROUND) {
                        item.setType(8);
                    }
                    item.setBean(bean);
                }
            }
        }

        refreshAdapter();
    }

    private void refreshAdapter() {

        // The field is copied to a local, so the posted task keeps this build's list even if a
        // later build replaces the field first.
        final List<ListItem> labelItems = this.labelItems;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                adapter.setItems(labelItems);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {

    }

    /**
     * A module on the external store launches the installed app when a launch intent exists, or
     * else opens its store page in a browser. Any other module starts a download. prepareDownload
     * runs only when the module is not yet downloaded and needs no reward. download, the dialog
     * step and AdController's download notice run in every non-external case.
     */
    protected void openStoreItem(StoreOnlineBean bean, int entryType) {

        if (bean.isDownloadOnGP()) {

            if (PackageReceiver.isInstalled(bean.getPkgName())) {
                Intent intent = this.getPackageManager().getLaunchIntentForPackage(bean.getPkgName());
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                // The placeholder in the fixed URL is replaced with the module's package name.
                String url = "https://play.google.com/store/apps/details?id=PACKAGE_NAME_REPLACEMENT&referrer=utm_source%3DPhotoEditor%26utm_medium%3Dicon%26utm_campaign%3DDialog"
                        .replace("PACKAGE_NAME_REPLACEMENT", bean.getPkgName());
                BrowserUtils.openUrl(AppContext.getContext(), url);
            }
        } else {

            if (!ModuleUtils.isDownloaded(bean) && !AdRewardManager.isRewardRequired(bean, entryType)) {
                StoreDownloader.getInstance().prepareDownload(bean, entryType);
            }
            DownloadManager.getInstance().download(bean, entryType);
            downloadAndOpen(bean, entryType);
            AdController.getInstance().onDownloadStarted();
        }
    }

    @OnClick(R.id.iv_back)
    void onBackClick() {

        onBackPressed();
    }

    @OnClick(R.id.iv_back_bottom)
    void onBackBottomClick() {

        onBackPressed();
    }

    @OnClick(R.id.retry_btn)
    void onRetryBtnClick() {

        loadData();
    }

    private AdRewardManager rewardAdManager;

    private void runAfterAd(boolean showAd, DelayedTask task) {

        AdController.getInstance().runAfterAd(showAd, task);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinish(DownloadFinishEvent event) {

        event.getPkgName();
        event.getType();
    }

    private void downloadAndOpen(final StoreOnlineBean targetBean, final int type) {

        // An existing download_dialog fragment means a dialog is already showing, so no second one
        // is opened.
        Fragment f = getFragmentManager().findFragmentByTag("download_dialog");
        if (f != null) {
            return;
        }

        // Modules that need a reward for this entry type get no dialog. Only debug builds log the
        // skip.
        if (AdRewardManager.isRewardRequired(targetBean, type)) {

            if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                AppLogger.d(getClass().getSimpleName(), "store_download, " + targetBean.getName() + " bean is not need ad");
            }
            return;
        }

        StoreDownloader.getInstance().showDownloadDialog(FeedLabelFilterActivity.this, targetBean, new StoreDownloader.DownloadCallback() {
            // Picks the editor by the module's own type, as the card tap does, with a plugin
            // version check in each branch. Open and apply are logged under a per-type prefix even
            // when the check fails. A module outside the four types opens nothing and logs
            // nothing.
            private void openAfterDownload() {

                ArrayList<StoreOnlineBean> childModules = targetBean.getChildModules();
                // type is the list's entry type; the module's own type picks the editor.
                int moduleType = StoreModuleManager.getInstance().getModuleType(targetBean);

                // sticker
                if (moduleType == StoreModuleManager.TYPE_STICKER) {

                    String param = "";
                    if (PluginVersionChecker.checkPluginVersion(FeedLabelFilterActivity.this, moduleType, targetBean.getVersioncode())) {
                        GalleryActivity.startStickerCollage(
                                FeedLabelFilterActivity.this,
                                targetBean.getPkgName(), param);
                    }

                    Analytics.trackOpen("sticker_" + targetBean.getName());
                    Analytics.trackApply("sticker_" + targetBean.getName());
                } else if (moduleType == StoreModuleManager.TYPE_TEMPLATE) { // 动态模板

                    if (PluginVersionChecker.checkPluginVersion(FeedLabelFilterActivity.this, moduleType, targetBean.getVersioncode())) {
                        // getParam must parse as an integer here as well, or NumberFormatException
                        // is thrown.
                        GalleryActivity.startTemplate(
                                FeedLabelFilterActivity.this,
                                targetBean.getPkgName(),
                                Integer.valueOf(targetBean.getParam()).intValue());
                    }

                    Analytics.trackOpen("template_" + targetBean.getName());
                    Analytics.trackApply("template_" + targetBean.getName());
                } else if (moduleType == StoreModuleManager.TYPE_FILTER) {

                    // The module's name is the fallback when it has no children; otherwise the
                    // first child's package name is passed.
                    String subModulePkgName = targetBean.getName();
                    if (childModules != null && childModules.size() > 0) {
                        subModulePkgName = childModules.get(0).getPkgName();
                    }
                    if (PluginVersionChecker.checkPluginVersion(FeedLabelFilterActivity.this, moduleType, targetBean.getVersioncode())) {
                        GalleryActivity.startCollageWithFilter(
                                FeedLabelFilterActivity.this,
                                subModulePkgName, targetBean.getId());
                    }

                    Analytics.trackOpen("filter_" + targetBean.getName());
                    Analytics.trackApply("filter_" + targetBean.getName());
                } else if (moduleType == StoreModuleManager.TYPE_BACKGROUND) {

                    String subModulePkgName = targetBean.getName();
                    if (childModules != null && childModules.size() > 0) {
                        subModulePkgName = childModules.get(0).getPkgName();
                    }
                    if (PluginVersionChecker.checkPluginVersion(FeedLabelFilterActivity.this, moduleType, targetBean.getVersioncode())) {
                        // Backgrounds pass the module's name first and the sub-package name
                        // second.
                        GalleryActivity.startCollageWithBackground(
                                FeedLabelFilterActivity.this,
                                targetBean.getName(), subModulePkgName);
                    }

                    Analytics.trackOpen("background_" + targetBean.getName());
                    Analytics.trackApply("background_" + targetBean.getName());
                }

            }

            @Override
            public void onDownloadSuccess() {

                // Opening waits on AdController's ad step, just as a direct tap on a downloaded
                // card does.
                runAfterAd(true, new DelayedTask(1) {
                    @Override
                    public void run() {

                        openAfterDownload();
                    }
                });
            }

            @Override
            public void onStateChanged(boolean background, boolean taskStop) {
                super.onStateChanged(background, taskStop);

                // Every state change rebinds the whole grid, so each card's state is read again.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void finish() {
        // The fade transition is set right after super.finish so it applies to this close. The
        // back event is logged on every finish, whatever caused it.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        Analytics.logEvent("group_list", "back", "label");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quit drops messages still queued on the worker looper.
        workerThread.quit();
    }

    @OnClick(R.id.rly_open)
    void onOpenClick() {

        // Restores the fully shown title state without scrolling the list, so the next scroll
        // fades again starting from an offset of 0.
        mTitleBarTop.setAlpha(1);
        mOpenView.setTranslationX(0);

        scrollOffset = 0;
        titleExpanded = true;
    }
}
