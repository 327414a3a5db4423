package com.melbera.camera.util;

import com.ox.av.video.export.ExportCallback;
import com.ox.gpuimage.GPUImageFilter;

import java.io.File;
import java.util.List;

/**
 * Encodes animated collages (GIF and video cells, animated templates) to video files, and sizes
 * their output.
 */
public class GifVideoEncoder {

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
     * Renders the source filter's frames over durationMs into an mp4 at dst, with bgFrame as the
     * background frame time.
     */
    public static void encode(File dst, GPUImageFilter source, int width, int height, float bgFrame, int durationMs, ExportCallback callback) {
        throw new UnsupportedOperationException("issue 10: encode an animated collage to video");
    }

    /**
     * Re-encodes the video at src into dst with the filters drawn over each frame.
     */
    public static void encode(File src, boolean keepAudio, File dst, List<GPUImageFilter> filters, ExportCallback callback) {
        throw new UnsupportedOperationException("issue 10: re-encode a video with layers");
    }

    /**
     * Renders frames frames of the filters from startFrame into dst at the given bit rate.
     */
    public static void encode(File dst, List filters, int width, int height, float startFrame, int bitRate, int frames, ExportCallback callback) {
        throw new UnsupportedOperationException("issue 10: encode animated frames to video");
    }
}
