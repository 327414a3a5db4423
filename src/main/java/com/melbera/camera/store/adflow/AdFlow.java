/*
 * Places ads from an AdLoader's caches into a list of ListItems shown in a store feed.
 * checkProtocol applies the remote config (ad id, touch type, target lines) and should run before
 * preloadAll, which requests one ad per entry of lineNums. obtainAd takes a cached ad and reserves
 * a line for it in lineAds, cycling through lineNums via nextLine. insertAd turns that line into a
 * list position counted in content items and adds SpaceItem gaps. fetchAndInsert chains the two
 * and swaps in a backup ad when the chosen one is already shown, and clear drops every reservation
 * and releases the loader.
 */
package com.melbera.camera.store.adflow;

import android.text.TextUtils;
import android.util.SparseArray;

import com.allinone.ads.Ad;
import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.ad.AdConfig;
import com.melbera.camera.ad.AdConfigManager;
import com.melbera.camera.ad.AdConfigManager2;
import com.melbera.camera.ad.AdLoader;
import com.melbera.camera.gif.bean.GifBannerBean;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.entrance.view.CategoryItem;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.ui.entrance.view.GifItemBean;
import com.melbera.camera.ui.entrance.view.SpaceItem;
import com.superpro.ads.core.AdCacheManager;
import com.superpro.ads.cache.recycle.AdCacheRecycler;

import java.util.ArrayList;
import java.util.List;

public class AdFlow {

    protected String placement;
    protected String flowKey;
    protected int flowId;
    protected int adTouchType;
    protected int layoutId = R.layout.ad_store_view;
    protected AdLoader adSource;
    /**
     * Target lines counted in content items; the default puts ads near the 2nd and 4th item. It
     * must stay non-empty, since slot selection takes a modulo of its length.
     */
    protected int[] lineNums = { 2, 4 };
    protected AdConfigManager2 adConfig = AdConfigManager2.getInstance();
    /**
     * Index into lineNums where the next free-line search starts.
     */
    protected int nextLine = 0;
    /**
     * Maps a reserved line number (the value from lineNums, not its index) to the cache key of the
     * ad given that line; entries leave only through clear.
     */
    protected SparseArray<String> lineAds = new SparseArray<String>();

    public AdFlow(String placement, String flowKey, int flowId) {
        this.placement = placement;
        this.flowKey = flowKey;
        this.flowId = flowId;

        adSource = AdLoader.create(placement, flowKey, flowId, "flow");
        adSource.setStatisticsParams(new String[] { "where", placement });
    }

    public static AdFlow create(String placement, String flowKey, int flowId) {
        return new AdFlow(placement, flowKey, flowId);
    }

    private void loadAd() {
        adSource.load();
    }

    public boolean checkProtocol() {
        AdConfig.Protocol protocol = AdConfigManager.getInstance().getConfig(
                flowId);
        String[] errInfo = new String[1];
        if (!AdConfigManager.getInstance().checkProtocol(flowId, flowKey,
                placement, "", protocol, errInfo)) {
            adSource.reportProtocolUnfit("protocol_un_fit:" + errInfo[0]);
            return false;
        }
        if (protocol != null) {
            flowKey = protocol.getAdId(flowKey);
            adTouchType = protocol.getTouchType();
            adConfig = protocol.getLineConfig();
            if (adConfig != null) {
                List<AdConfigManager2.AdLineConfig> lineConfigs = adConfig.getLineConfigs();
                lineNums = new int[lineConfigs.size()];
                for (int i = 0; i < lineConfigs.size(); i++) {
                    int lineNum = lineConfigs.get(i).getLine();
                    lineNums[i] = lineNum;
                }
            }
        }

        adSource.setFlowKey(flowKey);
        adSource.setFlowId(flowId);
        return true;
    }

    public void setLineNums(int[] newLines) {
        lineNums = newLines;
    }

    /**
     * Issues one load per entry of lineNums, first setting the slot to that entry's index as text.
     */
    public void preloadAll() {
        for (int i = 0; i < lineNums.length; i++) {
            adSource.setSlot(String.valueOf(i));
            loadAd();
        }
    }

    // first -> hot cache, secondary -> loader cache
    public AdItemBean obtainAd() {
        boolean isHot = false;
        String cacheKey = "";

        // The hot cache key wins only if the cache manager still reports it valid; otherwise the
        // loader's ordinary key is used.
        if (adSource.hasHotCache()) {
            cacheKey = adSource.getHotCacheKey();
            if (!TextUtils.isEmpty(cacheKey)) {
                isHot = AdCacheManager.getInstance().isValid(cacheKey);
            }
        }

        if (!isHot) {
            cacheKey = adSource.getCacheKey();
            if(TextUtils.isEmpty(cacheKey)){
                adSource.reportNotShown("no_valid_ad");
                return null;
            }
        }
        Object obj = AdCacheManager.getInstance().get(cacheKey);
        if (obj == null) {
            adSource.reportNotShown("no_valid_ad");
            return null;
        }
        // When every line already holds an ad, the fetched ad is removed from the cache and
        // nothing is returned.
        int line = nextFreeLine();
        if (line == -1) {
            adSource.reportNotShown("flow_ad_limit");
            AdCacheManager.getInstance().remove(cacheKey);
            return null;
        }
        lineAds.put(line, cacheKey);
        nextLine = (nextLine + 1) % lineNums.length;

        AdItemBean adItem = new AdItemBean();
        adItem.set((Ad) obj);
        adItem.setAdCacheKey(cacheKey);
        adItem.setAdTouchType(adTouchType);
        adItem.setLineNum(line);
        adItem.setNeedLimitAdHeight(true);
        adItem.setMaxCoverHeight(DensityUtils.dp2px(220f));
        adItem.createAdView(layoutId);
        return adItem;
    }

    private int nextFreeLine() {
        // Walks lineNums circularly from nextLine until it comes back to the start, returning the
        // first line with no reserved key and moving nextLine onto it, or -1 after one full lap.
        int nextspaceIndex = nextLine % lineNums.length;
        do {
            int nl = lineNums[nextspaceIndex];
            String cacheKey = lineAds.get(nl);
            if (TextUtils.isEmpty(cacheKey)) {
                nextLine = nextspaceIndex;
                return nl;
            }
            nextspaceIndex = (nextspaceIndex + 1) % lineNums.length;
        } while (nextLine % lineNums.length != nextspaceIndex);
        return -1;
    }

    public void addAds(List<ListItem> datas, List<AdItemBean> newAds) {
        addAdsToLines(datas, newAds, true);
    }

    public void addAdsToLines(List<ListItem> datas, List<AdItemBean> newAds,
            boolean includeSpace) {
        for (AdItemBean ab : newAds) {
            insertAd(datas, ab, includeSpace);
        }
    }

    public int insertAd(List<ListItem> datas, AdItemBean adNeedAdd,
            boolean includeSpace) {
        // A null ad (as obtainAd gives when nothing is cached or no line is free) or an empty list
        // fails with -1.
        if (adNeedAdd == null || datas.size() == 0) {
            adSource.reportNotShown("no_flow_data");
            return -1;
        }
        int line = adNeedAdd.getLineNum();
        int index = datas.size();
        int count = 0;
        // skip: the previous item is an ad, so no ad goes right after it
        boolean skip = false;
        for (int i = 0; i < datas.size(); i++) {
            ListItem lc = datas.get(i);
            if (lc instanceof CategoryItem || lc instanceof GifItemBean
                    || lc instanceof GifBannerBean) {
                count++;
                if (!skip && count >= line) {
                    index = i;
                    break;
                }
                skip = false;
            } else if (lc instanceof AdItemBean) {
                skip = true;
                AdItemBean ad = (AdItemBean) lc;
                // An ad equal to one already scanned returns -2, which fetchAndInsert answers with
                // a backup ad.
                if (adNeedAdd.equals(ad)) {
                    adSource.reportNotShown("ad_showing");
                    return -2;
                }
            } else {
                skip = false;
            }
        }
        // Reached only when no position was found and the list ends with an ad, so appending would
        // put two ads together; the ad is destroyed instead.
        if (skip) {
            adSource.reportNotShown("flow_ad_limit");
            adNeedAdd.destory();
            return -1;
        }
        // When appending at the end, a gap goes in before the ad unless the last item is already a
        // SpaceItem.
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

    public int insertNextAd(List<ListItem> datas) {
        return fetchAndInsert(datas, true);
    }

    public int fetchAndInsert(List<ListItem> datas, boolean includeSpace) {
        AdItemBean adReady4Add = obtainAd();
        int index = insertAd(datas, adReady4Add, includeSpace);
        if (index == -2) {
            // The 'ad' already exist, replace it.
            AdItemBean newAd = obtainBackupAd();
            if (newAd != null) {
                // The backup takes the first ad's line, because obtainBackupAd reserves none; if
                // it still cannot be placed, its cache entry goes to the recycler.
                newAd.setLineNum(adReady4Add.getLineNum());
                index = insertAd(datas, newAd, includeSpace);
                if (index < 0) {
                    AdCacheRecycler.getInstance().recycle(newAd.getAdCacheKey(),
                            placement);
                }
            }
        }
        return index;
    }

    /**
     * Like obtainAd, but reads only the loader cache, skips the hot cache and reserves no line, so
     * the caller must set the line number.
     */
    public AdItemBean obtainBackupAd() {
        String cacheKey = adSource.getCacheKey();
        if (TextUtils.isEmpty(cacheKey))
            return null;
        Object obj = AdCacheManager.getInstance().get(cacheKey);
        if (obj == null)
            return null;
        AdItemBean adItem = new AdItemBean();
        adItem.set((Ad) obj);
        adItem.setAdCacheKey(cacheKey);
        adItem.setAdTouchType(adTouchType);
        adItem.setNeedLimitAdHeight(true);
        adItem.setMaxCoverHeight(DensityUtils.dp2px(220f));
        adItem.createAdView(layoutId);
        return adItem;
    }

    /**
     * Scans from the end for ads whose hasAd is false, reporting each and collecting it with any
     * SpaceItem directly after it, then removes everything collected in one call; returns whether
     * the list changed.
     */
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
     * Frees every reserved line, so later obtainAd calls can assign them again starting from
     * nextLine, and detaches the listener after releasing the loader.
     */
    public void clear() {
        lineAds.clear();
        adSource.release();
        adSource.setListener(null);
    }

    public void setListener(AdLoader.AdListener listener) {
        adSource.setListener(listener);
    }
    
    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
