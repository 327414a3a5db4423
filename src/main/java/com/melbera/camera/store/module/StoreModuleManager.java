package com.melbera.camera.store.module;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melbera.camera.R;
import com.melbera.camera.db.FilterCategoryBean;
import com.melbera.camera.util.NetworkUtils;
import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The store's module tree, fetched from the store server.
 *
 * <p>The server's address is the string resource {@code store_server_url} (this machine, for
 * example {@code http://127.0.0.1:8765}), unless setServerUrl gave another; nothing else names it.
 *
 * <p>Protocol (all plain HTTP GET on that address):
 * <ul>
 * <li>{@code /store/modules.json}: the module list, {@code {"modules": [feed, categories, templates, ...]}};
 * after these, a module per store type named after it ("sticker": its groups, type 2, hold the
 * items; the sticker store lists its group "301").</li>
 * <li>Images, previews, videos and packages: the urls the beans name. A url starting with "/"
 * is on the store server ({@code /store/images/...}, {@code /store/videos/...},
 * {@code /store/packages/<pkgName>.apk}); packages are fetched with a GET for their length
 * (Content-Length must be sent) and then HTTP Range requests ("bytes=a-b", answered 206).</li>
 * </ul>
 *
 * <p>The categories module's children are groups (type 2), their children the category cards
 * (type 2, with cover and name), and the cards' children the items. The templates module ("401")
 * holds groups (type 2) of template items; the editor opens on its magazine tab for a number of
 * pictures that some template there takes (its param). A "filter" item is a filter package whose childModules are its filters
 * (each pkgName names the class {@code <pkgName>.PluginFilter} in the item's package).
 *
 * <p>Each node of the tree is a JSON object with these keys (all optional):
 * <pre>
 * id            string   "101" is the filter module FilterUtils reads, "401" the templates module
 * name          string
 * type          int      2: a module with childModules; 1: an item
 * homePage      string   "feed" on the first top module, "categories" on the second
 * labelList     [string] on the feed module: its label chips, "All" first
 * childModules  [node]   feed: the items; categories: one module per category, each with its items
 * category      string   item kind: "template", "sticker", "filter" or "background"
 * pkgName       string   the item's package name
 * downloadUrl   string   the item's package (an APK of resources)
 * versioncode   int      the package's plugin version
 * param         string   template: the number of pictures it takes, e.g. "2"; every feed item
 *                        needs a decimal param ("0" for other kinds): the "more" page parses it
 * supportVideo  boolean  template: takes video cells
 * label         string   the feed label the item belongs to
 * banner, cover, corner  string  image urls (feed card, category card, corner badge)
 * preview       string   preview image urls joined by '#' (a .gif plays)
 * isVideo       boolean  preview is the video at videoUrl
 * videoUrl      string
 * author, authorUrl, story  string
 * downloadOnGP  boolean  an app on Google Play rather than a store package
 * lockMain      boolean  an item or a filter module's entry: reward-locked (AdRewardManager)
 * lockPosition  int      where the locked module's entry goes in the filter list
 * waterfallStyle int     feed card shape: 1 square (default), 2 tall
 * </pre>
 *
 * <p>With the server unreachable the list stays null (not loaded).
 */
public class StoreModuleManager {

    public static final String MODULES_PATH = "/store/modules.json";

    public static final int TYPE_FILTER = 1;
    public static final int TYPE_STICKER = 3;
    public static final int TYPE_BACKGROUND = 4;
    public static final int TYPE_TEMPLATE = 5;

    private static final String TAG = "StoreModuleManager";
    private static StoreModuleManager instance;
    private static volatile String serverUrl;

    private final Object lock = new Object();
    private List<StoreOnlineBean> modules;
    private String modulesJson;
    private boolean fetching;
    private final List<ModuleUtils.DataUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized StoreModuleManager getInstance() {
        if (instance == null) {
            instance = new StoreModuleManager();
        }
        return instance;
    }

    /**
     * The store server's address, without a trailing slash.
     */
    public static String getServerUrl() {
        String url = serverUrl != null ? serverUrl : AppContext.getContext().getString(R.string.store_server_url);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Sets the store address in place of the resource's, e.g. the port a server on this machine
     * got; null goes back to the resource. Lists fetched before keep their urls.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Fetches the module list in the background unless a fetch is running; listeners hear the
     * result on the main thread.
     */
    public void refresh() {
        synchronized (lock) {
            if (fetching) {
                return;
            }
            fetching = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, "store_modules").start();
    }

    /**
     * A copy of the modules, or null while no fetch has succeeded. Off the main thread it first
     * waits for a running fetch, and fetches on the calling thread when no list is loaded yet (so
     * a page's retry loads again).
     */
    public List<StoreOnlineBean> getModules() {
        boolean fetchHere = false;
        synchronized (lock) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                while (fetching) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                fetchHere = modules == null && !fetching;
                fetching |= fetchHere;
            }
            if (!fetchHere) {
                return modules == null ? null : new ArrayList<>(modules);
            }
        }
        fetch();
        synchronized (lock) {
            return modules == null ? null : new ArrayList<>(modules);
        }
    }

    /**
     * The first node of the tree with the id, or null.
     */
    public StoreOnlineBean getModule(String id) {
        return find(getModules(), id);
    }

    /**
     * By the bean's category: 1 filter, 3 sticker, 4 background, 5 template; 0 otherwise.
     */
    public int getModuleType(StoreOnlineBean bean) {
        if (bean == null) {
            return 0;
        }
        String category = bean.getCategory();
        if ("filter".equals(category)) {
            return TYPE_FILTER;
        } else if ("sticker".equals(category)) {
            return TYPE_STICKER;
        } else if ("background".equals(category)) {
            return TYPE_BACKGROUND;
        } else if ("template".equals(category)) {
            return TYPE_TEMPLATE;
        }
        return 0;
    }

    public void addDataUpdateListener(ModuleUtils.DataUpdateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDataUpdateListener(ModuleUtils.DataUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * A failed package download may mean the list's urls are stale: the list is fetched again.
     */
    public void onDownloadError() {
        refresh();
    }

    /**
     * The filter-bar entry of a store filter module that is not downloaded yet.
     */
    public static FilterCategoryBean toFilterCategoryBean(StoreOnlineBean bean) {
        ArrayList<StoreOnlineBean> filters = bean.getChildModules();
        String firstFilterId = filters != null && !filters.isEmpty() ? filters.get(0).getPkgName() : null;
        return new FilterCategoryBean(bean.getId(), bean.getName(), firstFilterId);
    }

    private void fetch() {
        String json = null;
        List<StoreOnlineBean> fetched = null;
        try {
            json = download(getServerUrl() + MODULES_PATH);
            fetched = parse(json);
        } catch (Exception e) {
            AppLogger.warn(TAG, "module list not loaded: " + e);
        }
        final boolean changed;
        synchronized (lock) {
            changed = fetched != null && !TextUtils.equals(json, modulesJson);
            if (changed) {
                modules = fetched;
                modulesJson = json;
            }
            fetching = false;
            lock.notifyAll();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ModuleUtils.DataUpdateListener listener : listeners) {
                    listener.onDataUpdated(changed);
                }
            }
        });
    }

    private static List<StoreOnlineBean> parse(String json) throws Exception {
        String baseUrl = getServerUrl();
        JSONArray array = new JSONObject(json).getJSONArray("modules");
        List<StoreOnlineBean> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(StoreOnlineBean.fromJson(array.getJSONObject(i), baseUrl));
        }
        return list;
    }

    private static String download(String address) throws IOException {
        return new String(NetworkUtils.get(address, 5000, 10000), "UTF-8");
    }

    private static StoreOnlineBean find(List<StoreOnlineBean> beans, String id) {
        if (beans == null || id == null) {
            return null;
        }
        for (StoreOnlineBean bean : beans) {
            if (id.equals(bean.getId())) {
                return bean;
            }
            StoreOnlineBean found = find(bean.getChildModules(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
