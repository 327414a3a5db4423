// Stand-in for the ad SDK's ad type (com.allinone.ads.Ad). No ad ever loads in this build, so
// nothing implements it; the app only holds, casts and type-tests it.
package com.allinone.ads;

public interface Ad {
    /** An icon-style native ad. */
    interface IconNativeAd extends Ad {
    }
}
