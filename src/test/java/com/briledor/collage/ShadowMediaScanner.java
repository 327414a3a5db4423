package com.briledor.collage;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's media scanner (Robolectric's own one records the paths and never answers): each
 * file gets a media store uri of its own, through which the resolver reads the file, and the
 * listener hears of it on another thread, as from the device's scanner. Tests use it with
 * @Config(shadows = ShadowMediaScanner.class).
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    private static final AtomicLong NEXT_ID = new AtomicLong(1000);

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            final MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            final String path = paths[i];
            String mime = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
            Uri table = mime != null && mime.startsWith("video/")
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final Uri uri = ContentUris.withAppendedId(table, NEXT_ID.incrementAndGet());
            shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
                @Override
                public InputStream get() {
                    try {
                        return new FileInputStream(path);
                    } catch (FileNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            if (callback != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanCompleted(path, uri);
                    }
                }).start();
            }
        }
    }
}
