package com.melbera.camera.store.data;

import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;

import java.util.List;

/**
 * Where a store page reads its modules: the module list of StoreModuleManager.
 */
public class StoreDataSource {

    /**
     * The module with the id anywhere in the tree, or null when it is not loaded.
     */
    public StoreOnlineBean getModule(String id) {
        return StoreModuleManager.getInstance().getModule(id);
    }

    /**
     * The top modules, or null while none are loaded.
     */
    public List<StoreOnlineBean> getModules() {
        return StoreModuleManager.getInstance().getModules();
    }

    public void refresh() {
        StoreModuleManager.getInstance().refresh();
    }
}
