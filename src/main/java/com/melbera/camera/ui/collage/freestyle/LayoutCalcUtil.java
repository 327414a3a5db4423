package com.melbera.camera.ui.collage.freestyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Scatters pictures over the freestyle canvas: a loose grid of about square shape, the grid drawn
 * together so that neighbours overlap, each picture turned a few degrees left and right in turn,
 * and every picture, turned, inside the bound.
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
        float size = count == 1 ? 0.7f : 0.8f / Math.max(cols, rows);
        // Half the reach of a picture turned by the largest tilt, as a part of the bound's shorter
        // side (and so at most that part of its longer side): the centres stay this far inside.
        double maxTilt = Math.toRadians(8);
        float margin = count == 1 ? size / 2 : (float) (size / 2 * (Math.cos(maxTilt) + Math.sin(maxTilt)));
        for (int i = 0; i < count; i++) {
            int row = i / cols;
            int inRow = row == rows - 1 ? count - row * cols : cols;
            int col = i % cols;
            // The last row is centred when it is short.
            float cx = (col + 0.5f + (cols - inRow) / 2f) / cols;
            float cy = (row + 0.5f) / rows;
            float tilt = count == 1 ? 0 : TILTS[i % TILTS.length];
            layouts.add(new ItemLayoutInfo(margin + cx * (1 - 2 * margin), margin + cy * (1 - 2 * margin), size, tilt));
        }
        return layouts;
    }
}
