// Stand-in for the maker's base dialog (com.base.lib.core.ui.dialog.BaseDialog): a Dialog whose
// constructor lets the subclass build its views in initViews.
package com.base.lib.core.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context);
        initViews(context);
    }

    public void initViews(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
