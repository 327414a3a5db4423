package com.melbera.camera.ad;

import com.superpro.ads.core.AdCacheManager;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Remembers the ads the app's loaders put in the ad SDK's cache, so that leaving the app can hand
 * them all back at once.
 */
public class CacheManager {
    private static final CacheManager INSTANCE = new CacheManager();

    private final Set<String> keys = new LinkedHashSet<String>();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized void track(String key) {
        keys.add(key);
    }

    public synchronized void release() {
        for (String key : keys) {
            AdCacheManager.getInstance().remove(key);
        }
        keys.clear();
    }
}
