/*
 * Shows the child modules of one store group in a two-column grid and routes taps to downloads,
 * reward ads, detail screens or the gallery. onCreate binds the views and builds the adapters and
 * the scroll listener. It then reads the "bean" extra and turns the group's children into list
 * items, whose adapter swap is posted to the main handler. Taps reach itemListener, which either
 * opens an already downloaded sticker or template after an ad, or goes through a reward ad or
 * openStoreBean. openStoreBean starts a download, and showDownloadDialog opens the result once
 * that download succeeds.
 */
package com.melbera.camera.ui.entrance;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;
import com.ox.component.ui.widget.ripple.RippleImageView;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.DebugUtils;
import com.melbera.camera.R;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.ad.AdController;
import com.melbera.camera.app.ListScrollLoader;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.event.ActivityFinishEvent;
import com.melbera.camera.event.DownloadFinishEvent;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.adflow.StoreDownloader;
import com.melbera.camera.store.activity.BackgroundDetailActivity;
import com.melbera.camera.store.activity.CategoryDetailActivity;
import com.melbera.camera.store.activity.StickerDetailActivity;
import com.melbera.camera.store.activity.TemplateDetailActivity;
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
import com.melbera.camera.widget.adapter.HeaderAdapter;
import com.superpro.sdk.SdkEnvironment;
import com.superpro.ads.util.BrowserUtils;
import com.superpro.common.task.DelayedTask;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoriesActivity extends XActivity implements ListScrollLoader.OnItemClickListener{
    private final String tag = CategoriesActivity.class.getSimpleName();

    /**
     * These fields are package-private because the view binder assigns them directly; they are
     * null before ButterKnife.bind and after unbind.
     */
    @Bind(R.id.list_view)
    RecyclerView mListView;
    @Bind(R.id.tv_head_text)
    TextView mTitleView;
    @Bind(R.id.titlebar_bottom)
    LinearLayout mTitleBarBottom;
    /**
     * mTitleBarTop fades out as the list scrolls, and mOpenView shifts left by up to 6 dp;
     * onOpenClick restores both.
     */
    @Bind(R.id.titlebar_top)
    LinearLayout mTitleBarTop;
    @Bind(R.id.iv_open)
    RippleImageView mOpenView;

    /**
     * Backing list of category items; bindItems clears and refills this same instance, and
     * refreshAdapter hands it to categoryAdapter.
     */
    private List<ListItem> items = new ArrayList<>();


    /**
     * headerAdapter wraps categoryAdapter and is the adapter set on the RecyclerView, so
     * notifications for the whole list, footer included, go through it.
     */
    private HeaderAdapter headerAdapter;
    private FeedAdapter categoryAdapter;

    /**
     * scrollY is an offset summed from scroll deltas and kept between 0 and
     * FeedFragment.SCROLL_LIMIT, not the list's true scroll position; scrollFraction is scrollY
     * divided by that limit, and titleBarShown flips at the two ends.
     */
    private boolean titleBarShown = true;
    private float scrollY,scrollFraction,titleOffsetX;
    /**
     * Set from the "withAnim" extra in initRecyclerView and cleared on the first onResume, so the
     * entry animation plays once.
     */
    private boolean pendingEntryAnim = false;

    private AdRewardManager rewardManager;

    /**
     * Children of the group bean, filled by loadModuleData; it stays null when the activity gets
     * no bean.
     */
    private ArrayList<StoreOnlineBean> childBeans;

    /**
     * The group bean travels as a Serializable extra that loadModuleData reads back with
     * getSerializableExtra; the transition override right after startActivity uses the open-enter
     * animation for the new screen and no animation for the current one.
     */
    public static void start(Activity from, StoreOnlineBean bean,boolean withAnim){
        Intent intent = new Intent(from, CategoriesActivity.class);
        intent.putExtra("bean", bean);
        intent.putExtra("withAnim",withAnim);
        from.startActivity(intent);
        from.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_no_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the layout must be set before ButterKnife.bind, the bound views must
        // exist before initViews and initRecyclerView, and the adapters must exist before
        // loadModuleData, whose posted refresh uses them.
        setContentView(R.layout.activity_categories);
        // Created before any click can arrive; the item click path checks it for null and throws
        // in debug builds if it is missing.
        rewardManager = new AdRewardManager(this);
        ButterKnife.bind(this);
        initViews();
        initRecyclerView();

        loadModuleData();

        Analytics.logEvent("group_list", "show", "categories");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after a "withAnim" start, the list is hidden and the fade-in starts
        // 150 ms later; later resumes skip this because the flag has been cleared.
        if (mListView != null) {
            if (pendingEntryAnim) {
                pendingEntryAnim = false;
                mListView.setAlpha(0f);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateContentIn();
                    }
                }, 150);
            }
        }
    }

    private void initViews() {
        TextViewUtils.applyTypeface(mTitleView);
        // The error, message and retry views are looked up by id in the activity layout; they are
        // not among the bound fields.
        TextViewUtils.applyTypeface(
                (TextView) findViewById(R.id.error),
                (TextView) findViewById(R.id.tv_message),
                (TextView) findViewById(R.id.retry_btn));

    }


    private void initRecyclerView() {
        // The entry-animation flag is read here, before onResume consumes it.
        pendingEntryAnim = getIntent().getBooleanExtra("withAnim", false);
        categoryAdapter = new FeedAdapter(itemListener, 1,this);
        List<ListItem> items = new ArrayList<>();

        // The adapter starts with an empty list; the real items arrive later through
        // refreshAdapter.
        categoryAdapter.setItems(items);
        categoryAdapter.bindRecyclerView(mListView);
        // Wrapping the category adapter lets refreshAdapter append a footer after the category
        // items.
        headerAdapter = new HeaderAdapter<>(categoryAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        ItemSpacingDecoration mItemSpacingDecoration = new ItemSpacingDecoration(-DensityUtils.dp2px(9.5f), -DensityUtils.dp2px(9.5f), 1);
        mListView.addItemDecoration(mItemSpacingDecoration);
        mListView.setLayoutManager(layoutManager);
        mListView.setAdapter(headerAdapter);
        // The scroll loader gets both the list and the adapter, and setScrollLoader gives the
        // adapter a reference back to it.
        ListScrollLoader listScrollLoader = new ListScrollLoader(mListView, categoryAdapter);
        listScrollLoader.setOnItemClickListener(this);
        categoryAdapter.setScrollLoader(listScrollLoader);
        // Clipping is turned off so item content may draw past each child's bounds.
        mListView.setClipChildren(false);
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Before the new delta is applied, a bar that reached the limit is marked hidden
                // and one back at zero is marked shown, with scrollY re-pinned to the end it
                // reached.
                if (scrollY >= FeedFragment.SCROLL_LIMIT && titleBarShown) {
                    titleBarShown = false;
                    scrollY = FeedFragment.SCROLL_LIMIT;
                } else if (scrollY <= 0 && !titleBarShown){
                    titleBarShown = true;
                    scrollY = 0;
                }
                // RecyclerView also reports a zero delta, for example after a layout pass, and
                // such calls change nothing here.
                if (dy > 0 || dy < 0) {
                    scrollY += dy;
                    // With a limit of 200, scrollY 150 and dy 100 give 250, clamped to 200, so the
                    // fraction is 1, the top bar's alpha drops to 0 and the open icon moves 6 dp
                    // left; dy -100 from there gives 100, fraction 0.5, alpha 0.5 and a 3 dp
                    // shift.
                    if (scrollY  >= FeedFragment.SCROLL_LIMIT){
                        scrollY = FeedFragment.SCROLL_LIMIT;
                    }else if (scrollY <=0){
                        scrollY = 0f;
                    }
                    scrollFraction = scrollY /FeedFragment.SCROLL_LIMIT;
                    mTitleBarTop.setAlpha(1f - scrollFraction);
                    titleOffsetX = -DensityUtils.dp2px(6)*scrollFraction;
                    mOpenView.setTranslationX(titleOffsetX);

                }

            }
        });
    }

    private void loadModuleData() {
        // The group bean comes from the "bean" extra set by start; without it nothing is bound and
        // the list stays empty.
        StoreOnlineBean groupBean = (StoreOnlineBean) this.getIntent().getSerializableExtra("bean");
        if (groupBean != null){
            childBeans = new ArrayList<>();

            int type = groupBean.getType();
            // Only a group of type 2 contributes children; any other type leaves childBeans empty,
            // so bindItems posts an empty list and no footer is added.
            if (type == 2){
                ArrayList<StoreOnlineBean> childModules = groupBean.getChildModules();
                if (childModules != null && childModules.size() > 0) {
                    for (StoreOnlineBean children : childModules) {
                        childBeans.add(children);
                    }
                }
            }
            // An empty or null name keeps whatever title the layout set.
            if (!TextUtils.isEmpty(groupBean.getName())){
                mTitleView.setText(groupBean.getName());
            }
            bindItems(childBeans);
        }
    }

    /**
     * Each bean becomes one CategoryItem, in the same order. The item's type is 1, 3, 7 or 8 for
     * filter, sticker, template and background modules, and a bean of any other module type gets
     * no setType call. The adapter only sees the items once the posted refresh runs.
     */
    private void bindItems(List<StoreOnlineBean> beanList) {
        items.clear();
        for (StoreOnlineBean bean : beanList) {
            CategoryItem item = new CategoryItem();
            items.add(item);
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
        refreshAdapter();
    }

    private void refreshAdapter() {
        // The update is posted to mainHandler, so the adapter swap and the footer check run there
        // after bindItems returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // headerAdapter is notified rather than categoryAdapter because it is the adapter
                // attached to the RecyclerView.
                categoryAdapter.setItems(items);
                headerAdapter.notifyDataSetChanged();
                // The footer count check keeps repeated refreshes from stacking footers, and an
                // empty list gets no footer.
                if (items != null && items.size()>0 && headerAdapter.getFooterCount()==0){
                    // With a null parent, the layout params of the footer's XML root are not
                    // applied.
                    ViewGroup footerView = (ViewGroup) LayoutInflater.from(CategoriesActivity.this).inflate(R.layout.entrance_list_foot, null, false);
                    TextViewUtils.applyTypeface((TextView) footerView.findViewById(R.id.text));
                    headerAdapter.addFooterView(footerView);
                    headerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * onItemClick handles only the "sticker" and "template" categories; any other does nothing.
     * The plugin type codes are 3 for sticker and 5 for template.
     */
    protected CategoryItemListener itemListener = new CategoryItemListener() {

        @Override
        public void onItemClick(final StoreOnlineBean bean, ImageView view, View actionView, String category) {
            if (null != bean) {
                // The download state is read once, so the whole branch uses the state from the
                // moment of the tap.
                final boolean isDownloaded = ModuleUtils.isDownloaded(bean);
                if (TextUtils.equals(category, "sticker")) {
                    // A package that is already downloaded, and is not a Play-distributed one,
                    // opens the gallery after the ad step. The plugin version check gates
                    // only the launch; use and enter are recorded either way.
                    if (isDownloaded && !bean.isDownloadOnGP()) {
                        if (PluginVersionChecker.checkPluginVersion(CategoriesActivity.this, 3, bean.getVersioncode())) {
                            // runAfterAd hands the task to AdController, so the gallery opens
                            // after an ad when one is shown.
                            runAfterAd(true, new DelayedTask(1) {
                                @Override
                                public void run() {
                                    GalleryActivity.startStickerCollage(CategoriesActivity.this, bean.getPkgName(), "");
                                }
                            });
                        }
                        Analytics.trackOpen("sticker_" + bean.getName());
                        Analytics.trackApply("sticker_" + bean.getName());

                    } else {
                        // Download counters and the rate prompt run only when the download
                        // state is 1.
                        if (1 == DownloadManager.getInstance().getDownloadState(bean.getPkgName())) {
                            Analytics.trackDownload("sticker_download_"+bean.getName());
                            Analytics.trackStart("sticker_"+bean.getName());
                            Analytics.trackFinish("sticker_"+bean.getName());
                            // Sticker downloads also bump the store's per-day download count; the
                            // template branch below does not.
                            AppPrefs.incrementStoreDownloadCountOfDay();
                            AppPrefs.setDownloadCntPerDay(AppPrefs.getDownloadCntPerDay() + 1);
                            EffectFactory.showDownloadPrompt(CategoriesActivity.this);
                        }

                        // Beans that need a reward ad get the ad instead of a direct download.
                        // Play-distributed beans always go to openStoreBean, whether or not a
                        // reward is required.
                        if(AdRewardManager.isRewardRequired(bean, 3) && !bean.isDownloadOnGP()){
                            if (rewardManager != null) {
                                rewardManager.showRewardAd(bean, 3, actionView);
                            } else {
                                // Outside debug builds, a missing reward manager makes the tap do
                                // nothing.
                                if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                                    throw new RuntimeException("reward ad manager is null");
                                }
                            }
                        } else {
                            if (bean.isDownloadOnGP()) {
                                Analytics.logEvent("fun", "download_state", "event", "apk_click");
                            } else {
                                Analytics.logEvent("fun", "download_state", "event", "free_click");
                            }

                            openStoreBean(bean, 3);
                        }
                    }

                } else if (TextUtils.equals(category, "template")) {
                    // This branch mirrors the sticker branch, with plugin type 5 and the template
                    // gallery entry.
                    if (isDownloaded && !bean.isDownloadOnGP()) {
                        if (PluginVersionChecker.checkPluginVersion(CategoriesActivity.this, 5, bean.getVersioncode())) {
                            runAfterAd(true, new DelayedTask(1) {
                                @Override
                                public void run() {
                                    // getParam must hold a decimal integer, or Integer.valueOf
                                    // throws NumberFormatException inside the delayed task.
                                    GalleryActivity.startTemplateWithVideo(CategoriesActivity.this, bean.getPkgName(), Integer.valueOf(bean.getParam()),bean.isSupportVideo());
                                }
                            });
                        }
                        Analytics.trackOpen("template_" + bean.getName());
                        Analytics.trackApply("template_" + bean.getName());
                    } else {
                        if (1 == DownloadManager.getInstance().getDownloadState(bean.getPkgName())) {
                            Analytics.trackDownload("template_download_"+bean.getName());
                            Analytics.trackStart("template_"+bean.getName());
                            Analytics.trackFinish("template_"+bean.getName());
                            AppPrefs.setDownloadCntPerDay(AppPrefs.getDownloadCntPerDay() + 1);
                            EffectFactory.showDownloadPrompt(CategoriesActivity.this);
                        }

                        if(AdRewardManager.isRewardRequired(bean, 5) && !bean.isDownloadOnGP()){
                            if (rewardManager != null) {
                                rewardManager.showRewardAd(bean, 5, actionView);
                            } else {
                                if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                                    throw new RuntimeException("reward ad manager is null");
                                }
                            }
                        } else {
                            if (bean.isDownloadOnGP()) {
                                Analytics.logEvent("fun", "download_state", "event", "apk_click");
                            } else {
                                Analytics.logEvent("fun", "download_state", "event", "free_click");
                            }
                            openStoreBean(bean, 5);
                        }
                    }

                }

            }
        }

        @Override
        public void onDetailClick(final StoreOnlineBean bean, final ImageView view, String type, boolean isAd) {
            if (null != bean) {
                    if (TextUtils.equals(type, "filter")) {
                        CategoryDetailActivity.start(CategoriesActivity.this, bean, 1,1);
                        Analytics.trackDetail("filter_" + bean.getName());
                        Analytics.trackPreview("filter_" + bean.getName());
                    } else if (TextUtils.equals(type, "sticker")) {
                        StickerDetailActivity.start(CategoriesActivity.this, bean, 1);
                        Analytics.trackDetail("sticker_" + bean.getName());
                        Analytics.trackPreview("sticker_" + bean.getName());
                    } else if (TextUtils.equals(type, "template")) {
                        TemplateDetailActivity.start(CategoriesActivity.this, bean, 22, "", "category");
                        Analytics.trackDetail("template_" + bean.getName());
                        Analytics.trackPreview("template_" + bean.getName());
                    } else if (TextUtils.equals(type, "background")) {
                        BackgroundDetailActivity.start(CategoriesActivity.this, bean, 1);
                        Analytics.trackDetail("background_" + bean.getName());
                        Analytics.trackPreview("background_" + bean.getName());
                    }
            }
        }
    };

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
    }


    /**
     * Play-distributed beans never download in-app. An installed package is started through its
     * launch intent, and otherwise a Google Play details page for the package opens with referral
     * parameters. Other beans start a download, show the download dialog and tell the ad
     * controller that a download began.
     */
    protected void openStoreBean(StoreOnlineBean bean, int type) {
        if (bean.isDownloadOnGP()) {
            if (PackageReceiver.isInstalled(bean.getPkgName())) {
                final Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage(bean.getPkgName());
                // An installed package with no launcher activity gives a null intent, and then
                // nothing opens.
                if (launchIntent != null) startActivity(launchIntent);
            } else {
                // The bean's package name replaces the placeholder token in the URL template.
                final String link = "https://play.google.com/store/apps/details?id=PACKAGE_NAME_REPLACEMENT&referrer=utm_source%3DPhotoEditor%26utm_medium%3Dicon%26utm_campaign%3DDialog"
                        .replace("PACKAGE_NAME_REPLACEMENT", bean.getPkgName());
                BrowserUtils.openUrl(AppContext.getContext(), link);
            }
        } else {
            // prepareDownload runs only for beans that are not yet downloaded and need no reward
            // ad; download is then called in every case of this branch.
            if(!ModuleUtils.isDownloaded(bean) && !AdRewardManager.isRewardRequired(bean, type)){
                StoreDownloader.getInstance().prepareDownload(bean, type);
            }
            DownloadManager.getInstance().download(bean, type);
            // showDownloadDialog gets the same type, which its callback later compares with
            // StoreModuleManager's type constants to choose what to open.
            showDownloadDialog(bean, type);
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

    @Override
    public void onBackPressed() {
        // Both back buttons route through here, so the back event is logged for taps and the
        // system back key alike.
        Analytics.logEvent("group_list", "back", "categories");

        super.onBackPressed();
    }

    /**
     * Delegates to AdController; the item listener and the download callback both call it with
     * showAd true.
     */
    private void runAfterAd(boolean showAd, DelayedTask task) {
        AdController.getInstance().runAfterAd(showAd, task);
    }

    /**
     * Events are delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinish(DownloadFinishEvent event) {
        event.getPkgName();
        event.getType();
    }
    private void showDownloadDialog(final StoreOnlineBean bean, final int type) {
        // A fragment already registered under the "download_dialog" tag makes this call do
        // nothing.
        Fragment downloadDialog = getFragmentManager().findFragmentByTag("download_dialog");
        if (null == downloadDialog) {
            // Beans that need a reward ad get no dialog here; in debug builds a log line is the
            // only trace.
            if (AdRewardManager.isRewardRequired(bean, type)){
                if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                    AppLogger.d(getClass().getSimpleName(), "store_download, " + bean.getName() + " bean is not need ad");
                }
                return;
            }
            StoreDownloader.getInstance().showDownloadDialog(this,bean, new StoreDownloader.DownloadCallback() {

                // Sticker and template open the gallery with the bean's package. Filter and
                // background use the first child module's package name and fall back to the bean's
                // name when there are no children. Each branch records open and apply whether or
                // not the plugin version check passes.
                private void openStoreTarget() {
                    ArrayList<StoreOnlineBean> childModules = bean.getChildModules();
                    if (type == StoreModuleManager.TYPE_STICKER) {
                        if (PluginVersionChecker.checkPluginVersion(CategoriesActivity.this, type, bean.getVersioncode())) {
                            GalleryActivity.startStickerCollage(CategoriesActivity.this, bean.getPkgName(), "");
                        }
                        Analytics.trackOpen("sticker_" + bean.getName());
                        Analytics.trackApply("sticker_" + bean.getName());

                    } else if (type == StoreModuleManager.TYPE_TEMPLATE) {
                        if (PluginVersionChecker.checkPluginVersion(CategoriesActivity.this, type, bean.getVersioncode())) {
                            GalleryActivity.startTemplateWithVideo(CategoriesActivity.this, bean.getPkgName(), Integer.valueOf(bean.getParam()), bean.isSupportVideo());
                        }
                        Analytics.trackOpen("template_" + bean.getName());
                        Analytics.trackApply("template_" + bean.getName());
                    } else if (type == StoreModuleManager.TYPE_FILTER) {
                        String childPkgName = bean.getName();
                        if (childModules != null && childModules.size() > 0)
                            childPkgName = childModules.get(0).getPkgName();
                        if (PluginVersionChecker.checkPluginVersion(CategoriesActivity.this, type, bean.getVersioncode())) {
                            // Filter passes the bean id along with the child package, while
                            // background below passes the bean's name first.
                            GalleryActivity.startCollageWithFilter(CategoriesActivity.this, childPkgName, bean.getId());
                        }
                        Analytics.trackOpen("filter_" + bean.getName());
                        Analytics.trackApply("filter_" + bean.getName());
                    } else if (type == StoreModuleManager.TYPE_BACKGROUND) {
                        String childPkgName = bean.getName();
                        if (childModules != null && childModules.size() > 0) {
                            childPkgName = childModules.get(0).getPkgName();
                        }
                        if (PluginVersionChecker.checkPluginVersion(CategoriesActivity.this, type, bean.getVersioncode())) {
                            GalleryActivity.startCollageWithBackground(CategoriesActivity.this, bean.getName(), childPkgName);
                        }
                        Analytics.trackOpen("background_" + bean.getName());
                        Analytics.trackApply("background_" + bean.getName());
                    }
                }

                // The target opens once the ad controller runs the task, after an ad when one
                // shows.
                @Override
                public void onDownloadSuccess() {
                    runAfterAd(true, new DelayedTask(1) {
                        @Override
                        public void run() {
                            openStoreTarget();
                        }
                    });
                }

                @Override
                public void onStateChanged(boolean background, boolean taskStop) {
                    super.onStateChanged(background, taskStop);
                    headerAdapter.notifyDataSetChanged();
                }

            });
        }
    }

    @Override
    public void finish() {
        // The event is posted after super.finish. The fade transition is set after finish so that
        // it applies to the closing screen.
        super.finish();
        EventBus.getDefault().post(new ActivityFinishEvent());
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @OnClick(R.id.rly_open)
    void onOpenClick(){

        // Restores the title bar to its unscrolled look and resets the tracked offset without
        // scrolling the list, so the next scroll accumulates from zero.
        mTitleBarTop.setAlpha(1f);
        mOpenView.setTranslationX(0);
        scrollY = 0;
        titleBarShown = true;
    }

    private void animateContentIn() {
        // Over 150 ms, t runs from 0 to 1 and the list rises from 50 dp below its place while
        // fading in; at t 0.5 it sits 25 dp low at half opacity.
        final float offset = DensityUtils.dp2px(50);
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                float translationY = (1f - t) * offset;
                mListView.setTranslationY(translationY);
                mListView.setAlpha(t);
            }
        });
        animator.setDuration(150);
        animator.start();
    }
}
