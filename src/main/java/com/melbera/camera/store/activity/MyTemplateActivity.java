/*
 * Shows the user's downloaded templates on a single page inside a pager, under a top bar with a
 * back button and a title. onCreate binds the views and calls initViews. initViews inflates one
 * MyTemplatePage, hands it to the pager, wires the banner and pager listeners, and then hides the
 * banner. Unlike the sibling activities, the back button and back key return an empty Intent with
 * RESULT_OK, because no page writes into it. A 1002/123 child result is passed on to the caller
 * with code 123 and the three extras copied over.
 */
package com.melbera.camera.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melbera.camera.R;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.store.adapter.ViewListPagerAdapter;
import com.melbera.camera.store.view.MyTemplatePage;
import com.melbera.camera.store.view.StoreSelectBanner;
import com.melbera.camera.ui.gallery.GalleryViewPager;
import com.melbera.camera.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MyTemplateActivity extends XActivity {

    @Bind(R.id.pager)
    protected GalleryViewPager mViewPager;

    @Bind(R.id.filter_store_top_back)
    protected ImageView mBackBt;

    @Bind(R.id.filter_details_top)
    protected View mTopPanel;

    @Bind(R.id.tabs)
    protected StoreSelectBanner mCustomTabLayout;

    @Bind(R.id.filter_store_top_name)
    protected TextView mTitle;

    protected ViewListPagerAdapter pagerAdapter;

    /**
     * Index of the page on screen; with one page it stays 0.
     */
    protected int currentTab = 0;

    /**
     * Assigned in initViews; onPause calls it without a null check, so it must be set during
     * onCreate.
     */
    private MyTemplatePage templatePage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_my);
        // Must follow setContentView so the annotated fields resolve against this layout before
        // initViews uses them.
        ButterKnife.bind(this);
        currentTab = 0;
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page is released whenever the activity leaves the foreground.
        templatePage.releasePage();
    }

    private void initViews() {
        mBackBt.setImageResource(R.drawable.store_icon_back_whitebg);
        mBackBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The result Intent carries no extras, so the caller gets only RESULT_OK.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        // The tab id 0 equals the template page's pager position.
        mCustomTabLayout.addTab(0, 0, 0, R.string.store_template, false);
        mCustomTabLayout.setOnItemClickListener(new StoreSelectBanner.StoreTabSelectListener() {

            @Override
            public void onTabSelected(int id) {
                currentTab = id;
                mViewPager.setCurrentItem(currentTab, true);
                updateTitle();
            }
        });

        // Index 0 in this list is the template page, matching tab id 0 and the only branch in
        // updateTitle.
        List<View> viewList = new ArrayList<>(4);
        templatePage =
            (MyTemplatePage) getLayoutInflater().inflate(R.layout.local_template, null, false);
        viewList.add(templatePage);

        pagerAdapter = new ViewListPagerAdapter(viewList);
        mViewPager.setAdapter(pagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A pager change updates currentTab, the title and the banner highlight.
                currentTab = position;
                updateTitle();
                mCustomTabLayout.selectTab(currentTab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Selects tab 0 so the banner state matches the page, then hides the banner because only
        // one page exists.
        mCustomTabLayout.selectTab(currentTab);
        mCustomTabLayout.setVisibility(View.GONE);

        Resources resources = getResources();
        mTopPanel.setBackgroundResource(R.drawable.store_top_panel_bg);
        mBackBt.setImageResource(R.drawable.store_icon_back_whitebg);
        mTitle.setTextColor(resources.getColor(R.color.top_panel_title_color));
        // 字体
        TextViewUtils.applyTypeface(mTitle);
    }

    public void updateTitle() {
        // Any index other than 0 leaves the title unchanged.
        if (currentTab == 0) {
            mTitle.setText(R.string.store_my_template);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A 1002/123 child result has its name, package name and return type (defaulting to -1)
        // copied into a new Intent. That Intent is returned with code 123 and the activity
        // finishes. data must be non-null here.
        if (requestCode == 1002 && resultCode == 123) {
            Intent backData = new Intent();
            String title = data.getStringExtra("extra_name");
            String packageName = data.getStringExtra("extra_package_name");
            int returnType = data.getIntExtra("extra_return_type", -1);
            backData.putExtra("extra_name", title);
            backData.putExtra("extra_package_name", packageName);
            backData.putExtra("extra_return_type", returnType);
            setResult(123, backData);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields after the activity is destroyed.
        ButterKnife.unbind(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same as the back button: an empty Intent is returned with RESULT_OK and the activity
        // finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
