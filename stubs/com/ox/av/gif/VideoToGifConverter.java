// Stand-in for the app maker's com.ox.av.gif.VideoToGifConverter: turns an MP4 video into an
// animated GIF on a background thread. Frames are read with the served jcodec (through
// com.ox.media.VideoFrames) and written with the served animated-gif-lib.
package com.ox.av.gif;

import com.madgag.gif.fmsware.AnimatedGifEncoder;
import com.ox.media.VideoFrames;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VideoToGifConverter {
    /** Called on the converter's thread. */
    public interface ConvertListener {
        void onProgress(float progress);

        void onFailed(File output);

        void onSuccess(File output);
    }

    private final File input;
    private final File output;
    private final ConvertListener listener;

    public VideoToGifConverter(File input, File output, ConvertListener listener) {
        this.input = input;
        this.output = output;
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                convert();
            }
        }, "VideoToGifConverter").start();
    }

    private void convert() {
        VideoFrames.Reader reader = null;
        OutputStream out = null;
        try {
            reader = new VideoFrames.Reader(input);
            int total = Math.max(1, reader.getTotalFrames());
            out = new FileOutputStream(output);
            AnimatedGifEncoder encoder = new AnimatedGifEncoder();
            encoder.setRepeat(0);
            encoder.start(out);
            VideoFrames.Frame frame = reader.next();
            int count = 0;
            int delay = 100;
            while (frame != null) {
                VideoFrames.Frame next = reader.next();
                // A frame shows until the next one starts; the last one as long as the one before.
                if (next != null) {
                    delay = Math.max(10, (int) Math.round((next.time - frame.time) * 1000));
                }
                encoder.setDelay(delay);
                BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, frame.width, frame.height, frame.argb, 0, frame.width);
                encoder.addFrame(image);
                count++;
                listener.onProgress(Math.min(1f, count / (float) total));
                frame = next;
            }
            if (count == 0 || !encoder.finish()) {
                throw new IOException("no frames in " + input);
            }
            out.close();
            out = null;
            listener.onSuccess(output);
        } catch (IOException | RuntimeException e) {
            closeQuietly(out);
            listener.onFailed(output);
        } finally {
            closeQuietly(reader);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
