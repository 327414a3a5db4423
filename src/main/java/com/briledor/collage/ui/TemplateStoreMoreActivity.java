/*
 * Shows a two-column grid of store templates that match a requested image count and, optionally,
 * video support, and lets the user download, open or apply them. start() packs the extras,
 * onCreate reads them, builds the views and loads modules: the first online store module's
 * children are filtered into a container bean, turned into list items and handed to the shared
 * FeedAdapter. Taps arrive through itemListener, which applies a downloaded module, waits for a
 * reward ad, or calls downloadOrOpen. Finished downloads come back through the dialog callback in
 * downloadModule and end in applyModule or a gallery launch, each passed through
 * AdController.runAfterAd.
 */
package com.briledor.collage.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;
import com.ox.component.ui.widget.ripple.RippleImageView;
import com.ox.component.utils.DebugUtils;
import com.ox.component.utils.DensityUtils;
import com.briledor.collage.R;
import com.melbera.camera.ad.AdController;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.event.PackageStateEvent;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.activity.TemplateDetailActivity;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.adflow.StoreDownloader;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.PackageReceiver;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.EffectFactory;
import com.melbera.camera.ui.entrance.FeedAdapter;
import com.melbera.camera.ui.entrance.FeedFragment;
import com.melbera.camera.ui.entrance.ItemSpacingDecoration;
import com.melbera.camera.ui.entrance.view.CategoryItem;
import com.melbera.camera.ui.entrance.view.CategoryItemListener;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.PluginVersionChecker;
import com.melbera.camera.util.TextViewUtils;
import com.superpro.sdk.SdkEnvironment;
import com.superpro.ads.util.BrowserUtils;
import com.superpro.common.task.DelayedTask;

import java.util.ArrayList;
import java.util.List;

public class TemplateStoreMoreActivity extends XActivity implements View.OnClickListener {

    /**
     * Fixed at 5 by readIntent rather than read from the intent; the click handlers and
     * applyModule branch on this value, not on each module's own type.
     */
    private int storeType;
    private int storeEntrance;
    private int entrance;
    /**
     * Required: readIntent finishes the activity when the intent carries none.
     */
    private String parentId;
    private String currentId;
    private LinearLayout header;
    RippleImageView topButton;
    private RippleImageView backButton;
    LinearLayout bottomBar;
    private RecyclerView recyclerView;
    private TextView countText;
    /**
     * The caller's image count; a template is listed only when its getParam string equals this
     * number, and the header text uses it to choose singular or plural.
     */
    private int imgNum;
    private FeedAdapter adapter;
    /**
     * Backing list for the adapter, cleared and refilled in place by populateItems.
     */
    private List<ListItem> items = new ArrayList<>();
    private View emptyView;
    private StoreOnlineBean feedModule;
    /**
     * When true, only templates that report video support are listed; when false, video support is
     * not checked.
     */
    private boolean supportVideo;

    /**
     * Header fade state: scrollOffset is the vertical scroll total clamped to
     * 0..FeedFragment.SCROLL_LIMIT, scrollFraction is that offset as a 0..1 share, and atTop
     * records which end the offset last reached.
     */
    private boolean atTop = true;
    private float scrollOffset;
    private float scrollFraction;
    private float translateX;
    /**
     * Created in onCreate; when it is null, a reward-gated tap throws in debug environments and
     * does nothing otherwise.
     */
    private AdRewardManager rewardAd;
    private boolean requested;

    /**
     * Grid callbacks given to the FeedAdapter; both handlers use storeType as the module type.
     */
    protected CategoryItemListener itemListener = new CategoryItemListener() {
        @Override
        public void onItemClick(StoreOnlineBean module, ImageView imageView, View progressBar, final String categoryStr) {
            // A module is applied directly only if it is downloaded and not a separate app;
            // separate-app modules always take the download branch so they are launched or opened
            // in the store.
            boolean isModule = ModuleUtils.isDownloaded(module);
            final int type = storeType;
            if (isModule && !module.isDownloadOnGP()) {
                applyModule(module, type);
            } else {
                // When DownloadManager reports state 1 for the package, download, start and finish
                // events are tracked for sticker and template types, both daily counters grow by
                // one and the download prompt is shown; this happens before, and independent of,
                // the reward check below.
                if (DownloadManager.getInstance().getDownloadState(module.getPkgName()) == 1) {

                    switch (type) {
                        case StoreModuleManager.TYPE_STICKER:
                            Analytics.trackDownload("sticker_download_" + module.getName());
                            Analytics.trackStart("sticker_" + module.getName());
                            Analytics.trackFinish("sticker_" + module.getName());
                            break;
                        case StoreModuleManager.TYPE_TEMPLATE:
                            Analytics.trackDownload("template_download_" + module.getName());
                            Analytics.trackStart("template_" + module.getName());
                            Analytics.trackFinish("template_" + module.getName());
                            break;
                    }

                    AppPrefs.setDownloadCntPerDay(AppPrefs.getDownloadCntPerDay() + 1);
                    AppPrefs.incrementStoreDownloadCountOfDay();

                    EffectFactory.showDownloadPrompt(TemplateStoreMoreActivity.this);
                }

                // Reward-gated modules that are not separate apps wait for the reward ad, which
                // gets the progress bar; all others are logged as an app click or a free click and
                // go straight to downloadOrOpen.
                if (AdRewardManager.isRewardRequired(module, type) && !module.isDownloadOnGP()) {
                    if (rewardAd == null) {
                        // The missing reward manager fails loudly only in debug environments; in
                        // release the tap is silently dropped.
                        if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                            throw new RuntimeException("reward ad manager is null");
                        }
                    } else {
                        rewardAd.showRewardAd(module, type, progressBar);
                    }
                } else {
                    if (module.isDownloadOnGP()) {
                        Analytics.logEvent("fun", "download_state", "event", "apk_click");
                    } else {
                        Analytics.logEvent("fun", "download_state", "event", "free_click");
                    }
                    downloadOrOpen(module, type);
                    Analytics.logEvent("template_store", "download", module.getName());
                }
            }
        }

        @Override
        public void onDetailClick(StoreOnlineBean module, ImageView imageView, String categoryStr, boolean isSearch) {
            // Only template-type stores open the detail screen, but the click event is logged for
            // every type.
            int type = storeType;
            if (type == StoreModuleManager.TYPE_TEMPLATE) {
                TemplateDetailActivity.startWithBanner(TemplateStoreMoreActivity.this, module, storeEntrance,
                        "", -1, "", "more");
            }
            Analytics.logEvent("template_store", "click", module.getName());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ar);
        // readIntent has to run before initViews and loadModules, since both read imgNum and the
        // filter also reads supportVideo.
        rewardAd = new AdRewardManager(this);
        readIntent();

        initViews();
        loadModules(parentId);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The store type never comes from the intent; this screen always uses 5.
            storeType = 5;
            storeEntrance = intent.getIntExtra("extra_store_entrance", -1);
            parentId = intent.getStringExtra("EXTRA_PARENT_ID");
            currentId = intent.getStringExtra("EXTRA_CURRENT_ID");
            entrance = intent.getIntExtra("EXTRA_ENTRANCE", 0);
            imgNum = intent.getIntExtra("EXTRA_IMG_NUM", -1);
            supportVideo = intent.getBooleanExtra("EXTRA_SUPPORT_VIDEO", false);

            // The screen closes without a parent id, or with neither a current id nor a positive
            // image count. finish() does not leave onCreate, so views are still built and modules
            // still loaded. start() never sets EXTRA_CURRENT_ID, so its callers need imgNum above
            // 0.
            if (parentId == null || (currentId == null && imgNum <= 0)) {
                finish();
            }
        }
    }

    private void initViews() {
        countText = (TextView) findViewById(R.id.oq);
        emptyView = findViewById(R.id.or);
        header = (LinearLayout) findViewById(R.id.oo);
        topButton = (RippleImageView) findViewById(R.id.om);
        bottomBar = (LinearLayout) findViewById(R.id.ol);

        backButton = (RippleImageView) findViewById(R.id.op);
        backButton.setOnClickListener(this);
        topButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.oj);
        adapter = new FeedAdapter(itemListener, 3, this);
        List<ListItem> items = new ArrayList<ListItem>();
        adapter.setItems(items);
        adapter.bindRecyclerView(recyclerView);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        RecyclerView.ItemDecoration itemDecoration = new ItemSpacingDecoration(-DensityUtils.dp2px(9.5f), -DensityUtils.dp2px(9.5f), 0);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // With clipping off, grid items may draw outside their own bounds.
        recyclerView.setClipChildren(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // atTop is updated from the offset left by the previous event, before this event's
                // dy is added.
                if (scrollOffset >= FeedFragment.SCROLL_LIMIT && atTop) {
                    atTop = false;
                    scrollOffset = FeedFragment.SCROLL_LIMIT;
                } else if (scrollOffset <= 0 && !atTop) {
                    atTop = true;
                    scrollOffset = 0;
                }

                // Only vertical movement changes the header. Example: at a quarter of SCROLL_LIMIT
                // the fraction is 0.25, header alpha 0.75 and the top button sits 1.5dp left; at
                // the limit the header is fully transparent and the button 6dp left.
                if (dy > 0 || dy < 0) {
                    scrollOffset += dy;
                    if (scrollOffset >= FeedFragment.SCROLL_LIMIT) {
                        scrollOffset = FeedFragment.SCROLL_LIMIT;
                    } else if (scrollOffset <= 0) {
                        scrollOffset = 0;
                    }

                    scrollFraction = scrollOffset / FeedFragment.SCROLL_LIMIT;
                    header.setAlpha(1 - scrollFraction);
                    translateX = -DensityUtils.dp2px(6f) * scrollFraction;
                    topButton.setTranslationX(translateX);
                }
            }
        });

        // With imgNum of 0 or less no count text is set; 1 selects the singular string and any
        // larger count the plural one, both formatted with the number.
        if (imgNum > 0) {
            if (imgNum == 1) {
                countText.setText(getString(R.string.gg, imgNum));
            } else {
                countText.setText(getString(R.string.gh, imgNum));
            }
        }

        TextViewUtils.applyTypeface(countText);
        TextView noNetworkText = (TextView) findViewById(R.id.os);
        TextView retryBtn = (TextView) findViewById(R.id.ot);
        TextView errorText = (TextView) findViewById(R.id.ou);
        TextViewUtils.applyTypeface(noNetworkText, retryBtn, errorText);
    }

    private void loadModules(String parentId) {
        // Also runs again when the error view is clicked.
        requested = true;

        List<StoreOnlineBean> moduleList = StoreModuleManager.getInstance().getModules();
        // Only the first online module is examined. If there is none (no list loaded yet) or its
        // home page is not "feed", the empty view is shown instead of the grid.
        if (moduleList != null && !moduleList.isEmpty() && TextUtils.equals("feed", moduleList.get(0).getHomePage())) {
            feedModule = moduleList.get(0);
            filterChildModules();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void filterChildModules() {
        // With no children nothing changes: the grid keeps its previous items and the empty view
        // is not shown here.
        List<StoreOnlineBean> childList = feedModule.getChildModules();
        if (childList != null && childList.size() > 0) {
            // groupModule is a fresh bean used only to carry the matching children; the feed
            // module's own child list is copied, not modified.
            StoreOnlineBean groupModule = new StoreOnlineBean();
            groupModule.setChildModules(new ArrayList<StoreOnlineBean>());
            List<StoreOnlineBean> subList = new ArrayList<>();
            for (StoreOnlineBean module : childList) {
                subList.add(module);
            }

            // keep templates for the requested image count; video templates only when supported
            for (int i = 0; i < subList.size(); i++) {
                StoreOnlineBean module = subList.get(i);
                // getParam is the template's image count; a module without a number there is not
                // kept. Example: with imgNum 3 and supportVideo true, only video-capable 3-image
                // templates are kept; with supportVideo false, every 3-image template is kept.
                if (String.valueOf(imgNum).equals(module.getParam()) && (module.isSupportVideo() || !supportVideo)) {
                    groupModule.getChildModules().add(module);
                }
            }
            // When no child matches, items ends up empty and the grid is blank, but the empty view
            // is not shown.
            populateItems(groupModule);
            refreshAdapter();
        }
    }

    private void populateItems(StoreOnlineBean module) {
        // Clearing first keeps a reload from appending duplicates.
        items.clear();

        for (StoreOnlineBean mod : module.getChildModules()) {
            CategoryItem item = new CategoryItem();
            items.add(item);

            // Each module type maps to adapter view type 1, 3, 7 or 8; a module of any other type
            // still gets an item, just with no type set.
            if (StoreModuleManager.getInstance().getModuleType(mod) == StoreModuleManager.TYPE_FILTER) {
                item.setType(1);
            } else if (StoreModuleManager.getInstance().getModuleType(mod) == StoreModuleManager.TYPE_STICKER) {
                item.setType(3);
            } else if (StoreModuleManager.getInstance().getModuleType(mod) == StoreModuleManager.TYPE_TEMPLATE) {
                item.setType(7);
            } else if (StoreModuleManager.getInstance().getModuleType(mod) == StoreModuleManager.TYPE_BACKGROUND) {
                item.setType(8);
            }
            item.setBean(mod);
        }
        refreshAdapter();
    }

    private void refreshAdapter() {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing for a null activity. The extras fix the entrance at 0 and the store entrance at
     * 23 and leave EXTRA_CURRENT_ID unset, then custom enter and exit animations replace the
     * default transition.
     */
    public static void start(Activity activity, String parentId, int imgNum, boolean supportVideo) {
        if (activity != null) {
            Intent intent = new Intent(activity, TemplateStoreMoreActivity.class);
            intent.putExtra("EXTRA_PARENT_ID", parentId);
            intent.putExtra("EXTRA_IMG_NUM", imgNum);
            intent.putExtra("EXTRA_SUPPORT_VIDEO", supportVideo);
            intent.putExtra("EXTRA_ENTRANCE", 0);
            intent.putExtra("extra_store_entrance", 23);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.m, R.anim.l);
        }
    }

    @Override
    public void onClick(View v) {
        // Two ids lead back. The top button only resets the header fade and scroll bookkeeping
        // without moving the list, so the next scroll counts from 0 again. The error view reloads
        // the modules.
        switch (v.getId()) {
            case R.id.f9:
            case R.id.op:
                Analytics.logEvent("template_store", "back", "back");
                onBackPressed();
                break;
            case R.id.om:
                header.setAlpha(1.0f);
                topButton.setTranslationX(0);
                scrollOffset = 0;
                atTop = true;
                break;
            case R.id.ou:
                loadModules(parentId);
                break;
        }
    }

    /**
     * Hands the task to the AdController singleton, which runs it around its ad step; both callers
     * pass true.
     */
    private void runAfterAd(boolean showAd, DelayedTask task) {
        AdController.getInstance().runAfterAd(showAd, task);
    }

    protected void downloadOrOpen(final StoreOnlineBean bean, final int type) {
        // A separate-app module is launched when installed, or its store listing is opened with
        // the package name put into the URL placeholder; without a launch intent the tap has no
        // effect.
        if (bean.isDownloadOnGP()) {
            if (PackageReceiver.isInstalled(bean.getPkgName())) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(bean.getPkgName());
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                String urlString = "https://play.google.com/store/apps/details?id=PACKAGE_NAME_REPLACEMENT&referrer=" +
                        "utm_source%3DPhotoEditor%26utm_medium%3Dicon%26utm_campaign%3DDialog";
                String openUrl = urlString.replace("PACKAGE_NAME_REPLACEMENT", bean.getPkgName());
                BrowserUtils.openUrl(AppContext.getContext(), openUrl);
            }
        } else {
            // prepareDownload is skipped for modules already on the device and for reward-gated
            // ones; the download call, the dialog step and AdController's notice follow for every
            // module that is not a separate app.
            if (!ModuleUtils.isDownloaded(bean) && !AdRewardManager.isRewardRequired(bean, type)) {
                StoreDownloader.getInstance().prepareDownload(bean, type);
            }
            DownloadManager.getInstance().download(bean, type);
            downloadModule(bean, type);
            AdController.getInstance().onDownloadStarted();
        }
    }

    private void downloadModule(final StoreOnlineBean bean, final int type) {
        // A dialog already tagged download_dialog in the platform fragment manager blocks a second
        // one. Reward-gated modules get no dialog here, only a debug log.
        if (getFragmentManager().findFragmentByTag("download_dialog") == null) {
            if (AdRewardManager.isRewardRequired(bean, type)) {
                if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                    AppLogger.d(getClass().getSimpleName(), "store_download, " + bean.getName() + " bean is not need ad");
                }
            } else {
                StoreDownloader.getInstance().showDownloadDialog(this, bean, new StoreDownloader.DownloadCallback() {
                    // Each module type opens its own gallery flow when the plugin version check
                    // passes; templates go through applyModule, which checks the version again.
                    // For filters and backgrounds the package name is the first child's package,
                    // falling back to the module's name when there are no children.
                    private void onDownloaded() {
                        List<StoreOnlineBean> beans = bean.getChildModules();
                        if (type == StoreModuleManager.TYPE_STICKER) {
                            if (PluginVersionChecker.checkPluginVersion(TemplateStoreMoreActivity.this, type, bean.getVersioncode())) {
                                GalleryActivity.startStickerCollage(TemplateStoreMoreActivity.this, bean.getPkgName(), "");
                            }
                            Analytics.trackOpen("sticker_" + bean.getName());
                            Analytics.trackApply("sticker_" + bean.getName());
                        } else if (type == StoreModuleManager.TYPE_TEMPLATE) {
                            if (PluginVersionChecker.checkPluginVersion(TemplateStoreMoreActivity.this, type, bean.getVersioncode())) {
                                applyModule(bean, type);
                            }
                        } else if (type == StoreModuleManager.TYPE_FILTER) {
                            String pkgName = bean.getName();
                            if (beans != null && beans.size() > 0) {
                                pkgName = beans.get(0).getPkgName();
                            }
                            if (PluginVersionChecker.checkPluginVersion(TemplateStoreMoreActivity.this, type, bean.getVersioncode())) {
                                GalleryActivity.startCollageWithFilter(TemplateStoreMoreActivity.this, pkgName, bean.getId());
                            }
                            Analytics.trackOpen("filter_" + bean.getName());
                            Analytics.trackApply("filter_" + bean.getName());
                        } else if (type == StoreModuleManager.TYPE_BACKGROUND) {
                            String pkgName = bean.getName();
                            if (beans != null && beans.size() > 0) {
                                pkgName = beans.get(0).getPkgName();
                            }
                            if (PluginVersionChecker.checkPluginVersion(TemplateStoreMoreActivity.this, type, bean.getVersioncode())) {
                                GalleryActivity.startCollageWithBackground(TemplateStoreMoreActivity.this, bean.getName(), pkgName);
                            }
                            Analytics.trackOpen("background_" + bean.getName());
                            Analytics.trackApply("background_" + bean.getName());
                        }
                    }

                    @Override
                    public void onDownloadSuccess() {
                        // The follow-up is not run directly but wrapped in a task passed to
                        // runAfterAd with showAd true.
                        runAfterAd(true, new DelayedTask(1) {
                            @Override
                            public void run() {
                                onDownloaded();
                            }
                        });
                    }

                    @Override
                    public void onStateChanged(boolean background, boolean taskStop) {
                        super.onStateChanged(background, taskStop);
                        // Each download state change rebinds the whole grid, so every item is
                        // redrawn with the current state.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    protected void applyModule(final StoreOnlineBean bean, final int type) {
        // A failed plugin version check stops the apply, and for any storeType other than
        // TYPE_TEMPLATE nothing follows the target lookup.
        if (PluginVersionChecker.checkPluginVersion(this, type, bean.getVersioncode())) {
            // The target class is looked up by storeType. When it is null, gallery template
            // selection opens with the image count taken from getParam. Otherwise a PackageStateEvent
            // is posted and the registered target is brought to the front.
            final Class<?> launchClass = com.melbera.camera.store.activity.ReturnTargetRegistry.getInstance().getTarget(storeType);
            if (storeType == StoreModuleManager.TYPE_TEMPLATE) {
                runAfterAd(true, new DelayedTask(1) {
                    @Override
                    public void run() {
                        if (launchClass == null) {
                            // getParam is parsed as an int; listed items always hold imgNum's
                            // digits there, since filterChildModules keeps no others, while a
                            // non-numeric value would throw NumberFormatException.
                            GalleryActivity.startTemplateFrom(TemplateStoreMoreActivity.this, bean.getPkgName(),
                                    Integer.valueOf(bean.getParam()).intValue(), bean.isSupportVideo(), "");
                        } else {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new PackageStateEvent(2, bean.getPkgName()));
                            TemplateStoreMoreActivity.this.launchTarget(launchClass);
                        }
                    }
                });

                // The apply event is logged at once, before the delayed task runs.
                Analytics.logEvent("template_store", "apply", bean.getName());
            }
        }
    }

    private void launchTarget(final Class<?> launchClass) {
        Intent intent2Start = new Intent(this, launchClass);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing instance of the target
        // in the task, this screen included; if the target is not in the task, a new instance
        // starts as usual.
        intent2Start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent2Start);
    }
}
