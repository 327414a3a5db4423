package com.melbera.camera.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.ad.AdController;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.event.PayloadEvent;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.store.adflow.StoreDownloader;
import com.melbera.camera.store.module.ModuleUtils;
import com.melbera.camera.store.module.PackageReceiver;
import com.melbera.camera.store.module.StoreModuleManager;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.util.PluginVersionChecker;
import com.superpro.ads.util.BrowserUtils;
import com.superpro.common.task.DelayedTask;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * The detail screen of a store filter package (layout activity_template_details): its preview,
 * name, author and story, and one button. The button downloads the package through the download
 * dialog and then applies it, opening the gallery with it; once downloaded it applies at once. A
 * reward-locked item asks for its reward video, a Google Play item opens its app or store page.
 * StickerDetailActivity and BackgroundDetailActivity are the same screen for their store type.
 */
public class CategoryDetailActivity extends XActivity implements View.OnClickListener {

    private static final String PLAY_URL = "https://play.google.com/store/apps/details?id=PACKAGE_NAME_REPLACEMENT&referrer=utm_source%3DPhotoEditor%26utm_medium%3Dicon%26utm_campaign%3DDialog";

    private StoreOnlineBean bean;
    private int type;
    private ImageView downloadIcon;
    private AdRewardManager rewardManager;

    public static void start(Activity activity, StoreOnlineBean bean, int from, int entrance) {
        open(activity, CategoryDetailActivity.class, bean, 1);
    }

    /**
     * Opens the screen of the class for the item of store type (1 filter, 3 sticker, 4 background).
     */
    static void open(Activity activity, Class<? extends CategoryDetailActivity> screen, StoreOnlineBean bean, int type) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra("EXTRA_STORE_ONLINE_BEAN", bean);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_details);
        bean = (StoreOnlineBean) getIntent().getSerializableExtra("EXTRA_STORE_ONLINE_BEAN");
        type = getIntent().getIntExtra("type", 1);
        ((TextView) findViewById(R.id.sticker_name)).setText(bean.getName());
        ((TextView) findViewById(R.id.author)).setText(bean.getAuthor());
        ((TextView) findViewById(R.id.story)).setText(bean.getStory());
        if (!TextUtils.isEmpty(bean.getPreview())) {
            ImageLoader.display(bean.getPreview().split("#")[0], R.drawable.default_image, (ImageView) findViewById(R.id.sticker_details_pager));
        }
        downloadIcon = (ImageView) findViewById(R.id.iv_download);
        findViewById(R.id.iv_category_download).setOnClickListener(this);
        findViewById(R.id.sticker_details_close).setOnClickListener(this);
        rewardManager = new AdRewardManager(this);
        showState();
    }

    private void showState() {
        downloadIcon.setImageResource(ModuleUtils.isDownloaded(bean) ? R.drawable.store_icon_apply : R.drawable.store_icon_download);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sticker_details_close) {
            finish();
        } else if (bean.isDownloadOnGP()) {
            Intent launchIntent = PackageReceiver.isInstalled(bean.getPkgName()) ? getPackageManager().getLaunchIntentForPackage(bean.getPkgName()) : null;
            if (launchIntent != null) {
                startActivity(launchIntent);
            } else {
                BrowserUtils.openUrl(this, PLAY_URL.replace("PACKAGE_NAME_REPLACEMENT", bean.getPkgName()));
            }
        } else if (ModuleUtils.isDownloaded(bean)) {
            if (PluginVersionChecker.checkPluginVersion(this, type, bean.getVersioncode())) {
                AdController.getInstance().runAfterAd(true, new DelayedTask(1) {
                    @Override
                    public void run() {
                        apply();
                    }
                });
            }
        } else if (AdRewardManager.isRewardRequired(bean, type)) {
            rewardManager.showRewardAd(bean, type, view);
        } else {
            StoreDownloader.getInstance().prepareDownload(bean, type);
            StoreDownloader.getInstance().showDownloadDialog(this, bean, new StoreDownloader.DownloadCallback() {
                @Override
                public void onDownloadSuccess() {
                    showState();
                    onClick(findViewById(R.id.iv_category_download));
                }
            });
            AdController.getInstance().onDownloadStarted();
        }
    }

    /**
     * Opens the gallery for a collage with the item; a filter or background package is applied
     * with its first child item (the package's name when it has none). A sticker package goes back
     * to the screen registered for stickers (the open editor) when there is one, on its sticker bar.
     */
    private void apply() {
        ArrayList<StoreOnlineBean> children = bean.getChildModules();
        String firstChild = children != null && !children.isEmpty() ? children.get(0).getPkgName() : bean.getName();
        if (type == StoreModuleManager.TYPE_STICKER) {
            Class<?> target = ReturnTargetRegistry.getInstance().getTarget(type);
            if (target == null) {
                GalleryActivity.startStickerCollage(this, bean.getPkgName(), "");
            } else {
                EventBus.getDefault().post(new PayloadEvent(2, bean.getPkgName()));
                startActivity(new Intent(this, target).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        } else if (type == StoreModuleManager.TYPE_BACKGROUND) {
            GalleryActivity.startCollageWithBackground(this, bean.getName(), firstChild);
        } else {
            GalleryActivity.startCollageWithFilter(this, firstChild, bean.getId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rewardManager.release();
    }
}
