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

import java.util.ArrayList;
import java.util.List;

/**
 * A page of store items of one type (pageType 1 filter, 3 sticker, 4 background, 5 template) in
 * a list, with an empty state. loadContent builds the list from moduleBean.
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

    public StorePage(Context context, PageCallback callback, StoreDataSource dataSource, int pageType) {
        super(context);
        this.pageContext = context;
        this.pageCallback = callback;
        this.dataSource = dataSource;
        this.pageType = pageType;
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setText(R.string.store_empty);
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
        throw new UnsupportedOperationException("issue 11: store page data");
    }

    /**
     * Asks for the module list and builds the page when it comes.
     */
    protected void requestModuleData() {
        throw new UnsupportedOperationException("issue 11: store page data");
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
