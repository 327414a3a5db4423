// Stand-in for the host's media provider (MediaStore, authority "media"), which Robolectric lacks.
// It serves the pictures and videos found under the external storage folder as the rows of
// MediaStore.Images.Media and MediaStore.Video.Media ("external" volume): each file is a row with
// _id, _data, _display_name, mime_type, _size, date_added, date_modified, datetaken, bucket_id,
// bucket_display_name and orientation (pictures) or duration (videos). Queries take a projection,
// a selection of "column = ?" / "column LIKE ?" terms joined with AND, and no sort order (rows
// come in _id order); delete removes the matching files with their rows; insert gives the row of
// a file already in the folder; openFile opens an item's file for reading. Other uris (such as the
// thumbnails table) are not served: a query gets null.
// When it is created on an empty folder it fills it with the plain placeholder pictures shipped
// in stubs/media (three folders), the n-th picture of each folder dated 3n days back. The runner
// and the tests register it: Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class MediaProvider extends ContentProvider {

    /** The placeholder pictures copied into an empty folder. */
    public static final File SHIPPED = new File("stubs/media");
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static final List<String> IMAGE_COLUMNS = Arrays.asList(MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION);
    private static final List<String> VIDEO_COLUMNS = Arrays.asList(MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.DATE_TAKEN, MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION);

    private File root;
    /** Ids given to files as they are first seen; a file keeps its id. */
    private final Map<String, Long> ids = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        root = Environment.getExternalStorageDirectory();
        if (scan(root, null).isEmpty() && SHIPPED.isDirectory()) {
            try {
                seed(SHIPPED, root, System.currentTimeMillis());
            } catch (IOException e) {
                throw new IllegalStateException("cannot copy " + SHIPPED, e);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Boolean video = tableOf(uri);
        if (video == null) {
            return null;
        }
        if (sortOrder != null) {
            throw new IllegalArgumentException("sort order not served: " + sortOrder);
        }
        List<String> columns = video ? VIDEO_COLUMNS : IMAGE_COLUMNS;
        String[] names = projection != null ? projection : columns.toArray(new String[0]);
        for (String name : names) {
            if (!columns.contains(name)) {
                throw new IllegalArgumentException("no such column: " + name);
            }
        }
        MatrixCursor cursor = new MatrixCursor(names);
        for (Map<String, Object> row : rows(uri, video, selection, selectionArgs)) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Boolean video = tableOf(uri);
        if (video == null) {
            return 0;
        }
        int count = 0;
        for (Map<String, Object> row : rows(uri, video, selection, selectionArgs)) {
            File file = new File((String) row.get(MediaStore.MediaColumns.DATA));
            if (file.delete()) {
                forget(file);
                count++;
            }
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Boolean video = tableOf(uri);
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (video == null || path == null) {
            return null;
        }
        File file = new File(path).getAbsoluteFile();
        if (!file.isFile() || !path.startsWith(root.getAbsolutePath()) || isVideo(file) != video) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(uri, idOf(file));
        getContext().getContentResolver().notifyChange(uri, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not served");
    }

    @Override
    public String getType(Uri uri) {
        Boolean video = tableOf(uri);
        if (video == null) {
            return null;
        }
        List<Map<String, Object>> rows = rows(uri, video, null, null);
        return rows.size() == 1 && uri.getPathSegments().size() == 4
                ? (String) rows.get(0).get(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Boolean video = tableOf(uri);
        List<Map<String, Object>> rows = video == null || uri.getPathSegments().size() != 4
                ? new ArrayList<Map<String, Object>>() : rows(uri, video, null, null);
        if (rows.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File((String) rows.get(0).get(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** True for the video table, false for the image table, null for a uri not served. */
    private static Boolean tableOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || segments.size() > 4 || !"media".equals(segments.get(2))) {
            return null;
        }
        if (segments.size() == 4 && !segments.get(3).matches("\\d+")) {
            return null;
        }
        return "video".equals(segments.get(1)) ? Boolean.TRUE : "images".equals(segments.get(1)) ? Boolean.FALSE : null;
    }

    /** The rows of the table (one row for an item uri) that the selection keeps, in _id order. */
    private List<Map<String, Object>> rows(Uri uri, boolean video, String selection, String[] args) {
        List<String> columns = new ArrayList<>();
        List<Pattern> patterns = new ArrayList<>();
        if (selection != null) {
            int arg = 0;
            for (String term : selection.trim().split("(?i)\\s+AND\\s+")) {
                String[] parts = term.trim().split("(?i)\\s*(=|\\s+LIKE\\s+)\\s*");
                if (parts.length != 2 || !"?".equals(parts[1]) || args == null || arg >= args.length) {
                    throw new IllegalArgumentException("selection not served: " + selection);
                }
                if (!(video ? VIDEO_COLUMNS : IMAGE_COLUMNS).contains(parts[0])) {
                    throw new IllegalArgumentException("no such column: " + parts[0]);
                }
                boolean like = term.toUpperCase(Locale.US).contains(" LIKE ");
                columns.add(parts[0]);
                patterns.add(like ? likePattern(args[arg++]) : Pattern.compile(Pattern.quote(args[arg++])));
            }
        }
        List<File> files = scan(root, video);
        files.sort((a, b) -> Long.compare(idOf(a), idOf(b)));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (File file : files) {
            Map<String, Object> row = rowOf(file, video);
            if (uri.getPathSegments().size() == 4 && !uri.getLastPathSegment().equals(String.valueOf(row.get("_id")))) {
                continue;
            }
            boolean keep = true;
            for (int i = 0; i < columns.size() && keep; i++) {
                Object value = row.get(columns.get(i));
                keep = value != null && patterns.get(i).matcher(String.valueOf(value)).matches();
            }
            if (keep) {
                rows.add(row);
            }
        }
        return rows;
    }

    private Map<String, Object> rowOf(File file, boolean video) {
        Map<String, Object> row = new HashMap<>();
        File dir = file.getParentFile();
        long modified = file.lastModified();
        row.put(MediaStore.MediaColumns._ID, idOf(file));
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(file));
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, modified / 1000);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified / 1000);
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, modified);
        row.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                String.valueOf(dir.getAbsolutePath().toLowerCase(Locale.US).hashCode()));
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, dir.getName());
        if (video) {
            row.put(MediaStore.Video.VideoColumns.DURATION, durationOf(file));
        } else {
            row.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        }
        return row;
    }

    private synchronized long idOf(File file) {
        Long id = ids.get(file.getAbsolutePath());
        if (id == null) {
            id = nextId++;
            ids.put(file.getAbsolutePath(), id);
        }
        return id;
    }

    private synchronized void forget(File file) {
        ids.remove(file.getAbsolutePath());
    }

    /** Media files under dir, sorted by path, their ids given in that order; pictures, videos or (null) both. */
    private List<File> scan(File dir, Boolean video) {
        List<File> found = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return found;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                found.addAll(scan(file, video));
            } else if (mimeOf(file) != null && (video == null || isVideo(file) == video)) {
                idOf(file);
                found.add(file);
            }
        }
        return found;
    }

    /** Copies the shipped folders; the n-th picture of each folder (by name) is dated 3n days back. */
    private static void seed(File from, File to, long now) throws IOException {
        File[] files = from.listFiles();
        Arrays.sort(files);
        to.mkdirs();
        int n = 0;
        for (File file : files) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                seed(file, target, now);
            } else {
                Files.copy(file.toPath(), target.toPath());
                target.setLastModified(now - 3 * DAY * n++);
            }
        }
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static String mimeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        return mime != null && (mime.startsWith("image/") || mime.startsWith("video/")) ? mime : null;
    }

    private static boolean isVideo(File file) {
        String mime = mimeOf(file);
        return mime != null && mime.startsWith("video/");
    }

    /** The length in ms as the media scanner reads it; 0 when the file gives none. */
    private static long durationOf(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
