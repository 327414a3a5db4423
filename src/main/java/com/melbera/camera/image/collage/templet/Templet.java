package com.melbera.camera.image.collage.templet;

import android.graphics.RectF;

import com.melbera.camera.camera.CollageHost;

/**
 * A grid templet of the collage editor: its cells as fractions of the frame of the chosen ratio
 * (a long templet's rows run on below it). CollageView draws it as a preview through
 * CollageHost.CollageLayout.
 */
public class Templet extends CollageTemplet implements CollageHost.CollageLayout {

    public Templet(float[]... cells) {
        super(toRects(cells));
    }

    private static RectF[] toRects(float[][] cells) {
        RectF[] rects = new RectF[cells.length];
        for (int i = 0; i < cells.length; i++) {
            rects[i] = new RectF(cells[i][0], cells[i][1], cells[i][2], cells[i][3]);
        }
        return rects;
    }

    @Override
    public RectF[] getCells() {
        return rects;
    }

    @Override
    public RectF getCellRect(int index) {
        return getRect(index);
    }

    /**
     * A templet preview highlights no cell.
     */
    @Override
    public int getCurrentIndex() {
        return -1;
    }
}
