package com.melbera.camera.widget;

/**
 * Hears a CustomNumSeekBar as SeekBar.OnSeekBarChangeListener hears a SeekBar.
 */
public interface CustomNumSeekBarListener {
    void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser);

    void onStartTrackingTouch(CustomNumSeekBar seekBar);

    void onStopTrackingTouch(CustomNumSeekBar seekBar);
}
