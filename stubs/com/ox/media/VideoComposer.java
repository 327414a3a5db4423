// Stand-in for the app maker's video composer (com.ox.media.VideoComposer, an ffmpeg/MediaCodec
// renderer in the maker's library). It renders the composition frame by frame on the CPU and
// writes an MP4 through the served jcodec: a background (a still picture or a base video), the
// clips of the MediaItems at their places and times, and an overlay picture on top.
package com.ox.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoComposer {
    private static final String TAG = "VideoComposer";
    private static final int FPS = 15;

    /**
     * Composes over a still background picture. drawFrame chose, in the maker's composer, between
     * redrawing the background each frame and filling its colour once; drawing it each frame gives
     * the same picture here.
     */
    public static void compose(Bitmap background, Bitmap overlay, boolean loop, ArrayList<MediaItem> items,
                               String outPath, boolean drawFrame) {
        render(background, null, 0, overlay, loop, items, outPath);
    }

    /** Composes over a base video (its path and length in the given item). */
    public static void compose(MediaItem base, Bitmap overlay, boolean loop, ArrayList<MediaItem> items,
                               String outPath) {
        render(null, base.videoPath, base.videoDuration, overlay, loop, items, outPath);
    }

    /**
     * Writes a clip to another file for the composer to read. The clip's frames are kept as they
     * are (same container and codec), so the file is copied; start and fps were the maker's
     * encoder settings.
     */
    public static void transcode(String inPath, String outPath, int start, int fps) {
        try {
            com.ox.component.utils.FileUtils.copyFile(inPath, outPath, true);
        } catch (IOException e) {
            Log.e(TAG, "transcode failed: " + inPath, e);
        }
    }

    private static void render(Bitmap background, String basePath, int baseDuration, Bitmap overlay,
                               boolean loop, List<MediaItem> items, String outPath) {
        List<VideoFrames.Reader> readers = new ArrayList<>();
        VideoFrames.Reader baseReader = null;
        VideoFrames.Writer writer = null;
        File out = new File(outPath);
        try {
            int total = baseDuration;
            if (items != null) {
                for (MediaItem item : items) {
                    total = Math.max(total, item.startTime + item.videoDuration);
                    readers.add(new VideoFrames.Reader(new File(item.videoPath)));
                }
            }
            if (basePath != null) {
                baseReader = new VideoFrames.Reader(new File(basePath));
            }
            int width;
            int height;
            if (background != null) {
                width = background.getWidth();
                height = background.getHeight();
            } else if (overlay != null) {
                width = overlay.getWidth();
                height = overlay.getHeight();
            } else {
                VideoFrames.Frame first = baseReader.frameAt(0);
                width = first.width;
                height = first.height;
            }
            width = OutputSizeHelper.even(width);
            height = OutputSizeHelper.even(height);
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Rect full = new Rect(0, 0, width, height);
            writer = new VideoFrames.Writer(out, FPS);
            int frames = Math.max(1, total * FPS / 1000);
            for (int n = 0; n < frames; n++) {
                // sampled in the middle of the output frame, so that a source frame starting on an
                // output frame's boundary is not missed by rounding
                double t = (n + 0.5) * 1000 / FPS;
                canvas.drawColor(0xff000000);
                if (background != null) {
                    canvas.drawBitmap(background, null, full, paint);
                }
                if (baseReader != null) {
                    double bt = loop && baseDuration > 0 ? t % baseDuration : t;
                    drawFrame(canvas, baseReader.frameAt(bt / 1000.0), null, full, paint);
                }
                for (int i = 0; i < readers.size(); i++) {
                    MediaItem item = items.get(i);
                    double local = t - item.startTime;
                    if (item.videoDuration <= 0 || local < 0 || (!loop && local >= item.videoDuration)) {
                        continue;
                    }
                    double sourceTime = (item.videoOffset + local % item.videoDuration) / 1000.0;
                    VideoFrames.Frame clip = readers.get(i).frameAt(sourceTime);
                    if (clip == null) {
                        continue;
                    }
                    if (item.origin != null && item.clipRect != null && item.scale > 0) {
                        Rect src = new Rect((int) (item.clipRect.left / item.scale), (int) (item.clipRect.top / item.scale),
                                (int) (item.clipRect.right / item.scale), (int) (item.clipRect.bottom / item.scale));
                        Rect dst = new Rect(item.origin.x, item.origin.y,
                                item.origin.x + item.clipRect.width(), item.origin.y + item.clipRect.height());
                        drawFrame(canvas, clip, src, dst, paint);
                    } else {
                        drawFrame(canvas, clip, null, full, paint);
                    }
                }
                if (overlay != null) {
                    canvas.drawBitmap(overlay, null, full, paint);
                }
                writer.add(frame);
            }
            writer.finish();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "compose failed: " + outPath, e);
            out.delete();
        } finally {
            close(writer);
            close(baseReader);
            for (VideoFrames.Reader reader : readers) {
                close(reader);
            }
        }
    }

    private static void drawFrame(Canvas canvas, VideoFrames.Frame frame, Rect src, Rect dst, Paint paint) {
        if (frame != null) {
            Bitmap bitmap = frame.toBitmap();
            canvas.drawBitmap(bitmap, src, dst, paint);
            bitmap.recycle();
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
