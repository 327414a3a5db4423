package com.melbera.camera.model;

/**
 * A date heading of the gallery grid. label is shown; key names the section in the section-count
 * map and is the label itself unless given.
 */
public class DateHeader {

    private String label;
    private String key;

    public DateHeader(String label) {
        this(label, label);
    }

    public DateHeader(String label, String key) {
        this.label = label;
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }
}
