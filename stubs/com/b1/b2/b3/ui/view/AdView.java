// Stand-in for the ad SDK's AdView helper (com.b1.b2.b3.ui.view.AdView): builds the view of a
// cached ad from a layout. No ad loads in this build, so the view it builds shows the bare layout.
package com.b1.b2.b3.ui.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.ox.component.AppContext;

public class AdView {
    private final int layoutId;
    private final Context context;
    private BaseNativeAdView nativeAdView;

    private AdView(int layoutId, Context context) {
        this.layoutId = layoutId;
        this.context = context != null ? context : AppContext.getContext();
    }

    public static AdView create(int layoutId, Context context) {
        return new AdView(layoutId, context);
    }

    /** The intent names the cached ad and its display options; with no ad it is ignored. */
    public void setIntent(Intent intent) {
    }

    public View createView(boolean clickable, boolean paddingMask) {
        nativeAdView = new BaseNativeAdView(context);
        LayoutInflater.from(context).inflate(layoutId, nativeAdView, true);
        return nativeAdView;
    }

    public BaseNativeAdView getNativeAdView() {
        return nativeAdView;
    }

    public void destroy() {
        nativeAdView = null;
    }
}
