/*
 * Binds FolderListPopAdapter's row holder for ButterKnife. bind finds the iv, title and num views
 * in the row and casts each into the holder, failing with the given field description if one is
 * absent. unbind sets all three fields back to null.
 */
package com.melbera.camera.ui.gallery;

import android.view.View;

import butterknife.ButterKnife;

import com.melbera.camera.R;

public class FolderListPopAdapter$ViewHolder$$ViewBinder<T extends FolderListPopAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv, "field 'iv'");
    target.iv = finder.castView(view, R.id.iv, "field 'iv'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.num, "field 'num'");
    target.num = finder.castView(view, R.id.num, "field 'num'");
  }

  @Override public void unbind(T target) {
    target.iv = null;
    target.title = null;
    target.num = null;
  }
}
