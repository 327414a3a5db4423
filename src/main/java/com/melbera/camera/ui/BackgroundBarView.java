package com.melbera.camera.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melbera.camera.R;
import com.melbera.camera.db.BackgroundBean;

/**
 * The background bar of the collage editor: a picture from the gallery, a picture from the
 * search, or one of the colours. The choice goes to the BackgroundListener.
 */
public class BackgroundBarView extends LinearLayout {

    public interface BackgroundListener {
        void onBackgroundChanged(BackgroundBean background);

        void onSearchRequested();

        void onGalleryRequested();
    }

    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.rgb(0xF4, 0x43, 0x36),
            Color.rgb(0xFF, 0xC1, 0x07), Color.rgb(0x4C, 0xAF, 0x50), Color.rgb(0x21, 0x96, 0xF3),
            Color.rgb(0x9C, 0x27, 0xB0), Color.rgb(0xFF, 0xCD, 0xD2)};

    private BackgroundListener listener;
    private String selectedCategoryName;

    public BackgroundBarView(Context context) {
        super(context);
    }

    public BackgroundBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.background_bar_gallery).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGalleryRequested();
                }
            }
        });
        findViewById(R.id.background_bar_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSearchRequested();
                }
            }
        });
        LinearLayout colorRow = (LinearLayout) findViewById(R.id.background_bar_colors);
        int side = getResources().getDimensionPixelSize(R.dimen.text_bar_swatch_size);
        for (final int color : COLORS) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            LayoutParams params = new LayoutParams(side, side);
            params.setMargins(side / 4, side / 4, side / 4, side / 4);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedCategoryName = null;
                    if (listener != null) {
                        listener.onBackgroundChanged(new BackgroundBean(BackgroundBean.TYPE_COLOR, color, null));
                    }
                }
            });
            colorRow.addView(swatch, params);
        }
    }

    /** Sets the listener of the bar's choices. */
    public void setOnClickListener(BackgroundListener listener) {
        this.listener = listener;
    }

    /** Chooses the picture itemName of the downloaded background package categoryName. */
    public void applyBackground(String categoryName, String itemName) {
        throw new UnsupportedOperationException("issue 7: backgrounds of downloaded packages");
    }

    /** The package of the chosen background picture, or null for a colour or none. */
    public String getSelectedBackgroundCategoryName() {
        return selectedCategoryName;
    }
}
