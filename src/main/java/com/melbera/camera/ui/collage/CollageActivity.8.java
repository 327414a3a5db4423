package com.melbera.camera.ui.collage;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.ox.av.encode.callback.ExportCallback;
import com.ox.component.AppContext;
import com.ox.component.utils.thread.ThreadPool;
import com.ox.gpuimage.GPUImage;
import com.ox.gpuimage.GPUImageFilter;
import com.ox.graffiti.GraffitoView;
import com.melbera.camera.R;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.ui.SavingVideoAnimationView;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.image.watermark.WatermarkHelper;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.GifVideoEncoder;
import com.melbera.camera.util.FileUtils;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.util.WatermarkUtils;
import com.melbera.camera.util.media.MediaFileUtils;
import com.melbera.camera.widget.BottomInsideBarView;
import com.melbera.camera.widget.TextureVideoView;
import com.superpro.common.task.DelayedTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollageActivity extends MediaEditBaseActivity implements View.OnClickListener, CollageRelativeLayout.BitmapExchangeListener, CollageRelativeLayout.ItemSelectListener, BitmapSourceFilter.BitmapProvider, ActivityFrameProvider, CanvasEditEmojiView.EditListener, ContainerView.ContainerListener, TextureVideoView.PlayerListener {

    public View toolbarView;

    private BottomInsideBarView bottomBar;

    public ArrayList<Bitmap> bitmapList;
    private ArrayList<BitmapBean> beanList;

    private View bottomLayout;
    private View hideView;
    private View borderAdjustLayout;
    private LinearLayout bottomBarLayout;
    private LinearLayout editBarLayout;

    private CollageRelativeLayout collageLayout;
    private MagazineCollageRelativeLayout magazineLayout;
    private ContainerView stickerContainer;
    private ContainerView overlayContainer;
    private FreeStyleContainerView freeStyleContainer;
    private GraffitoView graffitiView;
    private CollageFilterBarView collageFilterBar;
    private GPUImage gpuImage;
    private WatermarkHelper watermark;
    private BitmapBean pickedBean;

    private ImageView previewImage;
    private TextView durationText;
    private TextView titleText;
    private ImageView layoutIcon;
    private SavingVideoAnimationView savingAnimationView;

    /**
     * 已经使用的 Bitmap 列表
     */
    private Map<BitmapBean, Bitmap> originalBitmaps;
    /**
     * Filtered versions of the images, keyed by the same beans as originalBitmaps.
     */
    private Map<BitmapBean, Bitmap> cachedBitmaps2;
    private Bitmap pickedBitmap;
    /**
     * Frame target that getBitmap reuses across calls for still layouts and replaces on every call
     * for animated ones.
     */
    private Bitmap canvasBitmap;

    private Animation animation;
    private AlertDialog confirmDialog;
    private AsyncTask asyncTask;

    private String tempFile = null;
    /**
     * 0 uses collageLayout, 1 magazineLayout and 2 freeStyleContainer. This value picks the source
     * for frames, export size and frame count.
     */
    private int mode = 0;
    private int currentTemplate = 0;
    private int currentId = R.id.template_btn;
    private boolean isBusy = false;
    private GPUImageFilter currentFilter;
    private boolean watermarkEnabled = true;

    /**
     * Supplies frames of the current layout without keeping the activity alive.
     */
    static class WeakBitmapProvider implements BitmapSourceFilter.BitmapProvider {
        private WeakReference<CollageActivity> activityRef;

        public WeakBitmapProvider(CollageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Bitmap getBitmap(long ms) {
            // Returns null once the activity has been collected or is finishing. Any mode other
            // than 0, including 2, is rendered from magazineLayout.
            CollageActivity activity = activityRef.get();
            return activity != null && !activity.isFinishing()
                    ? activity.mode == 0 ? activity.collageLayout.renderBitmap(ms) : activity.magazineLayout.renderBitmap(ms) : null;
        }
    }

    private AsyncTask createSaveCollageTask() {
        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onSaved((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            protected Boolean saveInBackground(Object... params) {
                Bitmap collageBitmap = collageLayout.getCollageBitmap();
                Canvas canvas = new Canvas(collageBitmap);
                // The scale is saved width over the width of the on-screen child area. Drawing
                // goes into the collage bitmap itself, graffiti before stickers. The sticker time
                // is fixed at 0 for a still image.
                graffitiView.drawTo(canvas, (float) collageBitmap.getWidth() / collageLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) collageBitmap.getWidth() / collageLayout.getAllChildRect().width(), 0);
                // The watermark is drawn only when enabled, but prepare() runs regardless.
                if (watermarkEnabled) {
                    WatermarkUtils.drawWatermark(AppContext.getContext(), canvas, watermark);
                }
                watermark.prepare();
                // params[0] and params[1] are passed to saveBitmap as strings. The share screen is
                // opened from the scan callback with action id 0.
                return ImageBeanUtil.saveBitmap(CollageActivity.this, collageBitmap, (String) params[0], (String) params[1], new MediaFileUtils.MediaScanCallback() {
                    @Override
                    public void onMediaSaved(String filePath, Uri uri, int flag) {
                        CollageActivity.this.scheduleSave(uri, filePath, 0);
                    }
                });
            }

            protected void onSaved(Boolean success) {
                hideLoading();
                Analytics.reportCollageSave(success.booleanValue());
                // On success the saved-image count goes up by one. On failure a toast is shown and
                // the activity closes.
                if (success) {
                    com.melbera.camera.preference.AppPrefs.setSavedImageCount(com.melbera.camera.preference.AppPrefs.getSavedImageCount() + 1);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_edit_save_fail), Toast.LENGTH_SHORT).show();
                    CollageActivity.this.finish();
                }
            }
        };
    }

    private AsyncTask createSaveFreeStyleTask() {
        return new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onSaved((Boolean) result);
            }

            @Override
            protected void onPreExecute() {
                showLoading();
            }

            // Same steps as the collage save, using the free-style container's bitmap and bounds.
            // This path sends no save analytics.
            protected Boolean saveInBackground(Object... params) {
                Bitmap currentBitmap = freeStyleContainer.getCurrentBitmap();
                Canvas canvas = new Canvas(currentBitmap);
                graffitiView.drawTo(canvas, (float) currentBitmap.getWidth() / freeStyleContainer.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) currentBitmap.getWidth() / freeStyleContainer.getAllChildRect().width(), 0);
                if (watermarkEnabled) {
                    WatermarkUtils.drawWatermark(AppContext.getContext(), canvas, watermark);
                }
                watermark.prepare();
                return ImageBeanUtil.saveBitmap(CollageActivity.this, currentBitmap, (String) params[0], (String) params[1], new MediaFileUtils.MediaScanCallback() {
                    @Override
                    public void onMediaSaved(String filePath, Uri uri, int flag) {
                        CollageActivity.this.scheduleSave(uri, filePath, 0);
                    }
                });
            }

            protected void onSaved(Boolean success) {
                hideLoading();
                if (success) {
                    com.melbera.camera.preference.AppPrefs.setSavedImageCount(com.melbera.camera.preference.AppPrefs.getSavedImageCount() + 1);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_edit_save_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.image_edit_save_fail), Toast.LENGTH_SHORT).show();
                    CollageActivity.this.finish();
                }
            }
        };
    }

    /**
     * Frame source for the export encoder. mode picks the source: 0 uses collageLayout, 1
     * magazineLayout and 2 freeStyleContainer. Any other value yields null.
     */
    @Override
    public Bitmap getBitmap(long ms) {
        if (isFinishing()) {
            return null;
        }
        // If any of these views is still null, no frame is produced and the encoder receives null.
        if (collageLayout == null || stickerContainer == null || magazineLayout == null) {
            return null;
        }
        if (mode == 0) {
            if (!collageLayout.hasGifContent()) {
                // The still frame is copied once into a mutable ARGB_8888 bitmap and kept in
                // canvasBitmap. Every later call draws graffiti and stickers again onto that same
                // bitmap with the new time.
                if (canvasBitmap == null) {
                    canvasBitmap = collageLayout.getCollageBitmap().copy(Bitmap.Config.ARGB_8888, true);
                }
                Canvas canvas = new Canvas(canvasBitmap);
                // The scale is output width over on-screen width. A 1080-pixel collage shown 540
                // pixels wide draws strokes and stickers at 2.0. Graffiti is drawn first, so
                // stickers end up above it.
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / collageLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / collageLayout.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            } else {
                // With animated content, canvasBitmap is replaced on every call by the frame
                // rendered for this time.
                canvasBitmap = collageLayout.renderGifFrame(ms);
                Canvas canvas = new Canvas(canvasBitmap);
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / collageLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / collageLayout.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            }

        } else if (mode == 1) {
            if (!magazineLayout.hasGifFrames() && !magazineLayout.hasGifBackground()) {
                if (canvasBitmap == null) {
                    canvasBitmap = magazineLayout.getCollageBitmap();
                }
                Canvas canvas = new Canvas(canvasBitmap);
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            } else {
                canvasBitmap = magazineLayout.renderBitmap(ms);
                Canvas canvas = new Canvas(canvasBitmap);
                if (magazineLayout.hasGifFrames()) {
                    // The overlay container is drawn only when the magazine cells are animated. It
                    // goes in before graffiti and stickers, so those stay on top.
                    overlayContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width(), (int) ms);
                }
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / magazineLayout.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            }

        } else if (mode == 2) {

            if (!freeStyleContainer.hasGifBackground() && !freeStyleContainer.hasGifBean()) {
                if (canvasBitmap == null) {
                    canvasBitmap = freeStyleContainer.getCurrentBitmap().copy(Bitmap.Config.ARGB_8888, true);
                }
                Canvas canvas = new Canvas(canvasBitmap);
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / freeStyleContainer.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / freeStyleContainer.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            } else {
                canvasBitmap = freeStyleContainer.drawToBitmap(ms);
                Canvas canvas = new Canvas(canvasBitmap);
                graffitiView.drawTo(canvas, (float) canvasBitmap.getWidth() / freeStyleContainer.getAllChildRect().width());
                stickerContainer.drawOverlay(canvas, (float) canvasBitmap.getWidth() / freeStyleContainer.getAllChildRect().width(), (int) ms);

                return canvasBitmap;
            }
        }

        return null;
    }

    private void showConfirmDialog() {
        // The dialog is built once and reused. On the first showing, styling is applied after
        // show(), when the dialog's views exist.
        if (confirmDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.check_gif_to_video_sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming dismisses the dialog before the export starts.
                    confirmDialog.dismiss();
                    exportGif();

                }
            });
            builder.setTitle(R.string.image_edit_exit_dialog_title);
            builder.setMessage(R.string.check_gif_to_video_message);
            confirmDialog = builder.create();

            confirmDialog.setCancelable(true);
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.show();
            TextViewUtils.applyDialogStyle(confirmDialog);
        } else {
            confirmDialog.show();
        }
    }

    private void exportGif() {

        // Export flow: mark the activity busy and show progress, then work out the size and
        // filters on a pool thread and encode. In this class, isBusy is cleared only in
        // scheduleSave.
        com.melbera.camera.preference.AppPrefs.setSaveGif(true);
        isBusy = true;
        showSavingAnimation();

        // Selection is reset and on-screen GIF playback is stopped before the background encode
        // starts pulling frames through getBitmap.
        magazineLayout.resetLayout();
        collageLayout.resetSelection();

        freeStyleContainer.stopBeanGifs();
        freeStyleContainer.stopBgGifDrawable();

        stickerContainer.stopAllGifs();
        stickerContainer.releaseAll();

        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final File file = MediaFileUtils.createTempFile(CollageActivity.this, 3, false);
                int width, height;
                if (mode == 0) {
                    Rect rect = collageLayout.measureRect(true);
                    width = rect.width();
                    height = rect.height();
                } else if (mode == 1) {
                    Rect rect = magazineLayout.measureRect(true);
                    width = rect.width();
                    height = rect.height();
                } else {
                    Rect rect = freeStyleContainer.getOutputSizeFor(true);
                    width = rect.width();
                    height = rect.height();
                }
                List filters = new ArrayList<>();
                BitmapSourceFilter sourceFilter = new BitmapSourceFilter(CollageActivity.this);
                // Frames come from getBitmap, which keeps drawing into one cached canvasBitmap for
                // still layouts. Recycling is turned off so that bitmap is still usable on the
                // next call.
                sourceFilter.setNeedRecycle(false);
                filters.add(sourceFilter);
                // The watermark blend filter is added only when watermarkEnabled is set, but
                // watermark.prepare() runs either way.
                if (watermarkEnabled) {
                    filters.add(createBlendFilter(width, height));
                }
                watermark.prepare();

                int maxFrame = 0, frames;
                float startFrame = 0;

                boolean hasGif = false;
                if (mode == 0) {
                    hasGif = collageLayout.hasGifContent();
                    maxFrame = collageLayout.getGifDuration();
                    startFrame = collageLayout.getGifBgFrame();
                } else if (mode == 1) {
                    hasGif = magazineLayout.hasGifFrames() || magazineLayout.hasGifBackground();
                    maxFrame = magazineLayout.getGifDuration();
                    startFrame = magazineLayout.getGifBgFrame();
                } else if (mode == 2) {
                    hasGif = freeStyleContainer.hasGifBean() || freeStyleContainer.hasGifBackground();
                    maxFrame = freeStyleContainer.getGifDurationTotal();
                    startFrame = freeStyleContainer.getGifFrameTotal();
                }

                // With animated layout content, the frame count is the longer of the layout's and
                // the stickers' durations. Otherwise the stickers alone decide. For example, a
                // layout of 40 and stickers of 60 gives 60.
                if (hasGif) {
                    maxFrame = Math.max(maxFrame, stickerContainer.getDuration());
                } else {
                    maxFrame = stickerContainer.getDuration();
                }

                // Video content can extend the count further. With a total duration of 90, the
                // export runs to 90 even if the stickers last only 60.
                if (hasImageBean()) {//视频最大帧数
                    maxFrame = Math.max(getTotalDuration(), maxFrame);
                }

                frames = maxFrame;
                // Encoding starts at the later of the layout's start position and the stickers'
                // start position.
                startFrame = Math.max(startFrame, stickerContainer.getFrame());

                savingAnimationView.startAnimation(90, frames * 2);

                GifVideoEncoder.encode(
                        file,
                        filters,
                        width,
                        height,
                        startFrame,
                        20000000,
                        frames,
                        new ExportCallback() {
                            @Override
                            public void onError() {
                                if (!shouldHandleSaveResult(null)) return;
                                onSaveFailed();
                                Analytics.reportGifExport(CollageActivity.class.getSimpleName() + "_gif", false, width, height);
                            }

                            @Override
                            public void onComplete(File source) {
                                // Returns early when shouldHandleSaveResult rejects the result,
                                // before any file check or reporting.
                                if (!shouldHandleSaveResult(source.getAbsolutePath())) return;

                                boolean isGifInvalid = FileUtils.isInvalidFile(source.getAbsolutePath());
                                Analytics.reportGifExport(CollageActivity.class.getSimpleName() + "_gif", !isGifInvalid, width, height);

                                // An invalid output file is deleted and treated as a failure. Only
                                // a valid file reaches the gallery, and progress is set to 100
                                // before that.
                                if (isGifInvalid) {
                                    FileUtils.deleteFile(source.getAbsolutePath());
                                    onSaveFailed();
                                } else {
                                    savingAnimationView.setProgress(100);
                                    MediaFileUtils.saveToGallery(CollageActivity.this, source, null, new MediaFileUtils.MediaScanCallback() {
                                        @Override
                                        public void onMediaSaved(String filePath, Uri uri, int flag) {
                                            // GIF exports pass action id 4 to the share screen;
                                            // still-image saves pass 0.
                                            CollageActivity.this.scheduleSave(uri, filePath, 4);
                                        }
                                    });
                                }
                            }
                        }
                );
            }
        });
    }

    private void scheduleSave(final Uri uri, final String fileFullPath, final int actionId) {
        // The follow-up runs through runDelayedTask rather than inside the media-scan callback. It
        // clears isBusy, hides loading, reports the save and then opens the share screen.
        this.runDelayedTask(new DelayedTask(1) {
            @Override
            public void run() {
                CollageActivity.this.isBusy = false;
                CollageActivity.this.hideLoading();
                CollageActivity.this.reportSaveEvent();
                CollageActivity.this.openShareScreen(uri, fileFullPath, actionId);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK) {
            if (collageLayout == null || data == null) {
                return;
            }

            Bundle bundle = data.getBundleExtra("images");
            final BitmapBean model = bundle.getParcelable("images");

            if (model == null) return;

            asyncTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return decodeInBackground(params);
                }

                @Override
                protected void onPostExecute(Object bitmap) {
                    onBitmapDecoded((Bitmap) bitmap);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }

                protected Bitmap decodeInBackground(Object... params) {

                    return ImageBeanUtil.decodeBean((BitmapBean) params[0], (int) params[1]);
                }

                protected void onBitmapDecoded(final Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    hideLoading();
                    BitmapBean old = null;
                    if (bitmap != null) {
                        Bitmap dest;

                        // With a filter active, the new image is filtered before placement, and
                        // GPUImage is created on first use and then reused. The filtered bitmap
                        // goes on screen, while bitmapList and originalBitmaps keep the unfiltered
                        // one.
                        if (currentFilter != null) {
                            if (gpuImage == null) {
                                gpuImage = new GPUImage(AppContext.getContext(), false);
                            }
                            dest = gpuImage.getExternalBitmapWithFilterApplied(bitmap, currentFilter);
                        } else {
                            dest = null;
                        }
                        if (mode == 0) {
                            if (collageLayout != null) {
                                // The other layouts are kept in step: the bean that was swapped
                                // out is replaced with the new one in the other two layouts as
                                // well.
                                old = collageLayout.placeBean(dest != null ? dest : bitmap, model);
                                if (old != null) {
                                    magazineLayout.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                                    freeStyleContainer.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                                }
                            }
                        } else if (mode == 1) {
                            if (magazineLayout != null) {
                                old = magazineLayout.placeBean(dest != null ? dest : bitmap, model);
                                // From the magazine view, the other layouts are updated only when
                                // currentTemplate is 0.
                                if (old != null && currentTemplate == 0) {
                                    collageLayout.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                                    freeStyleContainer.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                                }
                            }
                        } else if (mode == 2) {

                            old = freeStyleContainer.replaceSelectedBitmapWithBean(dest != null ? dest : bitmap, model);
                            if (old != null) {
                                collageLayout.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                                magazineLayout.replaceBitmapOfBean(dest != null ? dest : bitmap, old, model);
                            }
                        }

                        updateTimeTip();
                        if (old != null) {
                            // bitmapList and beanList are parallel. A slot is overwritten only
                            // when the old bean's index falls inside bitmapList. A bean that is
                            // not found (-1) leaves both lists unchanged.
                            int pos = beanList.indexOf(old);
                            if (pos >= 0 && pos < bitmapList.size()) {
                                bitmapList.set(pos, bitmap);
                                beanList.set(pos, model);
                            }
                            // The maps are rekeyed from the old bean to the new one.
                            // cachedBitmaps2 changes only when a filter produced a bitmap.
                            originalBitmaps.remove(old);
                            originalBitmaps.put(model, bitmap);

                            if (dest != null && cachedBitmaps2 != null) {
                                cachedBitmaps2.remove(old);
                                cachedBitmaps2.put(model, dest);
                            }
                        }
                    }
                    // Border adjustment is shown only while no video bean is present.
                    if (!hasVideoBean()) {
                        if (borderAdjustLayout != null) {
                            borderAdjustLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    updateLayoutVisibility();
                    refreshCurrentLayout();
                }
            };
            // The decode receives the picked bean and the collage's template number.
            asyncTask.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, model, collageLayout.getTempletNumber());
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            if (collageLayout == null || data == null) {
                return;
            }
            final Uri uri = data.getData();

            if (uri == null) return;

            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    return loadBeanInBackground(params);
                }

                @Override
                protected void onPostExecute(Void result) {
                    onBeanLoaded(result);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                }

                protected Void loadBeanInBackground(Void... params) {

                    // When the URI yields no bean, pickedBitmap and pickedBean keep their earlier
                    // values, so a previous pick is applied again.
                    BitmapBean bean = ImageBeanUtil.beanFromUri(CollageActivity.this, uri);
                    if (bean != null) {
                        pickedBitmap = ImageBeanUtil.loadBitmap(bean);
                        pickedBean = bean;
                    }
                    return null;
                }

                protected void onBeanLoaded(Void result) {
                    super.onPostExecute(result);
                    hideLoading();
                    if (pickedBitmap != null) {
                        // The background goes to the collage and free-style layouts only;
                        // magazineLayout is left unchanged.
                        collageLayout.setBgBitmap(pickedBitmap, pickedBean, false);
                        freeStyleContainer.setBgBitmap(pickedBitmap, pickedBean, false);
                    }

                }

            }.execute();

        }
    }

}
