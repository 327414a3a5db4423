package com.melbera.camera.ui.image;

import android.view.View;

import com.ox.gpuimage.GPUImageFilter;
import com.melbera.camera.R;
import com.melbera.camera.app.XActivity;
import com.superpro.common.task.DelayedTask;

/**
 * Base of the media editing screens. The tool bars (filter, doodle...) call these members on their
 * host: the bottom bar and the intensity slider, the loading cover, and the filter to apply.
 */
public abstract class MediaEditBaseActivity extends XActivity {

    /** Shows the inside bar with a name (the current filter's). */
    public abstract void showBottomBarName(String name);

    /** Shows the inside bar with its slider at progress; textId names the value. */
    public abstract void showBottomBarProgress(int progress, int textId);

    /** Back to the main bottom bar (true), or to the inside bar of the given type (false). */
    public abstract void switchBottomBar(boolean mainBar, int insideBarType);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void hideFloatingPanel();

    /** Whether a feature of the tool bars is available for the pictures being edited. */
    public abstract boolean isFeatureEnabled(int featureId);

    /** A tool takes the touches (true) or gives them back to the edited layers (false). */
    public abstract void setTouchEnabled(boolean enabled);

    /** The edited area changed its size. */
    public abstract void onSizeChanged(int width, int height);

    /** The slider's progress (0 to 100). */
    protected abstract int getSeekProgress();

    /** Applies the filter chosen in the filter bar to the pictures. */
    protected abstract void applyFilter(GPUImageFilter filter);

    /** The filter bar went back to the original pictures. */
    protected abstract void onFilterReset();

    protected abstract void onBusyChanged(boolean busy);

    /** Runs the task on the main thread (after its delay). */
    protected void runDelayedTask(DelayedTask task) {
        task.execute();
    }

    /**
     * Brings the save button (R.id.save) in line with the edits made: after an edit there is
     * something to save again (a screen may turn the button off once it has saved).
     */
    protected void refreshSaveState() {
        View save = findViewById(R.id.save);
        if (save != null) {
            save.setEnabled(true);
        }
    }
}
