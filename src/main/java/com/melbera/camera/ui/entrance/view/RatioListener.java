/*
 * Callback that receives the new ratio whenever the ratio changes.
 */
package com.melbera.camera.ui.entrance.view;

public interface RatioListener {

    void onRatioChanged(float ratio);

}
