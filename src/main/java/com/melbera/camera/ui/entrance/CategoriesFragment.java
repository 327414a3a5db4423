/*
 * Shows store categories as a two-column grid: modules are read from the store module manager on a
 * private handler thread, flattened into list items, and handed to the adapter through a post to
 * mainHandler. Refresh results arrive in onDataUpdated, which either rebuilds the list or shows
 * the error layout when there are no modules and no network. Scrolling feeds a clamped offset into
 * a ratio callback for the hosting activity. The worker thread lives from onActivityCreated to
 * onDestroy, and the items list is shared between the worker that fills it and the posted task
 * that gives it to the adapter.
 */
package com.melbera.camera.ui.entrance;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.app.BaseFragment;
import com.melbera.camera.app.ListScrollLoader;
import com.melbera.camera.cache.CachePaths;
import com.melbera.camera.event.DownloadFinishEvent;
import com.melbera.camera.store.adflow.AdFlow;
import com.melbera.camera.store.adflow.CategoryAdFlow;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.entrance.view.CategoryItem;
import com.melbera.camera.ui.entrance.view.EntranceClickListener;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.ui.entrance.view.RatioListener;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.NetworkUtils;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.widget.adapter.HeaderAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CategoriesFragment extends BaseFragment implements View.OnClickListener, ListScrollLoader.OnItemClickListener, ModuleUtils.DataUpdateListener {


    @Bind(R.id.list_view)
    RecyclerView mListView;
    @Bind(R.id.error_layout)
    View mErrorLayout;

    private EntranceAdapter adapter;
    private HeaderAdapter wrapperAdapter;
    private List<ListItem> items = new ArrayList<>();
    private float scrollFraction;
    /**
     * Accumulated vertical scroll in pixels, kept within 0..SCROLL_LIMIT; scrollFraction is this
     * offset divided by that limit.
     */
    private float scrollOffset;
    /**
     * Records which bound was last reached, so the flip at the start of onScrolled happens once
     * per crossing.
     */
    private boolean atTop = true;
    private AdFlow bannerAdFlow;
    private CategoryAdFlow categoryAdFlow;
    /**
     * Opens the category screen for a tapped category and ignores a null bean.
     */
    private EntranceClickListener itemClickListener = new EntranceClickListener() {
        @Override
        public void onCategoryClick(StoreOnlineBean storeBean) {
               if (storeBean!=null){
                   CategoriesActivity.start(getActivity(),storeBean,true);
               }
        }
    };

    /**
     * workHandler runs on dataThread; both exist only between onActivityCreated and onDestroy, so
     * loading must be started inside that window.
     */
    private Handler workHandler;
    private HandlerThread dataThread;
    private EntranceActivity entranceActivity;

    private RatioListener ratioListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: the worker thread and adapters must exist before loadData, because
        // loadCategoriesAsync posts to workHandler and notifyListChanged uses adapter and
        // wrapperAdapter. The listener is added first so the refresh that loadData starts is
        // delivered here.
        initDataThread();
        setupList();
        StoreModuleManager.getInstance().addDataUpdateListener(this);
        loadData();
        Analytics.logEvent("frequency");
    }

    private void initDataThread() {
        dataThread = new HandlerThread("entrance_data_init_thread");
        dataThread.start();
        workHandler = new Handler(dataThread.getLooper());
    }

    private void stopDataThread() {
        // Dropping queued tasks first keeps a pending module read from running after teardown;
        // quit then ends the looper.
        workHandler.removeCallbacksAndMessages(null);
        dataThread.quit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before the thread stops, so a late update cannot queue new reads
        // on a looper that has quit.
        StoreModuleManager.getInstance().removeDataUpdateListener(this);
        stopDataThread();
    }


    /**
     * Starts a store refresh only when none is pending, but always rebuilds from the modules
     * already cached. The grid therefore fills at once and is built again if the refresh reports a
     * change.
     */
    private void loadData() {
        if (!dataLoading) {
            dataLoading = true;
            StoreModuleManager.getInstance().refresh();
        }
        loadCategoriesAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with unregister in onPause, so download events reach the fragment only while it is
        // resumed.
        EventBus.getDefault().register(this);
        // Refreshes on every resume regardless of dataLoading, so returning to the screen always
        // asks for fresh modules.
        StoreModuleManager.getInstance().refresh();
        AppPrefs.markEnterMainPageBefore();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CachePaths.getInstance().release();
    }

    /**
     * True from the refresh started in loadData until the next onDataUpdated; repeated retry taps
     * in between start no second refresh.
     */
    private boolean dataLoading = false;

    @Override
    public void onDataUpdated(boolean isDiffChanged) {

        // Any update ends the pending load. A changed data set is rebuilt. An unchanged one only
        // updates the error layout: an empty cache while offline shows it, and an empty cache
        // while online hides it.
        dataLoading = false;
        if (isDiffChanged) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadCategoriesAsync();
                    } catch (Exception e) {
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<StoreOnlineBean> storeModules = StoreModuleManager.getInstance().getModules();
                    if ((storeModules == null || storeModules.size() == 0) && !NetworkUtils.isNetworkAvailable(getContext())) {
                        mErrorLayout.setVisibility(View.VISIBLE);
                    } else {
                        mErrorLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void loadCategoriesAsync() {

        // The module read and item building both run on the worker. Only the error layout change
        // is posted back, and it can only hide the layout, so an empty result leaves visibility to
        // onDataUpdated.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<StoreOnlineBean> list = StoreModuleManager.getInstance().getModules();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && list.size() > 0) {
                            mErrorLayout.setVisibility(View.GONE);
                        }
                    }
                });
                // Runs on the worker; the built list reaches the adapter through the post in
                // notifyListChanged.
                bindItems(list);

            }
        });
    }


    private void setupList() {
        int spanCount = 2;
        adapter = new EntranceAdapter(itemClickListener, 0, getActivity());
        ArrayList<ListItem> emptyItems = new ArrayList<ListItem>();
        adapter.setItems(emptyItems);
        adapter.attachRecyclerView(mListView);
        wrapperAdapter = new HeaderAdapter<>(adapter);
        GridLayoutManager manager = new GridLayoutManager(getContext(), spanCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 10 fills both columns of the 2-span grid; every other type takes one
                // column, so two ordinary cells share a row.
                int itemViewType = wrapperAdapter.getItemViewType(position);
                return itemViewType == 10 ? 2 : 1;
            }
        });
        int mode = 1;
        // Spacing and margin are both -9.5dp; mode 1 picks the position-parity branch of
        // ItemSpacingDecoration, which suits this GridLayoutManager.
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(-DensityUtils.dp2px(9.5f), -DensityUtils.dp2px(9.5f), mode);
        mListView.addItemDecoration(decoration);
        mListView.setLayoutManager(manager);
        mListView.setAdapter(wrapperAdapter);

        // The loader gets the list and the inner adapter, is registered on that adapter, and
        // reports item clicks to onItemClick.
        ListScrollLoader listScrollLoader = new ListScrollLoader(mListView, adapter);
        listScrollLoader.setOnItemClickListener(this);
        adapter.setScrollLoader(listScrollLoader);

        // the scroll offset, clamped to the feed limit, drives the header ratio
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every callback, even when dy is zero: atTop becomes false once the
                // offset reaches the limit and true once it returns to zero.
                if (scrollOffset >= FeedFragment.SCROLL_LIMIT && atTop) {
                    atTop = false;
                    scrollOffset = FeedFragment.SCROLL_LIMIT;
                } else if (scrollOffset <= 0 && !atTop) {
                    atTop = true;
                    scrollOffset = 0;
                }
                // Example with a limit of 300: from an offset of 250, dy 80 gives 330, which is
                // clamped to 300, so the fraction is 1 and the ratio 0. From 100, dy -40 gives 60,
                // so the fraction is 0.2 and the ratio 0.8.
                if (dy > 0 || dy < 0) {
                    scrollOffset += dy;

                    if (scrollOffset >= FeedFragment.SCROLL_LIMIT) {
                        scrollOffset = FeedFragment.SCROLL_LIMIT;
                    } else if (scrollOffset <= 0) {
                        scrollOffset = 0;
                    }
                    scrollFraction = scrollOffset / FeedFragment.SCROLL_LIMIT;

                    if (ratioListener != null) {
                        ratioListener.onRatioChanged(1 - scrollFraction);
                    } else if (getActivity() instanceof EntranceActivity) {
                        EntranceActivity activity = (EntranceActivity) getActivity();
                        setRatioListener(activity);
                        ratioListener.onRatioChanged(1 - scrollFraction);
                    }

                }

            }
        });

        mListView.setClipChildren(false);
    }


    private void bindItems(final List<StoreOnlineBean> list) {
        // A null module list leaves items untouched, so the grid keeps its previous contents.
        if (list == null) {
            return;
        }
        // Ad items already in the list are set aside before items is cleared, split by
        // CategoryAdFlow.isCategoryAd, so the ad flows can place the same ads again.
        List<AdItemBean> categoryAds = new ArrayList<>();
        List<AdItemBean> banners = new ArrayList<AdItemBean>();
        for (ListItem item : items) {
            if (item != null && item instanceof AdItemBean) {
                if (CategoryAdFlow.isCategoryAd(((AdItemBean) item))) {
                    categoryAds.add(((AdItemBean) item));
                } else {
                    banners.add(((AdItemBean) item));
                }
            }
        }
        items.clear();
        // Only index 1 is read. A list with zero or one entry has no categories module, like any
        // other home page code.
        StoreOnlineBean storeBean = list.size() > 1 ? list.get(1) : null;
        String code = storeBean != null ? storeBean.getHomePage() : null;
        if (TextUtils.equals("categories", code)) {
            // Categories sit two levels below the home-page module: each child is a group, and
            // each of its children becomes one grid cell, in that nested order.
            for (StoreOnlineBean child : storeBean.getChildModules()) {
                List<StoreOnlineBean> grandsons = child.getChildModules();
                for (StoreOnlineBean grandson : grandsons) {
                    CategoryItem item = new CategoryItem();
                    // The item is added before its type is set. A module of none of the four
                    // listed types gets no setType call and keeps CategoryItem's own type.
                    items.add(item);
                    // module type decides the grid view type
                    if (StoreModuleManager.getInstance().getModuleType(grandson) == StoreModuleManager.TYPE_FILTER) {
                        item.setType(1);
                    } else if (StoreModuleManager.getInstance().getModuleType(grandson) == StoreModuleManager.TYPE_STICKER) {
                        item.setType(3);
                    } else if (StoreModuleManager.getInstance().getModuleType(grandson) == StoreModuleManager.TYPE_TEMPLATE) {
                        item.setType(7);
                    } else if (StoreModuleManager.getInstance().getModuleType(grandson) == StoreModuleManager.TYPE_BACKGROUND) {
                        item.setType(8);
                    }
                    item.setBean(grandson);
                }
            }
        }


        // Each ad flow that is set merges its saved ads back into the newly built lines.
        if (bannerAdFlow != null) {
            bannerAdFlow.addAdsToLines(items, banners, false);
        }

        if (categoryAdFlow != null) {
            categoryAdFlow.addAdsToLines(items, categoryAds, false);
        }

        notifyListChanged();


    }

    private void notifyListChanged() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter receives the shared items list itself. The footer is added once,
                // after the first non-empty list, and the second notify makes it appear.
                adapter.setItems(items);
                wrapperAdapter.notifyDataSetChanged();
                if (items != null && items.size() > 0 && wrapperAdapter.getFooterCount() == 0) {
                    ViewGroup foot =
                            (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.entrance_list_foot,
                                    (ViewGroup) getView(), false);
                    TextViewUtils.applyTypeface((TextView) foot.findViewById(R.id.text));
                    wrapperAdapter.addFooterView(foot);
                    wrapperAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    @OnClick(R.id.retry_btn)
    void onRetryBtnClick() {
        loadData();
    }


    @Override
    public void onClick(View v) {
        // Only the grid button is handled; other ids do nothing.
        switch (v.getId()) {
            case R.id.grid_btn:
                GalleryActivity.startSelectToCollage(getContext());
                Analytics.logEvent("collage_click");
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's items are cleared with it, so ads saved from them in bindItems are gone as
        // well.
        items.clear();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinish(DownloadFinishEvent event) {
        event.getPkgName();
        event.getType();
    }

    public void setEntranceActivity(EntranceActivity entranceActivity) {
        this.entranceActivity = entranceActivity;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position, long id) {
        if (parent == mListView) {

        }
    }


    /**
     * Set by a host or taken lazily from EntranceActivity in onScrolled; it receives 1 minus the
     * scroll fraction.
     */
    public void setRatioListener(RatioListener callback) {
        this.ratioListener = callback;
    }

    /**
     * Returns the scroll state to the top; scrollFraction and the reported ratio are not
     * recomputed until the next scroll.
     */
    public void resetScroll() {
        scrollOffset = 0;
        atTop = true;
    }
}
