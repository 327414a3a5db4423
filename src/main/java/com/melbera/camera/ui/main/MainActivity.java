/*
 * Shows the camera preview, sized to the camera's ratio, with the template's GIF over it. The
 * camera is opened in onResume, its preview is started in surfaceChanged and it is released in
 * onPause. All of these are tasks posted to one handler, so they run one at a time in the order
 * they were posted. The shutter posts a capture. The JPEG callback saves the file, restarts the
 * preview and then, on the UI thread, opens CollageActivity with the picture filling every cell of
 * the template.
 */
package com.melbera.camera.ui.main;

import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melbera.camera.R;
import com.melbera.camera.app.XActivity;
import com.melbera.camera.camera.AsyncLooper;
import com.melbera.camera.camera.GifTemplateContainer;
import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.filter.FilterPluginLoader;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.image.magazine.MagazineImageLoader;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.ui.collage.CollageActivity;
import com.melbera.camera.ui.main.camera.PreviewProvider;
import com.melbera.camera.util.media.MediaFileUtils;
import com.melbera.camera.widget.gif.GifFileSource;
import com.melbera.camera.widget.gif.GifFrameCache;
import com.ox.component.log.AppLogger;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The camera page: takes a picture for a template (extras PAGE, PACKAGE_NAME, IMAGE_NUM,
 * SUPROTVIDEO from GalleryActivity.startShoot). The camera's preview shows with the template's
 * GIF over it (GifTemplateContainer); the shutter saves the picture to the save folder and hands
 * it to the editor with the template, as the gallery's template pick does. The camera is driven
 * on the AsyncLooper thread, where its callbacks come.
 */
public class MainActivity extends XActivity implements PreviewProvider, SurfaceHolder.Callback {

    private static final String TAG = "MainActivity";

    /**
     * Bound to AsyncLooper's looper, so every camera call posted here runs on that one thread and
     * never on the UI thread.
     */
    private Handler cameraHandler;
    /**
     * Set and cleared only inside tasks run on cameraHandler; null before onResume's task runs and
     * after onPause's task.
     */
    private Camera camera;
    private SurfaceView previewView;
    private GifTemplateContainer gifTemplateView;
    private String templatePkgName;
    private int imageNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        templatePkgName = getIntent().getStringExtra("com.melbera.camera.extra.PACKAGE_NAME");
        // Defaults to 1 when the extra is absent; savePicture also raises 0 or negative values to
        // 1.
        imageNum = getIntent().getIntExtra("com.melbera.camera.extra.IMAGE_NUM", 1);
        cameraHandler = new Handler(AsyncLooper.getInstance().getLooper());
        previewView = (SurfaceView) findViewById(R.id.camera_preview);
        previewView.getHolder().addCallback(this);
        gifTemplateView = (GifTemplateContainer) findViewById(R.id.camera_gif_template);
        // The overlay asks this activity, as PreviewProvider, for the preview surface whose size
        // it matches.
        gifTemplateView.setPreview(this);
        findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    @Override
    public SurfaceView getSurfaceView() {
        return previewView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                camera = Camera.open();
                // Read on the camera thread and captured as final, so the UI runnable below can
                // size the layout without touching the camera.
                final Camera.Size size = camera.getParameters().getPreviewSize();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The preview keeps the camera's ratio across the screen's width (the
                        // sensor's long side is the screen's height).
                        View layout = findViewById(R.id.camera_preview_layout);
                        // Multiplying before dividing keeps integer precision: a 1080 px wide
                        // screen with a 1920x1080 preview gives 1080 * 1920 / 1080 = 1920 px of
                        // height.
                        layout.getLayoutParams().height = DensityUtils.getScreenWidth() * size.width / size.height;
                        layout.requestLayout();
                    }
                });
            }
        });
        // Runs on the UI thread at once, without waiting for the posted camera task.
        showTemplateGif();
    }

    /**
     * The template's GIF: the frames its package holds, else a GIF file beside the package.
     */
    private void showTemplateGif() {
        MagazineBean magazine = FilterUtils.findMagazineByPackage(templatePkgName);
        // With no magazine for the package, no overlay is set.
        if (magazine == null) {
            return;
        }
        AppPrefs.applyMagazineAspectRatio(templatePkgName, 0);
        // Resources of the template's plugin, loaded from the magazine's apk path, from which the
        // frames are read.
        Resources res = FilterPluginLoader.createPluginResources(this, magazine.getApkUrl());
        int resId = MagazineImageLoader.getGifFrameCount(res, magazine);
        // A positive value selects the frames held inside the package. Otherwise the GIF file
        // beside it is used if it exists, and with neither the overlay stays empty.
        if (resId > 0) {
            gifTemplateView.setGifBitmap(new GifFrameCache(res, MagazineImageLoader.getFrameNames(resId), 40, magazine.getPackageName()));
        } else if (FileUtils.exists(MagazineImageLoader.getGifPath(this, magazine))) {
            gifTemplateView.setGifBitmap(new GifFileSource(MagazineImageLoader.getGifPath(this, magazine)));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
        // Posted behind onResume's open task, which must have set camera first; this runs on every
        // surface change, re-attaching the display and restarting the preview.
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException e) {
                    // If the display can't be attached, the failure is logged and the preview
                    // stays off.
                    AppLogger.warn(TAG, "no preview: " + e);
                }
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void takePicture() {
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the JPEG callback is given. It arrives on the looper thread where the
                // camera was opened, so savePicture's file writing stays off the UI thread.
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera taken) {
                        savePicture(data);
                    }
                });
            }
        });
    }

    /**
     * Writes the JPEG to the save folder, tells the media store of it and opens the editor with it
     * in each of the template's cells.
     */
    private void savePicture(byte[] jpeg) {
        final File file = MediaFileUtils.createMediaFile(this, MediaFileUtils.TYPE_IMAGE, false);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            AppLogger.error(TAG, "picture not saved", e);
            // On a write failure nothing is scanned or opened.
            return;
        }
        // The camera stops its preview when it takes a picture, so it is restarted here for the
        // next shot.
        camera.startPreview();
        MediaFileUtils.scanFile(this, file, "image/jpeg", null);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BitmapBean bean = new BitmapBean();
                bean.path = file.getPath();
                bean.uri = Uri.fromFile(file);
                bean.date = file.lastModified();
                ArrayList<BitmapBean> beans = new ArrayList<>();
                // The same picture goes into each cell: imageNum 3 gives three entries for one
                // file, and 0 gives one entry.
                for (int i = 0; i < Math.max(1, imageNum); i++) {
                    beans.add(bean);
                }
                // Started from the UI thread, with the template's package so the editor applies
                // it.
                CollageActivity.launchWithTemplate(MainActivity.this, beans, templatePkgName, 108, null);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The GIF stops at once on the UI thread, while the camera is released later on its own
        // thread.
        gifTemplateView.stopGif();
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // Null when the open task has not run or the camera was already released; clearing
                // it lets the next onResume open a fresh camera.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            }
        });
    }
}
