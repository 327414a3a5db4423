/*
 * Shows a store "more" page as a grid of two-column rows, built either from one child module
 * matched by id or from every child whose param equals a given number. loadContent picks the path:
 * with no moduleBean loaded it calls requestModuleData, otherwise the moduleParam value decides
 * which builder runs. Both builders lead with a spacer item, slice the chosen beans into
 * ModuleRowItems, install a new ModuleAdapter on the recyclerView, and switch between the empty
 * and content states.
 */
package com.melbera.camera.store.view;

import android.content.Context;
import android.text.TextUtils;

import com.ox.component.utils.DensityUtils;
import com.melbera.camera.store.adapter.ModuleAdapter;
import com.melbera.camera.store.data.StoreDataSource;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.store.view.item.ModuleRowItem;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.ui.entrance.view.PageCallback;
import com.melbera.camera.ui.entrance.view.SpaceItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StoreMorePage extends StorePage {
    /**
     * Values above zero send loadContent to buildParamItems; the id constructor leaves this at 0,
     * so that page uses buildModuleItems.
     */
    private int moduleParam;
    private String moduleId;
    /**
     * When true, buildParamItems keeps only beans whose isSupportVideo is true.
     */
    private boolean videoOnly = false;

    public StoreMorePage(Context context, PageCallback callback, StoreDataSource dataSource, int moduleParam, boolean videoOnly, int pageType) {
        super(context, callback, dataSource, pageType);
        this.moduleParam = moduleParam;
        this.videoOnly = videoOnly;
        // setGetHomeData(true) is called only for a positive param, the same condition that later
        // selects buildParamItems.
        if (this.moduleParam > 0) {
            setGetHomeData(true);
        }
    }

    public StoreMorePage(Context context, PageCallback callback, StoreDataSource dataSource, String moduleId, int pageType) {
        super(context, callback, dataSource, pageType);
        this.moduleId = moduleId;
    }

    @Override // com.melbera.camera.store.view.StorePage
    protected void loadContent() {
        // The forceRefresh flag chooses a network fetch or a cache load; the branch below still
        // runs in the same call, on whatever moduleBean holds at that point.
        if (forceRefresh) {
            fetchFromNetwork();
        } else {
            loadFromCache();
        }
        if (moduleBean == null) {
            requestModuleData();
        } else if (moduleParam > 0) {
            buildParamItems();
        } else {
            buildModuleItems();
        }
    }

    private void buildModuleItems() {
        ArrayList<StoreOnlineBean> childModules = moduleBean.getChildModules();
        ArrayList<ListItem> items = new ArrayList<>();
        if (childModules != null && childModules.size() > 0) {
            Iterator<StoreOnlineBean> it = childModules.iterator();
            while (it.hasNext()) {
                StoreOnlineBean moduleData = it.next();
                // Only the first child whose id equals moduleId is used; the break below ends the
                // search even when that child is not TYPE_MODULE, which leaves items empty and
                // shows the empty state.
                if (TextUtils.equals(moduleData.getId(), moduleId)) {
                    if (moduleData.getType() == StoreOnlineBean.TYPE_MODULE) {
                        SpaceItem spaceItem = new SpaceItem();
                        spaceItem.setHeight(DensityUtils.dp2px(getContext(), 10.0f));
                        items.add(spaceItem);
                        int rowSpacing = DensityUtils.dp2px(8.0f);
                        // Two squares share the width left after three 8dp gaps; for example,
                        // 1080px wide with 8dp = 24px gives (1080 - 72) / 2 = 504px per side.
                        int itemSize = (DensityUtils.getScreenWidth() - (rowSpacing * 3)) / 2;
                        ArrayList<StoreOnlineBean> rowData = moduleData.getChildModules();
                        // This is the ceiling of size / 2, so 5 beans give 3 rows: [0,2), [2,4)
                        // and [4,5).
                        int rowCount = rowData.size() / 2;
                        if (rowData.size() % 2 != 0) {
                            rowCount++;
                        }
                        // For an empty list the loop still runs once, but rowIndex < end fails, so
                        // no row item is added.
                        int count = rowCount == 0 ? 1 : rowCount;
                        int rowNum = 0;
                        int rowIndex = 0;
                        for (int i = 0; i < count; i++) {
                            int end = rowIndex + 2;
                            if (end > rowData.size()) {
                                end = rowData.size();
                            }
                            if (rowIndex < end) {
                                List<StoreOnlineBean> rowDataItem = rowData.subList(rowIndex, end);
                                ModuleRowItem rowItem = new ModuleRowItem(rowDataItem);
                                rowItem.setColumnCount(2);
                                rowItem.setItemWidth(itemSize);
                                rowItem.setItemHeight(itemSize);
                                // Row indexes are 1-based, and rowNum advances even when no row is
                                // built.
                                rowItem.setRowIndex(rowNum + 1);
                                // The style number comes from the parent moduleBean name, not from
                                // the matched child. Any other name leaves the row's default
                                // style.
                                if (TextUtils.equals(moduleBean.getName(), "filter")) {
                                    rowItem.setStyle(1);
                                } else if (TextUtils.equals(moduleBean.getName(), "sticker")) {
                                    rowItem.setStyle(3);
                                } else if (TextUtils.equals(moduleBean.getName(), "template")) {
                                    rowItem.setStyle(7);
                                }
                                items.add(rowItem);
                                // This sets rowIndex to end, so the next slice starts where this
                                // one stopped.
                                rowIndex += end - rowIndex;
                            }
                            rowNum++;
                        }
                    }
                    // only the first module with the matching id is shown
                    break;
                }
            }
            // This block runs only when the parent has children; with a null or empty list no
            // adapter is set and neither state is shown.
            this.rowItems = items;
            ModuleAdapter moduleAdapter = new ModuleAdapter(this.pageContext, this.rowItems, 3, this.itemClickListener);
            moduleAdapter.setItems(this.rowItems);
            this.recyclerView.setAdapter(moduleAdapter);
            if (this.rowItems.size() == 0) {
                showEmptyState();
            } else {
                showContentState();
            }
        }
    }

    /**
     * Collects every child into one synthetic group and lays it out with the same two-column
     * slicing as buildModuleItems.
     */
    private void buildParamItems() {
        ArrayList<StoreOnlineBean> childModules = moduleBean.getChildModules();
        ArrayList<ListItem> items = new ArrayList<>();
        if (childModules != null && childModules.size() > 0) {
            ArrayList<StoreOnlineBean> moduleDatas = new ArrayList<>();
            // A single empty group is the only entry in moduleDatas, so the loop below runs once
            // and rowNum counts rows across it alone.
            StoreOnlineBean group = new StoreOnlineBean();
            group.setChildModules(new ArrayList<>());
            moduleDatas.add(group);
            List<StoreOnlineBean> feedData = new ArrayList<>();
            Iterator<StoreOnlineBean> it = childModules.iterator();
            while (it.hasNext()) {
                StoreOnlineBean value = it.next();
                feedData.add(value);
            }
            for (int i = 0; i < feedData.size(); i++) {
                StoreOnlineBean feedItem = feedData.get(i);
                // A bean is kept when its param matches moduleParam and it either supports video
                // or videoOnly is false. With videoOnly set, a matching bean without video is
                // dropped.
                if (this.moduleParam == Integer.valueOf(feedItem.getParam()).intValue() && (feedItem.isSupportVideo() || !this.videoOnly)) {
                    moduleDatas.get(0).getChildModules().add(feedItem);
                }
            }
            int rowNum = 0;
            Iterator<StoreOnlineBean> it2 = moduleDatas.iterator();
            while (it2.hasNext()) {
                StoreOnlineBean moduleValue = it2.next();
                int rowSpacing = DensityUtils.dp2px(8.0f);
                SpaceItem spaceItem = new SpaceItem();
                spaceItem.setHeight(DensityUtils.dp2px(getContext(), 10.0f));
                items.add(spaceItem);
                int itemSize = (DensityUtils.getScreenWidth() - (rowSpacing * 3)) / 2;
                ArrayList<StoreOnlineBean> rowData = moduleValue.getChildModules();
                int rowCount = rowData.size() / 2;
                if (rowData.size() % 2 != 0) {
                    rowCount++;
                }
                int count = rowCount == 0 ? 1 : rowCount;
                int rowIndex = 0;
                for (int i2 = 0; i2 < count; i2++) {
                    int end = rowIndex + 2;
                    if (end > rowData.size()) {
                        end = rowData.size();
                    }
                    if (rowIndex < end) {
                        List<StoreOnlineBean> rowDataItem = rowData.subList(rowIndex, end);
                        ModuleRowItem rowItem = new ModuleRowItem(rowDataItem);
                        rowItem.setColumnCount(2);
                        rowItem.setItemWidth(itemSize);
                        rowItem.setItemHeight(itemSize);
                        rowItem.setRowIndex(rowNum + 1);
                        if (TextUtils.equals(moduleBean.getName(), "filter")) {
                            rowItem.setStyle(1);
                        } else if (TextUtils.equals(moduleBean.getName(), "sticker")) {
                            rowItem.setStyle(3);
                        } else if (TextUtils.equals(moduleBean.getName(), "template") || this.moduleParam >= 0) {
                            rowItem.setStyle(7);
                        }
                        items.add(rowItem);
                        rowIndex += end - rowIndex;
                    }
                    rowNum++;
                }
            }
            // With children present but none matching, items holds only the spacer, so its size is
            // 1 and the content state is shown rather than the empty one.
            this.rowItems = items;
            ModuleAdapter moduleAdapter = new ModuleAdapter(this.pageContext, this.rowItems, 3, this.itemClickListener);
            moduleAdapter.setItems(this.rowItems);
            this.recyclerView.setAdapter(moduleAdapter);
            if (this.rowItems.size() == 0) {
                showEmptyState();
            } else {
                showContentState();
            }
        }
    }
}
