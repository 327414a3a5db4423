/*
 * Collects the ads of one gallery page. create asks AdConfigManager for the scene's protocol and
 * starts loading only when that protocol has a line config. It then starts two AdLoaders, the
 * banner flow with placement slot 0 and the grid flow with slot 1. Each successful load becomes an
 * AdItemBean at the next unused line config, so ads are placed in the order they arrive, not the
 * order they were requested. The page reads isLoaded and getAdItems, and calls destroy to release
 * the loaders.
 */
package com.melbera.camera.ui.gallery.ad;

import com.melbera.camera.ad.AdConfig;
import com.melbera.camera.ad.AdConfigManager;
import com.melbera.camera.ad.AdConfigManager2;
import com.melbera.camera.ad.AdLoader;
import com.melbera.camera.ui.entrance.view.AdItemBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads of the gallery grid: the banner flow ("gallery_flow") and the grid's icon flow
 * ("gallery_grid_flow") of one ad scene. Loading starts only when the ad server gave the scene a
 * config; each loaded ad becomes an AdItemBean placed where the config's next line puts it.
 */
public class GalleryAdManager {

    private final List<AdItemBean> adItems = new ArrayList<>();
    private final List<AdLoader> loaders = new ArrayList<>();
    /**
     * The scene's line configs. create sets them before either loader starts, so onAdLoaded can
     * read them, and their count caps how many ad items are kept.
     */
    private List<AdConfigManager2.AdLineConfig> lines;

    public static GalleryAdManager create(String pageName, String flowAdId, String gridAdId, int scene) {
        GalleryAdManager manager = new GalleryAdManager();
        AdConfig.Protocol protocol = AdConfigManager.getInstance().getConfig(scene);
        if (protocol != null && protocol.getLineConfig() != null) {
            manager.lines = protocol.getLineConfig().getLineConfigs();
            manager.load("gallery_flow", protocol.getPlacementId(0, flowAdId), scene, pageName);
            manager.load("gallery_grid_flow", protocol.getPlacementId(1, gridAdId), scene, pageName);
        }
        return manager;
    }

    private void load(String from, String adId, int scene, String pageName) {
        final AdLoader loader = AdLoader.create(from, adId, scene, "flow");
        loader.setStatisticsParams(new String[]{"where", pageName});
        loader.setListener(new AdLoader.AdListener() {
            @Override
            public void onAdLoaded(String id) {
                // The n-th ad to arrive takes line n. With two lines, the first success gets
                // lines.get(0) and the second lines.get(1); any success after the last line is
                // dropped.
                if (adItems.size() < lines.size()) {
                    AdItemBean item = new AdItemBean(loader.getCacheKey());
                    item.setAdPosition(lines.get(adItems.size()));
                    adItems.add(item);
                }
            }

            @Override
            public void onAdFailed(String id) {
            }

            @Override
            public void onAdClicked(String id) {
            }

            @Override
            public void onAdClosed(String id) {
            }
        });
        loaders.add(loader);
        loader.load();
    }

    public boolean isLoaded() {
        return !adItems.isEmpty();
    }

    public List<AdItemBean> getAdItems() {
        return adItems;
    }

    public void destroy() {
        for (AdLoader loader : loaders) {
            loader.release();
        }
        // Only the loaders are let go; the ad items already built stay in the list.
        loaders.clear();
    }
}
