package com.melbera.camera.gallery.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melbera.camera.R;

/**
 * One row of the gallery grid: a fixed number of square cells side by side. The adapter binds
 * each cell.
 */
public class GalleryRowItem extends LinearLayout {

    private View[] cells;

    public GalleryRowItem(Context context, int columns, int cellSize) {
        super(context);
        setOrientation(HORIZONTAL);
        cells = new View[columns];
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < columns; i++) {
            cells[i] = inflater.inflate(R.layout.gallery_grid_cell, this, false);
            addView(cells[i], new LayoutParams(cellSize, cellSize));
        }
    }

    public int getCellCount() {
        return cells.length;
    }

    public View getCell(int index) {
        return cells[index];
    }
}
