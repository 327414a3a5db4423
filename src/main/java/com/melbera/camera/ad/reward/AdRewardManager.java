package com.melbera.camera.ad.reward;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.melbera.camera.R;
import com.melbera.camera.ad.AdLoader;
import com.melbera.camera.preference.PrefStore;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.superpro.common.task.DelayedTask;

/**
 * Reward-video gate of locked store items. An item of a locked module (isLockMain) stays locked
 * until the user has watched a reward video for it; the unlock is kept in the "reward" store.
 */
public class AdRewardManager {
    private static final int SCENE = 80;
    private static final String STORE = "reward";

    public interface RewardListener {
        void onRewarded(StoreOnlineBean bean);
    }

    private final Activity activity;
    private final AdLoader rewardLoader = AdLoader.create("reward", "YOUR_AD_UNIT_ID", SCENE);
    private RewardListener rewardListener;

    public AdRewardManager(Activity activity) {
        this.activity = activity;
    }

    private static String unlockKey(StoreOnlineBean bean, int type) {
        return type + "_" + bean.getPkgName();
    }

    /** True until a reward video was watched for the item. */
    public static boolean isLocked(StoreOnlineBean bean, int type) {
        return !PrefStore.getStore(STORE).getBooleanOrDefault(unlockKey(bean, type), false);
    }

    /** True when the item needs a reward video before it can be downloaded. */
    public static boolean isRewardRequired(StoreOnlineBean bean, int type) {
        return bean.isLockMain() && isLocked(bean, type);
    }

    public void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    /** Asks for a reward video ahead of need. */
    public void loadAd() {
        if (rewardLoader.shouldLoad(0)) {
            rewardLoader.load();
        }
    }

    public void onResume() {
        loadAd();
    }

    public void onPause() {
    }

    /**
     * Plays the reward video; watching it to the end unlocks the item and tells the listener.
     * Without a video the user is told so and the item stays locked.
     */
    public void showRewardAd(final StoreOnlineBean bean, final int type, View anchor) {
        boolean shown = rewardLoader.tryShow(new DelayedTask(1) {
            @Override
            public void run() {
                PrefStore.getStore(STORE).putBoolean2(unlockKey(bean, type), true);
                if (rewardListener != null) {
                    rewardListener.onRewarded(bean);
                }
            }
        }, "reward_" + type);
        if (!shown) {
            Toast.makeText(activity, R.string.reward_ad_not_ready, Toast.LENGTH_SHORT).show();
            loadAd();
        }
    }

    public void release() {
        rewardLoader.release();
        rewardListener = null;
    }
}
