package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.filter.FilterUtils;
import com.ox.gpuimage.GPUImage;
import com.ox.gpuimage.GPUImageFilter;

/**
 * The filter bar of one cell (the cell menu's filter button): the filters of FilterUtils' list
 * ("Original" first). A tap renders the filter over the cell's picture and shows it in the cell
 * (the host's applyFilterPreview); the host keeps the current picture on confirm.
 */
public class CollageFilterBarView extends LinearLayout {

    private Bitmap sourceBitmap;
    private Bitmap currentBitmap;
    private GPUImage gpuImage;

    public CollageFilterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bar's background colour and its text colour.
     */
    public void setColors(int backgroundColor, int textColor) {
        setBackgroundColor(backgroundColor);
    }

    public void release() {
        sourceBitmap = null;
        currentBitmap = null;
    }

    /** Shows the bar for the picture of the cell being edited (index: the picture of the cell). */
    public void setSourceBitmap(int index, Bitmap bitmap) {
        sourceBitmap = bitmap;
        currentBitmap = bitmap;
        LinearLayout items = (LinearLayout) findViewById(R.id.collage_filter_items);
        if (items.getChildCount() == 0) {
            for (final FilterBean bean : FilterUtils.getFilterList(getContext())) {
                TextView item = (TextView) inflate(getContext(), R.layout.filter_bar_item, null);
                item.setText(bean.getName());
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        applyFilter(bean);
                    }
                });
                items.addView(item);
            }
        }
        setBarVisibility(VISIBLE, null);
    }

    private void applyFilter(FilterBean bean) {
        GPUImageFilter filter = FilterUtils.createFilter(getContext(), bean);
        if (sourceBitmap == null || filter == null) {
            return;
        }
        if (gpuImage == null) {
            gpuImage = new GPUImage(getContext(), false);
        }
        currentBitmap = gpuImage.getExternalBitmapWithFilterApplied(sourceBitmap, filter);
        CollageActivity host = (CollageActivity) getContext();
        host.applyFilterPreview(currentBitmap);
        host.showBottomBarName(bean.getName());
    }

    /** The cell's picture as it was. */
    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    /** The cell's picture with the chosen filter (the source while none is chosen). */
    public Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    public void setBarVisibility(int visibility, Animation animation) {
        setVisibility(visibility);
        if (animation != null) {
            startAnimation(animation);
        }
    }
}
