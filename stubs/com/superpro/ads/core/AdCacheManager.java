// Stand-in for the ad SDK's ad cache (com.superpro.ads.core.AdCacheManager). Ads never load in
// this build, so nothing is ever put in the cache: lookups find nothing.
package com.superpro.ads.core;

import android.content.Context;

public class AdCacheManager {
    private static final AdCacheManager INSTANCE = new AdCacheManager();

    public static AdCacheManager getInstance() {
        return INSTANCE;
    }

    public Object get(String key) {
        return null;
    }

    public void remove(String key) {
    }

    public boolean contains(String key) {
        return false;
    }

    public boolean isInvalid(String key) {
        return false;
    }

    public boolean isValid(Object key) {
        return false;
    }

    public static boolean isSame(Object a, Object b) {
        return a != null && a == b;
    }

    /** How a load request ends. */
    public interface LoadListener {
        void onLoaded(String cacheKey);

        void onFailed(String reason);
    }

    /** Asks the ad networks for an ad; none fills in this build. */
    public void load(Builder request, LoadListener listener) {
        listener.onFailed("no_fill");
    }

    /** Shows a cached full-screen ad and runs onClosed when it closes; nothing is ever cached. */
    public boolean show(String cacheKey, Runnable onClosed) {
        return false;
    }

    public Builder newRequestBuilder() {
        return new Builder();
    }

    /** Describes an ad request; the sources say which ad kinds may fill it. */
    public static class Builder {
        private String tag;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder addNativeSource(Context context, int width, int height) {
            return this;
        }

        public Builder addAppInstallSource(Context context) {
            return this;
        }

        public Builder addMediaSource(Context context, int width, int height) {
            return this;
        }

        public Builder addBannerSource(Context context, int width, int height) {
            return this;
        }

        public Builder addContentSource(Context context) {
            return this;
        }

        public Builder addVideoSource(Context context) {
            return this;
        }

        public Builder addIconSource(Context context) {
            return this;
        }

        public Builder addOfferSource(Context context) {
            return this;
        }

        public Builder addDefaultSource(Context context) {
            return this;
        }

        /** The cache key the request's ad would be stored under. */
        public String getKey() {
            return tag;
        }
    }
}
