/*
 * Presents the user's downloaded templates, stickers, filters and backgrounds as four swipeable
 * pages, with a tab banner and a titled top bar. start opens it with a page index in the "page"
 * extra, and onCreate copies that index into currentTab. initViews then inflates the pages in tab
 * order, hands them to the pager, and links the banner and the pager so a change in either updates
 * currentTab, the title and the other. onPause and onResume forward to the pages. The back button,
 * the back key, or a 1002/123 result from a child activity each finish it with a result.
 */
package com.melbera.camera.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melbera.camera.R;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.store.adapter.ViewListPagerAdapter;
import com.melbera.camera.store.view.StoreSelectBanner;
import com.melbera.camera.store.view.MyBackgroundPage;
import com.melbera.camera.store.view.MyFilterPage;
import com.melbera.camera.store.view.MyStickerPage;
import com.melbera.camera.store.view.MyTemplatePage;
import com.melbera.camera.ui.gallery.GalleryViewPager;
import com.melbera.camera.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MyDownLoadFileActivity extends XActivity {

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

    /**
     * Holds the tab banner; it is scrolled to an end when the first or last tab is picked.
     */
    @Bind(R.id.scrollview)
    protected HorizontalScrollView mHorizontalScrollView;

    protected ViewListPagerAdapter pagerAdapter;

    /**
     * Page index: 0 template, 1 sticker, 2 filter, 3 background. The same numbering is used for
     * the tab ids, the order of viewList and the branches of updateTitle.
     */
    protected int currentTab = 0;

    private MyFilterPage filterPage;

    private MyStickerPage stickerPage;

    private MyTemplatePage templatePage;

    private MyBackgroundPage backgroundPage;

    /**
     * page is the index of the tab to open first; for example, 2 opens the filter page.
     */
    public static void start(Activity activity, int page) {
        Intent intent = new Intent(activity, MyDownLoadFileActivity.class);
        intent.putExtra("page", page);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_my);
        ButterKnife.bind(this);
        // If the extra is missing the value is 0, so the template page opens.
        currentTab = getIntent().getIntExtra("page", 0);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Template and sticker pages are released, while filter and background pages are only
        // paused. All four fields are used without a null check, so initViews must have run.
        templatePage.releasePage();
        filterPage.pausePage();
        stickerPage.releasePage();
        backgroundPage.pausePage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the filter page that onPause paused; the background page is resumed the same
        // way below.
        if (filterPage != null) {
            filterPage.resumePage();
        }
        if (stickerPage != null) {
            stickerPage.pausePage();
        }
        if (templatePage != null) {
            templatePage.pausePage();
        }
        if (backgroundPage != null) {
            backgroundPage.resumePage();
        }
    }

    private void initViews() {
        mBackBt.setImageResource(R.drawable.store_icon_back_whitebg);
        mBackBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Only the filter page writes into the result, whichever tab is showing.
                filterPage.saveResult(data);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        // Tab ids 0 to 3 must match the order in which pages are added to viewList below.
        mCustomTabLayout.addTab(0, 0, 0, R.string.store_template, false);
        mCustomTabLayout.addTab(1, 0, 0, R.string.store_sticker, false);
        mCustomTabLayout.addTab(2, 0, 0, R.string.store_filter, false);
        mCustomTabLayout.addTab(3, 0, 0, R.string.store_background, false);
        mCustomTabLayout.setOnItemClickListener(new StoreSelectBanner.StoreTabSelectListener() {

            @Override
            public void onTabSelected(int id) {
                currentTab = id;
                mViewPager.setCurrentItem(currentTab, true);
                updateTitle();
                if (id == 0) {
                    // Scrolling by minus the banner's width pushes it to its left end so the first
                    // tab is visible; picking id 3 scrolls a full width right to show the last
                    // tab. Ids 1 and 2 leave the scroll position unchanged.
                    mHorizontalScrollView.smoothScrollBy(-mHorizontalScrollView.getWidth(), 0);
                } else if (id == 3) {
                    mHorizontalScrollView.smoothScrollBy(mHorizontalScrollView.getWidth(), 0);
                }
            }
        });

        // The order of insertion fixes the pager positions: template 0, sticker 1, filter 2,
        // background 3.
        List<View> viewList = new ArrayList<>(4);
        templatePage =
            (MyTemplatePage) getLayoutInflater().inflate(R.layout.local_template, null, false);
        viewList.add(templatePage);
        stickerPage =
            (MyStickerPage) getLayoutInflater().inflate(R.layout.local_sticker, null, false);
        viewList.add(stickerPage);
        filterPage =
            (MyFilterPage) getLayoutInflater().inflate(R.layout.local_filter, null, false);
        viewList.add(filterPage);
        backgroundPage =
            (MyBackgroundPage) getLayoutInflater().inflate(R.layout.local_background, null, false);
        viewList.add(backgroundPage);

        pagerAdapter = new ViewListPagerAdapter(viewList);
        mViewPager.setAdapter(pagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                updateTitle();
                mCustomTabLayout.selectTab(currentTab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The banner and the pager both start on the requested index; for example, "page" 3 opens
        // on backgrounds.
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
        // Maps currentTab to a title string, for example 2 to store_my_filter; a value outside 0
        // to 3 leaves the title unchanged.
        if (currentTab == 2) {
            mTitle.setText(R.string.store_my_filter);
        } else if (currentTab == 1) {
            mTitle.setText(R.string.store_my_sticker);
        } else if (currentTab == 0) {
            mTitle.setText(R.string.store_my_template);
        } else if (currentTab == 3) {
            mTitle.setText(R.string.store_my_background);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When request 1002 returns code 123, name, package name and return type (defaulting to
        // -1) are copied into a new Intent. That Intent is passed up with the same code 123, and
        // this activity finishes. data must be non-null in this case.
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
        // Mirrors the back button: the filter page's selection is returned with RESULT_OK and the
        // activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            filterPage.saveResult(data);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
