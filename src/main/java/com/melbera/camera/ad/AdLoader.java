package com.melbera.camera.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melbera.camera.umeng.Analytics;
import com.ox.component.AppContext;
import com.superpro.ads.core.AdCacheManager;
import com.superpro.common.task.DelayedTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the ads of one placement (from) through the ad SDK's cache and reports what happens to
 * them. A loaded ad waits in the SDK cache under getCacheKey(); an ad an earlier loader of the
 * same placement left there is the "hot cache".
 */
public class AdLoader {

    public interface AdListener {
        void onAdLoaded(String adId);

        void onAdFailed(String adId);

        void onAdClicked(String adId);

        void onAdClosed(String adId);
    }

    private final String from;
    private String adId;
    private int scene;
    private String kind;
    private String slot = "0";
    private final List<String> statisticsParams = new ArrayList<String>();
    private AdListener listener;
    private String cacheKey;
    private boolean preload = true;
    private boolean released;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdLoader(String from, String adId, int scene) {
        this(from, adId, scene, "native");
    }

    private AdLoader(String from, String adId, int scene, String kind) {
        this.from = from;
        this.adId = adId;
        this.scene = scene;
        this.kind = kind;
    }

    public static AdLoader create(String from, String adId, int scene) {
        return new AdLoader(from, adId, scene);
    }

    /** kind names the ad form ("flow" for ads placed in lists). */
    public static AdLoader create(String from, String adId, int scene, String kind) {
        return new AdLoader(from, adId, scene, kind);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /** Key/value pairs sent with this loader's reports. */
    public void setStatisticsParams(String[] params) {
        statisticsParams.clear();
        statisticsParams.addAll(Arrays.asList(params));
    }

    public void addExtras(String[] params) {
        statisticsParams.addAll(Arrays.asList(params));
    }

    public void setFlowKey(String adId) {
        this.adId = adId;
    }

    public void setFlowId(int scene) {
        this.scene = scene;
    }

    public void setSlot(String slot) {
        this.slot = slot;
    }

    /** When set, a new ad is asked for as soon as a shown one is used up. */
    public void setPreload(boolean preload) {
        this.preload = preload;
    }

    /** True when the slot has no ad waiting, so a load is worth asking for. */
    public boolean shouldLoad(int slot) {
        return !hasHotCache();
    }

    private String cacheTag() {
        return from + "_" + kind + "_" + adId + "_" + scene + "_" + slot;
    }

    /** Asks for an ad of every form this placement shows. */
    public void load() {
        Context context = AppContext.getContext();
        load(AdCacheManager.getInstance().newRequestBuilder().setTag(cacheTag())
                .addNativeSource(context, 300, 80).addBannerSource(context, 280, 80)
                .addDefaultSource(context));
    }

    public void load(AdCacheManager.Builder request) {
        if (released) {
            return;
        }
        final String requestKey = request.getKey();
        AdCacheManager.getInstance().load(request, new AdCacheManager.LoadListener() {
            @Override
            public void onLoaded(final String key) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            AdCacheManager.getInstance().remove(key);
                            return;
                        }
                        cacheKey = key;
                        CacheManager.getInstance().track(key);
                        if (listener != null) {
                            listener.onAdLoaded(adId);
                        }
                    }
                });
            }

            @Override
            public void onFailed(final String reason) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        report("load_fail", reason);
                        if (!released && listener != null) {
                            listener.onAdFailed(adId);
                        }
                    }
                });
            }
        });
        report("load", requestKey);
    }

    public boolean hasHotCache() {
        return AdCacheManager.getInstance().isValid(cacheTag());
    }

    public String getHotCacheKey() {
        return hasHotCache() ? cacheTag() : "";
    }

    /** The key of the ad this loader loaded; empty while there is none. */
    public String getCacheKey() {
        return cacheKey == null ? "" : cacheKey;
    }

    /**
     * Shows a waiting ad, if there is one, and runs the task once it is closed. Returns false when
     * no ad is shown; the task is then the caller's to run.
     */
    public boolean tryShow(final DelayedTask task, final String where) {
        String key = !TextUtils.isEmpty(getCacheKey()) ? getCacheKey() : getHotCacheKey();
        if (TextUtils.isEmpty(key) || !AdCacheManager.getInstance().isValid(key)) {
            return false;
        }
        boolean shown = AdCacheManager.getInstance().show(key, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed(adId);
                }
                task.execute();
                if (preload && !released) {
                    load();
                }
            }
        });
        if (shown) {
            report("show", where);
            cacheKey = null;
        }
        return shown;
    }

    public void reportNotShown(String reason) {
        report("not_shown", reason);
    }

    public void reportProtocolUnfit(String reason) {
        report("protocol_unfit", reason);
    }

    private void report(String action, String label) {
        String[] params = statisticsParams.toArray(new String[0]);
        Analytics.logEvent("ad_" + from, action, label == null ? "" : label,
                TextUtils.join(",", params));
    }

    /** Drops the loaded ad and stops handing results to the listener. */
    public void release() {
        released = true;
        listener = null;
        if (!TextUtils.isEmpty(cacheKey)) {
            AdCacheManager.getInstance().remove(cacheKey);
            cacheKey = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    public static void reportError(String from, String reason) {
        Analytics.logEvent("ad_" + from, "error", reason);
    }

    public static void reportNotShown(String from, String reason) {
        Analytics.logEvent("ad_" + from, "not_shown", reason);
    }
}
