/*
 * Checks whether the plugin resources bundled in the app meet a required version, and shows a
 * dialog that sends the user to the update link when they do not. checkPluginVersion picks one of
 * the per-type version getters, each reading an integer resource through the app context, and
 * opens UpdateDialog on the given activity when the requirement is higher.
 */
package com.melbera.camera.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.base.lib.core.ui.dialog.BaseDialog;
import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.controller.StoreLinks;
import com.superpro.ads.util.BrowserUtils;

public class PluginVersionChecker {

	/**
	 * Returns true when version is at most the bundled version for the type. For example, type 3
	 * with a sticker resource of 2 and version 3 shows the dialog and returns false. Types other
	 * than 1, 3, 4 and 5 leave the bundled version at 0, so any positive requirement fails.
	 */
	public static boolean checkPluginVersion(Activity activity, int type, int version){
		boolean support = true;
        int pluginVersion = 0;
        switch (type) {
            case 1:
                pluginVersion = getFilterPluginVersion();
                break;
            case 3:
                pluginVersion = getStickerPluginVersion();
                break;
            case 4:
                pluginVersion = getBackgroundPluginVersion();
                break;
            case 5:
                pluginVersion = getMagazinePluginVersion();
                break;
        }
		// The dialog is shown as a side effect before returning, so callers only need to stop
		// their own flow on false.
		if( version > pluginVersion) {
			new UpdateDialog(activity).show();
			support = false;
		}
		return support;
	}

    public static int getStickerPluginVersion() {
        return AppContext.getContext().getResources().getInteger(R.integer.plugin_version_sticker);
    }

    public static int getFilterPluginVersion(){
        return AppContext.getContext().getResources().getInteger(R.integer.plugin_version_filter);
    }

    public static int getMagazinePluginVersion(){
        return AppContext.getContext().getResources().getInteger(R.integer.plugin_version_magazine);
    }

    public static int getBackgroundPluginVersion(){
        return AppContext.getContext().getResources().getInteger(R.integer.plugin_version_background);
    }

	public static int getDisplayVersion(){
		return AppContext.getContext().getResources().getInteger(R.integer.plugin_display_version);
	}

	public static class UpdateDialog extends BaseDialog {

		public UpdateDialog(Context context) {
			super(context);
		}

		@Override
		public void initViews(Context context) {
			super.initViews(context);
			setContentView(R.layout.dialog_update_gp);
			setCancelable(true);
			setCanceledOnTouchOutside(true);

			// The dialog window is sized to 90% of the screen width, e.g. 972 px on a 1080 px-wide
			// screen, by editing the window attributes after the layout is set.
			WindowManager.LayoutParams layoutParams = getWindow()
					.getAttributes();
			layoutParams.width = (int) (DensityUtils.getScreenWidth(AppContext
					.getContext()) * 0.9);
			getWindow().setAttributes(layoutParams);

			findViewById(R.id.update_now).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The update link is opened through the application context rather
							// than the dialog's own context, and the dialog closes right after.
							BrowserUtils.openUrl(AppContext
									.getContext(), StoreLinks.updateUrl);
							dismiss();
						};
					});
			findViewById(R.id.update_later).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						};
					});

			TextView textViewMsg = (TextView) findViewById(R.id.message);
			// The two buttons and the message share the typeface helper so that all three texts
			// look the same.
			TextViewUtils.applyTypeface(
					(TextView) findViewById(R.id.update_now),
					(TextView) findViewById(R.id.update_later), textViewMsg);

		}

	}

}
