/*
 * Binds the label filter screen's views and click handlers. bind looks up each required view in
 * source by id, casts it where needed and stores it in the target's field. It then attaches click
 * listeners that call the target's back, bottom-back, retry and open handlers. unbind clears the
 * six view fields but leaves the listeners on the views.
 */
package com.melbera.camera.ui.entrance;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melbera.camera.R;

public class FeedLabelFilterActivity$$ViewBinder<T extends FeedLabelFilterActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required lookup fails if the layout lacks the id. The quoted text names the field or
    // method in that error.
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.list_view, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.tv_head_text, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.tv_head_text, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
    // The error layout is stored as a plain View, so no cast is needed.
    target.mErrorLayout = view;
    view = finder.findRequiredView(source, R.id.titlebar_bottom, "field 'mTitleBarBottom'");
    target.mTitleBarBottom = finder.castView(view, R.id.titlebar_bottom, "field 'mTitleBarBottom'");
    view = finder.findRequiredView(source, R.id.titlebar_top, "field 'mTitleBarTop'");
    target.mTitleBarTop = finder.castView(view, R.id.titlebar_top, "field 'mTitleBarTop'");
    view = finder.findRequiredView(source, R.id.iv_open, "field 'mOpenView'");
    target.mOpenView = finder.castView(view, R.id.iv_open, "field 'mOpenView'");
    view = finder.findRequiredView(source, R.id.iv_back, "method 'onBackClick'");
    // DebouncingOnClickListener drops rapid repeat taps, so a double tap does not call the handler
    // twice in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.iv_back_bottom, "method 'onBackBottomClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackBottomClick();
      }
    });
    view = finder.findRequiredView(source, R.id.retry_btn, "method 'onRetryBtnClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRetryBtnClick();
      }
    });
    view = finder.findRequiredView(source, R.id.rly_open, "method 'onOpenClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOpenClick();
      }
    });
  }

  /**
   * Only the view fields are cleared. Click listeners stay attached to the views, and they still
   * hold the target.
   */
  @Override public void unbind(T target) {
    target.mListView = null;
    target.mTitleView = null;
    target.mErrorLayout = null;
    target.mTitleBarBottom = null;
    target.mTitleBarTop = null;
    target.mOpenView = null;
  }
}
