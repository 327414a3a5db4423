// Stand-in for pl.droidsonroids.gif.FM, the GIF player of an android-gif-drawable fork that no
// registry serves, under the names the code calls. Frames are decoded with Glide's served
// StandardGifDecoder (bitmaps from Glide's GifBitmapProvider over its unpooled BitmapPoolAdapter);
// playback steps through them on the main looper and hands each frame to the listener. Names:
// getDuration, pP() frame count, pP(ms) frame index at a time, FM(ms) frame at a time, kE(i) frame
// at an index, Cz() current frame, SR()/kE() width/height, SR(int) loop count, SR(kE) frame
// listener, Uj() recycled, FM() recycle.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FM {
    /** Receives each frame as playback shows it. */
    public interface kE {
        void SR(Bitmap frame);
    }

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> startTimes = new ArrayList<>();
    private int duration;
    private int width;
    private int height;
    private int index;
    private int loopCount;
    private int loopsDone;
    private boolean running;
    private boolean recycled;
    private kE listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (!running || recycled) {
                return;
            }
            if (index + 1 >= frames.size()) {
                loopsDone++;
                if (loopCount != 0 && loopsDone >= loopCount) {
                    running = false;
                    return;
                }
                index = 0;
            } else {
                index++;
            }
            showCurrent();
        }
    };

    public FM(String path) throws IOException {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        // the decoder recycles only its own scratch bitmap; the frames kept are copies
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()));
        int status = decoder.read(data);
        if (status != GifDecoder.STATUS_OK || decoder.getFrameCount() <= 0) {
            throw new IOException("not a readable GIF: " + path);
        }
        width = decoder.getWidth();
        height = decoder.getHeight();
        int fileLoops = decoder.getNetscapeLoopCount();
        loopCount = fileLoops < 0 ? 1 : fileLoops;
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                throw new IOException("broken GIF frame " + i + ": " + path);
            }
            frames.add(frame.copy(Bitmap.Config.ARGB_8888, false));
            startTimes.add(duration);
            duration += decoder.getDelay(i);
        }
        decoder.clear();
    }

    public int getDuration() {
        return duration;
    }

    public int pP() {
        return frames.size();
    }

    /** Index of the frame shown at a time in milliseconds (clamped to the last frame). */
    public int pP(int timeMs) {
        int i = frames.size() - 1;
        while (i > 0 && startTimes.get(i) > timeMs) {
            i--;
        }
        return i;
    }

    public Bitmap FM(int timeMs) {
        return kE(pP(timeMs));
    }

    public Bitmap kE(int frameIndex) {
        return frames.get(Math.max(0, Math.min(frames.size() - 1, frameIndex)));
    }

    public Bitmap Cz() {
        return frames.get(index);
    }

    public int SR() {
        return width;
    }

    public int kE() {
        return height;
    }

    /** Number of times to play; 0 plays forever. */
    public void SR(int loopCount) {
        this.loopCount = loopCount;
    }

    public void SR(kE listener) {
        this.listener = listener;
    }

    public void start() {
        if (running || recycled) {
            return;
        }
        running = true;
        loopsDone = 0;
        showCurrent();
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(advance);
    }

    public void seekTo(int timeMs) {
        index = pP(timeMs);
        if (running) {
            handler.removeCallbacks(advance);
            showCurrent();
        }
    }

    public boolean Uj() {
        return recycled;
    }

    public void FM() {
        stop();
        recycled = true;
        for (Bitmap frame : frames) {
            frame.recycle();
        }
    }

    private void showCurrent() {
        if (listener != null) {
            listener.SR(frames.get(index));
        }
        int next = index + 1 < frames.size() ? startTimes.get(index + 1) : duration;
        handler.postDelayed(advance, Math.max(10, next - startTimes.get(index)));
    }
}
