/*
 * Receives BitmapBeans in a nested bundle, decodes them in the background once the canvas has laid
 * out, and keeps each decoded picture in originalBitmaps keyed by its bean. Filters are run on
 * those kept pictures, not on what the canvas shows, so each new filter starts from the unfiltered
 * picture; the map gains entries on load and add, swaps one on replace and loses one when the
 * canvas reports a removal. The bars above the tabs share one place and showBar keeps at most one
 * of them visible. Gallery results return through onActivityResult and pass through the shared
 * load helper before reaching the canvas, and edits call refreshSaveState.
 */
package com.melbera.camera.ui.collage.freestyle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ox.component.utils.thread.ThreadPool;
import com.ox.gpuimage.GPUImage;
import com.ox.gpuimage.GPUImageFilter;
import com.melbera.camera.R;
import com.melbera.camera.db.BackgroundBean;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.image.collage.templet.Ratio;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.ui.BackgroundBarView;
import com.melbera.camera.ui.gallery.GalleryActivity;
import com.melbera.camera.ui.image.FilterBarView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.share.ShareActivity;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.BitmapModule;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.FileUtils;
import com.melbera.camera.util.media.MediaFileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The freestyle collage screen: the picked pictures on the freestyle canvas
 * (FreeStyleContainerView), which moves, scales, turns and deletes them itself. Its bars set the
 * ratio, the background, the border and the filter; the menu of the selected picture turns, flips,
 * filters and replaces it; more pictures come from the gallery's add-for-freestyle mode. Save
 * writes the canvas as a JPEG and opens the share screen.
 */
public class FreeStyleActivity extends MediaEditBaseActivity implements View.OnClickListener {

    /**
     * The three request codes tell apart the gallery trips that onActivityResult handles: a
     * replacement picture, a background picture and added pictures.
     */
    private static final int REQUEST_REPLACE = 101;
    private static final int REQUEST_BACKGROUND = 102;
    private static final int REQUEST_ADD = 103;
    /** The gallery's own limits of a pick: pictures, and GIFs among them. */
    private static final int MAX_IMAGES = 15;
    /**
     * Used as room left: for example, with 6 pictures on the canvas, 1 of them a GIF, the gallery
     * may add 9 more, at most 3 of them GIFs.
     */
    private static final int MAX_GIFS = 4;

    private FreeStyleContainerView freeStyleContainer;
    /** The pictures as loaded, before any filter, by the bean the canvas keeps for each. */
    private final Map<BitmapBean, Bitmap> originalBitmaps = new LinkedHashMap<>();
    private View cellMenu;
    /**
     * The views showBar switches between; cellMenu is among them so opening any bar closes the
     * picture menu.
     */
    private View[] bars;
    private FilterBarView filterBar;
    /**
     * Created on the first filter and reused for every later one.
     */
    private GPUImage gpuImage;

    /** Opens the screen with beans; the gallery passes its request code and entrance. */
    public static void startForResult(Activity activity, ArrayList<BitmapBean> beans, int reqCode, String entrance) {
        Intent intent = new Intent(activity, FreeStyleActivity.class);
        Bundle bundle = new Bundle();
        // The beans travel inside a Bundle stored under "images", which onCreate reads back with
        // getBundleExtra.
        bundle.putParcelableArrayList("images", beans);
        intent.putExtra("images", bundle);
        intent.putExtra("req_code", reqCode);
        intent.putExtra("EXTRA_MAIN_BTN_ENTRANCE", entrance);
        // The same code goes out as an extra and as the request code, so the caller gets it back
        // in its onActivityResult.
        activity.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("images");
        // A missing bundle is treated like an empty pick.
        final ArrayList<BitmapBean> beans = bundle == null ? null : bundle.<BitmapBean>getParcelableArrayList("images");
        // With nothing to show the screen closes before setContentView, so freeStyleContainer
        // stays null; onDestroy checks for that.
        if (beans == null || beans.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_freestyle);
        freeStyleContainer = (FreeStyleContainerView) findViewById(R.id.free_style_layout);
        freeStyleContainer.setContainerListener(containerListener);
        cellMenu = findViewById(R.id.pop_menu);
        filterBar = (FilterBarView) findViewById(R.id.filter_bar);
        filterBar.init();
        // showBar(null) hides every view in this array.
        bars = new View[]{cellMenu, findViewById(R.id.freestyle_ratio_bar), findViewById(R.id.background_bar),
                findViewById(R.id.freestyle_border_bar), filterBar};
        // All these views share this activity as listener and are told apart by id in onClick.
        for (int id : new int[]{R.id.exit, R.id.save, R.id.replace_layout, R.id.rotate_layout, R.id.mirror_layout,
                R.id.flip_layout, R.id.filter_layout, R.id.freestyle_ratio_tab, R.id.freestyle_background_tab,
                R.id.freestyle_border_tab, R.id.freestyle_filter_tab, R.id.freestyle_add_tab}) {
            findViewById(id).setOnClickListener(this);
        }
        initRatioBar();
        initBackgroundBar();
        initBorderBar();
        // The canvas takes pictures once it has its place on the screen: the loading starts after
        // its first layout.
        freeStyleContainer.post(new Runnable() {
            @Override
            public void run() {
                loadPictures(beans);
            }
        });
    }

    private void loadPictures(final ArrayList<BitmapBean> beans) {
        new AsyncTask<Void, Void, ArrayList<Bitmap>>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected ArrayList<Bitmap> doInBackground(Void... params) {
                // Runs off the main thread; onPostExecute pairs the result with the beans by
                // index.
                return ImageBeanUtil.loadBitmaps(beans);
            }

            @Override
            protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
                hideLoading();
                // The screen may have closed while decoding; then nothing is put on the canvas.
                if (isFinishing()) {
                    return;
                }
                // A null list or a count that differs from the beans means pictures cannot be
                // matched to beans, so the screen closes.
                if (bitmaps == null || bitmaps.size() != beans.size()) {
                    finish();
                    return;
                }
                for (int i = 0; i < beans.size(); i++) {
                    originalBitmaps.put(beans.get(i), bitmaps.get(i));
                }
                // The canvas gets the whole map, in the order the beans were picked, since a
                // LinkedHashMap keeps insertion order.
                freeStyleContainer.setSourceBitmapList(originalBitmaps);
            }
        }.execute();
    }

    private void initRatioBar() {
        LinearLayout ratioBar = (LinearLayout) findViewById(R.id.freestyle_ratio_bar);
        for (final Ratio.RATIO ratio : Ratio.RATIO.values()) {
            // attachToRoot is false, so the button takes its layout params from ratioBar but is
            // attached only by addView below.
            TextView button = (TextView) getLayoutInflater().inflate(R.layout.filter_bar_item, ratioBar, false);
            button.setText(Ratio.names[ratio.ordinal()]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    freeStyleContainer.setRatioType(ratio);
                    refreshSaveState();
                }
            });
            ratioBar.addView(button);
        }
    }

    private void initBackgroundBar() {
        // The search view belongs to the collage editor; here a picture comes from the gallery.
        findViewById(R.id.background_bar_search).setVisibility(View.GONE);
        ((BackgroundBarView) findViewById(R.id.background_bar)).setBackgroundListener(new BackgroundBarView.BackgroundListener() {
            @Override
            public void onBackgroundChanged(BackgroundBean bg) {
                // Backgrounds of any other type change nothing on the canvas but still refresh the
                // save state.
                if (bg.getType() == BackgroundBean.TYPE_COLOR) {
                    freeStyleContainer.setBgColor(bg.getColor());
                } else if (bg.getType() == BackgroundBean.TYPE_PICTURE) {
                    // Decoded on the main thread; if the file cannot be decoded, decodeFile
                    // returns null and that null is passed on.
                    freeStyleContainer.setBgBitmap(BitmapFactory.decodeFile(bg.getLocalPath()), null, true);
                }
                refreshSaveState();
            }

            @Override
            public void onSearchRequested() {
            }

            @Override
            public void onGalleryRequested() {
                // The pick comes back in onActivityResult under REQUEST_BACKGROUND as a Uri.
                GalleryActivity.pickImage(FreeStyleActivity.this, REQUEST_BACKGROUND);
            }
        });
    }

    private void initBorderBar() {
        ((SeekBar) findViewById(R.id.freestyle_border_width)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The slider's progress is used directly as the width, and every step of a drag
                // refreshes the save state.
                freeStyleContainer.setBorderWidth(progress);
                refreshSaveState();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ViewGroup colors = (ViewGroup) findViewById(R.id.freestyle_border_colors);
        for (int i = 0; i < colors.getChildCount(); i++) {
            colors.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each swatch must have a ColorDrawable background; any other drawable makes
                    // this cast throw ClassCastException.
                    freeStyleContainer.setBorderColor(((ColorDrawable) v.getBackground()).getColor());
                    refreshSaveState();
                }
            });
        }
    }

    /** Shows bar alone among the bars above the tabs (none for null). */
    private void showBar(View bar) {
        for (View each : bars) {
            // Compares by identity; a null bar matches none, so all are hidden.
            each.setVisibility(each == bar ? View.VISIBLE : View.GONE);
        }
    }

    /** A tap on a bar's tab shows it, a second one hides it. */
    private void toggleBar(View bar) {
        // For example, with the ratio bar showing, its tab hides it; with the border bar showing,
        // the ratio tab hides the border bar and shows the ratio bar.
        showBar(bar.getVisibility() == View.VISIBLE ? null : bar);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.exit) {
            finish();
        } else if (id == R.id.save) {
            save();
        } else if (id == R.id.rotate_layout) {
            // A quarter turn on each tap.
            freeStyleContainer.animateSelectedRotate(90);
            refreshSaveState();
        } else if (id == R.id.mirror_layout) {
            // Mirror passes true and flip passes false to the same canvas call.
            freeStyleContainer.animateSelectedFlip(true);
            refreshSaveState();
        } else if (id == R.id.flip_layout) {
            freeStyleContainer.animateSelectedFlip(false);
            refreshSaveState();
        } else if (id == R.id.replace_layout) {
            // The replacement comes back under REQUEST_REPLACE as a single bean.
            GalleryActivity.changeImageForFreestyle(this, REQUEST_REPLACE, true);
        } else if (id == R.id.filter_layout) {
            // The filter chosen next goes to the selected picture only.
            toggleBar(filterBar);
        } else if (id == R.id.freestyle_filter_tab) {
            // With no picture selected the filter goes to all of them.
            freeStyleContainer.clearSelection();
            toggleBar(filterBar);
        } else if (id == R.id.freestyle_ratio_tab) {
            toggleBar(findViewById(R.id.freestyle_ratio_bar));
        } else if (id == R.id.freestyle_background_tab) {
            toggleBar(findViewById(R.id.background_bar));
        } else if (id == R.id.freestyle_border_tab) {
            toggleBar(findViewById(R.id.freestyle_border_bar));
        } else if (id == R.id.freestyle_add_tab) {
            // Both counts are what is left under the limits, so the gallery cannot push the canvas
            // past them.
            GalleryActivity.addImagesForFreestyle(this, REQUEST_ADD, MAX_IMAGES - freeStyleContainer.getBeans().size(),
                    MAX_GIFS - freeStyleContainer.getGifBeanCount());
        }
    }

    /**
     * Built when the activity object is created, so it is ready when onCreate hands it to the
     * canvas.
     */
    private final ContainerView.ContainerListener containerListener = new ContainerView.ContainerListener() {
        @Override
        public void onElementSelected(ContainerElement element) {
            // While the filter bar is open, a tap picks the picture its next filter goes to.
            if (filterBar.getVisibility() != View.VISIBLE) {
                // Otherwise the filter bar stays open and the picture menu is not shown.
                showBar(cellMenu);
            }
        }

        @Override
        public void onEmptyClick() {
            hideFloatingPanel();
        }

        @Override
        public void onElementChanging() {
            refreshSaveState();
        }

        @Override
        public void onElementRemoved(int index, ContainerElement element) {
            if (element instanceof BitmapModule) {
                // Dropping the original keeps a later filter on all pictures from reaching a
                // removed one.
                originalBitmaps.remove(((BitmapModule) element).getBitmapBean());
            }
            hideFloatingPanel();
            refreshSaveState();
        }

        @Override
        public void onElementDragStart(ContainerElement element, boolean edit) {
        }

        @Override
        public void onContainerTouch() {
        }

        @Override
        public void onElementPressed(ContainerElement element) {
        }

        @Override
        public void onTouchEnd() {
        }
    };

    /** The selected picture's original, or all of them, through the filter, then onto the canvas. */
    @Override
    protected void applyFilter(final GPUImageFilter filter) {
        // Null when no picture is selected, which sends the filter to every picture.
        final BitmapBean selected = freeStyleContainer.getSelectBitmapBean();
        // Choosing the default filter gives a null bean, and then the unfiltered originals go back
        // onto the canvas instead of filtered copies.
        final FilterBean filterBean = filter == filterBar.getDefaultFilter() ? null : filterBar.getCurrentFilterBean();
        if (gpuImage == null) {
            gpuImage = new GPUImage(this, false);
        }
        showLoading();
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final Map<BitmapBean, Bitmap> filtered = new HashMap<>();
                // Either just the selected bean or every bean in originalBitmaps, in loading
                // order.
                for (BitmapBean bean : selected != null ? Collections.singleton(selected) : originalBitmaps.keySet()) {
                    Bitmap source = originalBitmaps.get(bean);
                    // With a null bean the original itself is returned, so no GPU work is done.
                    filtered.put(bean, filterBean == null ? source : gpuImage.getExternalBitmapWithFilterApplied(source, filter));
                }
                // The canvas is changed only on the main thread, after all filtering is done.
                ThreadPool.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (selected != null) {
                            freeStyleContainer.applyFilterToSelected(filtered.get(selected), filterBean);
                        } else {
                            freeStyleContainer.applyFilterToBeans(filtered, filterBean);
                        }
                        hideLoading();
                        refreshSaveState();
                    }
                });
            }
        });
    }

    private void save() {
        final View saveButton = findViewById(R.id.save);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The canvas bitmap is taken on the background thread and saved as a JPEG whose
                // name comes from the current time, under FileUtils.SAVE_DIR.
                return ImageBeanUtil.saveBitmap(FreeStyleActivity.this, freeStyleContainer.getCurrentBitmap(),
                        MediaFileUtils.getSavePath(), FileUtils.SAVE_DIR + ImageBeanUtil.getFileNameByTime(System.currentTimeMillis()) + ".jpg",
                        new MediaFileUtils.MediaScanCallback() {
                            @Override
                            public void onScanCompleted(String path, Uri uri, int type) {
                                // Runs once the media scan has reported the saved file, so the
                                // share screen gets its path and Uri.
                                ShareActivity.startWithTemplate(FreeStyleActivity.this, uri, 0, path, null, false, "");
                            }
                        });
            }

            @Override
            protected void onPostExecute(Boolean success) {
                hideLoading();
                Toast.makeText(getApplicationContext(), success ? R.string.image_edit_save_success : R.string.image_edit_save_fail,
                        Toast.LENGTH_SHORT).show();
                if (success) {
                    // Saved as it is: the button waits for the next edit, and the gallery closes
                    // behind this screen.
                    saveButton.setEnabled(false);
                    setResult(RESULT_OK);
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data change nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // A background pick returns a Uri rather than a bundle, so it is handled before the bundle
        // lookup.
        if (requestCode == REQUEST_BACKGROUND && data.getData() != null) {
            final Uri uri = data.getData();
            load(new Loader() {
                // Set in load on the background thread and read in onLoaded, which AsyncTask runs
                // after load has returned.
                BitmapBean bean;

                @Override
                public ArrayList<Bitmap> load() {
                    bean = ImageBeanUtil.createBitmapBean(FreeStyleActivity.this, uri);
                    // When no bean can be made from the Uri the result is null, and load skips
                    // onLoaded.
                    return bean == null ? null : new ArrayList<>(Collections.singletonList(ImageBeanUtil.loadBitmap(bean)));
                }

                @Override
                public void onLoaded(ArrayList<Bitmap> bitmaps) {
                    freeStyleContainer.setBgBitmap(bitmaps.get(0), bean, false);
                }
            });
            return;
        }
        Bundle bundle = data.getBundleExtra("images");
        if (bundle == null) {
            return;
        }
        // Without this class loader the bundle could not rebuild the BitmapBean objects it holds.
        bundle.setClassLoader(BitmapBean.class.getClassLoader());
        // Both results use the key "images": a replacement is one parcelable, an addition is a
        // list.
        if (requestCode == REQUEST_REPLACE && bundle.getParcelable("images") != null) {
            final BitmapBean bean = bundle.getParcelable("images");
            load(new Loader() {
                @Override
                public ArrayList<Bitmap> load() {
                    return ImageBeanUtil.loadBitmaps(new ArrayList<>(Collections.singletonList(bean)));
                }

                @Override
                public void onLoaded(ArrayList<Bitmap> bitmaps) {
                    // Returns the replaced bean, or null when nothing was replaced; the map
                    // changes only in the first case.
                    BitmapBean old = freeStyleContainer.replaceSelectedBitmapWithBean(bitmaps.get(0), bean);
                    if (old != null) {
                        originalBitmaps.remove(old);
                        // The new bean goes to the end of the map's order, not to the old bean's
                        // place.
                        originalBitmaps.put(bean, bitmaps.get(0));
                    }
                }
            });
        } else if (requestCode == REQUEST_ADD && bundle.getParcelableArrayList("images") != null) {
            final ArrayList<BitmapBean> beans = bundle.getParcelableArrayList("images");
            load(new Loader() {
                @Override
                public ArrayList<Bitmap> load() {
                    return ImageBeanUtil.loadBitmaps(beans);
                }

                @Override
                public void onLoaded(ArrayList<Bitmap> bitmaps) {
                    freeStyleContainer.setBeans(beans, bitmaps);
                    for (int i = 0; i < beans.size(); i++) {
                        // Added pictures join the originals so later filters on all pictures reach
                        // them too.
                        originalBitmaps.put(beans.get(i), bitmaps.get(i));
                    }
                }
            });
        }
    }

    /** Pictures picked in the gallery: decoded in the background, then put on the canvas. */
    private interface Loader {
        ArrayList<Bitmap> load();

        void onLoaded(ArrayList<Bitmap> bitmaps);
    }

    private void load(final Loader loader) {
        new AsyncTask<Void, Void, ArrayList<Bitmap>>() {
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected ArrayList<Bitmap> doInBackground(Void... params) {
                return loader.load();
            }

            @Override
            protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
                hideLoading();
                // Any null in the list means a picture failed to decode; then nothing reaches the
                // canvas, while the loading view is still hidden.
                if (bitmaps != null && !bitmaps.contains(null)) {
                    loader.onLoaded(bitmaps);
                    refreshSaveState();
                }
            }
        }.execute();
    }

    @Override
    public void showLoading() {
        findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        findViewById(R.id.loading_progress).setVisibility(View.GONE);
    }

    /** The selected picture's menu. */
    @Override
    public void hideFloatingPanel() {
        cellMenu.setVisibility(View.GONE);
    }

    // The filter bar's intensity slider and name line, and the tool bars of the collage editor,
    // have no place on this screen.
    @Override
    public void showBottomBarName(String name) {
    }

    @Override
    public void showBottomBarProgress(int progress, int textId) {
    }

    @Override
    public void switchBottomBar(boolean mainBar, int insideBarType) {
    }

    @Override
    public boolean isFeatureEnabled(int featureId) {
        // Every feature is reported as enabled on this screen.
        return true;
    }

    @Override
    public void setTouchEnabled(boolean enabled) {
        freeStyleContainer.setTouchable(!enabled);
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    protected int getSeekProgress() {
        // The filter is used at full strength, 100, since there is no intensity slider here.
        return 100;
    }

    @Override
    protected void onFilterReset() {
    }

    @Override
    protected void onBusyChanged(boolean busy) {
    }

    @Override
    protected void onDestroy() {
        if (freeStyleContainer != null) {
            // Null when onCreate closed the screen before setting up the canvas.
            freeStyleContainer.releaseAll();
        }
        super.onDestroy();
    }
}
