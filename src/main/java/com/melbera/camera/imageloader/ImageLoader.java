package com.melbera.camera.imageloader;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.ox.component.AppContext;

/**
 * Loads images from a URL, file path or content URI into image views through Glide. A
 * placeholder resource of 0 means none.
 */
public class ImageLoader {

    /** Sets Glide up ahead of the first load. */
    public static void init() {
        Glide.get(AppContext.getContext());
    }

    /** Loads tied to the activity's lifecycle. */
    public static void display(Activity activity, String url, int placeholderRes, ImageView imageView) {
        withPlaceholder(Glide.with(activity).load(url), placeholderRes).into(imageView);
    }

    /** Loads tied to the view's lifecycle. */
    public static void display(String url, int placeholderRes, ImageView imageView) {
        withPlaceholder(Glide.with(imageView).load(url), placeholderRes).into(imageView);
    }

    @SuppressWarnings("unchecked")
    public static void display(String url, int placeholderRes, ImageView imageView, RequestListener listener) {
        withPlaceholder(Glide.with(imageView).load(url), placeholderRes).listener(listener).into(imageView);
    }

    private static <T> RequestBuilder<T> withPlaceholder(RequestBuilder<T> request, int placeholderRes) {
        return placeholderRes != 0 ? request.placeholder(placeholderRes) : request;
    }
}
