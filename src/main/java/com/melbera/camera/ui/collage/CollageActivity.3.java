package com.melbera.camera.ui.collage;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ox.component.log.AppLogger;
import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.controller.UseEffectInfo;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.image.emoji.EmojiLoadListener;
import com.melbera.camera.image.emoji.EmojiManager;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.stats.PageTracker;
import com.melbera.camera.ui.SavingVideoAnimationView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.edit.EmojiBarView;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.MediaInfoUtil;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.widget.TextureVideoView;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 拼图编辑页面
 */
public class CollageActivity extends MediaEditBaseActivity implements View.OnClickListener, 
	CollageRelativeLayout.BitmapExchangeListener, CollageRelativeLayout.StateListener, BitmapSourceFilter.BitmapProvider, ActivityFrameProvider,
	CanvasEditEmojiView.EmojiListener, ContainerView.ContainerListener, TextureVideoView.PlaybackListener {

	/**
	 * 相机页传过来的第一张图的路径
	 */
	private String firstImagePath = null;
	private int entranceMode = 0; // 入口模式，由 req_code 决定
	private static final int MODE_NEATLY = 0;
	private static final int MODE_NORMAL = 1;
	
	public static final String IMAGE_FILTER_BEAN = "IMAGE_FILTER_BEAN";
	public static final String IMAGE_TMEPLATE_PKG_NAME = "IMAGE_TMEPLATE_PKG_NAME";
	public static final String IMAGE_BACKGROUND_CATEGORY_NAME = "IMAGE_BACKGROUND_CATEGORY_NAME";
	public static final String IMAGE_BACKGROUND_ITEM_NAME = "IMAGE_BACKGROUND_ITEM_NAME";
	private String pendingTempletName = "";

	private static final String EXTRA_MAIN_BTN_ENTRANCE = "EXTRA_MAIN_BTN_ENTRANCE";

	private String backgroundCategoryName;
	private String backgroundItemName;
	
	private boolean isFromCamera;
	private PageTracker dataLoader;

	// UI
	private RelativeLayout containerLayout;
	private CollageFilterBarView collageFilterBar;
	private TempletBarView templetBar;
	private View borderAdjustLayout;
	private CollageCoverView coverView;
	private TextView titleText2;
	private TextView hintText;
	
	private EmojiBarView emojiBar;
	
	// ImageBean
	private ArrayList<BitmapBean> beanList;
	public ArrayList<Bitmap> bitmapList;
	private Map<BitmapBean, Bitmap> originalBitmaps;
	private AsyncTask asyncTask;
	
	/**
	 * -1 means no sticker scroll position is pending.
	 */
	private int selectedTemplate = -1;
	private EmojiManager emojiHelper;
	
	private String eventSecondary = null;
	private String eventPrimary = null;
	private String eventPayload = "";
	
	private String gifTitle = "";
	
	/**
	 * -1 means no GIF scroll position is pending.
	 */
	private int gifAutoScrollPosition = -1;

	private UseEffectInfo effectInfo;

	private TextView confirmTextView;

	private Handler handler;

	/** Progress animation */
	private LottieAnimationView animatorView;
	private View loadingCoverView;

	/** 合成视频的后台线程 */
	private Handler mainHandler;
	private SavingVideoAnimationView savingAnimationView;
	private ImageView bannerIcon;

	private String mainBtnEntrance;

	/**
	 * 持有 Activity 弱引用的 Bitmap 提供者，按当前拼图类型取图
	 */
	static class WeakBitmapProvider implements BitmapSourceFilter.BitmapProvider {
		/**
		 * Held weakly so this provider does not keep the activity alive.
		 */
		private WeakReference<CollageActivity> activityRef;

		public WeakBitmapProvider(CollageActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public Bitmap getBitmap(long id) {
			// Returns null once the activity is collected or finishing; collageType 0 reads from
			// collageLayout, any other value from magazineLayout.
			CollageActivity activity = activityRef.get();
			return activity != null && !activity.isFinishing()
					? activity.collageType == 0 ? activity.collageLayout.getBitmap(id) : activity.magazineLayout.getBitmap(id) : null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		ImageLoader.init();
		Bundle bundle = intent.getBundleExtra("images");
		if (bundle != null) {
			beanList = bundle.getParcelableArrayList("images");
		}

		// Only req_code 108 selects MODE_NORMAL; any other value, including a missing extra
		// (default 0), selects MODE_NEATLY.
		if (getIntent().getIntExtra("req_code", 0) == 108) {
			entranceMode = MODE_NORMAL;
		} else {
			entranceMode = MODE_NEATLY;
		}

		backgroundCategoryName = intent.getStringExtra(IMAGE_BACKGROUND_CATEGORY_NAME);
		backgroundItemName = intent.getStringExtra(IMAGE_BACKGROUND_ITEM_NAME);
		pendingTempletName = intent.getStringExtra(IMAGE_TMEPLATE_PKG_NAME);

		mainBtnEntrance = intent.getStringExtra(EXTRA_MAIN_BTN_ENTRANCE);
		isFromCamera = intent.getBooleanExtra("IS_FROM_CAMERA", false);

		eventPayload = intent.getStringExtra("EXTRA_STICKER_PKN_NAME");
		eventSecondary = intent.getStringExtra("EXTRA_FILTER_PKN_NAME");
		eventPrimary = intent.getStringExtra("EXTRA_FILTER_CATEGORY_ID");

		// A missing or empty image list closes the page at once.
		if (beanList != null && beanList.size() != 0) {
			if (isFromCamera) {
				firstImagePath = beanList.get(0).path;
			}

			if (isFromTemplate()) {
				// The template entrance needs at least one template for this image count;
				// otherwise the page closes before any layout is set.
				List templateList = ControllerManager.getInstance().getTemplates(beanList.size(), false);
				if (templateList == null || templateList.size() == 0) {
					finish();
					return;
				}

				setContentView(R.layout.activity_collage_4template);
			} else {
				setContentView(R.layout.activity_collage);
				Analytics.logEvent("show", "show");
			}

			animatorView = (LottieAnimationView) findViewById(R.id.animator_view);
			loadingCoverView = findViewById(R.id.loading_cover);
			savingAnimationView = (SavingVideoAnimationView) findViewById(R.id.saving_video_anim_view);
			// Returning true consumes every touch on the loading cover, so views underneath get no
			// input while loading runs.
			loadingCoverView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			titleText2 = (TextView) findViewById(R.id.collage_title);
			hintText = (TextView) findViewById(R.id.save);
			confirmTextView = (TextView) findViewById(R.id.exit);

			TextViewUtils.applyTypeface(titleText2);
			TextViewUtils.applyTypeface(hintText, confirmTextView);

			// Created on the UI thread in onCreate, so it posts to the main looper.
			handler = new Handler();

			asyncTask = new AsyncTask() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					showLoading();
				}

				@Override
				protected ArrayList<Bitmap> doInBackground(Object... params) {
					// params[0] must be the ArrayList<BitmapBean> passed to executeOnExecutor
					// below.
					ArrayList<BitmapBean> list = (ArrayList<BitmapBean>) params[0];
					transcodeBeans(list);

					//生成图片所在的Bitmap以及压缩图对象
					ArrayList<Bitmap> instance = ImageBeanUtil.loadBitmaps(list);

					// 视频判断
					for (BitmapBean bean : list) {
						if (bean.type == 4) {
							// Video info is retried once after a one-second pause; the second
							// result is not checked here, so the width and height check below
							// decides.
							if (!MediaInfoUtil.loadVideoInfo(bean)) {
								AppLogger.log("watcher_collage", "load video info failed, try again");
								try {
									Thread.sleep(1000);
									MediaInfoUtil.loadVideoInfo(bean);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// 视频转码
							if (bean.duration > 30 * 1000){
								// Only videos whose duration exceeds 30 * 1000 (30000) are
								// exported again.
								exportBeanVideo(bean);
							}
						} else if (bean.type == 1) {
							if (bean.duration <= 0) {
								MediaInfoUtil.loadImageInfo(bean);
							}
						}

						// A video still without width or height after the retry drops the whole
						// result; onPostExecute then sees null and finishes the activity.
						if (bean.type == 4 && (bean.width == 0 || bean.height == 0)) {
							// 视频信息无效，放弃加载
							instance = null;
							break;
						}
					}

					// 带有滤镜参数时，先做一次滤镜处理
					Serializable serializable = getIntent().getSerializableExtra(IMAGE_FILTER_BEAN);
					if (serializable != null && serializable instanceof FilterBean) {
						ArrayList<Bitmap> filteredBitmap = instance;
						// The filter runs only when every bean produced a bitmap; bitmapList is
						// assigned before applyFilter is called.
						if (filteredBitmap != null && filteredBitmap.size() == beanList.size()) {
							bitmapList = filteredBitmap;
							applyFilter((FilterBean) serializable);
						}
					}

					return instance;
				}

				// 图片所在的 Bitmap 加载完成
				@Override
				protected void onPostExecute(Object o) {
					ArrayList<Bitmap> result = (ArrayList<Bitmap>) o;
					super.onPostExecute(result);
					hideLoading();
					// Bitmaps pair with beans by index, so a short or null list cannot be mapped
					// and the page closes instead.
					if (result != null && result.size() == beanList.size()) {
						bitmapList = result;
						// 成功获取到图片所在的 Bitmap，映射起来
						originalBitmaps = new HashMap<>();
						for (int i = 0; i < beanList.size(); i++) {
							originalBitmaps.put(beanList.get(i), bitmapList.get(i));
						}

						// 赶快去初始化界面
						initViews();
					} else { //获取图片所在的 Bitmap 失败!
						// 图片都加载不成功，就不用进行后续操作了
						finish();
					}
				}
			};
			asyncTask.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, beanList);
		} else {
			// 参数未传递
			finish();
		}

		if (isFromTemplate()) {
			titleText2.setText(R.string.entrance_template);
		}

		emojiHelper = new EmojiManager(this);
		emojiHelper.setListener(new EmojiLoadListener() {
			@Override
			public void onLoaded() {
				if (emojiBar != null) {
					emojiBar.setSelectPakName(eventPayload);
					emojiBar.setGifTitle(gifTitle);
					emojiBar.setStickerAutoScrollPosition(selectedTemplate);
					emojiBar.setGifAutoScrollPosition(gifAutoScrollPosition);
					// Scroll positions and names are one-shot: they are cleared after use so later
					// loads do not apply them again. If emojiBar is still null they are kept for
					// the next load.
					selectedTemplate = -1;
					gifAutoScrollPosition = -1;
					emojiBar.refreshStickers();
					emojiBar.refreshGifs();
					eventPayload = "";
					gifTitle = "";
				}
			}
		});
		EventBus.getDefault().register(this);

		dataLoader = new PageTracker();
		dataLoader.start();

		PageTracker.record("in", "where", "collage");

		// The flag is written only on the first entry.
		if (!AppPrefs.hasEnteredCollage()) {
			AppPrefs.setEnteredCollage(true);
		}

		effectInfo = new UseEffectInfo();
		// mainHandler posts to this background thread, not to the UI thread, despite its name.
		HandlerThread mergeVideoThread = new HandlerThread("MergeVideoThread");
		mergeVideoThread.start();
		mainHandler = new Handler(mergeVideoThread.getLooper());
	}

	private void showSavingAnimation() {
		savingAnimationView.setBackgroundColor(getResources().getColor(R.color.white_top_mask_color));
		savingAnimationView.show();
		savingAnimationView.setProgress(1);
	}

	private void hideSavingAnimation() {
		savingAnimationView.hide();
	}

	private void showProgressAnimation() {
		animatorView.setVisibility(View.VISIBLE);
		animatorView.FM();
	}

	private void hideProgressAnimation() {
		animatorView.Uj();
		animatorView.setVisibility(View.GONE);
	}
}
