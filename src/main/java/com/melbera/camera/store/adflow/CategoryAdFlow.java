/*
 * Variant of AdFlow for category lists: ads it obtains are tagged "categories", and insertion and
 * cleanup treat only tagged ads as ads. Untagged ads count as content when finding a position, and
 * target positions are spaced two content items per line.
 */
package com.melbera.camera.store.adflow;

import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.gif.bean.GifBannerBean;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.entrance.view.CategoryItem;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.ui.entrance.view.GifItemBean;
import com.melbera.camera.ui.entrance.view.SpaceItem;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdFlow extends AdFlow {

    @Override
    public AdItemBean obtainAd() {
        AdItemBean ad = super.obtainAd();
        if (ad != null) {
            ad.setAdTag("categories");
        }
        return ad;
    }

    /**
     * Tagged ads are the only ones that block the slot after them here and the only ones
     * removeInvalidAds touches.
     */
    public static boolean isCategoryAd(AdItemBean adItem) {
        return adItem != null && adItem.getAdTag() != null
                && adItem.getAdTag().equals("categories");
    }

    @Override
    public int insertAd(List<ListItem> datas, AdItemBean adNeedAdd,
            boolean includeSpace) {
        if (adNeedAdd == null || datas.size() == 0) {
            adSource.reportNotShown("no_flow_data");
            return -1;
        }
        int line = adNeedAdd.getLineNum();
        int index = datas.size();
        int count = 0;
        // skip: the previous item is a category ad, so no ad goes right after it
        boolean skip = false;
        for (int i = 0; i < datas.size(); i++) {
            ListItem lc = datas.get(i);
            if (lc instanceof CategoryItem || lc instanceof GifItemBean
                    || lc instanceof GifBannerBean) {
                count++;
                if (!skip && count > (line - 1) * 2) {
                    index = i;
                    break;
                }
                skip = false;
            } else if (lc instanceof AdItemBean) {
                AdItemBean ad = (AdItemBean) lc;
                if (adNeedAdd.equals(ad)) {
                    adSource.reportNotShown("ad_showing");
                    return -2;
                }
                if (isCategoryAd(ad)) {
                    skip = true;
                } else {
                    count++;
                    if (!skip && count > (line - 1) * 2) {
                        index = i;
                        break;
                    }
                    skip = false;
                }

            } else {
                skip = false;
            }
        }
        // The list ends with a category ad and no position was found, so the new ad is destroyed
        // rather than placed next to it.
        if (skip) {
            adSource.reportNotShown("flow_ad_limit");
            adNeedAdd.destory();
            return -1;
        }
        // Gap handling matches AdFlow.insertAd: a leading gap when appending, a trailing one
        // unless the ad ends the list.
        if (index > 0 && index == datas.size() && includeSpace) {
            ListItem prevlc = datas.get(index - 1);
            if (!(prevlc instanceof SpaceItem)) {
                datas.add(index, new SpaceItem(DensityUtils.dp2px(
                        AppContext.getContext(), 6f)));
                index++;
            }
        }

        adNeedAdd.setRealLineNum(index);
        datas.add(index, adNeedAdd);
        if (index != datas.size() - 1 && includeSpace) {
            datas.add(index + 1,
                    new SpaceItem(DensityUtils.dp2px(AppContext.getContext(), 6f)));
        }
        return index;
    }

    @Override
    public AdItemBean obtainBackupAd() {
        AdItemBean adItem = super.obtainBackupAd();
        if (adItem != null) {
            adItem.setAdTag("categories");
        }
        return adItem;
    }

    @Override
    public boolean removeInvalidAds(List<ListItem> datas) {
        if (datas == null || datas.size() == 0)
            return false;
        int size = datas.size();
        List<ListItem> removes = new ArrayList<ListItem>();
        for (int i = size - 1; i >= 0; i--) {
            ListItem item = datas.get(i);
            if (!(item instanceof AdItemBean))
                continue;
            AdItemBean ad = (AdItemBean) item;
            // Untagged ads are left in place even when they hold no ad.
            if (!isCategoryAd(ad))
                continue;
            if (ad.hasAd())
                continue;
            adSource.reportNotShown("no_valid_ad");
            if (i != size - 1 && i + 1 < size) {
                ListItem nextItem = datas.get(i + 1);
                if (nextItem instanceof SpaceItem) {
                    removes.add(nextItem);
                }
            }
            removes.add(ad);
        }
        return datas.removeAll(removes);
    }

    /**
     * Passes a null placement and key and flow id 0 to AdFlow, which still builds its loader from
     * them.
     */
    protected CategoryAdFlow() {
        super(null, null, 0);
    }

}
