/*
 * Wires ten views of the gallery screen to the matching click methods of GalleryActivity for
 * ButterKnife, and injects no fields. Each view is required, so a layout missing one of these ids
 * fails at bind time with a message naming the method. Every handler takes no arguments, so the
 * clicked view passed to doClick is dropped. Adding a button means adding both a view id here and
 * the matching method on the activity.
 */
package com.melbera.camera.ui.gallery;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melbera.camera.R;

public class GalleryActivity$$ViewBinder<T extends GalleryActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.num_layout, "method 'onNumLayoutClicked'");
    // DebouncingOnClickListener shares one enabled flag across all such listeners and drops clicks
    // until a re-enable posted to the view runs, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNumLayoutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_title, "method 'onFolderListClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFolderListClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.back, "method 'onBackBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.cancel, "method 'onCancelBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.share, "method 'onShareBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.delete, "method 'onDeleteBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.my_album, "method 'onAlbumBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAlbumBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.other_album, "method 'onOtherAlbumBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOtherAlbumBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.select_next, "method 'onSelectNextBtnClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectNextBtnClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.select_delete_all, "method 'onSelectDeleteAllBtnClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectDeleteAllBtnClick();
      }
    });
  }

  /**
   * Nothing to undo here, since bind only sets click listeners and stores no view in the target.
   */
  @Override
  public void unbind(T target) {
  }
}
