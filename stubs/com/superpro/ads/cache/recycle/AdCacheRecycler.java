// Stand-in for the ad SDK's AdCacheRecycler: hands an unused cached ad back, i.e. drops it from
// the ad cache.
package com.superpro.ads.cache.recycle;

import com.superpro.ads.core.AdCacheManager;

public class AdCacheRecycler {
    private static final AdCacheRecycler INSTANCE = new AdCacheRecycler();

    public static AdCacheRecycler getInstance() {
        return INSTANCE;
    }

    public void recycle(String cacheKey, String placement) {
        AdCacheManager.getInstance().remove(cacheKey);
    }
}
