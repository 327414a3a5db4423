package com.melbera.camera.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Non-cancelable dialog with a spinning progress wheel, shown while work runs.
 */
public class WaitingDialog extends Dialog {
    private final ProgressBar progressBar;

    public WaitingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
    }

    /** Restarts the wheel, which stops while the screen is in the background. */
    public void refresh() {
        progressBar.setIndeterminate(false);
        progressBar.setIndeterminate(true);
    }
}
