// Helper of the com.ox.media / com.ox.av stand-ins: reads and writes MP4 frames through the served
// jcodec (core API: FrameGrab, SequenceEncoder, RGB Pictures).
package com.ox.media;

import android.graphics.Bitmap;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.ColorUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class VideoFrames {
    /** One decoded frame: ARGB pixels and its time in seconds. */
    public static class Frame {
        public final int width;
        public final int height;
        public final int[] argb;
        public final double time;

        Frame(int width, int height, int[] argb, double time) {
            this.width = width;
            this.height = height;
            this.argb = argb;
            this.time = time;
        }

        public Bitmap toBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(argb, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }

    /** Reads the frames of an MP4 file in order. */
    public static class Reader implements Closeable {
        private final FileChannelWrapper channel;
        private final FrameGrab grab;
        private Frame current;
        private Frame next;

        public Reader(File file) throws IOException {
            channel = NIOUtils.readableChannel(file);
            try {
                grab = FrameGrab.createFrameGrab(channel);
            } catch (JCodecException e) {
                channel.close();
                throw new IOException(e);
            }
        }

        public int getTotalFrames() {
            return grab.getVideoTrack().getMeta().getTotalFrames();
        }

        /** The next frame, or null at the end. */
        public Frame next() throws IOException {
            if (next != null) {
                current = next;
                next = null;
                return current;
            }
            PictureWithMetadata p = grab.getNativeFrameWithMetadata();
            current = p == null ? null : toFrame(p.getPicture(), p.getTimestamp());
            return current;
        }

        /** The frame shown at a time in seconds (from the start again when the time goes back). */
        public Frame frameAt(double time) throws IOException {
            if (current == null || time < current.time) {
                rewind();
                next();
            }
            while (current != null) {
                if (next == null) {
                    PictureWithMetadata p = grab.getNativeFrameWithMetadata();
                    if (p == null) {
                        break;
                    }
                    next = toFrame(p.getPicture(), p.getTimestamp());
                }
                if (next.time > time) {
                    break;
                }
                current = next;
                next = null;
            }
            return current;
        }

        private void rewind() throws IOException {
            try {
                grab.seekToSecondPrecise(0);
            } catch (JCodecException e) {
                throw new IOException(e);
            }
            current = null;
            next = null;
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }

    /** Writes frames to an MP4 (H.264) file at a frame rate; sizes are made even. */
    public static class Writer implements Closeable {
        private final FileChannelWrapper channel;
        private final SequenceEncoder encoder;

        public Writer(File file, int fps) throws IOException {
            channel = NIOUtils.writableChannel(file);
            encoder = SequenceEncoder.createWithFps(channel, Rational.R(fps, 1));
        }

        public void add(Bitmap bitmap) throws IOException {
            int w = OutputSizeHelper.even(bitmap.getWidth());
            int h = OutputSizeHelper.even(bitmap.getHeight());
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, Math.min(w, bitmap.getWidth()), Math.min(h, bitmap.getHeight()));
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

        public void finish() throws IOException {
            encoder.finish();
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }

    static Frame toFrame(Picture picture, double time) {
        Picture rgb = picture;
        if (picture.getColor() != ColorSpace.RGB) {
            rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        }
        int x0 = picture.getStartX();
        int y0 = picture.getStartY();
        int w = picture.getCroppedWidth();
        int h = picture.getCroppedHeight();
        int stride = rgb.getWidth();
        byte[] data = rgb.getPlaneData(0);
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int s = 3 * ((y + y0) * stride + x + x0);
                argb[y * w + x] = 0xff000000 | ((data[s] + 128) << 16) | ((data[s + 1] + 128) << 8) | (data[s + 2] + 128);
            }
        }
        return new Frame(w, h, argb, time);
    }
}
