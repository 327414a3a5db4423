package com.melbera.camera.ui.collage.freestyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Scatters pictures over the freestyle canvas: a loose grid of about square shape, each picture a
 * little larger than its grid cell so neighbours overlap, turned a few degrees left and right in
 * turn.
 */
public class LayoutCalcUtil {
    private static final float[] TILTS = {-8f, 6f, -4f, 8f, -6f, 4f};

    public static List<ItemLayoutInfo> calcItemLayouts(int count) {
        List<ItemLayoutInfo> layouts = new ArrayList<>();
        if (count <= 0) {
            return layouts;
        }
        int cols = (int) Math.ceil(Math.sqrt(count));
        int rows = (int) Math.ceil(count / (float) cols);
        float size = count == 1 ? 0.7f : 1.15f / Math.max(cols, rows);
        for (int i = 0; i < count; i++) {
            int row = i / cols;
            int inRow = row == rows - 1 ? count - row * cols : cols;
            int col = i % cols;
            // The last row is centred when it is short.
            float cx = (col + 0.5f + (cols - inRow) / 2f) / cols;
            float cy = (row + 0.5f) / rows;
            float tilt = count == 1 ? 0 : TILTS[i % TILTS.length];
            layouts.add(new ItemLayoutInfo(cx, cy, size, tilt));
        }
        return layouts;
    }
}
