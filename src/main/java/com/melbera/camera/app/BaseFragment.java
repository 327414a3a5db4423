package com.melbera.camera.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.melbera.camera.model.ThumbnailBean;
import com.melbera.camera.ui.gallery.GalleryCallback;
import com.melbera.camera.ui.gallery.ListGridAdapter;
import com.melbera.camera.ui.gallery.OnSelectionChangeListener;

/**
 * Base of the app's fragments, which the pagers host as pages. mainHandler posts to the main
 * looper. The page hooks below do nothing here; the pages that need them override them.
 */
public class BaseFragment extends Fragment {
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    protected OnSelectionChangeListener selectionListener;
    protected GalleryCallback galleryCallback;
    protected boolean viewCreated;
    protected boolean needReload;

    /**
     * Runs the action at once when called on the main thread, otherwise posts it there.
     */
    public void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /** The hosting pager made this page the current one. */
    public void onPageShown() {
    }

    /** The hosting pager moved to another page. */
    public void onPageHidden() {
    }

    public boolean onViewLongClick(View v) {
        return false;
    }

    public void onBackClick(View v) {
    }

    /** Leaves check mode. */
    public void onCancelClick(View v) {
        ListGridAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.setCheckMode(false);
        }
    }

    public void onShareClick(View v) {
    }

    public void onDeleteClick(View v) {
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onBackKey(int keyCode, KeyEvent event) {
        return false;
    }

    public void onNewIntent(Intent intent) {
    }

    public ListGridAdapter getAdapter() {
        return null;
    }

    public int getItemCount() {
        return 0;
    }

    public void refreshIfAdded() {
    }

    public void openPreview(ThumbnailBean bean, int requestCode) {
    }

    public void loadThumbnails() {
    }

    public void forceReload() {
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    /** The hosting screen came back to the front: a page marked for reload reloads. */
    public void onActivityStart() {
        refreshIfAdded();
    }

    /** The media store changed. */
    public void onMediaChanged() {
        setNeedReload(true);
        refreshIfAdded();
    }
}
