package com.melbera.camera.store.activity;

import android.app.Activity;
import android.util.SparseArray;

/**
 * The screen an applied store item of a type returns to (brought forward with CLEAR_TOP) instead
 * of the gallery. A screen registers itself for the store types it takes while it lives (the open
 * collage editor for templates and stickers); with none registered, getTarget answers null and
 * applying an item opens the gallery.
 */
public class ReturnTargetRegistry {

    private static ReturnTargetRegistry instance;

    private final SparseArray<Activity> targets = new SparseArray<>();

    public static synchronized ReturnTargetRegistry getInstance() {
        if (instance == null) {
            instance = new ReturnTargetRegistry();
        }
        return instance;
    }

    public void register(Activity target, int... storeTypes) {
        for (int storeType : storeTypes) {
            targets.put(storeType, target);
        }
    }

    /** Drops the types the target is registered for; a later screen's registration stays. */
    public void unregister(Activity target) {
        for (int i = targets.size() - 1; i >= 0; i--) {
            if (targets.valueAt(i) == target) {
                targets.removeAt(i);
            }
        }
    }

    public Class<?> getTarget(int storeType) {
        Activity target = targets.get(storeType);
        return target == null ? null : target.getClass();
    }
}
