package com.melbera.camera.util;

import com.bumptech.glide.Glide;
import com.ox.component.AppContext;

/**
 * Frees the shared image memory when an editor screen goes away.
 */
public class ResourceManager {

    private static final ResourceManager instance = new ResourceManager();

    public static ResourceManager getInstance() {
        return instance;
    }

    /**
     * Main thread only: clears Glide's memory cache and bitmap pool.
     */
    public void release() {
        Glide.get(AppContext.getContext()).clearMemory();
    }
}
