/*
 * Shows a short toast with the app-wide context, running it at once on the main thread and
 * otherwise posting it to the main looper, so any thread may call.
 */
package com.melbera.camera.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ox.component.AppContext;

/**
 * Short toasts on the main thread from any thread.
 */
public class ToastUtils {

    public static void show(int resId) {
        showMessage(AppContext.getContext().getString(resId));
    }

    public static void showMessage(final String message) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
