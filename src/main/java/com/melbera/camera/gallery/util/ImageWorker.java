package com.melbera.camera.gallery.util;

import android.content.Context;

import com.melbera.camera.util.BitmapDiskCache;

/**
 * Base of the image workers: holds the context and the bitmap cache a worker reads from and
 * writes to. setupCache settles the cache's configuration; createDiskCache opens the cache of that
 * configuration, or applyDiskCache hands in one already open.
 */
public class ImageWorker {

    protected Context context;
    private BitmapDiskCache.CacheConfig cacheConfig;
    private BitmapDiskCache diskCache;

    public ImageWorker(Context context) {
        this.context = context;
    }

    /**
     * Keeps the configuration for the cache. On the first launch of the process the disk folder
     * is created when missing.
     */
    public void setupCache(BitmapDiskCache.CacheConfig config, boolean firstLaunch) {
        this.cacheConfig = config;
        if (firstLaunch && config.diskCacheDir != null && !config.diskCacheDir.exists()) {
            config.diskCacheDir.mkdirs();
        }
    }

    /**
     * Opens the cache of the configuration given to setupCache and keeps it.
     */
    public BitmapDiskCache createDiskCache() {
        diskCache = new BitmapDiskCache(cacheConfig);
        return diskCache;
    }

    public void applyDiskCache(BitmapDiskCache cache) {
        this.diskCache = cache;
    }
}
