/*
 * Plays an animation made of named drawable resources, with a fixed delay per frame. A ThreadPool
 * timer advances currentIndex every frameDelay ms and hands the frame to the listener. A
 * background HandlerThread pre-decodes the following frames into frameCache, and each entry is
 * removed when shown. running, frameCache and frameNames are shared between those threads. Frame 0
 * is loaded synchronously at construction; start begins playback, stop rewinds to frame 0, and
 * recycle quits the decode thread.
 */
package com.melbera.camera.widget.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ox.component.utils.thread.ThreadPool;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.droidsonroids.gif.FM;

public class GifFrameCache implements GifFrameSource {
	private List<String> frameNames = null;
	/**
	 * Per-frame delay in ms, at least 20. getDuration multiplies it by the frame count: 10 frames
	 * at 50 ms give 500.
	 */
	private int frameDelay = 0;
	private FM.kE listener;
	private int currentIndex = 0;
	private Bitmap currentBitmap;
	/**
	 * 0 plays without limit; loopsDone counts wraps from the last frame back to 0.
	 */
	private int loopCount = 0;
	private int loopsDone = 0;
	private Resources resources;
	private HandlerThread decodeThread;
	private FrameDecodeHandler decodeHandler;
	/**
	 * Added to by the decode thread and drained on the playback side. Its snapshot iterators
	 * tolerate the concurrent changes.
	 */
	private CopyOnWriteArrayList<CachedFrame> frameCache;
	private boolean recycled = false;
	private boolean running; // playing

	/**
	 * Advances only while a listener is set, wrapping the last index to 0. Once loopsDone reaches
	 * a nonzero loopCount, frames stop being delivered but the tick keeps rescheduling. An
	 * uncached frame falls back to currentBitmap, so the previous frame repeats.
	 */
	private Runnable advanceTask = new Runnable() {
		@Override
		public void run() {
			if (running) {
				if (listener != null) {
					if (currentIndex == frameNames.size() - 1) {
						currentIndex = 0;
						loopsDone++;
					} else {
						currentIndex++;
					}
					if (loopCount == 0 || loopsDone < loopCount) {
						listener.SR(takeCachedFrame(currentIndex, true));
					}
				}
				scheduleDecode(currentIndex, 0);
				scheduleFrameAdvance();
			}
		}
	};
	private String packageName;

	public GifFrameCache(Resources resources, List<String> frameNames, int duration, String packageName) {
		this.resources = resources;
		this.frameNames = frameNames;
        frameDelay = duration;
        // Values below 20, 0 included, become 20, which also keeps timeToFrameIndex from dividing
        // by zero.
        if (frameDelay < 20) {
            frameDelay = 20;
        }
		this.packageName = packageName;
		initDecoder();
	}

	/**
	 * Frame 0 is decoded on the calling thread, so getCurrentFrame, getWidth and getHeight have a
	 * bitmap before start.
	 */
	private void initDecoder() {
        decodeThread = new HandlerThread("Gif:decode");
        decodeThread.start();
        decodeHandler = new FrameDecodeHandler(decodeThread.getLooper(), this);
		frameCache = new CopyOnWriteArrayList<CachedFrame>();
        if (frameNames.size() > 0) {
        	Bitmap initBitmap = loadFrame(currentIndex);
			if (initBitmap != null) {
				frameCache.add(new CachedFrame(currentIndex, initBitmap));
				currentBitmap = initBitmap;
			}
		}
	}

	private void addToCache(CachedFrame frame) {
		frameCache.add(frame);
	}

	private Bitmap peekFrame(int index) {
		return takeCachedFrame(index, false);
	}

	/**
	 * Linear search by index; a hit is removed so each cached bitmap is handed out once, and it
	 * becomes currentBitmap. Always sets currentIndex, even on a miss. A miss returns
	 * currentBitmap or null, depending on the flag.
	 */
	private Bitmap takeCachedFrame(int index, boolean fromCurrentBitmap) {
        this.currentIndex = index;
		Bitmap cacheBitmap = fromCurrentBitmap ? currentBitmap : null;
        if (frameCache.size() != 0) {
            for (int i = 0; i < frameCache.size(); i ++) {
                if (index == frameCache.get(i).index) {
                    Bitmap frame = frameCache.get(i).bitmap;
                    cacheBitmap = frame;
                    frameCache.remove(i);
                    currentBitmap = frame;
                    break ;
                }
            }
        }

        return cacheBitmap;
	}

	/**
	 * An index past the end is clamped: with 5 frames, 7 loads frame 4.
	 */
	private Bitmap loadFrame(int index) {
		if (index >= frameNames.size()) {
			index = frameNames.size() - 1;
		}
		return loadDrawableBitmap(resources, frameNames.get(index), packageName);
	}

	@Override
	public int getDuration() {
		return frameNames != null ? frameNames.size() * frameDelay : 0;
	}

	@Override
	public int getFrameCount() {
		return frameNames != null ? frameNames.size() : 0;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * running is cleared first so the timer and any decode batch in progress stop at their next
	 * check, then pending work is dropped and the thread quits.
	 */
	@Override
	public void recycle() {
		running = false;
		cancelScheduled();
		cancelDecodeMessages();
		decodeThread.quit();
		recycled = true;
		resources = null;
		listener = null;
		if (frameCache != null) {
			frameCache.clear();
		}
		currentBitmap = null;
		currentIndex = 0;
	}

	@Override
	public Bitmap getCurrentFrame() {
		// The fallback also removes frame 0 from the cache and resets currentIndex to 0.
		return currentBitmap != null ? currentBitmap : peekFrame(0);
	}

	@Override
	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	@Override
	public void setListener(FM.kE listener) {
		this.listener = listener;
	}

	/**
	 * running must be set first, because both the timer task and the decode handler return early
	 * without it. Decoding starts at currentIndex + 1.
	 */
	@Override
	public void start() {
		running = true;
		// start the advance timer
		scheduleFrameAdvance();
		// decode new bitmap on the background
		queueNextFrame();
	}

	private void scheduleFrameAdvance() {
		ThreadPool.cancel(advanceTask);
        ThreadPool.runDelayed(advanceTask, frameDelay);
	}

	private void cancelScheduled() {
		ThreadPool.cancel(advanceTask);
	}

	private void queueNextFrame() {
		scheduleDecode(currentIndex, 0);
	}

	private void cancelDecodeMessages() {
		decodeHandler.removeMessages(1);
	}

	@Override
	public int getWidth() {
		return currentBitmap != null ? currentBitmap.getWidth() : 0;
	}

	@Override
	public int getHeight() {
		return currentBitmap != null ? currentBitmap.getHeight() : 0;
	}

	/**
	 * Leaves the source paused on frame 0, reloaded synchronously, with the cache emptied and the
	 * loop count reset.
	 */
	public void rewind() {
		cancelScheduled();
		loopsDone = 0;
		currentIndex = 0;
		running = false;
        cancelDecodeMessages();
        frameCache.clear();
        if (frameNames.size() > 0) {
        	Bitmap initBitmap = loadFrame(currentIndex);
			if (initBitmap != null) {
				frameCache.add(new CachedFrame(currentIndex, initBitmap));
				currentBitmap = initBitmap;
			}
        }
	}

	@Override
	public void stop() {
		rewind();
	}

	/**
	 * Seeks by time, loading on the calling thread and bypassing the cache. It reloads only when
	 * the computed index changes.
	 */
	@Override
	public Bitmap getFrame(int timeMs) {
		int curPos = timeToFrameIndex(timeMs);
		if (currentIndex != curPos) {
			currentIndex = curPos;
			currentBitmap = loadFrame(currentIndex);
		}
		return currentBitmap;
	}

	/**
	 * Returns the index of the frame shown at the given time.
	 *
	 * @param time playback position
	 * @return index of the frame
	 */
	public int timeToFrameIndex(int time) {
		// Plain integer division: with frameDelay 40, time 130 gives index 3.
		return time == 0 ? 0 : time / frameDelay;
	}

	/**
	 * Runs on the main thread, picks the frame after position with wraparound, and replaces any
	 * decode request still queued, so only the latest one survives.
	 */
	private void scheduleDecode(final int position, final int delay) {
		ThreadPool.runOnMain(new Runnable() {
			@Override
			public void run() {
				int index = position + 1;
				if (index == frameNames.size()) {
					index = 0;
				}
				Message message = Message.obtain();
				message.what = 1;
				message.arg1 = index;
				decodeHandler.removeMessages(1);
				if (delay <= 0) {
					decodeHandler.sendMessage(message);
				} else {
					decodeHandler.sendMessageDelayed(message, delay);
				}
			}
		});
	}

	/**
	 * Runs on the decode thread and holds the cache weakly, so pending messages do not keep it
	 * alive.
	 */
	private static class FrameDecodeHandler extends Handler {

		private final WeakReference<GifFrameCache> owner;

		public FrameDecodeHandler(Looper looper, GifFrameCache cache) {
			super(looper);
			owner = new WeakReference<>(cache);
		}

		@Override
		public void handleMessage(Message msg) {
			// Decodes four consecutive frames with wraparound: with 5 frames, index 3 decodes 3,
			// 4, 0 and 1.
			int index = msg.arg1;
			GifFrameCache gif = owner.get();
			if (gif != null && msg.what == 1 && gif.running) {
				decodeFrame(index);
				int next1 = nextFrameIndex(index);
				decodeFrame(next1);
				int next2 = nextFrameIndex(next1);
				decodeFrame(next2);
				decodeFrame(nextFrameIndex(next2));
			}
		}

		private int nextFrameIndex(int index) {
			GifFrameCache gif = owner.get();
			if (index == gif.frameNames.size() - 1) {
				return 0;
			} else {
				return index + 1;
			}
		}

		private void decodeFrame(int position) {
			GifFrameCache gif = owner.get();
			// Rechecked per frame, so a stop or recycle cuts a batch short.
			if (!gif.running) {
				return;
			}
			// Indices already cached are skipped, so overlapping batches do not decode a frame
			// twice.
			Iterator<CachedFrame> iterator = gif.frameCache.iterator();
			while (iterator.hasNext()) {
				CachedFrame next = iterator.next();
				if (next.index == position) {
					return;
				}
			}
			String frameName = null;
			if (gif.frameNames != null && gif.frameNames.size() > position) {
				frameName = gif.frameNames.get(position);
			}
			if (!TextUtils.isEmpty(frameName)) {
				Bitmap bitmap = loadDrawableBitmap(gif.resources, frameName, gif.packageName);
				if (bitmap != null) {
					gif.addToCache(new CachedFrame(position, bitmap));
				}
			}
		}

	}

	static class CachedFrame {
		int index;
		Bitmap bitmap;

		public CachedFrame(int index, Bitmap bitmap) {
			this.index = index;
			this.bitmap = bitmap;
		}
	}

    /**
     * Looks up the name as a drawable in the given package and returns a bitmap only for a
     * BitmapDrawable. Returns null for null resources, other drawable types or any throwable, such
     * as the NotFoundException raised for an unknown name.
     */
    private static Bitmap loadDrawableBitmap(Resources resources, String fileName, String packageName) {
        if (resources == null) {
            return null;
        }
        try {
            int resId = resources.getIdentifier(fileName, "drawable", packageName);
            Drawable drawable = resources.getDrawable(resId);
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        } catch (Throwable t) {
        }
        return null;
    }
}
