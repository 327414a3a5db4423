package com.melbera.camera.ui.collage.search;

/**
 * Results of the background image search.
 */
public interface SearchImgListener {

    /** A picked picture was downloaded to path (ok), or its download failed. */
    void onSearchResult(boolean ok, String path, int from);

    /** A picture was picked: the search view closes while it downloads. */
    void onSearchClose();
}
