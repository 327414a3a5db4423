package com.melbera.camera.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ox.av.video.export.ExportCallback;
import com.ox.component.log.AppLogger;
import com.ox.gpuimage.GPUImageFilter;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Encodes animated collages (GIF and video cells, animated templates) to video files, and sizes
 * their output. Each frame is drawn from the filters in turn, each one's picture at the frame's
 * time (ms) laid over the ones before, and written to an MP4 (H.264, no sound track) with jcodec.
 * The encodes run on the caller's thread and end in the callback: onFinished with the output, or
 * onFailed with the output deleted.
 */
public class GifVideoEncoder {

    private static final String TAG = "GifVideoEncoder";
    /**
     * Frame rate when the caller gives none.
     */
    private static final int DEFAULT_FRAME_RATE = 15;

    /**
     * Animated output has one side fixed at sizeLimit: the height when fixedHeight, else the
     * width.
     */
    public static boolean fixedHeight = false;
    public static int sizeLimit = 640;

    /**
     * Scales w x h so that its longer side is at most sizeLimit, keeping the ratio, with both
     * sides even as video encoders need. 1280x960 gives 640x480.
     */
    public static int[] computeOutputSize(int w, int h) {
        if (w <= 0 || h <= 0) {
            return new int[]{sizeLimit, sizeLimit};
        }
        float scale = Math.min(1f, sizeLimit / (float) Math.max(w, h));
        int outW = Math.max(2, Math.round(w * scale) / 2 * 2);
        int outH = Math.max(2, Math.round(h * scale) / 2 * 2);
        return new int[]{outW, outH};
    }

    /**
     * Renders the source filter's frames over durationMs into an mp4 at dst, at frameRate frames
     * a second (the background's; 0 for the default).
     */
    public static void encode(File dst, GPUImageFilter source, int width, int height, float frameRate, int durationMs, ExportCallback callback) {
        encode(dst, Collections.singletonList(source), width, height, frameRate, 0, durationMs, callback);
    }

    /**
     * Re-encodes the video at src into dst, at its frame rate and size, with the filters drawn
     * over each frame. The sound is not kept: the writer has no sound track (nor has the
     * composed video it reads).
     */
    public static void encode(File src, boolean keepAudio, File dst, List<GPUImageFilter> filters, ExportCallback callback) {
        MediaInfoUtil.FrameReader reader = null;
        Writer writer = null;
        boolean done = false;
        try {
            reader = new MediaInfoUtil.FrameReader(src.getPath());
            float rate = reader.getFrameRate();
            writer = new Writer(dst, rate > 0 ? rate : DEFAULT_FRAME_RATE);
            long[] time = new long[1];
            Bitmap frame = reader.next(time);
            if (frame == null) {
                throw new IOException("no frames in " + src);
            }
            Bitmap canvas = null;
            for (; frame != null; frame = reader.next(time)) {
                canvas = render(canvas, filters, frame, time[0], frame.getWidth(), frame.getHeight());
                writer.add(canvas);
            }
            writer.finish();
            done = true;
        } catch (IOException | RuntimeException e) {
            AppLogger.warn(TAG, "re-encode of " + src + " failed: " + e);
        } finally {
            close(reader);
            close(writer);
        }
        finish(done, dst, callback);
    }

    /**
     * Renders durationMs of the filters into dst at frameRate frames a second (0 for the
     * default). The bit rate is the encoder's own: jcodec's encoder takes none.
     */
    public static void encode(File dst, List filters, int width, int height, float frameRate, int bitRate, int durationMs, ExportCallback callback) {
        float rate = frameRate > 0 ? frameRate : DEFAULT_FRAME_RATE;
        int frames = Math.max(1, Math.round(durationMs * rate / 1000));
        Writer writer = null;
        boolean done = false;
        try {
            writer = new Writer(dst, rate);
            Bitmap canvas = null;
            for (int n = 0; n < frames; n++) {
                canvas = render(canvas, filters, null, Math.round(n * 1000 / rate), width, height);
                writer.add(canvas);
            }
            writer.finish();
            done = true;
        } catch (IOException | RuntimeException e) {
            AppLogger.warn(TAG, "encode to " + dst + " failed: " + e);
        } finally {
            close(writer);
        }
        finish(done, dst, callback);
    }

    private static void finish(boolean done, File dst, ExportCallback callback) {
        if (done) {
            callback.onFinished(dst);
        } else {
            dst.delete();
            callback.onFailed();
        }
    }

    /**
     * One frame at even size: black, the base picture, then each filter's picture stretched over
     * it.
     */
    private static Bitmap render(Bitmap out, List filters, Bitmap base, long timeMs, int width, int height) {
        int w = Math.max(2, width & ~1);
        int h = Math.max(2, height & ~1);
        if (out == null || out.getWidth() != w || out.getHeight() != h) {
            out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect full = new Rect(0, 0, w, h);
        canvas.drawColor(Color.BLACK);
        if (base != null) {
            canvas.drawBitmap(base, null, full, paint);
        }
        for (Object filter : filters) {
            Bitmap layer = ((GPUImageFilter) filter).render(out, timeMs);
            if (layer != null && layer != out && !layer.isRecycled()) {
                canvas.drawBitmap(layer, null, full, paint);
            }
        }
        return out;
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
     * Writes ARGB frames to an MP4 file through jcodec.
     */
    private static class Writer implements Closeable {
        private final FileChannelWrapper channel;
        private final SequenceEncoder encoder;
        private int[] argb;

        Writer(File file, float frameRate) throws IOException {
            channel = NIOUtils.writableChannel(file);
            try {
                encoder = SequenceEncoder.createWithFps(channel, Rational.R(Math.max(1, Math.round(frameRate)), 1));
            } catch (IOException | RuntimeException e) {
                channel.close();
                throw e;
            }
        }

        void add(Bitmap frame) throws IOException {
            int w = frame.getWidth();
            int h = frame.getHeight();
            if (argb == null || argb.length != w * h) {
                argb = new int[w * h];
            }
            frame.getPixels(argb, 0, w, 0, 0, w, h);
            Picture picture = Picture.create(w, h, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                rgb[3 * i] = (byte) (((c >> 16) & 0xff) - 128);
                rgb[3 * i + 1] = (byte) (((c >> 8) & 0xff) - 128);
                rgb[3 * i + 2] = (byte) ((c & 0xff) - 128);
            }
            encoder.encodeNativeFrame(picture);
        }

        void finish() throws IOException {
            encoder.finish();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
