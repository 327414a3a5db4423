package com.melbera.camera.store.activity;

/**
 * The screen an applied store item of a type returns to (brought forward with CLEAR_TOP) instead
 * of the gallery. No screen registers itself as such a target, so getTarget answers null for
 * every type and applying an item opens the gallery.
 */
public class ReturnTargetRegistry {

    private static final ReturnTargetRegistry instance = new ReturnTargetRegistry();

    public static ReturnTargetRegistry getInstance() {
        return instance;
    }

    public Class<?> getTarget(int storeType) {
        return null;
    }
}
