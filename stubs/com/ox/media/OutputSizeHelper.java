// Stand-in for the app maker's com.ox.media.OutputSizeHelper: adjusts a side of an output video
// size to what the encoder takes (an even number of pixels, at least 2).
package com.ox.media;

public class OutputSizeHelper {
    private static final OutputSizeHelper INSTANCE = new OutputSizeHelper();

    public static OutputSizeHelper getInstance() {
        return INSTANCE;
    }

    public int calcWidth(int width, int height) {
        return even(width);
    }

    public int calcHeight(int width, int height) {
        return even(height);
    }

    static int even(int side) {
        return Math.max(2, side & ~1);
    }
}
