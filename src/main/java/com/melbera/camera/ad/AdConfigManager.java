package com.melbera.camera.ad;

import android.text.TextUtils;

/**
 * Ad settings by scene, as the ad server delivers them through the SDK. This build receives none,
 * so every scene answers null and callers keep their own defaults.
 */
public class AdConfigManager {
    private static final AdConfigManager INSTANCE = new AdConfigManager();

    public static AdConfigManager getInstance() {
        return INSTANCE;
    }

    public AdConfig.Protocol getConfig(int scene) {
        return null;
    }

    /**
     * Whether an ad may be asked for: it needs an ad unit id. On refusal reasonOut[0] says why.
     */
    public boolean checkProtocol(int scene, String adId, String from, String type,
                                 AdConfig.Protocol protocol, String[] reasonOut) {
        String id = protocol != null ? protocol.getAdId(adId) : adId;
        if (TextUtils.isEmpty(id)) {
            if (reasonOut != null && reasonOut.length > 0) {
                reasonOut[0] = "no_ad_id";
            }
            return false;
        }
        return true;
    }
}
