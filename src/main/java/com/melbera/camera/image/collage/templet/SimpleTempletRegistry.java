/*
 * Builds at class load the still-picture grid templets offered for each picture count, one list
 * per count from 1 to 15. Counts 1 to 9 are written out cell by cell from halves, thirds and
 * quarters, while counts 10 to 15 come from rows(), which stacks rows of equal-width cells, each
 * row a third of the content rect tall. The static block must run before any read of templets,
 * which the class initializer guarantees.
 */
package com.melbera.camera.image.collage.templet;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Grid templets for still pictures, by picture count 1..15. Each cell is {left, top, right,
 * bottom} as fractions of the content rect of the chosen ratio. From 11 pictures on the collage is
 * long: rows of three, each a third of that rect tall, run on below it (bottom above 1).
 */
public class SimpleTempletRegistry {
    /**
     * Shared thirds so that neighbouring cells meet at exactly the same float value, e.g. a cell
     * ending at T and the next starting at T.
     */
    private static final float T = 1f / 3f, T2 = 2f / 3f;

    /**
     * Keyed by picture count; each value is a mutable list of the templets offered for that count.
     */
    public static final SparseArray<ArrayList<Templet>> templets = new SparseArray<>();

    static {
        put(1,
                new Templet(new float[]{0, 0, 1, 1}));
        put(2,
                new Templet(new float[]{0, 0, .5f, 1}, new float[]{.5f, 0, 1, 1}),
                new Templet(new float[]{0, 0, 1, .5f}, new float[]{0, .5f, 1, 1}));
        put(3,
                new Templet(new float[]{0, 0, T, 1}, new float[]{T, 0, T2, 1}, new float[]{T2, 0, 1, 1}),
                new Templet(new float[]{0, 0, 1, T}, new float[]{0, T, 1, T2}, new float[]{0, T2, 1, 1}),
                new Templet(new float[]{0, 0, .5f, 1}, new float[]{.5f, 0, 1, .5f}, new float[]{.5f, .5f, 1, 1}),
                new Templet(new float[]{0, 0, 1, .5f}, new float[]{0, .5f, .5f, 1}, new float[]{.5f, .5f, 1, 1}));
        put(4,
                new Templet(new float[]{0, 0, .5f, .5f}, new float[]{.5f, 0, 1, .5f}, new float[]{0, .5f, .5f, 1}, new float[]{.5f, .5f, 1, 1}),
                new Templet(new float[]{0, 0, 1, .5f}, new float[]{0, .5f, T, 1}, new float[]{T, .5f, T2, 1}, new float[]{T2, .5f, 1, 1}),
                new Templet(new float[]{0, 0, .25f, 1}, new float[]{.25f, 0, .5f, 1}, new float[]{.5f, 0, .75f, 1}, new float[]{.75f, 0, 1, 1}));
        put(5,
                new Templet(new float[]{0, 0, .5f, .5f}, new float[]{.5f, 0, 1, .5f}, new float[]{0, .5f, T, 1}, new float[]{T, .5f, T2, 1}, new float[]{T2, .5f, 1, 1}),
                new Templet(new float[]{0, 0, T, .5f}, new float[]{T, 0, T2, .5f}, new float[]{T2, 0, 1, .5f}, new float[]{0, .5f, .5f, 1}, new float[]{.5f, .5f, 1, 1}));
        put(6,
                new Templet(new float[]{0, 0, T, .5f}, new float[]{T, 0, T2, .5f}, new float[]{T2, 0, 1, .5f}, new float[]{0, .5f, T, 1}, new float[]{T, .5f, T2, 1}, new float[]{T2, .5f, 1, 1}),
                new Templet(new float[]{0, 0, .5f, T}, new float[]{.5f, 0, 1, T}, new float[]{0, T, .5f, T2}, new float[]{.5f, T, 1, T2}, new float[]{0, T2, .5f, 1}, new float[]{.5f, T2, 1, 1}));
        put(7,
                new Templet(new float[]{0, 0, T, T}, new float[]{T, 0, T2, T}, new float[]{T2, 0, 1, T}, new float[]{0, T, .5f, T2}, new float[]{.5f, T, 1, T2}, new float[]{0, T2, .5f, 1}, new float[]{.5f, T2, 1, 1}));
        put(8,
                new Templet(new float[]{0, 0, T, T}, new float[]{T, 0, T2, T}, new float[]{T2, 0, 1, T}, new float[]{0, T, .5f, T2}, new float[]{.5f, T, 1, T2}, new float[]{0, T2, T, 1}, new float[]{T, T2, T2, 1}, new float[]{T2, T2, 1, 1}));
        put(9,
                new Templet(new float[]{0, 0, T, T}, new float[]{T, 0, T2, T}, new float[]{T2, 0, 1, T}, new float[]{0, T, T, T2}, new float[]{T, T, T2, T2}, new float[]{T2, T, 1, T2}, new float[]{0, T2, T, 1}, new float[]{T, T2, T2, 1}, new float[]{T2, T2, 1, 1}));
        // Ten cells in three rows of 3, 4 and 3, so the rows fill the rect exactly (bottom 1).
        put(10, rows(3, 4, 3));
        put(11, rows(3, 3, 3, 2));
        put(12, rows(3, 3, 3, 3));
        put(13, rows(3, 3, 3, 2, 2));
        put(14, rows(3, 3, 3, 3, 2));
        put(15, rows(3, 3, 3, 3, 3));
    }

    /**
     * One templet of rows a third tall, each row holding the given number of cells side by side.
     */
    private static Templet rows(int... counts) {
        ArrayList<float[]> cells = new ArrayList<>();
        for (int row = 0; row < counts.length; row++) {
            for (int i = 0; i < counts[row]; i++) {
                // Worked example: rows(3, 3, 3, 2) at row 3, i 1 gives {1/2, 1, 1, 4/3}, the right
                // half of a fourth row below the rect.
                cells.add(new float[]{i / (float) counts[row], row / 3f, (i + 1) / (float) counts[row], (row + 1) / 3f});
            }
        }
        // The list becomes the varargs array that the Templet constructor turns into rects.
        return new Templet(cells.toArray(new float[0][]));
    }

    /**
     * Wraps the templets in a fresh ArrayList so that callers can add to or remove from a count's
     * list; a second put for the same count replaces the first.
     */
    static void put(int count, Templet... list) {
        templets.put(count, new ArrayList<>(Arrays.asList(list)));
    }
}
