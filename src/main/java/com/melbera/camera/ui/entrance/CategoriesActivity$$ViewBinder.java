/*
 * Wires CategoriesActivity's views and click handlers to its layout. bind looks up each view by
 * id, checks it against the target field's type and assigns it. It then attaches debounced click
 * listeners that forward to the activity's back, bottom-back and open handlers, and unbind clears
 * the five view fields again. bind must run after the layout is set. The target's fields and
 * handler methods must stay non-private, because this class in the same package touches them
 * directly.
 */
package com.melbera.camera.ui.entrance;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ox.component.ui.widget.ripple.RippleImageView;
import com.melbera.camera.R;

public class CategoriesActivity$$ViewBinder<T extends com.melbera.camera.ui.entrance.CategoriesActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error when an id is absent from the layout, and the quoted
    // description names the field in that error; castView then checks the view against the field's
    // type.
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.list_view, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.tv_head_text, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.tv_head_text, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.titlebar_bottom, "field 'mTitleBarBottom'");
    target.mTitleBarBottom = finder.castView(view, R.id.titlebar_bottom, "field 'mTitleBarBottom'");
    view = finder.findRequiredView(source, R.id.titlebar_top, "field 'mTitleBarTop'");
    target.mTitleBarTop = finder.castView(view, R.id.titlebar_top, "field 'mTitleBarTop'");
    view = finder.findRequiredView(source, R.id.iv_open, "field 'mOpenView'");
    target.mOpenView = finder.castView(view, R.id.iv_open, "field 'mOpenView'");
    view = finder.findRequiredView(source, R.id.iv_back, "method 'onBackClick'");
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
    view = finder.findRequiredView(source, R.id.iv_back_bottom, "method 'onBackBottomClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackBottomClick();
      }
    });
    view = finder.findRequiredView(source, R.id.rly_open, "method 'onOpenClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenClick();
      }
    });
  }

  /**
   * Only the view fields are nulled; the click listeners stay attached to their views.
   */
  @Override
  public void unbind(final T target) {
    target.mListView = null;
    target.mTitleView = null;
    target.mTitleBarBottom = null;
    target.mTitleBarTop = null;
    target.mOpenView = null;
  }
}
