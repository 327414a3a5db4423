/*
 * Reuses the shared camera splash screen unchanged under this package.
 */
package com.briledor.collage.ui;

public class SplashActivity extends com.melbera.camera.ui.SplashActivity {
}
