package com.melbera.camera.cache;

import com.ox.component.AppContext;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Folders of downloaded caches. VIDEO_DIR holds the store's preview videos, named after their
 * urls' file names.
 */
public class CachePaths {

    public static final String VIDEO_DIR = makeDir("store_video");

    /**
     * Above this many bytes the oldest preview videos are dropped.
     */
    private static final long MAX_VIDEO_BYTES = 100L * 1024 * 1024;

    private static final CachePaths instance = new CachePaths();

    public static CachePaths getInstance() {
        return instance;
    }

    private static String makeDir(String name) {
        File dir = new File(AppContext.getContext().getCacheDir(), name);
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Trims the preview video folder to its size limit, oldest files first.
     */
    public void release() {
        trimToSize(new File(VIDEO_DIR), MAX_VIDEO_BYTES);
    }

    /**
     * Deletes the oldest files of dir until the rest take at most maxBytes.
     */
    public static void trimToSize(File dir, long maxBytes) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0;
        for (File file : files) {
            total += file.length();
            if (total > maxBytes) {
                file.delete();
            }
        }
    }
}
