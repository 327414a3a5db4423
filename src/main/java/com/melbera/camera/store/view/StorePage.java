package com.melbera.camera.store.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.store.adapter.ModuleAdapter;
import com.melbera.camera.store.data.StoreDataSource;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.ui.entrance.view.PageCallback;
import com.ox.component.utils.thread.ThreadPool;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of store items of one type (pageType 1 filter, 3 sticker, 4 background, 5 template) in
 * a list, with an empty state. loadContent builds the list from moduleBean, the top module of the
 * store named after the page's type ("sticker" for a sticker page), once the page is shown. A
 * tapped item goes to the hosting screen (the PageCallback).
 */
public abstract class StorePage extends FrameLayout {

    protected boolean forceRefresh;
    protected StoreOnlineBean moduleBean;
    protected List<ListItem> rowItems = new ArrayList<>();
    protected Context pageContext;
    protected ModuleAdapter.OnModuleClickListener itemClickListener;
    protected RecyclerView recyclerView;
    protected final PageCallback pageCallback;
    protected final StoreDataSource dataSource;
    protected final int pageType;
    protected boolean getHomeData;
    private final TextView emptyView;
    private static final String[] TYPE_NAMES = {null, "filter", null, "sticker", "background", "template"};

    public StorePage(Context context, PageCallback callback, StoreDataSource dataSource, int pageType) {
        super(context);
        this.pageContext = context;
        this.pageCallback = callback;
        this.dataSource = dataSource;
        this.pageType = pageType;
        this.itemClickListener = callback;
        setBackgroundResource(R.color.store_page_bg);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setText(R.string.store_empty);
        emptyView.setTextColor(getResources().getColor(R.color.top_panel_title_color));
        emptyView.setVisibility(GONE);
        addView(emptyView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
    }

    protected abstract void loadContent();

    /**
     * With true the page reads the home modules rather than its own type's.
     */
    public void setGetHomeData(boolean getHomeData) {
        this.getHomeData = getHomeData;
    }

    /**
     * Asks the store server for the module list again.
     */
    protected void fetchFromNetwork() {
        dataSource.refresh();
    }

    /**
     * Reads the page's module from the loaded module list.
     */
    protected void loadFromCache() {
        moduleBean = pageModule(dataSource.getModules());
    }

    /**
     * Asks for the module list and builds the page when it comes.
     */
    protected void requestModuleData() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Off the main thread the list is waited for, or fetched when none is loaded.
                final StoreOnlineBean module = pageModule(dataSource.getModules());
                ThreadPool.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (module == null) {
                            showEmptyState();
                        } else {
                            loadContent();
                        }
                    }
                });
            }
        });
    }

    /**
     * The home module (homePage "feed") with getHomeData, else the top module named after the
     * page's type; null when the list holds none.
     */
    private StoreOnlineBean pageModule(List<StoreOnlineBean> modules) {
        if (modules != null) {
            for (StoreOnlineBean module : modules) {
                if (getHomeData ? "feed".equals(module.getHomePage()) : TYPE_NAMES[pageType].equals(module.getName())) {
                    return module;
                }
            }
        }
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (recyclerView.getAdapter() == null) {
            loadContent();
        }
    }

    protected void showEmptyState() {
        recyclerView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);
    }

    protected void showContentState() {
        emptyView.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
    }
}
