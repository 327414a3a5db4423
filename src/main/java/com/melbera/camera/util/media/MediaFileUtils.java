package com.melbera.camera.util.media;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.preference.AppPrefs;
import com.ox.component.log.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Files of saved media: where they go, their names, and handing them to the media provider.
 */
public class MediaFileUtils {

    private static final String TAG = "MediaFileUtils";

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_GIF = 4;

    public interface MediaScanCallback {
        /**
         * uri is null when the scan failed; type is the type the caller passed along (0 here).
         */
        void onScanCompleted(String path, Uri uri, int type);
    }

    /**
     * The folder saved pictures and videos go to.
     */
    public static String getSavePath() {
        return AppPrefs.getPhotoSaveLocation();
    }

    public static boolean isVideoFile(String path) {
        String mime = getMimeType(path);
        return mime != null && mime.startsWith("video/");
    }

    /**
     * A new media file named by the time: .jpg for TYPE_IMAGE, .mp4 for TYPE_VIDEO, .gif for
     * TYPE_GIF; in the app's cache when temp, else in the save folder. The folder is created; the
     * caller writes the file.
     */
    public static File createMediaFile(Context context, int type, boolean temp) {
        File dir = temp ? context.getCacheDir() : new File(getSavePath());
        if (!dir.exists() && !dir.mkdirs()) {
            AppLogger.warn(TAG, "cannot create " + dir);
        }
        String name = ImageBeanUtil.getFileNameByTime(System.currentTimeMillis());
        return new File(dir, name + extensionOf(type));
    }

    /**
     * Moves the file into the save folder under its own name with the extension of mime, and
     * returns the new file (the same file when it is already there). When it cannot be moved it
     * stays where it is and is returned as it is.
     */
    public static File createMediaFile(Context context, File source, String mime) {
        File dir = new File(getSavePath());
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        File target = new File(dir, TextUtils.isEmpty(ext) ? source.getName() : name + "." + ext);
        if (target.getAbsolutePath().equals(source.getAbsolutePath())) {
            return source;
        }
        try {
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            if (!source.renameTo(target)) {
                com.ox.component.utils.FileUtils.copyFile(source.getPath(), target.getPath(), true);
                source.delete();
            }
            return target;
        } catch (IOException e) {
            AppLogger.warn(TAG, "kept " + source + ": " + e);
            return source;
        }
    }

    /**
     * Hands the file to the media scanner; the callback runs on the scanner's thread.
     */
    public static void scanFile(Context context, File file, String mime, final MediaScanCallback callback) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()},
                new String[]{mime != null ? mime : getMimeType(file.getPath())}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (callback != null) {
                            callback.onScanCompleted(path, uri, 0);
                        }
                    }
                });
    }

    /**
     * Adds an image row to the media provider and returns its uri, or null when the insert
     * fails.
     */
    public static Uri insertImage(Context context, String name, String mime, long dateMs, String description, int orientation, int size, String path, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateMs);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateMs / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateMs / 1000);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        values.put(MediaStore.Images.Media.SIZE, size);
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        try {
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String getMimeType(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        if (TextUtils.isEmpty(ext)) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    }

    private static String extensionOf(int type) {
        switch (type) {
            case TYPE_VIDEO:
                return ".mp4";
            case TYPE_GIF:
                return ".gif";
            default:
                return ".jpg";
        }
    }
}
