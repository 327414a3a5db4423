/*
 * Lets the user mirror the sticker selected in a ContainerView, and keeps a separate top bar in
 * step with this panel. onFinishInflate wires the flip buttons; a tap does nothing until
 * setEditStickerView supplies the container. The overridden setVisibility copies every change onto
 * the top bar once setTopView has been called. The top bar's done button hides both bars, then
 * tells the listener.
 */
package com.melbera.camera.ui.image.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melbera.camera.R;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.ContainerElement;

/**
 * The settings of the selected sticker: mirror it left-right or upside down. Its top bar
 * (StickerSettingTopView) shows and hides with it; its done button closes both.
 */
public class StickerSettingView extends LinearLayout {

    public interface StickerSettingListener {
        void onSettingsClosed();
    }

    private ContainerView container;
    private StickerSettingListener listener;
    private StickerSettingTopView topView;

    public StickerSettingView(Context context) {
        super(context);
    }

    public StickerSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findViewById(R.id.sticker_setting_flip_h).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flip(true);
            }
        });
        findViewById(R.id.sticker_setting_flip_v).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flip(false);
            }
        });
    }

    private void flip(boolean horizontal) {
        ContainerElement element = container == null ? null : container.getSelectedElement();
        if (element != null) {
            // The target scale is the current one negated, so each tap toggles it: scaleX 1
            // becomes -1, and -1 becomes 1 again. invalidate then redraws the container.
            element.animateFlip(horizontal, -(horizontal ? element.getScaleX() : element.getScaleY()));
            container.invalidate();
        }
    }

    /** The sticker layer whose selected sticker is set. */
    public void setEditStickerView(ContainerView container) {
        this.container = container;
    }

    public void setStickerSettingListener(StickerSettingListener listener) {
        this.listener = listener;
    }

    public void setTopView(StickerSettingTopView topView) {
        this.topView = topView;
        // The top bar takes this panel's current visibility right away, because later changes
        // reach it only through setVisibility.
        topView.setVisibility(getVisibility());
        topView.findViewById(R.id.sticker_setting_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (topView != null) {
            topView.setVisibility(visibility);
        }
    }

    private void close() {
        // Hiding first means the listener sees both bars already gone.
        setVisibility(GONE);
        if (listener != null) {
            listener.onSettingsClosed();
        }
    }
}
