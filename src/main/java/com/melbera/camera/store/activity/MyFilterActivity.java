/*
 * Lists the user's downloaded stickers and filters on two swipeable pages, with a tab banner and a
 * titled top bar. onCreate reads the starting page from the intent and calls initViews. initViews
 * inflates the sticker page at index 0 and the filter page at index 1, and links the banner and
 * the pager through currentTab and updateTitle. The back button and the back key return the filter
 * page's selection with RESULT_OK. A 1002/123 child result is passed on to the caller with code
 * 123.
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
import com.melbera.camera.db.FilterCategoryBean;
import com.melbera.camera.store.adapter.ViewListPagerAdapter;
import com.melbera.camera.store.view.MyFilterPage;
import com.melbera.camera.store.view.MyStickerPage;
import com.melbera.camera.store.view.StoreSelectBanner;
import com.melbera.camera.ui.gallery.GalleryViewPager;
import com.melbera.camera.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MyFilterActivity extends XActivity {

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
     * Index of the page on screen: 0 sticker, 1 filter. This index is shared by both listeners and
     * updateTitle.
     */
    protected int currentTab = 0;

    /**
     * Set in initViews; onPause and the exit paths use it without a null check.
     */
    private MyFilterPage filterPage;

    private MyStickerPage stickerPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_my);
        ButterKnife.bind(this);
        // extra_first_page picks the starting tab: 0 for stickers, 1 for filters (the default).
        currentTab = getIntent().getIntExtra("extra_first_page", 1);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The filter page is only paused, while the sticker page is released.
        filterPage.pausePage();
        stickerPage.releasePage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the filter page that onPause paused; the null checks guard both calls.
        if (filterPage != null) {
            filterPage.resumePage();
        }
        if (stickerPage != null) {
            stickerPage.pausePage();
        }
    }

    private void initViews() {
        mBackBt.setImageResource(R.drawable.store_icon_back_whitebg);
        mBackBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Only the filter page writes the result, even while the sticker tab is shown.
                filterPage.saveResult(data);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        // Tab ids 0 and 1 equal the pager positions of the pages added below.
        mCustomTabLayout.addTab(0, 0, 0, R.string.store_sticker, false);
        mCustomTabLayout.addTab(1, 0, 0, R.string.store_filter, false);
        mCustomTabLayout.setOnItemClickListener(new StoreSelectBanner.StoreTabSelectListener() {

            @Override
            public void onTabSelected(int id) {
                currentTab = id;
                mViewPager.setCurrentItem(currentTab, true);
                updateTitle();
            }
        });

        // The order of insertion fixes the pager positions: sticker at 0, filter at 1.
        List<View> viewList = new ArrayList<>(4);
        stickerPage =
            (MyStickerPage) getLayoutInflater().inflate(R.layout.local_sticker, null, false);
        viewList.add(stickerPage);
        filterPage =
            (MyFilterPage) getLayoutInflater().inflate(R.layout.local_filter, null, false);
        viewList.add(filterPage);
        pagerAdapter = new ViewListPagerAdapter(viewList);
        mViewPager.setAdapter(pagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe updates currentTab, the title and the banner highlight in that order.
                currentTab = position;
                updateTitle();
                mCustomTabLayout.selectTab(currentTab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Opens on the index read in onCreate; for example, the default 1 shows filters.
        mCustomTabLayout.selectTab(currentTab);
        mViewPager.setCurrentItem(currentTab);

        Resources resources = getResources();
        mTopPanel.setBackgroundResource(R.drawable.store_top_panel_bg);
        mBackBt.setImageResource(R.drawable.store_icon_back_whitebg);
        mTitle.setTextColor(resources.getColor(R.color.top_panel_title_color));
        // 字体
        TextViewUtils.applyTypeface(mTitle);
    }

    public void updateTitle() {
        // Maps the page index to a title string; for example, 1 gives store_my_filter.
        if (currentTab == 1) {
            mTitle.setText(R.string.store_my_filter);
        } else if (currentTab == 0) {
            mTitle.setText(R.string.store_my_sticker);
        } else if (currentTab == 2) {
            mTitle.setText(R.string.store_my_theme);
        } else if (currentTab == 3) {
            mTitle.setText(R.string.store_my_pip);
        }
    }

    public interface FilterSelectListener {

        /**
         * callback when filter select.
         */
        void onFilterSelected(FilterCategoryBean filterBean);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes on a 1002/123 child result: name, package name and return type (defaulting to -1)
        // are copied into a new Intent. That Intent is returned with code 123 before finishing.
        // data must be non-null here.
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
        // Same result path as the back button: the filter page's selection is returned with
        // RESULT_OK, then the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            filterPage.saveResult(data);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
