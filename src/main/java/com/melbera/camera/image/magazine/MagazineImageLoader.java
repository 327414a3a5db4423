package com.melbera.camera.image.magazine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.filter.FilterPluginLoader;
import com.melbera.camera.image.collage.templet.CollageTemplet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a magazine template from its package (MagazineBean.getApkUrl(), opened with
 * FilterPluginLoader.createPluginResources). A package holds, under its own package name:
 * string-array "cells" (one "left,top,right,bottom" item per cell, fractions of the picture),
 * drawable "magazine" (the background), optional drawable "cover" (drawn over the cells),
 * optional drawables "mask_0".."mask_n" (white where cell n shows its photo), and for an animated
 * template integer "gif_frame_count" with drawables "gif_frame_0".. played 40 ms apart. A GIF file
 * named after the package beside the package file is the other form of an animated template.
 */
public class MagazineImageLoader {
    private static final String CELLS = "cells";
    private static final String BACKGROUND = "magazine";
    private static final String COVER = "cover";
    private static final String MASK = "mask_";
    private static final String FRAME_COUNT = "gif_frame_count";
    private static final String FRAME = "gif_frame_";

    private static String cachedPath;
    private static Resources cachedResources;

    private static synchronized Resources resourcesOf(Context context, MagazineBean bean) {
        if (bean == null || bean.getApkUrl() == null) {
            return null;
        }
        if (!bean.getApkUrl().equals(cachedPath) || cachedResources == null) {
            cachedResources = FilterPluginLoader.createPluginResources(context, bean.getApkUrl());
            cachedPath = bean.getApkUrl();
        }
        return cachedResources;
    }

    private static Bitmap decode(Resources res, MagazineBean bean, String name) {
        if (res == null) {
            return null;
        }
        int id = res.getIdentifier(name, "drawable", bean.getPackageName());
        return id > 0 ? BitmapFactory.decodeResource(res, id) : null;
    }

    /**
     * The number of GIF frames the package holds (its gif_frame_count), 0 when it has none.
     */
    public static int getGifFrameCount(Resources res, MagazineBean bean) {
        return FilterPluginLoader.getPluginInteger(res, FRAME_COUNT, bean.getPackageName());
    }

    /**
     * The drawable names of the GIF frames of a package whose getGifFrameCount is frameCount.
     */
    public static List<String> getFrameNames(int frameCount) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < frameCount; i++) {
            names.add(FRAME + i);
        }
        return names;
    }

    public static String getGifPath(Context context, MagazineBean bean) {
        File apk = new File(bean.getApkUrl() == null ? "" : bean.getApkUrl());
        return new File(apk.getParentFile(), bean.getPackageName() + ".gif").getAbsolutePath();
    }

    public static Bitmap loadBitmap(Context context, MagazineBean bean) {
        return decode(resourcesOf(context, bean), bean, BACKGROUND);
    }

    /**
     * The names of the cell masks the package holds, one per cell, or null when it holds none.
     */
    public static String[] getMaskPaths(Context context, MagazineBean bean) {
        Resources res = resourcesOf(context, bean);
        CollageTemplet templet = loadTemplet(context, bean);
        if (res == null || templet == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < templet.getSize(); i++) {
            if (res.getIdentifier(MASK + i, "drawable", bean.getPackageName()) <= 0) {
                break;
            }
            names.add(MASK + i);
        }
        return names.isEmpty() ? null : names.toArray(new String[names.size()]);
    }

    public static Bitmap loadMask(Context context, MagazineBean bean, String path) {
        return decode(resourcesOf(context, bean), bean, path);
    }

    public static boolean hasCover(Context context, MagazineBean bean) {
        Resources res = resourcesOf(context, bean);
        return res != null && res.getIdentifier(COVER, "drawable", bean.getPackageName()) > 0;
    }

    public static Bitmap loadCover(Context context, MagazineBean bean) {
        return decode(resourcesOf(context, bean), bean, COVER);
    }

    /**
     * The cells of the template, or null when the package cannot be read.
     */
    public static CollageTemplet loadTemplet(Context context, MagazineBean bean) {
        Resources res = resourcesOf(context, bean);
        if (res == null) {
            return null;
        }
        int id = res.getIdentifier(CELLS, "array", bean.getPackageName());
        if (id <= 0) {
            return null;
        }
        String[] cells = res.getStringArray(id);
        RectF[] rects = new RectF[cells.length];
        for (int i = 0; i < cells.length; i++) {
            String[] v = cells[i].split(",");
            rects[i] = new RectF(Float.parseFloat(v[0].trim()), Float.parseFloat(v[1].trim()),
                    Float.parseFloat(v[2].trim()), Float.parseFloat(v[3].trim()));
        }
        return new CollageTemplet(rects);
    }
}
