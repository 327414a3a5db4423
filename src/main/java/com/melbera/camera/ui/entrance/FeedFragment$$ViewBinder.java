/*
 * Binds FeedFragment's views after its layout is inflated. It looks up the list, error layout and
 * label list by id, failing if any is missing, and stores them in the fragment's fields. It also
 * routes retry button clicks to onRetryBtnClick, and unbind clears the three fields again.
 */
package com.melbera.camera.ui.entrance;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melbera.camera.R;
import com.melbera.camera.widget.HRecyclerView;

public class FeedFragment$$ViewBinder<T extends FeedFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list_view, "field 'mListView'");
        target.mListView = finder.castView(view, R.id.list_view, "field 'mListView'");
        view = finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
        target.mErrorLayout = view;
        view = finder.findRequiredView(source, R.id.label_list, "field 'mLabelList'");
        target.mLabelList = finder.castView(view, R.id.label_list, "field 'mLabelList'");
        view = finder.findRequiredView(source, R.id.retry_btn, "method 'onRetryBtnClick'");
        // The debouncing listener ignores rapid repeat clicks, so a burst of taps on retry calls
        // onRetryBtnClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRetryBtnClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        // Only the field references are dropped; the retry button's click listener stays attached
        // to its view.
        target.mListView = null;
        target.mErrorLayout = null;
        target.mLabelList = null;
    }
}
