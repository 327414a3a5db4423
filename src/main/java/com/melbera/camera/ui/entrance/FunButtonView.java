/*
 * A RelativeLayout that holds an icon, a hint image and a Lottie animation view for one entrance
 * button. Its animator listener hides the icon while an animation runs and shows it again if the
 * animation is cancelled. When an animation ends it slides the hint into place depending on
 * AppPrefs usage flags. On detach it cancels the Lottie animation and removes that listener. init
 * is empty and is called from both constructors and again from onFinishInflate.
 */
package com.melbera.camera.ui.entrance;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.preference.AppPrefs;

public class FunButtonView extends RelativeLayout {

    private ImageView iconView;
    private ImageView hintView;
    private LottieAnimationView lottieView;
    /**
     * The entrance type checked against 3 and 4 when deciding whether to show the hint.
     */
    private int entranceType;
    private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            iconView.setVisibility(GONE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            showHintAnimation();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            iconView.setVisibility(VISIBLE);
        }

        private void showHintAnimation(){
            // The hint appears for type 4 when collage is unused, for type 3 when its flag is
            // unset, or for any type when the third flag checked is unset.
            if ((entranceType == 4 && !AppPrefs.isHasUseCollage())
                    || (entranceType == 3 && !AppPrefs.isHasUseBoobjob())
                    || (!AppPrefs.isHasUseButtocks())) {
                hintView.setVisibility(VISIBLE);
                // The hint starts 4dp above its place at alpha 0.3 and then moves down by the same
                // amount to alpha 1 over 200ms, ending with no translation.
                int contentTransY = DensityUtils.dp2px(getContext(), 4.0F);
                hintView.setTranslationY(-contentTransY);
                hintView.setAlpha(0.3F);
                ViewCompat.animate(hintView).translationYBy(contentTransY).alpha(1.0F).setDuration(200L).start();
            }

        }
    };

    public FunButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FunButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        lottieView.cancelAnimation();
        lottieView.removeAnimatorListener(animatorListener);

    }
}
