package com.melbera.camera.image.collage.templet;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Grid templets for collages holding GIF or video pictures, by picture count 1..15: the plain
 * grids of SimpleTempletRegistry (every cell a whole rectangle, as the video composer needs).
 */
public class PuzzleTempletRegistry {

    public static final SparseArray<ArrayList<Templet>> templets = new SparseArray<>();

    static {
        for (int count = 1; count <= 15; count++) {
            templets.put(count, new ArrayList<>(SimpleTempletRegistry.templets.get(count)));
        }
    }
}
