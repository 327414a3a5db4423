package com.melbera.camera.ui.entrance.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ox.component.AppContext;

/**
 * List cell that shows one ad, built from the ad layout set with setAdLayoutId.
 */
public class FeedAdView extends FrameLayout {
    private int adLayoutId;

    public FeedAdView(Context context) {
        super(context);
    }

    /**
     * parent only lends its context; the view is not added to it.
     */
    public static FeedAdView create(ViewGroup parent) {
        return new FeedAdView(parent != null ? parent.getContext() : AppContext.getContext());
    }

    public void setAdLayoutId(int layoutId) {
        adLayoutId = layoutId;
    }

    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    /**
     * Shows the item's ad view, made from the ad layout when the item has none yet.
     */
    public void bind(AdItemBean item) {
        removeAllViews();
        View adView = item.getAdView();
        if (adView == null) {
            adView = item.createAdView(adLayoutId);
        }
        if (adView != null) {
            addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
