package com.melbera.camera.event;

/**
 * Asks the editor's filter bar to put its categories in the stored order again.
 */
public class SortCategoryEvent {
}
