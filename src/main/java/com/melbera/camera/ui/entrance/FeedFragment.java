/*
 * Shows the home feed of store modules in a two-column staggered list, with a horizontal label bar
 * above it that filters the feed and fades out as the list scrolls. After the activity is created,
 * a private background thread reads the module list and posts the results to the main handler,
 * which shows an error layout when nothing arrived and otherwise builds the category rows, the
 * labels and a footer. Ad rows from a flow ad source share the same feedItems list; a label filter
 * sets them aside, and rebuilding the full feed puts them back. Clicking a module opens it in a
 * gallery editor after an ad step, or leads through reward ads, downloads or an external install
 * page. setEntranceActivity must be called before onActivityCreated, and onDestroyView releases
 * the ads and stops the background thread.
 */
package com.melbera.camera.ui.entrance;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;
import com.ox.component.utils.DebugUtils;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.melbera.camera.R;
import com.melbera.camera.ad.AdController;
import com.melbera.camera.ad.AdLoader;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.app.BaseFragment;
import com.melbera.camera.app.ListScrollLoader;
import com.melbera.camera.event.DownloadFinishEvent;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.activity.TemplateDetailActivity;
import com.melbera.camera.store.adflow.AdFlow;
import com.melbera.camera.store.adflow.StoreDownloader;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.PackageReceiver;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.EffectFactory;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.entrance.view.CategoryItem;
import com.melbera.camera.ui.entrance.view.CategoryItemListener;
import com.melbera.camera.ui.entrance.view.LabelItem;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.ui.entrance.view.RatioListener;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.NetworkUtils;
import com.melbera.camera.util.PluginVersionChecker;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.widget.HRecyclerView;
import com.melbera.camera.widget.adapter.HeaderAdapter;
import com.superpro.sdk.SdkEnvironment;
import com.superpro.ads.util.BrowserUtils;
import com.superpro.common.task.DelayedTask;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FeedFragment extends BaseFragment implements ListScrollLoader.OnItemClickListener {
    /**
     * The three bound views are set in onViewCreated by the generated binder; setupLists and the
     * scroll callbacks assume they are already set.
     */
    @Bind(R.id.list_view)
    RecyclerView mListView;
    @Bind(R.id.error_layout)
    View mErrorLayout;
    @Bind(R.id.label_list)
    HRecyclerView mLabelList;

    private final String TAG = FeedFragment.class.getSimpleName();
    /**
     * Background thread and its handler, used only by fetchStoreData to read modules off the main
     * thread; created in onActivityCreated and quit in onDestroyView.
     */
    private HandlerThread dataThread;
    private Handler workerHandler;
    private boolean dataLoaded = false;

    private FeedAdapter feedAdapter;
    /**
     * Working list of feed rows, holding both category items and ad items; it is rebuilt in place
     * on the main thread and passed to feedAdapter whenever the content changes.
     */
    private List<ListItem> feedItems = new ArrayList<>();
    private LabelAdapter labelAdapter;

    /**
     * Written on the data thread by fetchStoreData, then read by the posted main-thread tasks and
     * by label switching; null or empty means no modules arrived.
     */
    private List<StoreOnlineBean> storeBeans;
    /**
     * Ad rows taken out of feedItems by filterByLabel; bindFeedItems puts them back into the full
     * feed and empties this list.
     */
    private List<AdItemBean> adItems;
    private AdRewardManager rewardAdManager;
    /**
     * Scroll distance in pixels over which the label bar fully fades; scrollOffset is clamped to
     * the range 0 to SCROLL_LIMIT.
     */
    public static final int SCROLL_LIMIT = DensityUtils.dp2px(80.0F);
    private float scrollOffset;
    /**
     * Records whether the offset last settled at 0 (true) or at SCROLL_LIMIT (false);
     * resetLabelState sets it back to true.
     */
    private boolean atTop = true;

    private HeaderAdapter wrapperAdapter;
    /**
     * Allows one automatic reload when a module read comes back empty while the flag is still set;
     * after that, empty reads only show the error layout.
     */
    private boolean retryPending = true;
    private AdFlow flowAd;
    private ArrayList<LabelItem> labelItems;
    /**
     * True while the label bar background is cleared because the list is at its top, so that the
     * page color is set again only once after scrolling away.
     */
    private boolean labelTinted = false;
    private RatioListener ratioListener;
    private EntranceActivity entranceActivity;
    /**
     * Latest scrollOffset / SCROLL_LIMIT: 0 at the top and 1 once the list has scrolled
     * SCROLL_LIMIT pixels.
     */
    private float scrollFraction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters here. entranceActivity must already be set, or the next line throws. The
        // data thread must exist before loadContent posts to it, and setupLists must create the
        // adapters before the posted results bind items.
        super.onActivityCreated(savedInstanceState);
        rewardAdManager = entranceActivity.getRewardAdManager();
        initDataThread();
        setupAds();
        setupLists();
        loadContent();

        Analytics.logEvent("frequency");
    }

    private void initDataThread() {
        dataThread = new HandlerThread("entrance_data_init_thread");
        dataThread.start();
        workerHandler = new Handler(dataThread.getLooper());
    }


    private void setupAds() {
    }

    private void setupLists() {
        feedAdapter = new FeedAdapter(itemListener, 0, getActivity());
        // The feed starts empty; rows arrive later from bindFeedItems or filterByLabel through
        // setItems.
        List<ListItem> items = new ArrayList<>();
        feedAdapter.setItems(items);
        feedAdapter.bindRecyclerView(mListView);

        // The list shows the header adapter, which wraps feedAdapter and carries the footer, so
        // notifications go through wrapperAdapter.
        wrapperAdapter = new HeaderAdapter(feedAdapter);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        ItemSpacingDecoration decoration = new ItemSpacingDecoration(-DensityUtils.dp2px(9.5f),-DensityUtils.dp2px(9.5f), 0);
        mListView.addItemDecoration(decoration);
        mListView.setLayoutManager(manager);
        mListView.setAdapter(wrapperAdapter);
        // With no item animator, full-list notifications swap rows without the default change
        // animations.
        mListView.setItemAnimator(null);
        // When scrolling stops with position 1 in either span, re-apply the item decorations
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Filled with the first visible position of each of the two spans.
                int[] lastItems = new int[2];
                manager.findFirstVisibleItemPositions(lastItems);
                if (newState == RecyclerView.SCROLL_STATE_IDLE ){
                    if (lastItems[0] == 1 || lastItems[1]==1)
                        recyclerView.invalidateItemDecorations();
                }
            }
        });

        // Row clicks from this loader are reported to this fragment's onItemClick; the loader is
        // also handed to feedAdapter.
        ListScrollLoader loader = new ListScrollLoader(mListView, feedAdapter);
        loader.setOnItemClickListener(this);
        feedAdapter.setScrollLoader(loader);

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Snaps the offset to a bound and flips atTop once the offset has reached
                // SCROLL_LIMIT while atTop is set, or 0 while it is not; the clamping below
                // already keeps the offset in range.
                if (scrollOffset >= SCROLL_LIMIT && atTop) {
                    atTop = false;
                    scrollOffset = SCROLL_LIMIT;
                } else if (scrollOffset <= 0 && !atTop) {
                    atTop = true;
                    scrollOffset = 0;
                }

                // Callbacks with a dy of 0, such as purely horizontal ones, leave the fade
                // unchanged.
                if (dy > 0 || dy < 0) {
                    scrollOffset += dy;
                    if (scrollOffset >= SCROLL_LIMIT) {
                        scrollOffset = SCROLL_LIMIT;
                    } else if (scrollOffset <= 0) {
                        scrollOffset = 0;
                    }
                    // Example with SCROLL_LIMIT at 80 dp in pixels: an offset of 40 dp gives a
                    // scrollFraction of 0.5, so the bar is half transparent and lifted 5 dp; from
                    // 80 dp on, it stays at alpha 0, lifted 10 dp.
                    scrollFraction = scrollOffset / SCROLL_LIMIT;

                    mLabelList.setAlpha(1.0f - scrollFraction);
                    mLabelList.setTranslationY(-DensityUtils.dp2px(10.0F) * scrollFraction);

                    // When no listener was set, the hosting EntranceActivity is installed as the
                    // ratio listener on first use; it receives 1 - scrollFraction, the same value
                    // as the label alpha. Under any other activity, no ratio is reported.
                    if (ratioListener != null) {
                        ratioListener.onRatioChanged(1.0f - scrollFraction);
                    } else {
                        if (getActivity() instanceof EntranceActivity) {
                            EntranceActivity activity = (EntranceActivity) getActivity();
                            setRatioListener(activity);
                            ratioListener.onRatioChanged(1.0f - scrollFraction);
                        }
                    }
                }

                // canScrollVertically(-1) is false only when the list is at its very top; there
                // the label bar turns transparent, and the first callback after leaving the top
                // restores the page background color.
                if (!recyclerView.canScrollVertically(-1)) {
                    labelTinted = true;
                    mLabelList.setBackgroundColor(0);
                } else {
                    if (labelTinted) {
                        mLabelList.setBackgroundColor(getResources().getColor(R.color.homepage_bg));
                        labelTinted = false;
                    }
                }

            }
        });

        // The label bar uses the same click path: its loader also reports to onItemClick, which
        // tells the two lists apart by the parent view.
        labelAdapter = new LabelAdapter(getActivity());
        mLabelList.setAdapter(labelAdapter);
        int spacing = DensityUtils.dp2px(getContext(), 2.0F);
        mLabelList.setSpacing(spacing);

        labelItems = new ArrayList<>();

        labelAdapter.setItems(new ArrayList<LabelItem>());
        labelAdapter.setFixedItems(labelItems);
        ListScrollLoader load = new ListScrollLoader(mLabelList, labelAdapter);
        load.setOnItemClickListener(this);
        labelAdapter.setScrollLoader(load);

        mLabelList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                if (manager instanceof LinearLayoutManager) {
                    int last = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                    int first = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                }
                // Once the label bar comes to rest, all label views are rebound from their items.
                if  (newState== RecyclerView.SCROLL_STATE_IDLE){
                    labelAdapter.notifyDataSetChanged();
                }
            }
        });

        mListView.setClipChildren(false);

    }

    private void loadContent() {
        // Module loading is triggered once per fragment instance. Later calls, from the retry
        // button or the automatic retry, re-read the modules (getModules loads them while none are).
        if (!dataLoaded) {
            dataLoaded = true;
            StoreModuleManager.getInstance().refresh();
        }

        // Runs on every call, first or retry, so each call re-reads the module list and rebinds
        // it.
        fetchStoreData();


        // The flow ad is requested 50 ms later, after the module read has been queued.
        ThreadPool.runDelayed(new Runnable() {
            @Override
            public void run() {
                loadFlowAd();
            }
        }, 50);
    }

    private void fetchStoreData() {
        // The module read runs on the data thread, and both results go back to the main handler;
        // because they are posted in order, the error-layout check runs before the items are
        // bound.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                storeBeans = StoreModuleManager.getInstance().getModules();
                FeedFragment.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (storeBeans == null || storeBeans.size() <= 0) {
                            mErrorLayout.setVisibility(View.VISIBLE);
                            // loadContent only queues another read, so calling it here does not
                            // recurse; clearing the flag afterwards limits this path to a single
                            // automatic retry.
                            if (retryPending) {
                                loadContent();
                                retryPending = false;
                            }
                        } else {
                            mErrorLayout.setVisibility(View.GONE);
                        }
                    }
                });
                FeedFragment.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bindFeedItems(storeBeans);
                    }
                });
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseAds();
        // quit drops messages still queued on the data thread, so a module read that has not
        // started yet will not run.
        dataThread.quit();
    }

    /**
     * Rebuilds the full, unfiltered feed from the first module. Ad rows are collected from the
     * set-aside list and from the current feed, the category rows are recreated, the label bar
     * gets a fresh list with its first label selected, and the flow ad re-inserts the ads. A null
     * or empty module list leaves everything as it was.
     */
    private void bindFeedItems(List<StoreOnlineBean> storeBeans) {
        if (storeBeans != null && !storeBeans.isEmpty()) {
            List<AdItemBean> adItems = new ArrayList<>();
            if (this.adItems != null) {
                adItems.addAll(this.adItems);
                // Clearing the set-aside list keeps those ads from being collected a second time
                // on the next rebuild.
                this.adItems.clear();
            }
            for (ListItem item : feedItems) {
                if (item != null && item instanceof AdItemBean) {
                    adItems.add((AdItemBean) item);
                }
            }
            feedItems.clear();

            // Only a first module whose home page is "feed" yields rows and labels; otherwise
            // feedItems stays empty, and only ads can be added back.
            if (TextUtils.equals("feed", storeBeans.get(0).getHomePage())) {
                ArrayList<StoreOnlineBean> childModules = storeBeans.get(0).getChildModules();
                for (int i = 0; i < childModules.size(); i++) {
                    StoreOnlineBean bean = childModules.get(i);
                    CategoryItem item = new CategoryItem();
                    feedItems.add(item);
                    // Map the module type to the item's view type
                    if (StoreModuleManager.getInstance().getModuleType(bean) == FILTER_MODULE_ID) {
                        // Module type 1 gives view type 1, 3 gives 3, 5 gives 7 and 4 gives 8; any
                        // other module type gets no setType call here.
                        item.setType(1);
                    } else if (StoreModuleManager.getInstance().getModuleType(bean) == STICKER_MODULE_ID) {
                        item.setType(3);
                    } else if (StoreModuleManager.getInstance().getModuleType(bean) == TEMPLATE_MODULE_ID) {
                        item.setType(7);
                    } else if (StoreModuleManager.getInstance().getModuleType(bean) == BACKGROUND_MODULE_ID) {
                        item.setType(8);
                    }
                    item.setBean(bean);
                }

                // 更新label内容
                ArrayList<LabelItem> moduleLabels = new ArrayList<>();
                for (String item : storeBeans.get(0).getLabelList()) {
                    moduleLabels.add(new LabelItem(item, false));
                }
                // The first label, if any, starts selected.
                if (!moduleLabels.isEmpty()) {
                    moduleLabels.get(0).setSelected(true);
                }
                // Replacing the labels also discards the selection made in onItemClick, so
                // switching back to the full feed ends with the first label selected.
                labelAdapter.setItems(moduleLabels);
                labelAdapter.notifyDataSetChanged();
            }

            // Until loadFlowAd has created the flow ad, the collected ads are not re-inserted.
            if (flowAd != null) {
                flowAd.addAdsToLines(feedItems, adItems, false);
            }
            // updateFooter hands feedItems to the adapter on a later main-thread turn and adds the
            // footer if one is needed.
            updateFooter();
        }


    }


    /**
     * Shows only those child modules of the first module whose label equals label;
     * TextUtils.equals treats two nulls as equal. Ad rows are moved into adItems rather than
     * destroyed, and the filtered list gets no ads. storeBeans must hold at least one module here.
     */
    private void filterByLabel(List<StoreOnlineBean> storeBeans, String label) {
        // Keep the ad items aside so that showing all content again can restore them
        for (ListItem item : feedItems) {
            if (item != null && item instanceof AdItemBean) {
                if (adItems == null) {
                    adItems = new ArrayList<>();
                }
                adItems.add((AdItemBean) item);
            }
        }


        feedItems.clear();
        ArrayList<StoreOnlineBean> childModules = storeBeans.get(0).getChildModules();
        for (int i = 0; i < childModules.size(); i++) {
            StoreOnlineBean bean = childModules.get(i);
            if (!TextUtils.equals(label, bean.getLabel())) {
                continue;
            }
            CategoryItem item = new CategoryItem();
            feedItems.add(item);
            // Map the module type to the item's view type
            if (StoreModuleManager.getInstance().getModuleType(bean) == FILTER_MODULE_ID) {
                item.setType(1);
            } else if (StoreModuleManager.getInstance().getModuleType(bean) == STICKER_MODULE_ID) {
                item.setType(3);
            } else if (StoreModuleManager.getInstance().getModuleType(bean) == TEMPLATE_MODULE_ID) {
                item.setType(7);
            } else if (StoreModuleManager.getInstance().getModuleType(bean) == BACKGROUND_MODULE_ID) {
                item.setType(8);
            }
            item.setBean(bean);
        }

        // Notified directly rather than through updateFooter, so the rows change in this turn and
        // the existing footer is kept.
        feedAdapter.setItems(feedItems);
        wrapperAdapter.notifyDataSetChanged();
        // switchLabel made the list transparent; this fades and slides it back in.
        animateListIn();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Ads that became invalid while the page was away are dropped from the feed each time it
        // resumes.
        refreshFlowAd();
    }


    private void updateFooter() {
        // Deferred to the main handler: the adapter receives feedItems and is notified, and the
        // footer is then added only when the list has rows; the footer count check keeps repeat
        // calls from adding a second footer.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                feedAdapter.setItems(feedItems);
                wrapperAdapter.notifyDataSetChanged();
                if (feedItems != null && feedItems.size() > 0) {
                    if (wrapperAdapter.getFooterCount() == 0) {
                        // Inflated against the fragment root only to get layout parameters;
                        // attachToRoot is false, so the header adapter places the view.
                        View footer = LayoutInflater.from(getContext()).inflate(R.layout.entrance_list_foot, (ViewGroup) getView(), false);
                        TextViewUtils.applyTypeface((TextView) footer.findViewById(R.id.text));
                        wrapperAdapter.addFooterView(footer);
                        wrapperAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @OnClick(R.id.retry_btn)
    void onRetryBtnClick() {
        loadContent();
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {
        if (parent == mListView) {

        }else if (parent == mLabelList){
            // Selection is exclusive: every label is cleared before the clicked one is set, and
            // then the feed scrolls back to its first row.
            for (LabelItem item: labelAdapter.getItems()) {
                item.setSelected(false);
            }
            labelAdapter.getItems().get(position).setSelected(true);
            labelAdapter.notifyDataSetChanged();
            mListView.smoothScrollToPosition(0);
            // The label named "All" restores the full feed; any other name filters the feed by
            // that label.
            if (!TextUtils.equals("All", labelAdapter.getItems().get(position).getName())){
                switchLabel(labelAdapter.getItems().get(position).getName(),false);
            }else {
                switchLabel(labelAdapter.getItems().get(position).getName(), true);
            }
            Analytics.logEvent("feed", "label_click", labelAdapter.getItems().get(position).getName());
        }
    }

    /**
     * Hides the list first, so that the rebuilt content appears only through the fade of
     * animateListIn; both branches end in that animation.
     */
    private void switchLabel(String pId, boolean fullContent){
        mListView.setAlpha(0f);
        if (fullContent){
            bindFeedItems(storeBeans);
            animateListIn();

        }else {
            filterByLabel(storeBeans, pId);
        }

    }

    /**
     * Notifies the list now, then after 50 ms clears the adapter's hidden flag and makes the child
     * views visible again, but only when more than one child is attached. The mListView check
     * skips the work once the field has been cleared.
     */
    public void refreshList() {
        if (feedAdapter != null) {
            wrapperAdapter.notifyDataSetChanged();
            ThreadPool.runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mListView != null) {
                        feedAdapter.setItemsHidden(false);
                        if (mListView.getChildCount() > 1) {
                            for (int i = 0; i < mListView.getChildCount(); i++) {
                                mListView.getChildAt(i).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }, 50);
        }
    }

    /**
     * Module type ids as returned by getModuleType; they choose both the feed view type and the
     * editor to open.
     */
    protected final static int TEMPLATE_MODULE_ID = 5;

    protected final static int FILTER_MODULE_ID = 1;

    protected final static int STICKER_MODULE_ID = 3;

    protected final static int BACKGROUND_MODULE_ID = 4;

    /**
     * Click handler given to feedAdapter for category rows: onItemClick chooses between opening, a
     * reward ad and downloading, and onDetailClick opens the detail screen.
     */
    protected CategoryItemListener itemListener = new CategoryItemListener() {
        @Override
        public void onItemClick(final StoreOnlineBean bean, ImageView imageView, final View anchor, final String type) {
            if (bean != null) {


                // A downloaded module not distributed through the Play Store opens directly, as its
                // module type, once the ad step runs the task. Open and apply are tracked even
                // when the version check fails.
                if (ModuleUtils.isDownloaded(bean) && !bean.isDownloadOnGP()) {
                    final int moduleType = StoreModuleManager.getInstance().getModuleType(bean);
                    if (PluginVersionChecker.checkPluginVersion(getActivity(), moduleType, bean.getVersioncode())) {
                        runAfterAd(true, new DelayedTask(1) {
                            @Override
                            public void run() {
                                ArrayList<StoreOnlineBean> childModules = bean.getChildModules();
                                // Filter and background editors take the first child module's
                                // package name, falling back to the module's own name when it has
                                // no children.
                                String pkgName = childModules != null && childModules.size() > 0 ? childModules.get(0).getPkgName() : bean.getName();
                                if (moduleType == TEMPLATE_MODULE_ID) {
                                    // getParam must parse as an integer, or Integer.valueOf throws
                                    // here.
                                    GalleryActivity.startTemplateWithVideo(getActivity(), bean.getPkgName(), Integer.valueOf(bean.getParam()), bean.isSupportVideo());
                                } else if (moduleType == STICKER_MODULE_ID) {
                                    GalleryActivity.startStickerCollage(getActivity(), bean.getPkgName(), "");
                                } else if (moduleType == FILTER_MODULE_ID) {
                                    GalleryActivity.startCollageWithFilter(getActivity(), pkgName, bean.getId());
                                } else if (moduleType == BACKGROUND_MODULE_ID) {
                                    GalleryActivity.startCollageWithBackground(getActivity(), bean.getName(), pkgName);
                                }
                            }
                        });
                    }

                    Analytics.trackOpen("template_" + bean.getName());
                    Analytics.trackApply("template_" + bean.getName());
                } else {
                    // When the download manager reports state 1, the daily download count goes up
                    // by one and the download prompt is shown.
                    if (DownloadManager.getInstance().getDownloadState(bean.getPkgName()) == 1) {
                        Analytics.trackDownload("template_download_" + bean.getName());
                        Analytics.trackStart("template_" + bean.getName());
                        Analytics.trackFinish("template_" + bean.getName());

                        AppPrefs.setDownloadCntPerDay(AppPrefs.getDownloadCntPerDay() + 1);
                        EffectFactory.showDownloadPrompt(getActivity());
                    }

                    // Reward checks and downloads use TEMPLATE_MODULE_ID for every module clicked
                    // in the feed, whatever the module's own type.
                    if (AdRewardManager.isRewardRequired(bean, TEMPLATE_MODULE_ID) && !bean.isDownloadOnGP()) {
                        if (rewardAdManager == null) {
                            // A missing reward manager throws only in debug builds; in a release
                            // build the click does nothing further.
                            if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                                throw new RuntimeException("reward ad manager is null");
                            }
                        } else {
                            rewardAdManager.showRewardAd(bean, TEMPLATE_MODULE_ID, anchor);
                        }
                    } else {
                        if (bean.isDownloadOnGP()) {
                            Analytics.logEvent("fun", "download_state", "event", "apk_click");
                        } else {
                            Analytics.logEvent("fun", "download_state", "event", "free_click");
                        }
                        downloadOrOpen(bean, TEMPLATE_MODULE_ID);
                    }
                }
            }
        }

        @Override
        public void onDetailClick(StoreOnlineBean bean, ImageView imageView, String type, boolean bannerSwitch) {
            if (bean != null) {
                TemplateDetailActivity.start(getActivity(), bean, 22, "", "feed");
                Analytics.trackDetail("template_" + bean.getName());
                Analytics.trackPreview("template_" + bean.getName());
            }
        }
    };


    /**
     * Modules distributed as separate apps are launched if they are installed; otherwise their
     * store page opens in the browser, with the package name substituted into the link. Other
     * modules go to the download manager, and the download dialog is shown.
     */
    protected void downloadOrOpen(final StoreOnlineBean bean, final int type) {
        if (bean.isDownloadOnGP()) {
            if (PackageReceiver.isInstalled(bean.getPkgName())) {
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(bean.getPkgName());
                // A package without a launch entry gives a null intent, and then nothing opens.
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                String addr = "https://play.google.com/store/apps/details?id=PACKAGE_NAME_REPLACEMENT&referrer=utm_source%3DPhotoEditor%26utm_medium%3Dicon%26utm_campaign%3DDialog";
                String url = addr.replace("PACKAGE_NAME_REPLACEMENT", bean.getPkgName());
                BrowserUtils.openUrl(AppContext.getContext(), url);
            }
        } else {
            // prepareDownload runs only for modules that are not yet downloaded and need no reward
            // ad, while download is called in every case.
            if (!ModuleUtils.isDownloaded(bean) && !AdRewardManager.isRewardRequired(bean, type)) {
                StoreDownloader.getInstance().prepareDownload(bean, type);
            }
            DownloadManager.getInstance().download(bean, type);
            openStoreItem(bean, type);
            AdController.getInstance().onDownloadStarted();
        }
    }


    private void runAfterAd(boolean showAd, DelayedTask task) {
        AdController.getInstance().runAfterAd(showAd, task);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinish(DownloadFinishEvent event) {
        String pkgName = event.getPkgName();
        int type = event.getType();
    }

    private void openStoreItem(final StoreOnlineBean bean, final int type) {
        // Returns early while a dialog tagged "download_dialog" is showing, so repeated clicks do
        // not stack dialogs. Modules that need a reward ad get no dialog here, only a debug log.
        if (getActivity().getFragmentManager().findFragmentByTag("download_dialog") != null) {
            // the dialog is opened
            return;
        }

        if (AdRewardManager.isRewardRequired(bean, type)) {
            if (DebugUtils.isDebug() || SdkEnvironment.Debug.isEnabled()) {
                AppLogger.d(getClass().getSimpleName(), "store_download, " + bean.getName() + " bean is not need ad");
            }
        } else {
            StoreDownloader.getInstance().showDownloadDialog(getActivity(), bean, new StoreDownloader.DownloadCallback() {
                private void launchGalleryForType() {
                    ArrayList<StoreOnlineBean> childModules = bean.getChildModules();
                    // The type handed in is the feed's entry type; the module's own type picks the editor.
                    int moduleType = StoreModuleManager.getInstance().getModuleType(bean);
                    // Each branch opens its editor only when the plugin version check passes, but
                    // records open and apply in every case, with a prefix naming the module kind.
                    if (moduleType == STICKER_MODULE_ID) {
                        if (PluginVersionChecker.checkPluginVersion(getActivity(), moduleType, bean.getVersioncode())) {
                            GalleryActivity.startStickerCollage(getActivity(), bean.getPkgName(), "");
                        }
                        Analytics.trackOpen("sticker_" + bean.getName());
                        Analytics.trackApply("sticker_" + bean.getName());
                    } else if (moduleType == TEMPLATE_MODULE_ID) {
                        if (PluginVersionChecker.checkPluginVersion(getActivity(), moduleType, bean.getVersioncode())) {
                            GalleryActivity.startTemplateWithVideo(getActivity(), bean.getPkgName(), Integer.valueOf(bean.getParam()), bean.isSupportVideo());
                        }
                        Analytics.trackOpen("template_" + bean.getName());
                        Analytics.trackApply("template_" + bean.getName());
                    } else if (moduleType == FILTER_MODULE_ID) {
                        String pkgName = bean.getName();
                        if (childModules != null && childModules.size() > 0) {
                            pkgName = childModules.get(0).getPkgName();
                        }
                        if (PluginVersionChecker.checkPluginVersion(getActivity(), moduleType, bean.getVersioncode())) {
                            GalleryActivity.startCollageWithFilter(getActivity(), pkgName, bean.getId());
                        }
                        Analytics.trackOpen("filter_" + bean.getName());
                        Analytics.trackApply("filter_" + bean.getName());
                    } else if (moduleType == BACKGROUND_MODULE_ID) {
                        String pkgName = bean.getName();
                        if (childModules != null && childModules.size() > 0) {
                            pkgName = childModules.get(0).getPkgName();
                        }
                        if (PluginVersionChecker.checkPluginVersion(getActivity(), moduleType, bean.getVersioncode())) {
                            GalleryActivity.startCollageWithBackground(getActivity(), bean.getName(), pkgName);
                        }
                        Analytics.trackOpen("background_" + bean.getName());
                        Analytics.trackApply("background_" + bean.getName());
                    }
                }

                @Override
                public void onDownloadSuccess() {
                    // The editor opens after the ad step, through the same AdController path that
                    // already downloaded modules use.
                    runAfterAd(true, new DelayedTask(1) {
                        @Override
                        public void run() {
                            launchGalleryForType();
                        }
                    });

                }

                @Override
                public void onStateChanged(boolean background, boolean taskStop) {
                    super.onStateChanged(background, taskStop);
                    // Each state change redraws the whole list through the header adapter.
                    wrapperAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    private void refreshFlowAd() {
        // Nothing happens before the flow ad exists; the list is re-posted only when
        // removeInvalidAds reports a change.
        if (flowAd != null) {
            if (flowAd.removeInvalidAds(feedItems)) {
                updateFooter();
            }
        }
    }

    private void loadFlowAd() {
        // Without a network, the failure is reported and no ad object is created, so a later call
        // can still create one.
        if (!NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
            AdLoader.reportError("flow", "network_error");
            return;
        }

        // Created once per view; later calls only preload again.
        if (flowAd == null) {

            flowAd = AdFlow.create(
                    "feed_store_flow",
                    "13582_94772", -1);

            flowAd.setLayoutId(R.layout.ad_landscape_view_2);
            flowAd.setLineNums(new int[]{4});
            flowAd.setListener(new AdLoader.AdListener() {
                @Override
                public void onAdLoaded(String sid) {
                    // After releaseAds has cleared flowAd, a late load is reported as not shown
                    // instead of being inserted.
                    if (flowAd != null) {
                        flowAd.fetchAndInsert(feedItems, false);
                        updateFooter();
                    } else {
                        AdLoader.reportNotShown("flow", "page_no_showing");
                    }
                }

                @Override
                public void onAdFailed(String sId) {

                }

                @Override
                public void onAdClicked(String sId) {

                }

                @Override
                public void onAdClosed(String sId) {

                }
            });
        }

        if (flowAd.checkProtocol()) {
            flowAd.preloadAll();
        }

    }


    /**
     * Destroys both the set-aside ads and those still in the feed, then detaches and clears the
     * flow ad and drops the reference, so later ad callbacks find flowAd null.
     */
    private void releaseAds() {
        if (adItems != null) {
            for (AdItemBean item : adItems) {
                item.destory();
            }
        }

        for (ListItem item : feedItems) {
            if (item instanceof AdItemBean) {
                ((AdItemBean) item).destory();
            }
        }

        if (flowAd != null) {
            flowAd.setListener((AdLoader.AdListener) null);
            flowAd.clear();
            flowAd = null;
        }
    }


    /**
     * Fades the list from transparent to opaque over 150 ms while sliding it up from 50 dp below.
     * For example, at an animated value of 0.4 the list sits 30 dp low with alpha 0.4, and at 1 it
     * is in place and fully opaque. Does nothing while the list view is not bound.
     */
    public void animateListIn(){
        if (mListView != null){
            final float distance = DensityUtils.dp2px(50.0F);
            ValueAnimator va = ValueAnimator.ofFloat(0,1);
            ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    float offset = (1f-val)*distance;
                    mListView.setTranslationY(offset);
                    mListView.setAlpha(val);
                }
            };
            va.addUpdateListener(listener);

            va.setDuration(150);
            va.start();
        }
    }


    /**
     * An explicitly set listener is used as is; otherwise the scroll listener installs the
     * EntranceActivity on the first vertical scroll.
     */
    public void setRatioListener(RatioListener ratioListener) {
        this.ratioListener = ratioListener;
    }

    /**
     * Must be called before onActivityCreated, which reads the reward ad manager from this
     * activity.
     */
    public void setEntranceActivity(EntranceActivity entranceActivity) {
        this.entranceActivity = entranceActivity;
    }


    public RecyclerView getListView() {
        return mListView;
    }

    /**
     * Restores the label bar to its fully shown state.
     */
    public void resetLabelState(){
        // Only the bar's transform and the offset state are reset; scrollFraction and the ratio
        // listener keep their last values until the next vertical scroll.
        mLabelList.setAlpha(1f);
        mLabelList.setTranslationY(0f);
        scrollOffset = 0;
        atTop = true;
    }
}
