package com.melbera.camera.ui.image;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ox.gpuimage.GPUImageFilter;
import com.melbera.camera.R;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.db.FilterCategoryBean;
import com.melbera.camera.event.FilePairEvent;
import com.melbera.camera.event.SortCategoryEvent;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.store.activity.StoreActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter bar of an edit screen: the filter categories (FilterUtils), and in a panel the filters
 * of the chosen category. A tap on a filter has the host apply it and show the intensity slider;
 * the first category puts the original pictures back, the last one opens the store.
 */
public class FilterBarView extends LinearLayout {

    private final GPUImageFilter defaultFilter = new GPUImageFilter();
    private List<FilterCategoryBean> categories = new ArrayList<>();
    private LinearLayout categoryRow;
    private LinearLayout filterRow;
    private View panel;
    private FilterCategoryBean currentCategory;
    private FilterBean currentFilterBean;
    private GPUImageFilter currentFilter;
    private int sourceType;
    private boolean saveStatus;

    public FilterBarView(Context context) {
        super(context);
    }

    public FilterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private MediaEditBaseActivity host() {
        return (MediaEditBaseActivity) getContext();
    }

    /** Where the pictures come from (4: a collage); kept for the host's records. */
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /** Whether the filter chosen here is kept when the screen saves. */
    public void setSaveStatus(boolean saveStatus) {
        this.saveStatus = saveStatus;
    }

    public void init() {
        categoryRow = (LinearLayout) findViewById(R.id.filter_bar_categories);
        filterRow = (LinearLayout) findViewById(R.id.filter_bar_filters);
        panel = findViewById(R.id.filter_bar_panel);
        loadCategories();
    }

    private void loadCategories() {
        categories = FilterUtils.getFilterCategories(getContext(), false);
        categoryRow.removeAllViews();
        for (int i = 0; i < categories.size(); i++) {
            final int index = i;
            TextView item = newItem(categoryRow, categories.get(i).getName());
            item.setSelected(categories.get(i) == currentCategory);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCategoryClick(index);
                }
            });
        }
    }

    private TextView newItem(LinearLayout row, String text) {
        TextView item = (TextView) inflate(getContext(), R.layout.filter_bar_item, null);
        item.setText(text);
        row.addView(item);
        return item;
    }

    private void onCategoryClick(int index) {
        if (index == 0) {
            resetFilter();
            host().applyFilter(defaultFilter);
            host().showBottomBarName(FilterUtils.originalFilterName);
            return;
        }
        FilterCategoryBean category = categories.get(index);
        if (index == categories.size() - 1 && TextUtils.isEmpty(category.getCategoryId())) {
            getContext().startActivity(new Intent(getContext(), StoreActivity.class));
            return;
        }
        showCategory(category);
    }

    private void showCategory(FilterCategoryBean category) {
        filterRow.removeAllViews();
        for (final FilterBean bean : FilterUtils.getFiltersByCategory(getContext(), category.getCategoryId())) {
            TextView item = newItem(filterRow, bean.getName());
            item.setSelected(currentFilterBean != null && bean.getPackageName().equals(currentFilterBean.getPackageName()));
            item.setTag(bean);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFilterClick(bean);
                }
            });
        }
        currentCategory = category;
        panel.setVisibility(VISIBLE);
    }

    private void onFilterClick(FilterBean bean) {
        currentFilterBean = bean;
        currentFilter = FilterUtils.createFilter(getContext(), bean);
        for (int i = 0; i < filterRow.getChildCount(); i++) {
            filterRow.getChildAt(i).setSelected(filterRow.getChildAt(i).getTag() == bean);
        }
        host().applyFilter(currentFilter);
        host().showBottomBarProgress(Math.round(FilterUtils.getIntensity(currentFilter) * 100), R.string.image_edit_filter);
    }

    /** The filter that stands for "no filter": the host puts the original pictures back for it. */
    public GPUImageFilter getDefaultFilter() {
        return defaultFilter;
    }

    public FilterBean getCurrentFilterBean() {
        return currentFilterBean;
    }

    public FilterCategoryBean getCurrentFilterCategoryBean() {
        return currentCategory;
    }

    /** Shows bean as the chosen filter (the pictures already carry it). */
    public void setFilter(FilterBean bean) {
        selectFilterBean(bean);
    }

    /** Shows bean (or no filter, for null) as the chosen one, without applying it again. */
    public void selectFilterBean(FilterBean bean) {
        currentFilterBean = bean;
        currentFilter = bean == null ? null : FilterUtils.createFilter(getContext(), bean);
        currentCategory = null;
        for (FilterCategoryBean category : categories) {
            if (bean != null && bean.getCategoryId() != null && bean.getCategoryId().equals(category.getCategoryId())) {
                currentCategory = category;
            }
        }
        if (currentCategory != null) {
            showCategory(currentCategory);
        }
    }

    /** Intensity (0 to 100) of the chosen filter while the slider moves. */
    public void applyIntensity(int progress) {
        FilterUtils.setIntensity(currentFilter, progress / 100f);
    }

    public boolean isPanelShowing() {
        return panel != null && panel.getVisibility() == VISIBLE;
    }

    public void hidePanel() {
        if (panel != null) {
            panel.setVisibility(GONE);
        }
    }

    /** Back to no filter. */
    public void resetFilter() {
        currentFilterBean = null;
        currentFilter = null;
        currentCategory = null;
        hidePanel();
        host().onFilterReset();
    }

    /** The categories' order changed: list them again. */
    public void sortCategories(SortCategoryEvent event) {
        loadCategories();
    }

    /** A filter category was added: list the categories again and show event's category. */
    public void refreshCategory(FilePairEvent event) {
        loadCategories();
        for (FilterCategoryBean category : categories) {
            if (event.categoryId != null && event.categoryId.equals(category.getCategoryId())) {
                showCategory(category);
            }
        }
    }
}
