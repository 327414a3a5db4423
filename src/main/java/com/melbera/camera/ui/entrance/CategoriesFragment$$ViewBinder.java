/*
 * Connects CategoriesFragment's list view, error layout and retry handler to the inflated views;
 * bind finds each required view by id and hooks the retry button, and unbind clears the two view
 * fields again.
 */
package com.melbera.camera.ui.entrance;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melbera.camera.R;

public class CategoriesFragment$$ViewBinder<T extends CategoriesFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        target.mListView = finder.castView((View) finder.findRequiredView(source, R.id.list_view, "field 'mListView'"), R.id.list_view, "field 'mListView'");
        target.mErrorLayout = (View) finder.findRequiredView(source, R.id.error_layout, "field 'mErrorLayout'");
        View retryBtn =  ((View) finder.findRequiredView(source, R.id.retry_btn, "method 'onRetryBtnClick'"));
        // The debouncing listener ignores taps that arrive in quick succession, so a burst of taps
        // starts only one reload.
        retryBtn.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onRetryBtnClick();
            }
        });
    }

    @Override
    public void unbind(T target) {
        target.mListView = null;
        target.mErrorLayout = null;
    }
}
