package com.melbera.camera.util;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melbera.camera.model.ThumbnailBean;

/**
 * Shows a pressed thumbnail enlarged over the gallery while the finger stays down: the picture
 * grows from the thumbnail's rectangle to fit the group, over a dimmed backdrop.
 */
public class PreviewZoomHelper {

    private static final long DURATION = 200;

    private FrameLayout overlay;
    private ImageView imageView;
    private ViewGroup parent;
    private RectF startRect;

    /**
     * rect is the thumbnail's rectangle in the group's coordinates; listener (may be null) hears
     * the zoom-in animation; with animate false the picture shows at once.
     */
    public void show(Activity activity, ViewGroup group, View item, ThumbnailBean bean, RectF rect, Bitmap bitmap, Animator.AnimatorListener listener, boolean animate) {
        hideNow();
        if (group == null || bitmap == null) {
            return;
        }
        parent = group;
        startRect = rect;
        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.argb(160, 0, 0, 0));
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        overlay.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        group.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (animate && rect != null && group.getWidth() > 0 && group.getHeight() > 0) {
            applyRect(rect, group);
            overlay.setAlpha(0f);
            overlay.animate().alpha(1f).setDuration(DURATION).start();
            imageView.animate().translationX(0).translationY(0).scaleX(1f).scaleY(1f).setDuration(DURATION).setListener(listener).start();
        }
    }

    /**
     * Shrinks the picture back to the thumbnail and removes the overlay.
     */
    public void hide() {
        if (overlay == null) {
            return;
        }
        final FrameLayout closing = overlay;
        final ViewGroup from = parent;
        if (startRect != null && from.getWidth() > 0 && from.getHeight() > 0) {
            float[] target = targetOf(startRect, from);
            imageView.animate().translationX(target[0]).translationY(target[1]).scaleX(target[2]).scaleY(target[3]).setDuration(DURATION).setListener(null).start();
            closing.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    from.removeView(closing);
                }
            }).start();
        } else {
            from.removeView(closing);
        }
        overlay = null;
        imageView = null;
        parent = null;
    }

    private void hideNow() {
        if (overlay != null && parent != null) {
            parent.removeView(overlay);
        }
        overlay = null;
        imageView = null;
        parent = null;
    }

    private void applyRect(RectF rect, ViewGroup group) {
        float[] target = targetOf(rect, group);
        imageView.setTranslationX(target[0]);
        imageView.setTranslationY(target[1]);
        imageView.setScaleX(target[2]);
        imageView.setScaleY(target[3]);
    }

    /**
     * Translation and scale that put a full-group view onto rect: {tx, ty, sx, sy}.
     */
    private static float[] targetOf(RectF rect, ViewGroup group) {
        float sx = rect.width() / group.getWidth();
        float sy = rect.height() / group.getHeight();
        float tx = rect.centerX() - group.getWidth() / 2f;
        float ty = rect.centerY() - group.getHeight() / 2f;
        return new float[]{tx, ty, sx, sy};
    }
}
