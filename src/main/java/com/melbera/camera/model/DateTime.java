/*
 * Each comparison turns both times into fresh Calendar objects in the default time zone through
 * calendar(), so results follow the device's zone at the time of the call. isWithinDays compares
 * midnights taken from startOfDay, and each label call builds a new formatter in the default
 * locale.
 */
package com.melbera.camera.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A point in time (ms) with the calendar comparisons the gallery groups by, in the device's time
 * zone.
 */
public class DateTime {

    private long time;

    public DateTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSameDay(DateTime other) {
        Calendar a = calendar(time);
        Calendar b = calendar(other.time);
        // The year is checked too, since the same day of year comes round every year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public boolean isSameMonth(DateTime other) {
        Calendar a = calendar(time);
        Calendar b = calendar(other.time);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    /**
     * True when this day is other's day or one of the days-1 days before it.
     */
    public boolean isWithinDays(DateTime other, int days) {
        // For example, with days 7, this three days before other gives a diff of three days, which
        // is in range; this later than other gives a negative diff and false.
        long diff = startOfDay(other.time) - startOfDay(time);
        return diff >= 0 && diff < days * 86400000L;
    }

    public String getDayLabel() {
        return new SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(new Date(time));
    }

    public String getMonthLabel() {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date(time));
    }

    private static Calendar calendar(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    private static long startOfDay(long time) {
        Calendar calendar = calendar(time);
        // Zeroing the time fields maps any instant to its day's midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
