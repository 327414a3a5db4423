/*
 * Wires the doodle bar to a GraffitoView. init adds one swatch to the colour row for each COLORS
 * entry and hooks the three size buttons. Each tap sets the brush colour or stroke width on the
 * view passed to setGraffitoView, so that view must be set before the first tap.
 */
package com.melbera.camera.ui.image.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ox.graffiti.GraffitoView;
import com.melbera.camera.R;

/**
 * The doodle bar: the brush colour and the brush size of the doodle layer.
 */
public class DoodleBarView extends LinearLayout {

    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA, Color.WHITE, Color.BLACK};
    private static final int[] SIZE_IDS = {R.id.doodle_bar_size_small, R.id.doodle_bar_size_medium, R.id.doodle_bar_size_large};
    /**
     * Brush widths in dp, kept at the same index as SIZE_IDS. init multiplies them by the screen
     * density, so the medium width is 12 px at density 2.
     */
    private static final float[] SIZES_DP = {3, 6, 12};

    private GraffitoView graffitoView;
    private Bitmap graffitiBitmap;
    private boolean hasMosaic;
    private boolean saveStatus;

    public DoodleBarView(Context context) {
        super(context);
    }

    public DoodleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGraffitoView(GraffitoView graffitoView) {
        this.graffitoView = graffitoView;
    }

    /** Whether a mosaic brush is offered; this bar has none to offer. */
    public void setHasMosaic(boolean hasMosaic) {
        this.hasMosaic = hasMosaic;
    }

    /** Whether the strokes are kept when the screen saves. */
    public void setSaveStatus(boolean saveStatus) {
        this.saveStatus = saveStatus;
    }

    /** The layer bitmap the size of the edited area. */
    public void setGraffitiBitmap(Bitmap bitmap) {
        this.graffitiBitmap = bitmap;
    }

    public void init() {
        LinearLayout colorRow = (LinearLayout) findViewById(R.id.doodle_bar_colors);
        for (final int color : COLORS) {
            // The swatches come from TextBarView.addSwatch, so this bar and the text bar share the
            // same swatch size and spacing.
            TextBarView.addSwatch(colorRow, color).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    graffitoView.setColor(color);
                }
            });
        }
        // The density is read once per init, and each size listener captures its own pixel width.
        final float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < SIZE_IDS.length; i++) {
            final float size = SIZES_DP[i] * density;
            findViewById(SIZE_IDS[i]).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    graffitoView.setStrokeWidth(size);
                }
            });
        }
    }
}
