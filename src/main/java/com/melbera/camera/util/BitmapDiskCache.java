/*
 * Keeps bitmaps under string keys in two layers: an LruCache sized in bytes, and a folder with one
 * compressed file per key, named by the key's MD5 hex. getMemoryBitmap looks only in memory.
 * getDiskBitmap decodes the key's file and copies the result into memory. writeBitmap can put the
 * bitmap in memory, writes the file, then has CachePaths trim the folder to diskCacheSize.
 * memCacheSize is read when the cache is built, so it must be set before that.
 */
package com.melbera.camera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.melbera.camera.cache.CachePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A bitmap cache in memory (LRU by bytes) and on disk (one file per key, oldest files dropped
 * past the size limit).
 */
public class BitmapDiskCache {

    public static class CacheConfig {
        public File diskCacheDir;
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        public int compressQuality = 70;
        public int diskCacheSize = 10 * 1024 * 1024;
        public int memCacheSize = 5 * 1024 * 1024;

        public CacheConfig(Context context, String name) {
            diskCacheDir = getDiskCacheDir(context, name);
        }

        /**
         * Sets the memory cache to the given share (0.01 to 0.8) of the app's maximum heap.
         */
        public void setMemCachePercent(Context context, float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("percent must be between 0.01 and 0.8");
            }
            // For example, 0.1 of a 256 MiB heap gives 26843546 bytes. This takes effect only when
            // called before the BitmapDiskCache is constructed.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        }
    }

    private final CacheConfig config;
    private final LruCache<String, Bitmap> memoryCache;

    public BitmapDiskCache(CacheConfig config) {
        this.config = config;
        // LruCache rejects a maximum of zero or less, so a size that rounded to 0 is raised to 1
        // byte.
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, config.memCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counting bytes makes memCacheSize a byte budget rather than an entry count.
                return value.getByteCount();
            }
        };
        if (!config.diskCacheDir.exists()) {
            config.diskCacheDir.mkdirs();
        }
    }

    /**
     * The external cache folder when storage is mounted, else the internal one, with name under
     * it.
     */
    public static File getDiskCacheDir(Context context, String name) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The external cache folder can be null even while storage is mounted, hence the
            // second check.
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, name);
    }

    public Bitmap getMemoryBitmap(String key) {
        return memoryCache.get(key);
    }

    public Bitmap getDiskBitmap(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        // A file that fails to decode gives null and is not cached in memory.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Writes the bitmap to disk unless a file for the key exists and force is false; with
     * doubleCache it is also kept in memory.
     */
    public void writeBitmap(String key, Bitmap bitmap, boolean force, boolean doubleCache) {
        if (doubleCache) {
            // Memory gets the bitmap even when the disk write below is skipped.
            memoryCache.put(key, bitmap);
        }
        File file = fileOf(key);
        if (file.exists() && !force) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(config.compressFormat, config.compressQuality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partly written file is removed, and the folder is not trimmed.
            file.delete();
            return;
        }
        trimDisk();
    }

    private void trimDisk() {
        CachePaths.trimToSize(config.diskCacheDir, config.diskCacheSize);
    }

    private File fileOf(String key) {
        return new File(config.diskCacheDir, hashOf(key));
    }

    private static String hashOf(String key) {
        try {
            // getBytes uses the platform charset. The 16 digest bytes become 32 lowercase hex
            // digits, since %02x formats a negative byte as its unsigned value.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the name falls back to the key's decimal hashCode, which different keys
            // can share.
            return String.valueOf(key.hashCode());
        }
    }
}
