package com.melbera.camera.util;

import com.melbera.camera.model.ThumbnailBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns media beans into the file paths that file operations take.
 */
public class PathConverter {

    /**
     * The paths in the beans' order; beans without a path are skipped.
     */
    public static ArrayList<String> toPaths(List<ThumbnailBean> beans) {
        ArrayList<String> paths = new ArrayList<>();
        if (beans == null) {
            return paths;
        }
        for (ThumbnailBean bean : beans) {
            if (bean != null && bean.getPath() != null) {
                paths.add(bean.getPath());
            }
        }
        return paths;
    }
}
