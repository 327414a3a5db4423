/*
 * Connects a MyTemplateActivity's five view fields to its layout by id; bind has to run before the
 * fields are used, and unbind clears them again.
 */
package com.melbera.camera.store.activity;

import butterknife.ButterKnife;

import com.melbera.camera.R;

public class MyTemplateActivity$$ViewBinder<T extends MyTemplateActivity> implements ButterKnife.ViewBinder<T> {

	@Override
	public void bind(ButterKnife.Finder finder, final T target, Object source) {
		target.mTopPanel = finder.findRequiredView(source, R.id.filter_details_top, "field 'mTopPanel'");
		target.mBackBt = finder.castView(finder.findRequiredView(source, R.id.filter_store_top_back, "field 'mBackBt'"),
				R.id.filter_store_top_back, "field 'mBackBt'");
		target.mTitle = finder.castView(finder.findRequiredView(source, R.id.filter_store_top_name, "field 'mTitle'"),
				R.id.filter_store_top_name, "field 'mTitle'");
		// castView casts the found view to the declared type of mCustomTabLayout, so a layout
		// whose tabs view is of another class fails here, naming that field, rather than later in
		// the activity.
		target.mCustomTabLayout = finder.castView(finder.findRequiredView(source, R.id.tabs, "field 'mCustomTabLayout'"),
				R.id.tabs, "field 'mCustomTabLayout'");
		target.mViewPager = finder.castView(finder.findRequiredView(source, R.id.pager, "field 'mViewPager'"), R.id.pager,
				"field 'mViewPager'");
	}

	@Override
	public void unbind(T target) {
		target.mTopPanel = null;
		target.mBackBt = null;
		target.mTitle = null;
		target.mCustomTabLayout = null;
		target.mViewPager = null;
	}
}
