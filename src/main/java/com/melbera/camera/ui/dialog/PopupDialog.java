package com.melbera.camera.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog shown over the home screen; the home screen closes it when it comes back to the front.
 */
public class PopupDialog extends Dialog {

    public PopupDialog(Context context) {
        super(context);
    }
}
