// Stand-in for the ad SDK's native ad view (com.b1.b2.b3.ui.view.BaseNativeAdView): a container
// for an ad's layout. No ad loads in this build, so it holds no ad, title or action view.
package com.b1.b2.b3.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BaseNativeAdView extends FrameLayout {
    public BaseNativeAdView(Context context) {
        super(context);
    }

    /** The ad network's own ad object. */
    public Object getThirdPartyAd() {
        return null;
    }

    public TextView getAdTitleView() {
        return null;
    }

    public View getAdActionView() {
        return null;
    }
}
