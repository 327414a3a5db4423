/*
 * A tool bar inflated from XML whose children are found by id once inflation ends; the setters
 * then forward to those children, so none may be called before onFinishInflate has run. One click
 * listener serves both buttons, and setType switches the middle slot between the name label and
 * the numbered seek bar.
 */
package com.melbera.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbera.camera.R;

/**
 * The editor's tool bar inside a tool (layout bottom_inside_bar): cancel, the tool's name or its
 * intensity slider, confirm. Type 1 shows the name, type 2 the slider.
 */
public class BottomInsideBarView extends LinearLayout {

    public static final int TYPE_NAME = 1;
    public static final int TYPE_PROGRESS = 2;

    private TextView nameView;
    private CustomNumSeekBar seekBar;
    private View confirmView;
    private View cancelView;

    public BottomInsideBarView(Context context) {
        super(context);
    }

    public BottomInsideBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children come from the inflated layout; until this point all four fields are null.
        nameView = (TextView) findViewById(R.id.bottom_bar_name);
        seekBar = (CustomNumSeekBar) findViewById(R.id.bottom_bar_seekbar);
        confirmView = findViewById(R.id.confirm);
        cancelView = findViewById(R.id.cancel);
    }

    /**
     * The listener hears the confirm (R.id.confirm) and cancel (R.id.cancel) buttons.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Overrides View's own listener, so the bar itself is given none and the listener tells
        // the two buttons apart by their ids.
        confirmView.setOnClickListener(listener);
        cancelView.setOnClickListener(listener);
    }

    public void setOnProgressChangeListener(CustomNumSeekBarListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setNameText(String name) {
        nameView.setText(name);
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setType(int type) {
        // Any type other than TYPE_PROGRESS, unknown values included, shows the name and hides the
        // slider.
        nameView.setVisibility(type == TYPE_PROGRESS ? GONE : VISIBLE);
        seekBar.setVisibility(type == TYPE_PROGRESS ? VISIBLE : GONE);
    }
}
