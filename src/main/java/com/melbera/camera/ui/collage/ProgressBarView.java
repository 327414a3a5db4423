/*
 * A settings panel with two CustomNumSeekBars that pass their values straight to the hosting
 * CollageActivity: the round bar drives setRoundProgress and the distance bar drives
 * setDistanceProgress. All child views are looked up in onFinishInflate, so the panel must be
 * inflated from a layout holding those ids.
 */
package com.melbera.camera.ui.collage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melbera.camera.R;
import com.melbera.camera.widget.CustomNumSeekBar;
import com.melbera.camera.widget.CustomNumSeekBarListener;

/**
 * 圆角和边框progressbar
 */
public class ProgressBarView extends LinearLayout {

    /**
     * Runs during construction, so a host that is not a CollageActivity fails with a
     * ClassCastException as soon as the view is built.
     */
    private CollageActivity activity = (CollageActivity) getContext();

    private CustomNumSeekBar roundSeekBar;
    private CustomNumSeekBar distanceSeekBar;
    private ImageView littleBorderView;
    private ImageView bigBorderView;
    private ImageView littleRoundView;
    private ImageView bigRoundView;

    public ProgressBarView(Context context) {
        this(context, null);
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();


        roundSeekBar = (CustomNumSeekBar) findViewById(R.id.round_seekbar);
        distanceSeekBar = (CustomNumSeekBar) findViewById(R.id.distance_seekbar);

        littleBorderView = (ImageView) findViewById(R.id.collage_border_little_border);
        bigBorderView = (ImageView) findViewById(R.id.collage_border_big_border);
        littleRoundView = (ImageView) findViewById(R.id.collage_border_little_round);
        bigRoundView = (ImageView) findViewById(R.id.collage_border_big_round);

        // One listener serves both bars, told apart by identity; start and stop of tracking are
        // ignored, and fromUser is not checked, so the activity is updated on every change,
        // including changes made in code.
        CustomNumSeekBarListener listener = new CustomNumSeekBarListener() {

            @Override
            public void onStartTrackingTouch(CustomNumSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(CustomNumSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == roundSeekBar) {
                    activity.setRoundProgress(progress);
                } else if (seekBar == distanceSeekBar) {
                    activity.setDistanceProgress(progress);
                }
            }
        };

        roundSeekBar.setOnSeekBarChangeListener(listener);
        distanceSeekBar.setOnSeekBarChangeListener(listener);

        // Set after inflation, so it replaces any background given in the layout XML.
        setBackgroundResource(R.drawable.image_edit_sencond_bg);
    }
}
