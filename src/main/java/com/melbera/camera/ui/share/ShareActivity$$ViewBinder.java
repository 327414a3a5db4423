/*
 * Finds each view of the share screen by id through the ButterKnife Finder, casts it, and stores
 * it in the matching field of the target activity. It also attaches click listeners that forward
 * to the activity's back, continue and GIF-conversion handlers. bind must run after the content
 * view is set and before any of these fields is read. unbind clears the same ten fields again when
 * the activity goes away.
 */
package com.melbera.camera.ui.share;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melbera.camera.R;

/**
 * Typed on T so the binder also serves subclasses of ShareActivity; the fields it assigns must
 * stay non-private because they are written directly from here.
 */
public class ShareActivity$$ViewBinder<T extends ShareActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws an error carrying the quoted description when the id is absent,
        // so every id here must exist in whichever share layout initViews has set.
        view = (View) finder.findRequiredView(source, R.id.share_top_rl, "field 'mShareTopRl'");
        target.mShareTopRl = (RelativeLayout) finder.castView(view, R.id.share_top_rl, "field 'mShareTopRl'");
        view = (View) finder.findRequiredView(source, R.id.share_back_iv, "field 'mShareBackIv' and method 'onClickBack'");
        target.mShareBackIv = (ImageView) finder.castView(view, R.id.share_back_iv, "field 'mShareBackIv'");
        // DebouncingOnClickListener suppresses rapid repeat taps so the handler does not run
        // twice; the continue and GIF handlers below are wrapped the same way.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBack();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.share_save_or_share, "field 'mShareSaveOrShare'");
        target.mShareSaveOrShare = (TextView) finder.castView(view, R.id.share_save_or_share, "field 'mShareSaveOrShare'");
        view = (View) finder.findRequiredView(source, R.id.share_picture_iv, "field 'mSharePicIv'");
        target.mSharePicIv = (ImageView) finder.castView(view, R.id.share_picture_iv, "field 'mSharePicIv'");
        view = (View) finder.findRequiredView(source, R.id.share_save_tv, "field 'mShareSaveTv'");
        target.mShareSaveTv = (TextView) finder.castView(view, R.id.share_save_tv, "field 'mShareSaveTv'");
        view = (View) finder.findRequiredView(source, R.id.share_contitue_tv, "field 'mShareConTv' and method 'onClickContinue'");
        target.mShareConTv = (TextView) finder.castView(view, R.id.share_contitue_tv, "field 'mShareConTv'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickContinue();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.share_for_picture_tv, "field 'mSharePicTv'");
        target.mSharePicTv = (TextView) finder.castView(view, R.id.share_for_picture_tv, "field 'mSharePicTv'");
        view = (View) finder.findRequiredView(source, R.id.share_rv, "field 'mShareRv'");
        target.mShareRv = (RecyclerView) finder.castView(view, R.id.share_rv, "field 'mShareRv'");
        view = (View) finder.findRequiredView(source, R.id.ad_content, "field 'mAdLayout'");
        target.mAdLayout = (RelativeLayout) finder.castView(view, R.id.ad_content, "field 'mAdLayout'");
        view = (View) finder.findRequiredView(source, R.id.share_convert_to_gif_tv, "field 'mShareTransVideoToGif' and method 'onClickTransVideoToGif'");
        target.mShareTransVideoToGif = (TextView) finder.castView(view, R.id.share_convert_to_gif_tv, "field 'mShareTransVideoToGif'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickTransVideoToGif();
            }
        });
    }

    /**
     * Clears only the field references; the click listeners attached in bind stay on their views.
     */
    @Override
    public void unbind(T target) {
        target.mShareTopRl = null;
        target.mShareBackIv = null;
        target.mShareSaveOrShare = null;
        target.mSharePicIv = null;
        target.mShareSaveTv = null;
        target.mShareConTv = null;
        target.mSharePicTv = null;
        target.mShareRv = null;
        target.mAdLayout = null;
        target.mShareTransVideoToGif = null;
    }
}
