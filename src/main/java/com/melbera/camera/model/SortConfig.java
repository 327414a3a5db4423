package com.melbera.camera.model;

/**
 * How a gallery page orders and groups its pictures. It is the "now" the grouping compares the
 * pictures' dates with (the grouping resets it to the current time), and its sort type is handed
 * to the grid adapter. Only sort type 0, newest first by date taken, exists.
 */
public class SortConfig extends DateTime {

    private int sortType = 0;

    public SortConfig() {
        super(System.currentTimeMillis());
    }

    public int getSortType() {
        return sortType;
    }
}
