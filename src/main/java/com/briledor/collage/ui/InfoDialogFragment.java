/*
 * Shows a full-screen information dialog with a title, a message and one confirm control that
 * dismisses it. onCreateView first configures the dialog and then inflates the layout through
 * initViews, which also hooks the confirm click and applies the shared typeface. onActivityCreated
 * then stretches the dialog window to the screen size and clears its background. Touches outside
 * the content do not close it, so the confirm control or the back key are the ways out.
 */
package com.briledor.collage.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briledor.collage.R;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.util.TextViewUtils;

public class InfoDialogFragment extends DialogFragment {
    private TextView titleView;
    private RelativeLayout rootView;
    private TextView messageView;
    private TextView confirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        // The title feature has to be requested before the dialog's content view is set, which
        // DialogFragment does after onCreateView returns, so the call has to come before the
        // return.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        initViews(inflater, container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Window sizing runs after super.onActivityCreated, once the dialog holds the view
        // returned from onCreateView; a dialog without a window is left at its default size.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = DensityUtils.getScreenWidth();
            attributes.height = DensityUtils.getScreenHeight();
            window.setAttributes(attributes);

            // A transparent window background removes the dialog's default frame, so only the
            // inflated layout shows across the full-screen window.
            Drawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(transparentBackground);
        }
    }

    private void initViews(LayoutInflater inflater, ViewGroup container) {
        rootView = (RelativeLayout) inflater.inflate(R.layout.e0, container, false);
        titleView = (TextView) rootView.findViewById(R.id.x2);
        messageView = (TextView) rootView.findViewById(R.id.x4);
        confirmButton = (TextView) rootView.findViewById(R.id.x5);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Title and confirm text share one typeface call and the message gets its own.
        TextViewUtils.applyTypeface(titleView, confirmButton);
        TextViewUtils.applyTypeface(messageView);
    }
}
