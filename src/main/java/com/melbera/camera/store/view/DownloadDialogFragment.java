/*
 * Shows one store item's download in a dialog, closes it and reports a single outcome through the
 * StoreDownloader callback. It listens to the DownloadManager singleton only between onStart and
 * onStop. While listening, progress for its package name updates the bar, and reaching 100 or
 * finding the package installed counts as success. A setUrl report for the package counts as
 * failure. The finished flag passes only the first of success, failure or hide to the callback,
 * since every dismiss also runs onDismiss; a dialog recreated from saved state closes without
 * reporting.
 */
package com.melbera.camera.store.view;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.store.adflow.StoreDownloader;
import com.melbera.camera.store.download.DownloadCallback;
import com.melbera.camera.store.download.DownloadManager;
import com.melbera.camera.store.module.StoreOnlineBean;

/**
 * The download dialog: the item's name and its download progress. It closes by itself when the
 * package is ready (onDownloadSuccess) or the download fails (onStateChanged(false, true)); the
 * hide button closes it while the download goes on (onStateChanged(true, false)).
 */
public class DownloadDialogFragment extends DialogFragment implements DownloadCallback {

    /**
     * Arguments key under which newInstance stores the bean and onCreate reads it back.
     */
    private static final String ARG_BEAN = "bean";

    private StoreOnlineBean bean;
    private StoreDownloader.DownloadCallback callback;
    private ProgressBar progressBar;
    private TextView percentView;
    /**
     * Set once an outcome is decided; it limits each dialog to at most one callback, and tells
     * onDismiss not to report a hide.
     */
    private boolean finished;

    public static DownloadDialogFragment newInstance(StoreOnlineBean bean) {
        DownloadDialogFragment fragment = new DownloadDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BEAN, bean);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Not kept across recreation; with no callback set, the dialog still closes but reports
     * nothing.
     */
    public void setCallback(StoreDownloader.DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bean = (StoreOnlineBean) getArguments().getSerializable(ARG_BEAN);
        if (savedInstanceState != null) {
            // A dialog brought back after a restart has lost its caller.
            finished = true;
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download, container, false);
        ((TextView) view.findViewById(R.id.download_name)).setText(bean.getName());
        progressBar = (ProgressBar) view.findViewById(R.id.download_progress);
        percentView = (TextView) view.findViewById(R.id.download_percent);
        view.findViewById(R.id.download_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Starts from the current progress, so a dialog opened mid-download does not show zero;
        // progressBar is assigned just above, so showProgress takes effect.
        showProgress(DownloadManager.getInstance().getProgress(bean.getPkgName()));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DownloadManager.getInstance().addCallback(this);
        // An installed package closes the dialog as a success; the finished check keeps a dialog
        // already closed in onCreate from reporting, and setUrl has its own check.
        if (!finished && ControllerManager.getInstance().isInstalled(bean.getPkgName())) {
            onReady();
        } else if (DownloadManager.getInstance().getDownloadState(bean.getPkgName()) == DownloadManager.STATE_IDLE) {
            // the download failed before the dialog listened (a quick failure, or one while stopped)
            setUrl(bean.getPkgName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Updates sent while stopped are missed, which is why onStart rechecks the installed and
        // idle states.
        DownloadManager.getInstance().removeCallback(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reached after every dismiss, including those from onReady and setUrl; only a dismiss
        // with no outcome yet, such as the hide button, reports onStateChanged(true, false).
        if (!finished) {
            finished = true;
            if (callback != null) {
                callback.onStateChanged(true, false);
            }
        }
    }

    private void showProgress(int progress) {
        // progressBar is null until onCreateView runs, and percentView is assigned with it, so
        // checking one covers both.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            percentView.setText(progress + "%");
        }
    }

    private void onReady() {
        // Set before dismissing so that onDismiss, which the dismiss leads to, sees it and does
        // not also report a hide.
        finished = true;
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onDownloadSuccess();
        }
    }

    @Override
    public String getUrl() {
        // The package name is the key this dialog matches DownloadManager updates against.
        return bean.getPkgName();
    }

    @Override
    public void setUrlAndProgress(String url, int progress) {
        // Example: progress 40 for this package sets the bar to 40 and the text to "40%"; 100 or
        // more also closes as a success.
        if (finished || !bean.getPkgName().equals(url)) {
            return;
        }
        showProgress(progress);
        if (progress >= 100) {
            onReady();
        }
    }

    @Override
    public void setUrl(String url) {
        // A setUrl for this package is taken as the download ending without success, the same path
        // onStart takes for the idle state.
        if (finished || !bean.getPkgName().equals(url)) {
            return;
        }
        finished = true;
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onStateChanged(false, true);
        }
    }
}
