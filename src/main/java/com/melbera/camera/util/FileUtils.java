package com.melbera.camera.util;

import android.Manifest;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.ox.component.AppContext;

import java.io.File;

/**
 * Where the app keeps its media, and the file checks the save paths make.
 */
public class FileUtils {

    /**
     * The public DCIM folder; pictures are saved to BASE_DIR/Camera unless the user picks another
     * place.
     */
    public static final String BASE_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();

    /**
     * Prefix of the names of saved collage pictures.
     */
    public static final String SAVE_DIR = "Collage_";

    /**
     * Below this many free bytes the storage counts as full.
     */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    /**
     * The folder for intermediate videos of an export, created on demand.
     */
    public static String getVideoDir() {
        File dir = new File(AppContext.getContext().getCacheDir(), "video");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * True when the file at path is NOT a usable output: missing or empty.
     */
    public static boolean isVideoInvalid(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        File file = new File(path);
        return !file.isFile() || file.length() <= 0;
    }

    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    public static boolean isStorageFull() {
        File dir = new File(BASE_DIR);
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return false;
        }
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBytes() < MIN_FREE_BYTES;
    }

    public static boolean hasStoragePermission() {
        return PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
