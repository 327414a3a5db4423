/*
 * Serializable value for one filter-bar category: its id and first filter id, fixed at
 * construction, plus a name, icon and currently selected filter that setters may change later.
 */
package com.melbera.camera.db;

import java.io.Serializable;

/**
 * A group of filters shown as one entry of the filter bar.
 */
public class FilterCategoryBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String categoryId;
    private String name;
    /**
     * Stays 0 until setIconResId is called, since neither constructor sets it.
     */
    private int iconResId;
    private String firstFilterId;
    /**
     * Null until setSelFilterBean is called; the bean is held by reference, so later changes to it
     * show through here.
     */
    private FilterBean selFilterBean;

    public FilterCategoryBean() {
    }

    public FilterCategoryBean(String categoryId, String name, String firstFilterId) {
        this.categoryId = categoryId;
        this.name = name;
        this.firstFilterId = firstFilterId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    /**
     * The id (package name) of the filter the category starts on.
     */
    public String getFirstFilterId() {
        return firstFilterId;
    }

    public FilterBean getSelFilterBean() {
        return selFilterBean;
    }

    public void setSelFilterBean(FilterBean selFilterBean) {
        this.selFilterBean = selFilterBean;
    }
}
