/*
 * Connects an EntranceActivity to its inflated layout. bind looks up each view by resource id
 * through the supplied Finder, casts it to the type of the target field and stores it, then
 * attaches debounced click listeners that forward to the activity's handler methods. unbind clears
 * exactly the fields that bind assigned, so it is meant to follow bind. The description string
 * passed with each lookup labels the field or method in the exception the Finder reports when a
 * required view is missing or has the wrong type.
 */
package com.melbera.camera.ui.entrance;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melbera.camera.R;

public class EntranceActivity$$ViewBinder<T extends EntranceActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup; each lookup reassigns it before the cast or listener
    // that follows, so every listener attaches to the view found just above it.
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.pager, "field 'mPager'");
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
    view = finder.findRequiredView(source, R.id.view_left_drawer, "field 'mLeftDrawerView'");
    // Stored without castView because the field is declared as a plain View, so no narrowing is
    // needed.
    target.mLeftDrawerView = view;
    view = finder.findRequiredView(source, R.id.tv_head_text, "field 'mTitleText'");
    target.mTitleText = finder.castView(view, R.id.tv_head_text, "field 'mTitleText'");
    view = finder.findRequiredView(source, R.id.tv_categories, "field 'mCategoriesText'");
    target.mCategoriesText = finder.castView(view, R.id.tv_categories, "field 'mCategoriesText'");
    view = finder.findRequiredView(source, R.id.img_categories, "field 'mCategoriesImg'");
    target.mCategoriesImg = finder.castView(view, R.id.img_categories, "field 'mCategoriesImg'");
    view = finder.findRequiredView(source, R.id.tv_feed, "field 'mFeedText'");
    target.mFeedText = finder.castView(view, R.id.tv_feed, "field 'mFeedText'");
    view = finder.findRequiredView(source, R.id.img_feed, "field 'mFeedImg'");
    target.mFeedImg = finder.castView(view, R.id.img_feed, "field 'mFeedImg'");
    view = finder.findRequiredView(source, R.id.tv_gallery, "field 'mGalleryText'");
    target.mGalleryText = finder.castView(view, R.id.tv_gallery, "field 'mGalleryText'");
    view = finder.findRequiredView(source, R.id.img_gallery, "field 'mGalleryTab'");
    target.mGalleryTab = finder.castView(view, R.id.img_gallery, "field 'mGalleryTab'");
    view = finder.findRequiredView(source, R.id.navagation_bar_bg, "field 'mLlBottomTab'");
    target.mLlBottomTab = finder.castView(view, R.id.navagation_bar_bg, "field 'mLlBottomTab'");
    view = finder.findRequiredView(source, R.id.titlebar_bottom, "field 'mTitleBarBottom'");
    target.mTitleBarBottom = finder.castView(view, R.id.titlebar_bottom, "field 'mTitleBarBottom'");
    view = finder.findRequiredView(source, R.id.titlebar_top, "field 'mTitleBarTop'");
    target.mTitleBarTop = finder.castView(view, R.id.titlebar_top, "field 'mTitleBarTop'");
    // This id serves both a field and a click method, so one lookup feeds both the cast below and
    // the listener, and its description names both.
    view = finder.findRequiredView(source, R.id.img_local_file, "field 'mLocalFile' and method 'onLocalFileClick'");
    target.mLocalFile = finder.castView(view, R.id.img_local_file, "field 'mLocalFile'");
    // The debouncing base ignores rapid repeat taps, so one double tap does not run
    // onLocalFileClick twice; the anonymous listener captures target, which is why the parameter
    // is final.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onLocalFileClick();
        }
      });
    view = finder.findRequiredView(source, R.id.iv_open, "field 'mOpenView'");
    target.mOpenView = finder.castView(view, R.id.iv_open, "field 'mOpenView'");
    // Ids bound only to a method have no field, so the found view is used just to attach the
    // listener, and unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.iv_menu, "method 'onMenuClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onMenuClick();
        }
      });
    view = finder.findRequiredView(source, R.id.iv_menu_bottom, "method 'onMenuBottomClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onMenuBottomClick();
        }
      });
    view = finder.findRequiredView(source, R.id.rly_open, "method 'onOpenClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onOpenClick();
        }
      });
    view = finder.findRequiredView(source, R.id.lly_categories, "method 'onCategoriesTabClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onCategoriesTabClick();
        }
      });
    view = finder.findRequiredView(source, R.id.lly_feed, "method 'onFeedTabClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onFeedTabClick();
        }
      });
    view = finder.findRequiredView(source, R.id.lly_gallery, "method 'onGalleryTabClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.onGalleryTabClick();
        }
      });
  }

  /**
   * Nulls each field set in bind so the views can be released; the method-only ids left no field
   * behind. The click listeners attached in bind stay on the views and still reference target.
   */
  @Override
  public void unbind(T target) {
    target.mPager = null;
    target.mDrawerLayout = null;
    target.mLeftDrawerView = null;
    target.mTitleText = null;
    target.mCategoriesText = null;
    target.mCategoriesImg = null;
    target.mFeedText = null;
    target.mFeedImg = null;
    target.mGalleryText = null;
    target.mGalleryTab = null;
    target.mLlBottomTab = null;
    target.mTitleBarBottom = null;
    target.mTitleBarTop = null;
    target.mLocalFile = null;
    target.mOpenView = null;
  }
}
