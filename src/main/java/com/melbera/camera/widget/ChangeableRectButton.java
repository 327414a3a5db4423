package com.melbera.camera.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.melbera.camera.R;

/**
 * The detail screen's second button: "watch a video to unlock" (type 1) for a reward-locked item,
 * "get it on Google Play" (type 2) for a Play item.
 */
public class ChangeableRectButton extends TextView {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_VIDEO_AD = 1;
    public static final int TYPE_GOOGLE_PLAY = 2;

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private int type = TYPE_NONE;

    public ChangeableRectButton(Context context) {
        this(context, null);
    }

    public ChangeableRectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public int getType() {
        return type;
    }

    public void setGooglePlayType() {
        type = TYPE_GOOGLE_PLAY;
        setText(R.string.store_get_on_google_play);
        setBackgroundResource(R.drawable.store_btn_google_play);
    }

    /**
     * The reward-video button; a Play item's says it opens Play once unlocked.
     */
    public void setVideoADType(boolean downloadOnGP) {
        type = TYPE_VIDEO_AD;
        setText(downloadOnGP ? R.string.store_watch_ad_to_get : R.string.store_watch_ad_to_unlock);
        setBackgroundResource(R.drawable.store_btn_watch_ad);
    }

    /**
     * Fades and shrinks the button away over 300 ms, then calls the listener.
     */
    public void playHideAnimation(final OnAnimationEndListener listener) {
        animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animate().setListener(null);
                setAlpha(1f);
                setScaleX(1f);
                setScaleY(1f);
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        }).start();
    }
}
