/*
 * Shows the user's saved backgrounds as a single page inside a pager, under a top bar with a back
 * button and a title. onCreate sets the layout, binds the views and calls initViews. initViews
 * inflates one MyBackgroundPage, wraps it in a ViewListPagerAdapter, and links the tab banner and
 * the pager so that each one updates currentTab and the title. Pressing the back button or the
 * hardware back key asks the page to write its selection into an Intent, returns that Intent with
 * RESULT_OK and finishes. onPause forwards to the page, so initViews must have run before the
 * first pause.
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
import com.melbera.camera.db.BackgroundCategoryBean;
import com.melbera.camera.store.adapter.ViewListPagerAdapter;
import com.melbera.camera.store.view.MyBackgroundPage;
import com.melbera.camera.store.view.StoreSelectBanner;
import com.melbera.camera.ui.gallery.GalleryViewPager;
import com.melbera.camera.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MyBackgroundActivity extends XActivity {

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
     * Index of the page on screen, shared by the banner listener, the pager listener and
     * updateTitle; with one page it only ever holds 0.
     */
    protected int currentTab = 0;

    /**
     * Assigned in initViews; onPause, the click handler and onKeyDown call it without a null
     * check, so it must be set during onCreate.
     */
    private MyBackgroundPage backgroundPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_my);
        // Binding has to follow setContentView, because the annotated fields are looked up in the
        // layout just set, and initViews reads them straight after.
        ButterKnife.bind(this);
        currentTab = 0;
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        backgroundPage.pausePage();
    }

    private void initViews() {
        mBackBt.setImageResource(R.drawable.store_icon_back_whitebg);
        mBackBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The page fills the empty Intent with its current selection, so the caller reads
                // the choice from the result data.
                backgroundPage.saveResult(data);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        // The tab id 0 matches the page's position in the pager, which lets onTabSelected pass the
        // id straight to setCurrentItem.
        mCustomTabLayout.addTab(0, 0, 0, R.string.store_sticker, false);
        mCustomTabLayout.setOnItemClickListener(new StoreSelectBanner.StoreTabSelectListener() {

            @Override
            public void onTabSelected(int id) {
                currentTab = id;
                mViewPager.setCurrentItem(currentTab, true);
                updateTitle();
            }
        });

        // Each page's index in this list is its pager position and its tab id.
        List<View> viewList = new ArrayList<>(4);
        backgroundPage =
            (MyBackgroundPage) getLayoutInflater().inflate(R.layout.local_background, null, false);
        viewList.add(backgroundPage);

        pagerAdapter = new ViewListPagerAdapter(viewList);
        mViewPager.setAdapter(pagerAdapter);

        // Swipes flow from the pager to currentTab, then to the title and the banner highlight;
        // taps flow the other way through onTabSelected.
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

        // The single tab is selected so the banner state matches page 0, then the banner is hidden
        // because there is nothing to switch between.
        mCustomTabLayout.selectTab(currentTab);
        mCustomTabLayout.setVisibility(View.GONE);

        Resources resources = getResources();
        mTopPanel.setBackgroundResource(R.drawable.store_top_panel_bg);
        mBackBt.setImageResource(R.drawable.store_icon_back_whitebg);
        mTitle.setTextColor(resources.getColor(R.color.top_panel_title_color));
        // 字体
        TextViewUtils.applyTypeface(mTitle);
    }

    /**
     * Ignores currentTab and always shows the background title.
     */
    public void updateTitle() {
        mTitle.setText(R.string.store_my_background);
    }

    public interface BackgroundSelectListener {

        /**
         * callback when background select.
         */
        void onBackgroundSelected(BackgroundCategoryBean background);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and clears the fields that bind set.
        ButterKnife.unbind(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same path as the back button: the page fills the Intent, it is
        // returned with RESULT_OK, and the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            backgroundPage.saveResult(data);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
