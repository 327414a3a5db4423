package com.melbera.camera.util;

import com.melbera.camera.model.BitmapBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Beans whose media file the editor has replaced (a transcoded or copied video), keyed by their
 * current path.
 */
public class BeanRegistry {

    private static final Map<String, BitmapBean> beans = new HashMap<>();

    public static synchronized void register(BitmapBean bean) {
        if (bean != null && bean.path != null) {
            beans.put(bean.path, bean);
        }
    }
}
