package com.melbera.camera.store.module;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One node of the store's module tree, as the store server sends it (see StoreModuleManager for
 * the JSON): a module (type 2) holds child modules; an item (type 1) is a downloadable package of
 * one category ("template", "sticker", "filter" or "background").
 */
public class StoreOnlineBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ITEM = 1;
    public static final int TYPE_MODULE = 2;

    private String id;
    private String name;
    private int type;
    private String homePage;
    private String pkgName;
    private String category;
    private String param;
    private String label;
    private ArrayList<String> labelList = new ArrayList<>();
    private String banner;
    private String cover;
    private String corner;
    private String preview;
    private boolean isVideo;
    private String videoUrl;
    private boolean supportVideo;
    private String author;
    private String authorUrl;
    private String story;
    private int versioncode;
    private boolean downloadOnGP;
    private boolean lockMain;
    private int lockPosition = -1;
    private String downloadUrl;
    private int waterfallStyle = 1;
    private ArrayList<StoreOnlineBean> childModules = new ArrayList<>();

    public StoreOnlineBean() {
    }

    /**
     * Reads one node and its children. Urls that start with "/" are taken relative to baseUrl,
     * the store server's address.
     */
    static StoreOnlineBean fromJson(JSONObject json, String baseUrl) {
        StoreOnlineBean bean = new StoreOnlineBean();
        bean.id = json.optString("id", null);
        bean.name = json.optString("name", null);
        bean.type = json.optInt("type", TYPE_ITEM);
        bean.homePage = json.optString("homePage", null);
        bean.pkgName = json.optString("pkgName", null);
        bean.category = json.optString("category", null);
        bean.param = json.optString("param", null);
        bean.label = json.optString("label", null);
        JSONArray labels = json.optJSONArray("labelList");
        if (labels != null) {
            for (int i = 0; i < labels.length(); i++) {
                bean.labelList.add(labels.optString(i));
            }
        }
        bean.banner = resolve(baseUrl, json.optString("banner", null));
        bean.cover = resolve(baseUrl, json.optString("cover", null));
        bean.corner = resolve(baseUrl, json.optString("corner", null));
        String preview = json.optString("preview", null);
        if (preview != null) {
            StringBuilder previews = new StringBuilder();
            for (String url : preview.split("#")) {
                if (previews.length() > 0) {
                    previews.append('#');
                }
                previews.append(resolve(baseUrl, url));
            }
            bean.preview = previews.toString();
        }
        bean.isVideo = json.optBoolean("isVideo", false);
        bean.videoUrl = resolve(baseUrl, json.optString("videoUrl", null));
        bean.supportVideo = json.optBoolean("supportVideo", false);
        bean.author = json.optString("author", null);
        bean.authorUrl = json.optString("authorUrl", null);
        bean.story = json.optString("story", null);
        bean.versioncode = json.optInt("versioncode", 0);
        bean.downloadOnGP = json.optBoolean("downloadOnGP", false);
        bean.lockMain = json.optBoolean("lockMain", false);
        bean.lockPosition = json.optInt("lockPosition", -1);
        bean.downloadUrl = resolve(baseUrl, json.optString("downloadUrl", null));
        bean.waterfallStyle = json.optInt("waterfallStyle", 1);
        JSONArray children = json.optJSONArray("childModules");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                if (child != null) {
                    bean.childModules.add(fromJson(child, baseUrl));
                }
            }
        }
        return bean;
    }

    private static String resolve(String baseUrl, String url) {
        if (url != null && url.startsWith("/") && baseUrl != null) {
            return baseUrl + url;
        }
        return url;
    }

    /**
     * The url up to its query: "http://h/a.gif?v=2" gives "http://h/a.gif". Null stays null.
     */
    public static String removeQueryString(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int cut = url.indexOf('?');
        return cut >= 0 ? url.substring(0, cut) : url;
    }

    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public int getType() {
        return type;
    }


    /**
     * "feed" or "categories" on the two top modules, empty elsewhere.
     */
    public String getHomePage() {
        return homePage;
    }


    public String getPkgName() {
        return pkgName;
    }


    public String getCategory() {
        return category;
    }


    /**
     * For a template, the number of pictures it takes, as a decimal string.
     */
    public String getParam() {
        return param;
    }


    public String getLabel() {
        return label;
    }


    public ArrayList<String> getLabelList() {
        return labelList;
    }


    public String getBanner() {
        return banner;
    }


    public String getCover() {
        return cover;
    }


    public String getCorner() {
        return corner;
    }


    /**
     * One or more preview urls joined by '#'.
     */
    public String getPreview() {
        return preview;
    }


    public boolean getIsVideo() {
        return isVideo;
    }


    public String getVideoUrl() {
        return videoUrl;
    }


    public boolean isSupportVideo() {
        return supportVideo;
    }


    public String getAuthor() {
        return author;
    }


    public String getAuthorUrl() {
        return authorUrl;
    }


    public String getStory() {
        return story;
    }


    public int getVersioncode() {
        return versioncode;
    }


    /**
     * True for an item that is an app on Google Play rather than a package from the store.
     */
    public boolean isDownloadOnGP() {
        return downloadOnGP;
    }


    /**
     * True for a module whose items are locked behind a reward ad.
     */
    public boolean isLockMain() {
        return lockMain;
    }


    /**
     * Where a locked module's entry goes in a list; -1 for none.
     */
    public int getLockPosition() {
        return lockPosition;
    }


    /**
     * The url of the item's package.
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }


    /**
     * The feed card's shape: 1 square, 2 tall (4:3).
     */
    public int getWaterfallStyle() {
        return waterfallStyle;
    }

    public ArrayList<StoreOnlineBean> getChildModules() {
        return childModules;
    }

    public void setChildModules(ArrayList<StoreOnlineBean> childModules) {
        this.childModules = childModules;
    }
}
