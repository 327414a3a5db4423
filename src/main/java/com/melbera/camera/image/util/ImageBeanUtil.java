package com.melbera.camera.image.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.model.Folder;
import com.melbera.camera.model.ThumbnailBean;
import com.melbera.camera.util.MediaInfoUtil;
import com.melbera.camera.util.ThumbnailCallback;
import com.melbera.camera.util.media.MediaFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The device's pictures and videos as beans: reads them from the media store through the
 * ContentResolver (folders, a folder's items, one uri), deletes them, decodes them to bitmaps
 * and saves bitmaps. Bean types: 0 still picture, 1 GIF, 4 video.
 */
public class ImageBeanUtil {

    public static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    /**
     * The 360 dp design width in pixels of this screen.
     */
    public static int DESIGN_WIDTH = screenWidth;
    /**
     * Longest side, in pixels, that a decoded picture keeps.
     */
    public static int MAX_EDGE = 1080;
    /**
     * Pixel budget of a saved collage; the output takes a quarter of it.
     */
    private static final int MAX_PIXELS = 16000000;

    private static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final String[] IMAGE_PROJECTION = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION};
    private static final String[] VIDEO_PROJECTION = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DURATION};

    /**
     * Every folder holding pictures or videos, the newest first; each with its count and its
     * newest item as the cover.
     */
    public static ArrayList<Folder> loadFolders(Context context) {
        ArrayList<MediaRow> rows = queryRows(context, null, true, true);
        LinkedHashMap<String, Folder> folders = new LinkedHashMap<>();
        for (MediaRow row : rows) {
            String dir = parentOf(row.path);
            String key = row.bucketId != null ? row.bucketId : dir;
            Folder folder = folders.get(key);
            if (folder == null) {
                String name = row.bucketName != null ? row.bucketName : new File(dir).getName();
                folder = new Folder(key, name, dir);
                folder.setCover(new Folder.Cover(row.uri.toString()));
                folders.put(key, folder);
            }
            folder.setCount(folder.getCount() + 1);
        }
        return new ArrayList<>(folders.values());
    }

    /**
     * The pictures (GIFs included) of the folder at path, newest first; all folders for a null
     * path.
     */
    public static ArrayList<ThumbnailBean> loadThumbnails(Context context, String path) {
        return toThumbnails(queryRows(context, path, true, false));
    }

    /**
     * Pictures and videos of the folder (media filter "0").
     */
    public static ArrayList<ThumbnailBean> loadPhoneImages(Context context, String path) {
        return toThumbnails(queryRows(context, path, true, true));
    }

    /**
     * Pictures only (media filter "1").
     */
    public static ArrayList<ThumbnailBean> loadSdcardImages(Context context, String path) {
        return toThumbnails(queryRows(context, path, true, false));
    }

    /**
     * Videos only (media filter "2").
     */
    public static ArrayList<ThumbnailBean> loadAllImages(Context context, String path) {
        return toThumbnails(queryRows(context, path, false, true));
    }

    /**
     * Pictures and videos (media filter "3").
     */
    public static ArrayList<ThumbnailBean> loadFollowImages(Context context, String path) {
        return toThumbnails(queryRows(context, path, true, true));
    }

    /**
     * The bean of one picture or video: a media store uri is looked up in the store, a file uri is
     * read from the file. Null when neither gives a readable item.
     */
    public static BitmapBean createBitmapBean(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            boolean video = uri.toString().startsWith(VIDEO_URI.toString());
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, video ? VIDEO_PROJECTION : IMAGE_PROJECTION,
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return toBean(readRow(cursor, video ? VIDEO_URI : IMAGES_URI, video));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }
        String path = uri.getPath();
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        MediaRow row = new MediaRow();
        row.uri = uri;
        row.path = path;
        row.date = new File(path).lastModified();
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".mkv") || lower.endsWith(".webm")) {
            row.type = 4;
        } else {
            row.type = lower.endsWith(".gif") ? 1 : 0;
            row.degree = readExifDegree(path);
        }
        return toBean(row);
    }

    /**
     * Deletes each file and its media store row. The callback hears of each path (as a bean
     * carrying the path) and then of the whole. onlyImages keeps the video table untouched.
     * Returns how many were deleted.
     */
    public static int deleteImages(Context context, ArrayList<String> paths, ThumbnailCallback<ThumbnailBean> callback,
            boolean onlyImages) {
        ContentResolver resolver = context.getContentResolver();
        int deleted = 0;
        for (String path : paths) {
            boolean success = false;
            try {
                File file = new File(path);
                success = !file.exists() || file.delete();
                resolver.delete(IMAGES_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                if (!onlyImages) {
                    resolver.delete(VIDEO_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (success) {
                deleted++;
            }
            if (callback != null) {
                ThumbnailBean bean = new ThumbnailBean();
                bean.setPath(path);
                callback.onItemDone(bean, success);
            }
        }
        if (callback != null) {
            callback.onFinished(deleted == paths.size());
        }
        return deleted;
    }

    /**
     * Deletes every picture and video of the folder; returns how many were deleted.
     */
    public static int deleteFolder(Context context, Folder folder, ThumbnailCallback<ThumbnailBean> callback) {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaRow row : queryRows(context, folder.getPath(), true, true)) {
            paths.add(row.path);
        }
        return deleteImages(context, paths, callback, false);
    }

    /**
     * The bitmaps of the beans, each decoded for a layout of that many cells; null when one cannot
     * be decoded.
     */
    public static ArrayList<Bitmap> loadBitmaps(ArrayList<BitmapBean> beans) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>(beans.size());
        for (BitmapBean bean : beans) {
            Bitmap bitmap = decodeBean(bean, beans.size());
            if (bitmap == null) {
                return null;
            }
            bitmaps.add(bitmap);
        }
        return bitmaps;
    }

    /**
     * The bean decoded for one cell of a layout of templetNumber cells: the longest side shrinks
     * with the number of cells per row.
     */
    public static Bitmap decodeBean(BitmapBean bean, int templetNumber) {
        int perRow = Math.max(1, (int) Math.ceil(Math.sqrt(templetNumber)));
        return decode(bean, MAX_EDGE / perRow);
    }

    /**
     * The bean decoded with its longest side at most MAX_EDGE, turned upright; a video gives the
     * frame at its offset.
     */
    public static Bitmap loadBitmap(BitmapBean bean) {
        return decode(bean, MAX_EDGE);
    }

    /**
     * Writes the bitmap as a JPEG to dir/name and scans it into the media store, which calls
     * callback.
     */
    public static Boolean saveBitmap(Context context, Bitmap bitmap, String dir, String name,
            MediaFileUtils.MediaScanCallback callback) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File file = new File(dir, name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        FileOutputStream out = null;
        boolean written;
        try {
            out = new FileOutputStream(file);
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            e.printStackTrace();
            written = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    written = false;
                }
            }
        }
        if (written) {
            MediaFileUtils.scanFile(context, file, "image/jpeg", callback);
        }
        return written;
    }

    public static String getFileNameByTime(long time) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
    }

    /**
     * The region bitmap stretched over a bitmap of the rect's size, used as a cell's mask.
     */
    public static Bitmap createMaskBitmap(RectF rect, Bitmap region) {
        int width = Math.max(1, Math.round(rect.width()));
        int height = Math.max(1, Math.round(rect.height()));
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (region != null && !region.isRecycled()) {
            new Canvas(mask).drawBitmap(region, null, new RectF(0, 0, width, height),
                    new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        return mask;
    }

    /**
     * How much both sides of a width x height ARGB bitmap must shrink so that copies times its
     * bytes fit in the memory still free; 1 when it fits.
     */
    public static float computeScaleFactor(int width, int height, float copies) {
        Runtime runtime = Runtime.getRuntime();
        long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        double need = (double) width * height * 4 * copies;
        if (free <= 0 || need <= free) {
            return 1.0f;
        }
        return (float) Math.sqrt(need / free);
    }

    public static int getMaxPixels() {
        return MAX_PIXELS;
    }

    private static Bitmap decode(BitmapBean bean, int maxEdge) {
        if (bean == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (bean.type == 4) {
                bitmap = scaleDown(MediaInfoUtil.loadVideoFrame(bean.path, bean.offset), maxEdge);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                decodeStream(bean, options);
                int longest = Math.max(options.outWidth, options.outHeight);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                while (longest / (options.inSampleSize * 2) >= maxEdge) {
                    options.inSampleSize *= 2;
                }
                bitmap = scaleDown(decodeStream(bean, options), maxEdge);
                if (bitmap != null && bean.degree % 360 != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(bean.degree);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null && (bean.width == 0 || bean.height == 0)) {
            bean.width = bitmap.getWidth();
            bean.height = bitmap.getHeight();
        }
        return bitmap;
    }

    private static Bitmap decodeStream(BitmapBean bean, BitmapFactory.Options options) throws Exception {
        if (!TextUtils.isEmpty(bean.path) && new File(bean.path).isFile()) {
            return BitmapFactory.decodeFile(bean.path, options);
        }
        if (bean.uri == null) {
            return null;
        }
        InputStream in = com.ox.component.AppContext.getContext().getContentResolver().openInputStream(bean.uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private static Bitmap scaleDown(Bitmap bitmap, int maxEdge) {
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= maxEdge || maxEdge <= 0) {
            return bitmap;
        }
        float scale = (float) maxEdge / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** The clockwise turn that the picture's EXIF orientation asks for: 0, 90, 180 or 270. */
    public static int readExifDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Rows of the image and/or video tables, newest first; only those directly in dir when dir is
     * given.
     */
    private static ArrayList<MediaRow> queryRows(Context context, String dir, boolean images, boolean videos) {
        ArrayList<MediaRow> rows = new ArrayList<>();
        if (images) {
            queryTable(context, IMAGES_URI, IMAGE_PROJECTION, false, dir, rows);
        }
        if (videos) {
            queryTable(context, VIDEO_URI, VIDEO_PROJECTION, true, dir, rows);
        }
        Collections.sort(rows, new Comparator<MediaRow>() {
            @Override
            public int compare(MediaRow a, MediaRow b) {
                return a.date < b.date ? 1 : (a.date > b.date ? -1 : 0);
            }
        });
        return rows;
    }

    private static void queryTable(Context context, Uri table, String[] projection, boolean video, String dir,
            ArrayList<MediaRow> rows) {
        String selection = null;
        String[] args = null;
        if (dir != null) {
            selection = MediaStore.MediaColumns.DATA + " LIKE ?";
            args = new String[]{dir + File.separator + "%"};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(table, projection, selection, args, null);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                MediaRow row = readRow(cursor, table, video);
                if (row.path != null && (dir == null || dir.equals(parentOf(row.path)))) {
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static MediaRow readRow(Cursor cursor, Uri table, boolean video) {
        MediaRow row = new MediaRow();
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        row.uri = ContentUris.withAppendedId(table, id);
        row.path = string(cursor, MediaStore.MediaColumns.DATA);
        row.bucketId = string(cursor, MediaStore.Images.ImageColumns.BUCKET_ID);
        row.bucketName = string(cursor, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        row.date = number(cursor, MediaStore.Images.ImageColumns.DATE_TAKEN);
        if (row.date <= 0) {
            row.date = number(cursor, MediaStore.MediaColumns.DATE_ADDED) * 1000L;
        }
        String mime = string(cursor, MediaStore.MediaColumns.MIME_TYPE);
        if (video) {
            row.type = 4;
            row.duration = number(cursor, MediaStore.Video.VideoColumns.DURATION);
        } else {
            row.type = "image/gif".equalsIgnoreCase(mime) ? 1 : 0;
            row.degree = (int) number(cursor, MediaStore.Images.ImageColumns.ORIENTATION);
        }
        return row;
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static String parentOf(String path) {
        String parent = new File(path).getParent();
        return parent != null ? parent : "";
    }

    private static ArrayList<ThumbnailBean> toThumbnails(ArrayList<MediaRow> rows) {
        ArrayList<ThumbnailBean> beans = new ArrayList<>(rows.size());
        for (MediaRow row : rows) {
            ThumbnailBean bean = new ThumbnailBean(row.path, row.date, true, row.uri, row.degree, row.type);
            bean.setDuration(row.duration);
            beans.add(bean);
        }
        return beans;
    }

    private static BitmapBean toBean(MediaRow row) {
        BitmapBean bean = new BitmapBean();
        bean.uri = row.uri;
        bean.path = row.path;
        bean.type = row.type;
        bean.degree = row.degree;
        bean.date = row.date;
        bean.duration = row.duration;
        return bean;
    }

    /**
     * One media store row as read.
     */
    private static class MediaRow {
        Uri uri;
        String path;
        String bucketId;
        String bucketName;
        long date;
        int type;
        int degree;
        long duration;
    }
}
