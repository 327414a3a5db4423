package com.melbera.camera.ui.collage;

/**
 * What the collage layouts ask of their activity: the drag preview of a cell being swapped, the
 * cell menu, and a loading cover while the cells are rebuilt. gridItem is a cell of
 * CollageRelativeLayout, magazineItem one of MagazineCollageRelativeLayout; the other is null.
 */
public interface ActivityFrameProvider {
    void startDrag(CollageItem gridItem, CollageItem magazineItem, float x, float y);

    void startDragFrom(CollageItem gridItem, CollageItem magazineItem, float x, float y, float tx, float ty);

    void updateDrag(float x, float y);

    void endDrag();

    void cancelDrag();

    void onRelayout();

    void onRelayoutDone();

    void onItemSelected(CollageItem item);

    void onItemUnselected();
}
