/*
 * Wraps one cached native ad as a list item. The ad is looked up in AdCacheManager by its cache
 * key, and presence, validity and removal are all checked against that key rather than the held Ad
 * object. createAdView builds the on-screen view through AdView and passes display options as
 * Intent extras: height limit, cover height, touch type and button background. Those setters must
 * therefore run before it. The built view is kept, and getAdView detaches it from any old parent
 * so it can be added again elsewhere.
 */
package com.melbera.camera.ui.entrance.view;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.allinone.ads.Ad;
import com.b1.b2.b3.ui.view.AdView;
import com.b1.b2.b3.ui.view.BaseNativeAdView;
import com.melbera.camera.R;
import com.melbera.camera.ad.AdConfigManager2;
import com.melbera.camera.util.TextViewUtils;
import com.superpro.ads.core.AdCacheManager;
import com.superpro.ads.core.AdIntentFactory;

import java.io.Serializable;

public class AdItemBean implements ListItem<Ad>, Serializable {
  private View adView;
  private BaseNativeAdView nativeAdView;
  private int lineNum = 0;
  private int columnNum = 0;
  private int realLineNum = 0;
  private int adIndex = 0;
  private int adTouchType = 0;
  private boolean needPaddingAdMask = true;
  private boolean needLimitAdHeight = false;
  /**
   * -1 means no cover height extra is sent to the ad view.
   */
  private int maxCoverHeight = -1;

  private AdConfigManager2.AdLineConfig adPosition;
  private String adCacheKey = null;
  private Ad ad;
  private boolean showed = false;

  // 按钮背景随机
  private boolean needRandomButtonBackground = false;
  private int randomBackgroundId;
  private String adTag;
  private OnAdRefreshListener refreshListener;

  /**
   * An untyped setter; any argument that is not an Ad throws ClassCastException.
   */
  public void set(Object data) {
    set((Ad) data);
  }

  public AdItemBean() {  }

  /**
   * The ad is fetched from the cache once, here, and is not refreshed when the key later changes.
   */
  public AdItemBean(String adKey) {
    adCacheKey = adKey;
    ad = (Ad) AdCacheManager.getInstance().get(adCacheKey);
  }

  /**
   * Copies only the ad, line number, index, touch type and key; column, real line, position and
   * display flags stay as they were.
   */
  public void setAdItem(AdItemBean adItem){
    ad = adItem.get();
    lineNum = adItem.getLineNum();
    adIndex = adItem.getAdIndex();
    adTouchType = adItem.getAdTouchType();
    adCacheKey = adItem.getAdCacheKey();
  }

  @Override
  public Ad get() {
    return ad;
  }

  public void set(Ad data) {
    ad = data;
  }

  @Override
  public int getType() {
    // Always 6, whatever is passed to setType.
    return 6;
  }

  public void setType(int type) {
  }

  public int getDataCount() {
    return 0;
  }

  public int getLineNum() {
    return lineNum;
  }

  public void setLineNum(int index) {
    lineNum = index;
  }

  public int getRealLineNum() {
    return realLineNum;
  }

  public void setRealLineNum(int index) {
    realLineNum = index;
  }

  public int getAdIndex() {
    return adIndex;
  }

  public void setAdIndex(int adIndex) {
    this.adIndex = adIndex;
  }

  public int getAdTouchType() {
    return adTouchType;
  }

  public void setAdTouchType(int touchType) {
    adTouchType = touchType;
  }

  public String getAdCacheKey() {
    return adCacheKey;
  }

  public void setAdCacheKey(String adCacheKey) {
    this.adCacheKey = adCacheKey;
  }

  /**
   * Removes the cache entry by key, but the ad held in this object stays set.
   */
  public void destory() {
    AdCacheManager.getInstance().remove(this.adCacheKey);
  }

  /**
   * Checks only the cache, so this can be false while get() still returns an ad.
   */
  public boolean hasAd() {
    return AdCacheManager.getInstance().contains(adCacheKey);
  }

  public boolean hasAdAndInvalid() {
    return AdCacheManager.getInstance().isInvalid(adCacheKey);
  }

  public View createAdView(int layoutId) {
    AdView helper = AdView.create(layoutId, null);
    // If no intent is produced, the extras are skipped and a null intent is still handed to the
    // helper.
    Intent intent = AdIntentFactory.createIntent(adCacheKey, ad);
    if (intent != null) {
      intent.putExtra("default_res_id", R.drawable.default_image);
      intent.putExtra("limit_ad_height", needLimitAdHeight);
      if (maxCoverHeight != -1) {
        intent.putExtra("ad_cover_max_height", maxCoverHeight);
      }
      intent.putExtra("touch_type", adTouchType);
    }
    helper.setIntent(intent);
    // Stored so that getAdView can hand out the same view later.
    adView = helper.createView(true, needPaddingAdMask);
    nativeAdView = helper.getNativeAdView();
    if (nativeAdView != null) {
      TextView titleView = nativeAdView.getAdTitleView();
      if (titleView != null) {
        TextViewUtils.applyMediumFont(titleView);
      }
      View adActionView = nativeAdView.getAdActionView();
      if (adActionView instanceof TextView) {
        TextViewUtils.applyMediumFont(((TextView) adActionView));
      }
      // The button background is replaced only when the flag is set and an action view exists; the
      // id defaults to 0 if never set.
      if (needRandomButtonBackground && adActionView != null) {
        adActionView.setBackgroundResource(randomBackgroundId);
      }
    }
    return adView;
  }

  public View getAdView() {
    if (adView == null) {
      return null;
    }
    // Android throws IllegalStateException when adding a view that already has a parent, so the
    // view is detached first.
    ViewParent parent = adView.getParent();
    if (parent != null && parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(adView);
    }
    return adView;
  }

  public BaseNativeAdView getBaseNativeView() {
    return nativeAdView;
  }

  /**
   * This is an overload, not an override of equals(Object), so it applies only where the
   * argument's static type is AdItemBean.
   */
  public boolean equals(AdItemBean other) {
    return AdCacheManager.isSame(other == null ? null : other.get(), this.ad);
  }

  public int getColumnNum() {
    return columnNum;
  }

  public void setColumnNum(int columnNum) {
    this.columnNum = columnNum;
  }

  public boolean isIsShowed() {
    return showed;
  }

  public void setIsShowed(boolean isShowed) {
    this.showed = isShowed;
  }

  public AdConfigManager2.AdLineConfig getAdPosition() {
    return adPosition;
  }

  public void setAdPosition(AdConfigManager2.AdLineConfig adPosition) {
    this.adPosition = adPosition;
  }

  /**
   * Requires setAdPosition to have been called; a null position throws NullPointerException here
   * and in isBanner.
   */
  public boolean isIcon() {
    return adPosition.isIcon();
  }

  public boolean isBanner() {
    return adPosition.isBanner();
  }

  public interface OnAdRefreshListener {
    void onRefresh();
  }

  public void setOnAdRefreshListener(OnAdRefreshListener l) {
    this.refreshListener = l;
  }

  /**
   * Does nothing when no refresh listener has been set.
   */
  public void refreshAd() {
    if (refreshListener != null) {
      refreshListener.onRefresh();
    }
  }

  public void setNeedLimitAdHeight(boolean needLimitAdHeight) {
    this.needLimitAdHeight = needLimitAdHeight;
  }

  public void setNeedPaddingAdMask(boolean needPaddingAdMask) {
    this.needPaddingAdMask = needPaddingAdMask;
  }

  public void setMaxCoverHeight(int maxCoverHeight) {
    this.maxCoverHeight = maxCoverHeight;
  }

  public void setNeedRandomButtonBackground(boolean needRandomButtonBackground) {
    this.needRandomButtonBackground = needRandomButtonBackground;
  }

  public void setRandomBackgroundId(int randomBackgroundId) {
    this.randomBackgroundId = randomBackgroundId;
  }

  public String getAdTag() {
    return adTag;
  }

  public void setAdTag(String tag) {
    this.adTag = tag;
  }
}
