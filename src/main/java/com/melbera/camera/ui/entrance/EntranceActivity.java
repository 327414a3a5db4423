/*
 * Hosts the main screen: a two-page pager (feed at 0, categories at 1), a left drawer, a top title
 * bar, a bottom tab bar and a splash overlay shown only when the launching intent asks for it.
 * onCreate binds views, reads intent extras and builds the fragments and pager; for a splash
 * launch it sizes the splash text, then fades it out after a delay. When the fade ends, the splash
 * is finished by an immediate handler message, a scheduled ad task, a 2-second fallback or
 * onResume, and each of these runs checkDailyReset and runStartupHelper. These paths share the
 * splashShowing, splashDone and paused flags. RatioListener callbacks and EventBus events drive
 * bar fading, drawer opening and pager re-entry animations.
 */
package com.melbera.camera.ui.entrance;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ox.component.ui.widget.ripple.RippleImageView;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.melbera.camera.R;
import com.melbera.camera.ad.AdController;
import com.melbera.camera.ad.CacheManager;
import com.melbera.camera.ad.TaskScheduler;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.event.ActivityFinishEvent;
import com.melbera.camera.event.DrawerEvent;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.store.activity.MyDownLoadFileActivity;
import com.melbera.camera.ui.EffectFactory;
import com.melbera.camera.ui.dialog.PopupDialog;
import com.melbera.camera.ui.entrance.view.RatioListener;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.PermissionUtils;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.util.startup.StartupHelper;
import com.melbera.camera.widget.LinearGradientTextView;
import com.melbera.camera.widget.SwipeViewPager;
import com.superpro.common.task.DelayedTask;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements RatioListener so the categories fragment can report a ratio that fades the title and
 * tab bars in onRatioChanged.
 */
public class EntranceActivity extends XActivity implements RatioListener {
    @Bind(R.id.pager)
    SwipeViewPager mPager;
    @Bind(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;
    @Bind(R.id.view_left_drawer)
    View mLeftDrawerView;
    @Bind(R.id.tv_head_text)
    TextView mTitleText;
    @Bind(R.id.tv_categories)
    TextView mCategoriesText;
    @Bind(R.id.img_categories)
    ImageView mCategoriesImg;
    @Bind(R.id.tv_feed)
    TextView mFeedText;
    @Bind(R.id.img_feed)
    ImageView mFeedImg;
    @Bind(R.id.tv_gallery)
    TextView mGalleryText;
    @Bind(R.id.img_gallery)
    ImageView mGalleryTab;
    @Bind(R.id.navagation_bar_bg)
    LinearLayout mLlBottomTab;
    @Bind(R.id.titlebar_bottom)
    LinearLayout mTitleBarBottom;
    @Bind(R.id.titlebar_top)
    LinearLayout mTitleBarTop;
    @Bind(R.id.img_local_file)
    RippleImageView mLocalFile;
    @Bind(R.id.iv_open)
    RippleImageView mOpenView;

    /**
     * Holds the activity weakly, so a queued message does nothing once the activity has been
     * collected instead of keeping it alive.
     */
    private ActivityHandler handler = new ActivityHandler(this);
    private static class ActivityHandler extends Handler {
        private final WeakReference<EntranceActivity> activityRef;

        private ActivityHandler(EntranceActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EntranceActivity activity = activityRef.get();
            if(activity != null){
                // Code 111 is the only message handled. startSplashAnimation sends it when no
                // splash ad is due; it fades the splash away, reloads the feed, runs the daily
                // check and starts the startup helper.
                switch (msg.what){
                    case 111:
                        activity.onSplashFinished();
                        activity.checkDailyReset();
                        activity.runStartupHelper();
                        break;
                    default:break;
                }
            }
        }
    }

    /**
     * Makes feed (0) the default page in getInitialPage; it is not reassigned in this class, so
     * only camera intents or the page extra start on categories.
     */
    private boolean startOnFeed = true;
    private FeedFragment feedFragment;
    private CategoriesFragment categoriesFragment;
    private PagerAdapter pagerAdapter;
    private PopupDialog dialog;
    /**
     * True while the splash is held up by an ad task the scheduler accepted; onResume reads it to
     * finish the splash when the activity returns.
     */
    private boolean splashShowing;
    /**
     * Set by whichever splash-finishing path runs first; the ad task, the fallback runnable and
     * onResume check it and skip their work once it is set.
     */
    private boolean splashDone;
    /**
     * Set in onPause only while the splash is showing, and reset only in onCreate.
     */
    private boolean paused;

    /**
     * Subtracted from the screen height when fitSplashText computes the room for the splash text;
     * this class assigns it only here.
     */
    private int leftOffset = 0;

    /**
     * Decides in setupFragments whether the splash overlay is shown and animated; readIntentExtras
     * sets it only on a fresh start.
     */
    private boolean fromSplash=false;
    /**
     * Read from the intent on every creation, restores included.
     */
    private boolean fromOutside=false;

    public static boolean isDailyCheckDisabled() {
        return false;
    }

    private RelativeLayout splashLayout;
    private LinearGradientTextView splashTextFirst;
    private LinearGradientTextView splashTextSecond;

    private final int bottomBarHeight = DensityUtils.dp2px(56f);
    private AdRewardManager rewardAdManager;

    /**
     * Keeps the fragments' shown and hidden state in step with the pager: the selected page gets
     * onPageShown and the other gets onPageHidden. Both positions unlock the drawer, undoing the
     * lock set in setupFragments.
     */
    private SwipeViewPager.OnPageListener pageChangeListener = new SwipeViewPager.SimpleOnPageListener(){
        @Override
        public void onPageSelected(int position) {
            if(position == 0){
                feedFragment.onPageShown();
                categoriesFragment.onPageHidden();
                setDrawerEnabled(true);
            }else if(position == 1){
                feedFragment.onPageHidden();
                categoriesFragment.onPageShown();
                setDrawerEnabled(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };

    /**
     * ButterKnife.bind has to come before initState, because setupFragments uses mPager, the
     * drawer and the tab views. The EventBus registration here is matched by unregister in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entrance);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        initState(savedInstanceState);

        splashShowing = false;
        splashDone = false;
        paused = false;

    }

    /**
     * readIntentExtras must run before setupFragments, which reads fromSplash to decide whether
     * the splash overlay is kept.
     */
    private void initState(Bundle bundle) {
        readIntentExtras(bundle);
        setupFragments();

        initRewardAdManager();
    }

    private void initRewardAdManager() {
        rewardAdManager = new AdRewardManager(this);
        rewardAdManager.loadAd();
    }

    /**
     * Locks the drawer closed or unlocks it; when either view field is null (as after
     * ButterKnife.unbind) it does nothing.
     */
    private  void setDrawerEnabled(boolean enabled) {
        if (!enabled) {
            if (mDrawerLayout != null && mLeftDrawerView != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        } else {
            if (mDrawerLayout != null && mLeftDrawerView != null) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    public AdRewardManager getRewardAdManager() {
        return rewardAdManager;
    }

    /**
     * The storage permission check runs first, even for outside launches that skip the rest. The
     * stored first-open time of the day is then compared with today: on the same day the rate
     * dialog may be shown, and on a new day the per-day counters restart, with the rate dialog in
     * its other form shown if the previous first open was yesterday.
     */
    private void checkDailyReset() {
        checkStoragePermission();
        // 如果是从外部启动，则不做每日检测
        if (fromOutside) {
            return;
        }

        if (isDailyCheckDisabled()) {
            showRateDialog = false;
        }

        AppPrefs.setLastTimeIntoMain(System.currentTimeMillis());

        // showRateDialog starts false as a field default and is set true only at the end of a
        // completed check, so within one activity instance the first check never shows the rate
        // dialog and later checks can.
        if (DateUtils.isToday(AppPrefs.getFirstInTimeOfDay())) {
            if (showRateDialog) {
                EffectFactory.showRateDialog(this);
            }
        } else {
            if (showRateDialog && isYesterday(AppPrefs.getFirstInTimeOfDay())) {
                EffectFactory.showRateDialog(this, true, null);
            }
            // A new day begins: the first-in time becomes now and the daily counters restart, with
            // today's open already counted as 1 and the others at 0.
            AppPrefs.setFirstInTimeOfDay(System.currentTimeMillis());
            AppPrefs.setOpenAppCntPerDay(1);
            AppPrefs.setTakePictureCount(0);
            AppPrefs.setEditCount(0);
            AppPrefs.setOperateAppCntPerDay(0);
            AppPrefs.setDownloadCntPerDay(0);
        }

        showRateDialog = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by splashFallbackRunnable, so the 2-second fallback does not finish the splash while
        // the activity is in the background.
        if(splashShowing){
            paused = true;
        }
    }

    /**
     * If the activity comes back while an accepted ad task still holds the splash, the splash is
     * finished here at once, with no fade, doing the same work as splashFallbackRunnable. Any
     * dialog that is showing is dismissed on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(splashShowing && !splashDone){
            splashDone = true;
            splashShowing = false;
            if(splashLayout != null){
                splashLayout.setVisibility(View.GONE);
            }
            checkDailyReset();
            runStartupHelper();
            refreshFeed();
        }

        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * True when timeMillis falls on the calendar day before today in local time; the time of day
     * does not matter, because only year, month and monthDay are compared.
     */
    private boolean isYesterday(long timeMillis) {
        Time time = new Time();
        time.set(timeMillis);
        // move to the following day so month and year boundaries are handled
        time.monthDay += 1;
        // normalize rolls an overflowing monthDay into the next month and year; passing true makes
        // it ignore the isDst field while recomputing.
        time.normalize(true);
        int t1Year = time.year;
        int t1Month = time.month;
        int t1MonthDay = time.monthDay;
        time.set(System.currentTimeMillis());
        return t1Year == time.year && t1Month == time.month && t1MonthDay == time.monthDay;
    }

    /**
     * After a restore, the FragmentManager already holds the pager's fragments, so they are found
     * and reused. FragmentPagerAdapter reattaches existing fragments by tag and would not use new
     * instances for those positions.
     */
    private void setupFragments() {
        // The drawer starts locked closed; it is unlocked when a page is selected or when the
        // splash text fade-out ends.
        setDrawerEnabled(false);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f == null) {
                    continue;
                }

                if (f instanceof FeedFragment) {
                    feedFragment = (FeedFragment) f;
                } else if (f instanceof CategoriesFragment) {
                    categoriesFragment = (CategoriesFragment) f;
                    categoriesFragment.setEntranceActivity(this);
                }
            }
        }

        if (feedFragment == null) {
            feedFragment = new FeedFragment();
            feedFragment.setEntranceActivity(this);
        }
        if (categoriesFragment == null) {
            categoriesFragment = new CategoriesFragment();
            categoriesFragment.setEntranceActivity(this);
            categoriesFragment.setRatioListener(EntranceActivity.this);
        }
        // Marks the feed shown before the pager is configured, even when getInitialPage picks
        // categories.
        feedFragment.onPageShown();
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
        mPager.setOnPageListener(pageChangeListener);
        mPager.setEdgesDragEnable(false);
        mPager.setCurrentItem(getInitialPage());
        mPager.setEnableScroll(false);

        splashLayout = (RelativeLayout) findViewById(R.id.splash_layout);
        splashTextFirst = (LinearGradientTextView) findViewById(R.id.textview1);
        splashTextSecond = (LinearGradientTextView) findViewById(R.id.textview2);

        splashTextFirst.setGradientColors(0xFFA0A0A0, 0xFF000000, 0xFF474747);
        splashTextSecond.setGradientColors(0xFFA0A0A0, 0xFF000000, 0xFF474747);

        TextViewUtils.applyTypeface(splashTextFirst,splashTextSecond);
        TextViewUtils.applyTypeface(mTitleText);
        TextViewUtils.applyTypeface(mCategoriesText, mFeedText, mGalleryText);

        // Without the splash extra the overlay is hidden at once, and none of the splash animation
        // or finishing steps run.
        if (!fromSplash) {
            splashLayout.setVisibility(View.GONE);
        } else {
            fitSplashText();

            // Waits for the first pre-draw so the text has been laid out before it is measured.
            // The listener removes itself so this runs once, and returning false cancels that
            // first draw so the unshifted text is never shown.
            splashTextFirst.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if(splashTextFirst != null){
                        splashTextFirst.getViewTreeObserver().removeOnPreDrawListener(this);

                        Paint paint = splashTextSecond.getPaint();
                        // Shifts the first line up by the line height minus 28dp; for example, a
                        // 100px line height with 28dp at 84px gives an offset of -16px.
                        float height = paint.descent() - paint.ascent();
                        float wantedPadding = DensityUtils.dp2px(28.0F);
                        float offset = - (height - wantedPadding);
                        splashTextFirst.setTranslationY(offset);

                        startSplashAnimation();
                    }
                    return false;
                }
            });

            Analytics.logEvent("splash_loading");
        }
    }

    /**
     * Marks the saved state so readIntentExtras does not replay the splash when the activity is
     * recreated from it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EXTRA_FROM_RESTORE", true);
    }

    /**
     * 如果文本长度较大的情况下，需要进行自适应
     */
    private void fitSplashText() {
        String text = splashTextSecond.getText().toString();
        int acceptWidth = DensityUtils.getScreenWidth(this) - DensityUtils.dp2px(this,34);
        float sizeInPx = splashTextSecond.getTextSize();

        int height = DensityUtils.getScreenHeight(this) - leftOffset - DensityUtils.dp2px(this, 10);
        Paint paint = splashTextSecond.getPaint();
        // Grows the paint's text size 1px at a time from the current size until the text reaches
        // the width limit (screen width minus 34dp) or the line height exceeds the height limit,
        // then steps back 1px; above 500px the loop stops with no step back. For example, text
        // measuring 300px at size 40 with a 320px limit measures about 322px at size 43, so the
        // result is 42.
        while (true) {
            if (sizeInPx > 500) {
                break;
            }
            int textWidth = (int) paint.measureText(text);
            int textHeight = (int) paint.descent() - (int) paint.ascent();

            if (textWidth >= acceptWidth) {
                sizeInPx -= 1;
                break;
            }
            if (textHeight > height) {
                sizeInPx -= 1;
                break;
            }
            paint.setTextSize(sizeInPx += 1);
        }
        // The first line takes the found size and the second copies it, so both lines render at
        // one size.
        splashTextFirst.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeInPx);
        splashTextSecond.setTextSize(TypedValue.COMPLEX_UNIT_PX, splashTextFirst.getTextSize());
    }

    /**
     * Waits 820ms, fades both splash lines over 800ms, then unlocks the drawer and picks a finish
     * path from AppPrefs.isNeedShowSplashAd. When it is set, an ad task is offered to
     * TaskScheduler; otherwise setNeedShowSplashAd is called and message 111 finishes the splash
     * through the handler.
     */
    private void startSplashAnimation() {
        ThreadPool.runDelayed(new Runnable() {
            @Override
            public void run() {
                if(splashTextFirst != null){
                    splashTextSecond.fadeOut(800, null);
                    splashTextFirst.fadeOut(800, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            setDrawerEnabled(true);
                            if(AppPrefs.isNeedShowSplashAd()){
                                DelayedTask task = new DelayedTask(1) {
                                    @Override
                                    public void run() {
                                        // Guarded by splashDone, so it does nothing if onResume or
                                        // the fallback runnable has already finished the splash.
                                        if(!splashDone){
                                            splashDone = true;
                                            splashShowing = false;
                                            hideSplashLayout();
                                            checkDailyReset();
                                            runStartupHelper();
                                        }
                                    }
                                };
                                // If the scheduler accepts the task, the splash stays up, with
                                // splashFallbackRunnable as a 2-second fallback. If it refuses, the
                                // finish runs right away.
                                splashShowing = TaskScheduler.getInstance().schedule(task, getString(R.string.app_name));
                                if(!splashShowing){
                                    task.execute();
                                }else{
                                    postDelayed(splashFallbackRunnable, 2000);
                                }

                                // Whether or not the scheduler accepted the task, the feed list is
                                // hidden and animated in 200ms later, while the splash is going
                                // away.
                                if (feedFragment != null && feedFragment.getListView() != null) {
                                    feedFragment.getListView().setAlpha(0);
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            feedFragment.animateListIn();
                                        }
                                    }, 200);
                                }
                            } else {
                                AppPrefs.setNeedShowSplashAd();
                                handler.sendEmptyMessage(111);
                            }
                        }
                    });
                }
            }
        }, 820);
    }
    /**
     * Finishes the splash 2 seconds after an ad task was accepted, unless another path has already
     * done so or the activity was paused. It hides the overlay at once rather than fading it, and
     * onDestroy removes it so it cannot run after teardown.
     */
    private Runnable splashFallbackRunnable = new Runnable() {
        @Override
        public void run() {
            if(!splashDone && !paused){
                splashDone = true;
                if(splashLayout != null){
                    splashLayout.setVisibility(View.GONE);
                }
                checkDailyReset();
                runStartupHelper();
                refreshFeed();
            }
        }
    };

    /**
     * The default is categories (1) for capture intents or when startOnFeed is false, and feed (0)
     * otherwise. An int extra can override it, but only 0 or 1 is accepted: a capture intent with
     * the extra set to 5 falls back to 1, and the same intent with the extra 0 opens the feed.
     */
    private int getInitialPage() {
        int defaultPage;

        if (!startOnFeed || isCameraIntent()) {
            defaultPage = 1;
        } else {
            defaultPage = 0;
        }

        int result = getIntent().getIntExtra("com.melbera.camera.extra.PAGE", defaultPage);
        return result == 0 || result == 1 ? result : defaultPage;
    }

    public void clickedButton(View view){
    }

    /**
     * Public page switches that pass true to scrollToPage, unlike the tab handlers, which call the
     * two-argument form with false.
     */
    public void showFeedPage() {
        mPager.scrollToPage(0, true, 3.0F);
    }

    public void showCategoriesPage() {
        mPager.scrollToPage(1, true, 3.0F);
    }

    /**
     * Matches the MediaStore image, secure image and video capture actions, the video camera
     * action and three app-specific capture actions; any of them makes getInitialPage default to
     * categories.
     */
    private boolean isCameraIntent() {
        String action = getIntent().getAction();

        return MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
                || MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)
                || MediaStore.ACTION_VIDEO_CAPTURE.equals(action)
                || MediaStore.INTENT_ACTION_VIDEO_CAMERA.equals(action)
                || "com.melbera.camera.action.CAPTURE_TO_EDIT_AND_PUBLISH".equals(action)
                || "com.melbera.camera.action.IMAGE_CAPTURE_AND_SHARE".equals(action)
                || "com.melbera.camera.action.MOTION_CAPTURE_AND_SHARE".equals(action);
    }

    /**
     * fromSplash is read only on a fresh start: after a restore, flagged by onSaveInstanceState,
     * it stays false so the splash is not replayed. fromOutside is read every time.
     */
    private void readIntentExtras(Bundle bundle) {
        Intent intent = getIntent();
        if (intent != null) {
            boolean restored = bundle != null && bundle.getBoolean("EXTRA_FROM_RESTORE", false);
            if (!restored) {
                fromSplash=intent.getBooleanExtra("EXTRA_FROM_SPLASH", false);
            }
            fromOutside=intent.getBooleanExtra("EXTRA_FROM_OUTSIDE", false);
        }
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it fall through to the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mLeftDrawerView)) {
            mDrawerLayout.closeDrawer(mLeftDrawerView);
        } else{
            super.onBackPressed();
        }
    }

    /**
     * Cancels pending splash work (the fallback runnable and message 111), unbinds the views, and
     * releases the ad managers and the event subscription. After unbind the bound fields are null,
     * which is why setDrawerEnabled and onDrawerLayoutEvent check for null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeCallbacks(splashFallbackRunnable);
        ButterKnife.unbind(this);
        handler.removeMessages(111);
        handler.removeCallbacks(null);
        rewardAdManager.release();
        AdController.getInstance().release();
        CacheManager.getInstance().release();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Used by the handler path: fades out the overlay and reloads the feed list.
     */
    private void onSplashFinished() {
        hideSplashLayout();
        refreshFeed();
    }

    /**
     * Fades the overlay to transparent over 400ms and only then sets it to GONE, so it no longer
     * takes part in layout.
     */
    private void hideSplashLayout() {
        if (splashLayout != null) {
            splashLayout.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (splashLayout != null) {
                        splashLayout.setVisibility(View.GONE);
                    }
                }
            }).setDuration(400).start();
        }
    }

    private void refreshFeed() {
        if (feedFragment != null) {
            feedFragment.refreshList();
        }
    }

    private StartupHelper startupHelper;

    private boolean showRateDialog;

    /**
     * Creates the helper on first use and calls start only while isReady is false, so the several
     * splash-finishing paths can each call this.
     */
    private void runStartupHelper(){
        if(startupHelper == null){
            startupHelper = new StartupHelper(this);
        }
        if(!startupHelper.isReady()){
            startupHelper.start();
        }
    }

    private float titleOffset;

    /**
     * The ratio sets the alpha of both bars and shifts the open button right by 6dp times the
     * ratio; at ratio 0.5 and 3x density that gives alpha 0.5 and a 9px shift. At exactly 0 the
     * tab bar becomes INVISIBLE, keeping its space, and the tab handlers ignore taps while its
     * alpha is 0.4 or lower.
     */
    @Override
    public void onRatioChanged(float ratio) {
        mTitleBarTop.setAlpha(ratio);
        mLlBottomTab.setAlpha(ratio);
        titleOffset = DensityUtils.dp2px(6) * ratio;
        mOpenView.setTranslationX(titleOffset);
        if(ratio == 0f){
            mLlBottomTab.setVisibility(View.INVISIBLE);
        }else{
            mLlBottomTab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets other components open or close the drawer by posting a DrawerEvent; it is delivered on
     * the main thread and skipped once the views are unbound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDrawerLayoutEvent(DrawerEvent event){
        if(mDrawerLayout != null){
            if(event.open){
                mDrawerLayout.openDrawer(mLeftDrawerView);
            } else {
                mDrawerLayout.closeDrawer(mLeftDrawerView);
            }
        }
    }
    
    /**
     * On an ActivityFinishEvent the pager is hidden, then faded and slid back in after 200ms by
     * animatePagerIn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCategoriesActivityFinish(ActivityFinishEvent event){
        if (mPager != null) {
            mPager.setAlpha(0f);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatePagerIn();
                }
            }, 200);
        }
    }

    @OnClick(R.id.iv_menu)
    void onMenuClick(){
        openDrawer();
    }

    @OnClick(R.id.iv_menu_bottom)
    void onMenuBottomClick(){
        openDrawer();
    }
    /**
     * Opens the left drawer and logs whether it was opened from the feed (item 0) or the
     * categories page.
     */
    private void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
        if(mPager.getCurrentItem() == 0){
            Analytics.logEvent("feed", "setting", "feed");
        }else{
            Analytics.logEvent("cate", "setting", "categories");
        }
    }

    /**
     * resetTabBars dereferences both fragments, hence the null check.
     */
    @OnClick(R.id.rly_open)
    void onOpenClick(){
        if(feedFragment != null && categoriesFragment != null){
            resetTabBars();
        }
    }

    @OnClick(R.id.img_local_file)
    void onLocalFileClick(){
        MyDownLoadFileActivity.start(this, 0);
    }

    /**
     * Ignores taps while onRatioChanged has faded the tab bar to 0.4 or lower. A switch jumps to
     * the page and then fades and slides the whole pager in over 150ms; tapping the current tab
     * does nothing.
     */
    @OnClick(R.id.lly_categories)
    void onCategoriesTabClick(){
        if(mLlBottomTab.getAlpha() <= 0.4){
            return;
        }
        if(mPager.getCurrentItem() != 1 && categoriesFragment != null){
            mPager.scrollToPage(1, false);
            mPager.setAlpha(0f);
            animatePagerIn();
            updateTabs(1);
            Analytics.logEvent("feed", "tab_click", "categories");
        }
    }

    @OnClick(R.id.lly_feed)
    void onFeedTabClick(){
        if(mLlBottomTab.getAlpha() <= 0.4){
            return;
        }
        if(mPager.getCurrentItem() != 0 && feedFragment != null){
            mPager.scrollToPage(0, false);
            // Only the feed list is faded in here, not the whole pager as on the categories
            // switch.
            feedFragment.getListView().setAlpha(0);
            feedFragment.animateListIn();
            updateTabs(0);
            Analytics.logEvent("cate", "tab_click", "feed");
        }
    }

    /**
     * Slides the tab bar down 90dp over 150ms, then opens the gallery, and moves the bar back 1
     * second later so it is in place when this screen is shown again.
     */
    @OnClick(R.id.lly_gallery)
    void onGalleryTabClick() {
        if(mLlBottomTab.getAlpha() <= 0.4){
            return;
        }

        ObjectAnimator animator = ObjectAnimator.ofFloat(mLlBottomTab, "translationY"
                , 0, DensityUtils.dp2px(90));
        animator.setDuration(150);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                GalleryActivity.startSelectToCollageFrom(EntranceActivity.this, "");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mLlBottomTab != null){
                            mLlBottomTab.setTranslationY(0);
                        }
                    }
                }, 1000);
            }
        });
        animator.start();

        if(mPager.getCurrentItem() == 0){
            Analytics.logEvent("feed", "tab_click", "gallery");
        }else{
            Analytics.logEvent("cate", "tab_click", "gallery");
        }
    }

    /**
     * One 0-to-1 value over 150ms both fades the pager in and lifts it from 50dp below its place;
     * at 0.5 the pager is half transparent and 25dp down.
     */
    private void animatePagerIn() {
        final float offset = DensityUtils.dp2px(50);
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (float) animation.getAnimatedValue();
                float translationY = offset * (1 - ratio);
                mPager.setTranslationY(translationY);
                mPager.setAlpha(ratio);
            }
        });
        animator.setDuration(150);
        animator.start();
    }


    /**
     * Highlights the tab for index (1 = categories, anything else = feed): text colour, text size
     * and icon switch between the choose and normal resources, and the local file button shows
     * only on categories. It ends with resetTabBars so the newly shown page starts with full bars.
     */
    private void updateTabs(int index) {
        mLocalFile.setVisibility(index == 1 ? View.VISIBLE : View.GONE);

        mCategoriesText.setTextColor(index == 1 ? getResources().getColor(R.color.navagation_bar_choose)
                : getResources().getColor(R.color.navagation_bar_normal));
        mCategoriesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, index == 1 ? getResources().getDimensionPixelOffset(R.dimen.navagation_bar_text_choose)
                : getResources().getDimensionPixelOffset(R.dimen.navagation_bar_text_normal));
        mCategoriesImg.setImageDrawable(index == 1 ? getResources().getDrawable(R.drawable.icon_categariates_on)
                : getResources().getDrawable(R.drawable.icon_categariates_off));

        mFeedText.setTextColor(index == 1 ? getResources().getColor(R.color.navagation_bar_normal)
                : getResources().getColor(R.color.navagation_bar_choose));
        mFeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, index == 1 ? getResources().getDimensionPixelOffset(R.dimen.navagation_bar_text_normal)
                : getResources().getDimensionPixelOffset(R.dimen.navagation_bar_text_choose));
        mFeedImg.setImageDrawable(index == 1 ? getResources().getDrawable(R.drawable.icon_feed_off)
                : getResources().getDrawable(R.drawable.icon_feed_on));

        resetTabBars();
    }

    /**
     * Needs both fragments to be non-null. Puts the bars back to full alpha and the open button
     * back to its resting x, undoing what onRatioChanged applied.
     */
    private void resetTabBars() {
        feedFragment.resetLabelState();
        categoriesFragment.resetScroll();
        mTitleBarTop.setAlpha(1f);
        mLlBottomTab.setAlpha(1f);
        mOpenView.setTranslationX(0f);
    }

    /**
     * The preference is cleared before the request is made, so this method requests write storage
     * at most once while that preference stays cleared; when the permission is already granted,
     * nothing changes and the preference stays set.
     */
    public void checkStoragePermission() {
        if(!AppPrefs.isShowStoragePermissionDialog()) {
            return;
        }
        if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AppPrefs.setShowStoragePermissionDialog(false);
            PermissionUtils.requestPermission(this, 4008
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Analytics.logEvent("permission_mainpage", "storage_dlg_show", String.valueOf(true));
        }
    }

    /**
     * Serves the two fragments held by the activity, with any position other than 0 mapped to
     * categories; as an inner class it reads the activity's fragment fields directly.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? feedFragment : categoriesFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
