package com.melbera.camera.store.module;

import com.melbera.camera.controller.ControllerManager;

/**
 * Questions about store modules, and the listener of module list updates.
 */
public class ModuleUtils {

    public interface DataUpdateListener {
        /**
         * After each fetch of the module list; isDiffChanged when the list changed.
         */
        void onDataUpdated(boolean isDiffChanged);
    }

    /**
     * True when the item's package has been downloaded (ControllerManager keeps the packages).
     */
    public static boolean isDownloaded(StoreOnlineBean bean) {
        return bean != null && ControllerManager.getInstance().isInstalled(bean.getPkgName());
    }
}
