package com.melbera.camera.controller;

import android.text.TextUtils;

import com.melbera.camera.db.FilterBean;
import com.melbera.camera.db.FilterCategoryBean;
import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The downloaded store packages and what the editor builds from them. Each package lives in the
 * app's files under store_packages/: {@code <pkgName>.apk} is the package, {@code <pkgName>.info}
 * the store bean it was downloaded for. A package counts as installed when its file is there.
 */
public class ControllerManager {

    public static final int TYPE_FILTER = 1;
    public static final int TYPE_STICKER = 3;
    public static final int TYPE_BACKGROUND = 4;
    public static final int TYPE_TEMPLATE = 5;

    private static final String TAG = "ControllerManager";
    private static ControllerManager instance;

    public static synchronized ControllerManager getInstance() {
        if (instance == null) {
            instance = new ControllerManager();
        }
        return instance;
    }

    private File getPackageDir() {
        File dir = new File(AppContext.getContext().getFilesDir(), "store_packages");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Where the package of pkgName is kept once downloaded.
     */
    public File getPackageFile(String pkgName) {
        return new File(getPackageDir(), pkgName + ".apk");
    }

    public boolean isInstalled(String pkgName) {
        return !TextUtils.isEmpty(pkgName) && getPackageFile(pkgName).isFile();
    }

    /**
     * Keeps the store bean of a package that has just been downloaded, with its store type.
     */
    public void recordInstalled(StoreOnlineBean bean, int type) {
        File info = new File(getPackageDir(), bean.getPkgName() + ".info");
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(info));
            try {
                out.writeInt(type);
                out.writeObject(bean);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppLogger.warn(TAG, "cannot record " + bean.getPkgName() + ": " + e);
        }
    }

    /**
     * The store beans of the installed packages of one type.
     */
    public List<StoreOnlineBean> getInstalled(int type) {
        List<StoreOnlineBean> beans = new ArrayList<>();
        File[] files = getPackageDir().listFiles();
        if (files == null) {
            return beans;
        }
        for (File file : files) {
            if (!file.getName().endsWith(".info")) {
                continue;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                try {
                    int recordType = in.readInt();
                    StoreOnlineBean bean = (StoreOnlineBean) in.readObject();
                    if (recordType == type && isInstalled(bean.getPkgName())) {
                        beans.add(bean);
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                AppLogger.warn(TAG, "unreadable record " + file + ": " + e);
            }
        }
        return beans;
    }

    /**
     * Installed templates taking imageCount pictures; with needSupportVideo only those that take
     * video cells.
     */
    public ArrayList<MagazineBean> getMagazineList(int imageCount, boolean needSupportVideo) {
        ArrayList<MagazineBean> magazines = new ArrayList<>();
        for (StoreOnlineBean bean : getInstalled(TYPE_TEMPLATE)) {
            if (String.valueOf(imageCount).equals(bean.getParam()) && (!needSupportVideo || bean.isSupportVideo())) {
                magazines.add(toMagazineBean(bean));
            }
        }
        return magazines;
    }

    /**
     * All installed templates; with needSupportVideo only those that take video cells.
     */
    public List<MagazineBean> getMagazines(boolean needSupportVideo) {
        List<MagazineBean> magazines = new ArrayList<>();
        for (StoreOnlineBean bean : getInstalled(TYPE_TEMPLATE)) {
            if (!needSupportVideo || bean.isSupportVideo()) {
                magazines.add(toMagazineBean(bean));
            }
        }
        return magazines;
    }

    private MagazineBean toMagazineBean(StoreOnlineBean bean) {
        return new MagazineBean(bean.getName(), bean.getBanner(), bean.getPkgName(), bean.getVersioncode(), getPackageFile(bean.getPkgName()).getPath());
    }

    /**
     * The built-in filter categories, then one per downloaded filter package.
     */
    public List<FilterCategoryBean> getFilterCategories() {
        ArrayList<FilterCategoryBean> categories = new ArrayList<>();
        for (String categoryId : new String[]{"1", "3"}) {
            String firstFilterId = null;
            for (String pkg : FilterUtils.packageNames) {
                if (categoryId.equals(FilterUtils.packageToCategoryId.get(pkg))) {
                    firstFilterId = pkg;
                    break;
                }
            }
            categories.add(new FilterCategoryBean(categoryId, FilterUtils.categoryIdToName.get(categoryId), firstFilterId));
        }
        for (StoreOnlineBean bean : getInstalled(TYPE_FILTER)) {
            categories.add(StoreModuleManager.toFilterCategoryBean(bean));
        }
        return categories;
    }

    /**
     * True when the filter package of the store category id is downloaded.
     */
    public boolean isCategoryInstalled(String categoryId) {
        for (StoreOnlineBean bean : getInstalled(TYPE_FILTER)) {
            if (TextUtils.equals(categoryId, bean.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The built-in lookup filters, then the filters of each downloaded filter package.
     */
    public ArrayList<FilterBean> getFilters() {
        ArrayList<FilterBean> filters = new ArrayList<>();
        for (String pkg : FilterUtils.packageNames) {
            filters.add(new FilterBean(FilterUtils.packageToName.get(pkg), 1, pkg, null, FilterUtils.packageToCategoryId.get(pkg)));
        }
        for (StoreOnlineBean bean : getInstalled(TYPE_FILTER)) {
            String apk = getPackageFile(bean.getPkgName()).getPath();
            for (StoreOnlineBean child : bean.getChildModules()) {
                filters.add(new FilterBean(child.getName(), 3, child.getPkgName(), apk, bean.getId()));
            }
        }
        return filters;
    }

    public List<FilterBean> getFiltersByCategory(String categoryId) {
        ArrayList<FilterBean> filters = new ArrayList<>();
        for (FilterBean filter : getFilters()) {
            if (TextUtils.equals(categoryId, filter.getCategoryId())) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * The filter whose package name is id, or null.
     */
    public FilterBean getFilterById(String id) {
        for (FilterBean filter : getFilters()) {
            if (TextUtils.equals(id, filter.getPackageName())) {
                return filter;
            }
        }
        return null;
    }

    /**
     * Keeps the last two share targets, the newest first.
     */
    public void recordShare(String pkgName, String activityName) {
        if (TextUtils.equals(pkgName, AppPrefs.getLastShareImageTool1Pkgname())
                && TextUtils.equals(activityName, AppPrefs.getLastShareImageTool1ActivityName())) {
            return;
        }
        AppPrefs.setLastShareImageTool2Pkgname(AppPrefs.getLastShareImageTool1Pkgname());
        AppPrefs.setLastShareImageTool2ActivityName(AppPrefs.getLastShareImageTool1ActivityName());
        AppPrefs.setLastShareImageTool1Pkgname(pkgName);
        AppPrefs.setLastShareImageTool1ActivityName(activityName);
    }
}
