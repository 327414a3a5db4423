// Stand-in for the ad SDK's AdIntentFactory: builds the intent that tells an ad view which cached
// ad to show. With no ad there is nothing to show, so no intent.
package com.superpro.ads.core;

import android.content.Intent;

import com.allinone.ads.Ad;

public class AdIntentFactory {
    public static Intent createIntent(String cacheKey, Ad ad) {
        if (ad == null) {
            return null;
        }
        return new Intent().putExtra("ad_cache_key", cacheKey);
    }
}
