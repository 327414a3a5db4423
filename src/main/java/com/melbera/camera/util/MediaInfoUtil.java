package com.melbera.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Fills a media bean's size, rotation and length from its file, and reads a video's frames. Where
 * the platform's retriever knows nothing of a video (a host without its decoders), the MP4
 * container and its H.264 frames are read with jcodec.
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
        } catch (RuntimeException e) {
            bean.width = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (bean.width <= 0 || bean.height <= 0) {
            FrameReader reader = null;
            try {
                reader = new FrameReader(bean.path);
                DemuxerTrackMeta meta = reader.grab.getVideoTrack().getMeta();
                bean.width = meta.getVideoCodecMeta().getSize().getWidth();
                bean.height = meta.getVideoCodecMeta().getSize().getHeight();
                bean.duration = Math.round(meta.getTotalDuration() * 1000);
            } catch (IOException | RuntimeException e) {
                return false;
            } finally {
                close(reader);
            }
        }
        return bean.width > 0 && bean.height > 0;
    }

    /**
     * The video's frame shown at ms, or null when it cannot be read.
     */
    public static Bitmap loadVideoFrame(String path, long ms) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime(ms * 1000);
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (frame == null) {
            FrameReader reader = null;
            try {
                reader = new FrameReader(path);
                frame = reader.frameAt(ms);
            } catch (IOException | RuntimeException ignored) {
            } finally {
                close(reader);
            }
        }
        return frame;
    }

    /**
     * Reads the frames of an MP4 video in time order: frameAt(ms) decodes on to the frame shown
     * at ms, and starts again from the beginning when ms goes back.
     */
    public static class FrameReader implements Closeable {
        private final FileChannelWrapper channel;
        private FrameGrab grab;
        /**
         * Decoded frames as ARGB pixels: the one shown and the one after it.
         */
        private int[] current;
        private int[] next;
        private double currentTime;
        private double nextTime;
        private int width;
        private int height;
        private Bitmap bitmap;
        private int[] shown;

        public FrameReader(String path) throws IOException {
            channel = NIOUtils.readableChannel(new File(path));
            try {
                open();
            } catch (IOException e) {
                channel.close();
                throw e;
            }
        }

        /**
         * Reads the file from its start.
         */
        private void open() throws IOException {
            try {
                channel.setPosition(0);
                grab = FrameGrab.createFrameGrab(channel);
            } catch (JCodecException | RuntimeException e) {
                throw new IOException(e);
            }
            current = null;
            next = null;
        }

        /**
         * Frames per second of the video.
         */
        public float getFrameRate() {
            DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            return meta.getTotalDuration() > 0 ? (float) (meta.getTotalFrames() / meta.getTotalDuration()) : 0;
        }

        /**
         * The next frame in order, with its time (ms) in timeMs[0]; null after the last one. The
         * bitmap is reused by the next call.
         */
        public Bitmap next(long[] timeMs) throws IOException {
            if (next != null) {
                current = next;
                currentTime = nextTime;
                next = null;
            } else {
                current = read();
                currentTime = nextTime;
            }
            if (current == null) {
                return null;
            }
            timeMs[0] = Math.round(currentTime * 1000);
            return toBitmap();
        }

        /**
         * The frame shown at ms; the bitmap is reused by the next call.
         */
        public Bitmap frameAt(long ms) throws IOException {
            double time = ms / 1000.0;
            if (current == null || time < currentTime) {
                open();
                current = read();
                currentTime = nextTime;
            }
            while (current != null) {
                if (next == null) {
                    next = read();
                }
                if (next == null || nextTime > time) {
                    break;
                }
                current = next;
                currentTime = nextTime;
                next = null;
            }
            return current == null ? null : toBitmap();
        }

        /**
         * Decodes the next frame into ARGB pixels (the decoder reuses its picture), its time in
         * nextTime.
         */
        private int[] read() throws IOException {
            PictureWithMetadata decoded = grab.getNativeFrameWithMetadata();
            if (decoded == null) {
                return null;
            }
            nextTime = decoded.getTimestamp();
            Picture picture = decoded.getPicture();
            Picture rgb = picture;
            if (picture.getColor() != ColorSpace.RGB) {
                rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
                ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
            }
            width = picture.getCroppedWidth();
            height = picture.getCroppedHeight();
            int stride = rgb.getWidth();
            byte[] data = rgb.getPlaneData(0);
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int s = 3 * ((y + picture.getStartY()) * stride + x + picture.getStartX());
                    argb[y * width + x] = 0xff000000 | ((data[s] + 128) << 16) | ((data[s + 1] + 128) << 8) | (data[s + 2] + 128);
                }
            }
            return argb;
        }

        private Bitmap toBitmap() {
            if (shown != current) {
                if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                bitmap.setPixels(current, 0, width, 0, 0, width, height);
                shown = current;
            }
            return bitmap;
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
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
            int degree = ImageBeanUtil.readExifDegree(bean.path);
            if (degree != 0) {
                bean.degree = degree;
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
