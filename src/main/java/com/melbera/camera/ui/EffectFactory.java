package com.melbera.camera.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.melbera.camera.R;
import com.melbera.camera.controller.UseEffectInfo;
import com.superpro.ads.util.BrowserUtils;

/**
 * The "rate the app" prompt and the moments that lead to it: the daily return to the home screen,
 * a result shared from the editor, and downloads from the store.
 */
public class EffectFactory {
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    private static final String KEY_PATH = "effect_path";
    private static final String KEY_TYPE = "effect_type";

    public static void showRateDialog(Activity activity) {
        showRateDialog(activity, true, null);
    }

    /**
     * Asks the user to rate the app; "rate" opens the app's store page. Nothing shows over a
     * finishing activity.
     */
    public static void showRateDialog(final Activity activity, boolean cancelable,
                                      DialogInterface.OnDismissListener onDismiss) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BrowserUtils.openUrl(activity, STORE_URL + activity.getPackageName());
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    /**
     * Called when a store download starts and was counted for the day: the prompt shows.
     */
    public static void showDownloadPrompt(Activity activity) {
        showRateDialog(activity);
    }

    /**
     * Describes a saved result for the share screen, which then offers the prompt.
     */
    public static Bundle createEffect(String path, int type, String source, int score, UseEffectInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PATH, path);
        bundle.putInt(KEY_TYPE, type);
        return bundle;
    }

    /**
     * The prompt for a result that createEffect described; null without one, or when not
     * enabled.
     */
    public static RateEffectHandler createRateEffectHandler(Bundle effect, boolean enabled) {
        if (effect == null || !enabled || !effect.containsKey(KEY_PATH)) {
            return null;
        }
        return new RateEffectHandler();
    }

    public static class RateEffectHandler {
        public void show(Activity activity) {
            showRateDialog(activity);
        }
    }
}
