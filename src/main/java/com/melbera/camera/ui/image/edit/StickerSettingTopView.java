package com.melbera.camera.ui.image.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The top bar of the sticker settings: a title and the done button (wired by StickerSettingView).
 */
public class StickerSettingTopView extends LinearLayout {

    public StickerSettingTopView(Context context) {
        super(context);
    }

    public StickerSettingTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
