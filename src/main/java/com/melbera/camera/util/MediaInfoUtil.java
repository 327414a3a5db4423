package com.melbera.camera.util;

import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.melbera.camera.model.BitmapBean;

/**
 * Fills a media bean's size, rotation and length from its file.
 */
public class MediaInfoUtil {

    /**
     * Reads width, height, rotation and duration (ms) of the bean's video. False when the file
     * cannot be read or has no size.
     */
    public static boolean loadVideoInfo(BitmapBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.path)) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(bean.path);
            bean.width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            bean.height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            bean.degree = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            bean.duration = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            return bean.width > 0 && bean.height > 0;
        } catch (RuntimeException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads width, height and EXIF rotation of the bean's picture, and for a GIF its duration
     * (ms).
     */
    public static void loadImageInfo(BitmapBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.path)) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bean.path, options);
        bean.width = options.outWidth;
        bean.height = options.outHeight;
        if ("image/gif".equals(options.outMimeType)) {
            Movie movie = Movie.decodeFile(bean.path);
            if (movie != null) {
                bean.duration = movie.duration();
            }
        } else {
            try {
                ExifInterface exif = new ExifInterface(bean.path);
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bean.degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bean.degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bean.degree = 270;
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static int parseInt(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
