package com.melbera.camera.ui.entrance.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.b1.b2.b3.ui.view.BaseNativeAdView;
import com.melbera.camera.R;
import com.ox.component.AppContext;

/**
 * Card that shows one ad, built from the ad layout set with setAdLayoutId, with a small "no ad"
 * button in its top right corner that hides the card.
 */
public class EntranceAdView extends RelativeLayout {
    private final FrameLayout adContainer;
    private final ImageView noAdView;
    private int adLayoutId;
    private TextView titleView;

    public EntranceAdView(Context context) {
        super(context);
        adContainer = new FrameLayout(context);
        addView(adContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        noAdView = new ImageView(context);
        noAdView.setImageResource(R.drawable.ic_no_ad);
        LayoutParams noAdParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        noAdParams.addRule(ALIGN_PARENT_TOP);
        noAdParams.addRule(ALIGN_PARENT_RIGHT);
        addView(noAdView, noAdParams);
        noAdView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });
    }

    /**
     * parent only lends its context; the view is not added to it.
     */
    public static EntranceAdView create(ViewGroup parent) {
        return new EntranceAdView(parent != null ? parent.getContext() : AppContext.getContext());
    }

    public void setAdLayoutId(int layoutId) {
        adLayoutId = layoutId;
    }

    /**
     * Margins of the ad inside the card; -1 keeps a side as it is.
     */
    public void setLayout(int left, int top, int right, int bottom) {
        LayoutParams params = (LayoutParams) adContainer.getLayoutParams();
        if (left != -1) {
            params.leftMargin = left;
        }
        if (top != -1) {
            params.topMargin = top;
        }
        if (right != -1) {
            params.rightMargin = right;
        }
        if (bottom != -1) {
            params.bottomMargin = bottom;
        }
        adContainer.setLayoutParams(params);
    }

    /**
     * Padding of the whole card.
     */
    public void setOffset(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    /**
     * Padding of the card, and the margin of the "no ad" button from the corner.
     */
    public void setPaddings(int left, int top, int right, int bottom, int noAdMargin) {
        setPadding(left, top, right, bottom);
        LayoutParams params = getNoAdLayoutParams();
        params.topMargin = noAdMargin;
        params.rightMargin = noAdMargin;
        noAdView.setLayoutParams(params);
    }

    public LayoutParams getNoAdLayoutParams() {
        return (LayoutParams) noAdView.getLayoutParams();
    }

    /**
     * The bound ad's title, or null before an ad is bound.
     */
    public TextView getTitleName() {
        return titleView;
    }

    public void bind(AdItemBean item) {
        adContainer.removeAllViews();
        View adView = item.getAdView();
        if (adView == null) {
            adView = item.createAdView(adLayoutId);
        }
        if (adView != null) {
            adContainer.addView(adView);
        }
        BaseNativeAdView nativeAdView = item.getBaseNativeView();
        titleView = nativeAdView != null ? nativeAdView.getAdTitleView() : null;
    }
}
