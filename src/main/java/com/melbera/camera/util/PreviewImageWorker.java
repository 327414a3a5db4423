/*
 * Caches preview bitmaps on disk and in memory under a "preview" cache directory, and keeps a
 * small locked LRU map of BitmapRegionDecoder objects. The constructor first builds the directory
 * and decoder map, then configures the disk cache. loadBitmap and saveBitmap depend on that setup
 * having finished, since both use diskCache without a null check. The static firstLaunch flag is
 * true only while the first instance in the process is being built, and is passed to setupCache.
 */
package com.melbera.camera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.text.TextUtils;

import com.ox.component.AppContext;
import com.melbera.camera.gallery.util.ImageWorker;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class PreviewImageWorker extends ImageWorker{
    /*=========================================================================*
     * Member
     *=========================================================================*/
    // 类内锁定
    private Object lock = new Object();
    /**
     * Settings for the preview cache: JPEG at quality 100, a 50 MB disk limit and a memory share
     * set in the constructor.
     */
    private BitmapDiskCache.CacheConfig cacheConfig;
    private BitmapDiskCache diskCache;
    // manage Bitmap Region Decoder by Hand
    private LinkedHashMap<String, BitmapRegionDecoder> regionCache;
    //cache on disk
    private File cacheDir;

    /**
     * Shared across instances, so only the first construction passes true to setupCache.
     */
    private static boolean firstLaunch = true;

    /*=========================================================================*
     * Public Methods
     *=========================================================================*/
    public PreviewImageWorker(Context context){
        // Field initializers, including lock, run after super returns, so lock already exists when
        // initCache builds the synchronized map.
        super(context);

        initCache(context);

        // Cache 数据初始化
        cacheConfig = new BitmapDiskCache.CacheConfig(AppContext.getContext(), "preview");
        cacheConfig.compressFormat = Bitmap.CompressFormat.JPEG;
        cacheConfig.compressQuality = 100;
        cacheConfig.diskCacheSize = 50 * 1024 * 1024;
        cacheConfig.memCacheSize = 30 * 1024 * 1024;
        // The fixed 30 MB memory size is followed by a 0.25 percentage call on the same config, so
        // the order of these two lines matters to the final memory setting.
        cacheConfig.setMemCachePercent(AppContext.getContext(), 0.25f);

        // A missing disk cache is created after setupCache. An existing one is applied back before
        // setupCache so that setup works on it.
        if(null == diskCache) {
            setupCache(cacheConfig, firstLaunch);
            diskCache = createDiskCache();
        }else{
            applyDiskCache(diskCache);
            setupCache(cacheConfig, firstLaunch);
        }
        firstLaunch = false;
    }

    private void initCache(Context context){
        cacheDir = BitmapDiskCache.getDiskCacheDir(context, "preview");
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        // The third constructor argument makes iteration follow access order, so a get moves an
        // entry to the newest end and removeEldestEntry trims the least recently used. A 13th put
        // drops the oldest entry, keeping at most 12.
        regionCache = new LinkedHashMap<String, BitmapRegionDecoder>(12,1,true){
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BitmapRegionDecoder> eldest) {
                synchronized (lock) {
                    return size() > 12 || super.removeEldestEntry(eldest);
                }
            }

            @Override
            public BitmapRegionDecoder get(Object key) {
                // In access-order mode, get reorders the links, so reads need the lock just like
                // writes.
                synchronized (lock) {
                    return super.get(key);
                }
            }

            @Override
            public BitmapRegionDecoder put(String key, BitmapRegionDecoder value) {
                synchronized (lock) {
                    return super.put(key, value);
                }
            }

            @Override
            public void clear() {
                synchronized (lock) {
                    super.clear();
                }
            }

            // An explicit remove recycles the decoder before returning it, so callers must not
            // decode with the returned object.
            @Override
            public BitmapRegionDecoder remove(Object key) {
                synchronized (lock) {
                    BitmapRegionDecoder decoder = super.remove(key);
                    if (decoder != null) {
                        decoder.recycle();
                    }
                    return decoder;
                }
            }
        };
    }

    /**
     * An empty url yields null. Otherwise the memory copy is used unless it is missing or already
     * recycled, in which case the disk copy is read.
     */
    public Bitmap loadBitmap(String url){
        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(url)){
            bitmap = diskCache.getMemoryBitmap(url);
            if(null == bitmap || bitmap.isRecycled()){
                bitmap = diskCache.getDiskBitmap(url);
            }
        }
        return bitmap;
    }

    /**
     * Null or recycled bitmaps and empty ids are ignored silently. force and doublecache are
     * passed to the disk cache as they are.
     */
    public void saveBitmap(String id, Bitmap bitmap, boolean force, boolean doublecache){
        if ((bitmap == null) || bitmap.isRecycled()) return;
        if (TextUtils.isEmpty(id)) return;
        diskCache.writeBitmap(id, bitmap, force, doublecache);
    }
}
