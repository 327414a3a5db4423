// Stand-in for the app maker's RippleImageView: an ImageView whose touch ripple is shaped by a mask
// drawable.
package com.ox.component.ui.widget.ripple;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RippleImageView extends ImageView {
    public RippleImageView(Context context) {
        super(context);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RippleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The ripple shows inside the opaque part of the given drawable. */
    public void setMask(int maskResId) {
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000), null,
                getContext().getResources().getDrawable(maskResId)));
    }
}
