/*
 * Shows the current album's media as date-grouped rows of a three-column grid in a ListView, with
 * ad items mixed in, and lets the user check items to share or delete them. The view is marked as
 * created in onCreateView; loadThumbnails or forceReload then starts createLoadTask, which reads
 * thumbnails on the database executor and hands them to the host GalleryActivity to build section
 * items for a ListGridAdapter. Sharing shows a share layer inflated on first use, plus a grid of
 * share targets built from the checked picture and video counts. Deleting goes from a confirm
 * dialog to a background task with a progress dialog, then removes the deleted beans and regroups
 * the list. The thumbnails, adapter, sortSetting and adItems fields are shared by the load, share
 * and delete paths, and the activity field set in onCreate must exist before any of them run.
 */
package com.melbera.camera.ui.gallery;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbera.camera.R;
import com.melbera.camera.ad.AdLoader;
import com.melbera.camera.app.BaseFragment;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.sharing.ShareHelper;
import com.melbera.camera.model.Folder;
import com.melbera.camera.model.SortConfig;
import com.melbera.camera.model.ThumbnailBean;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.gallery.ad.GalleryAdManager;
import com.melbera.camera.ui.image.PicturePreviewActivity;
import com.melbera.camera.ui.share.ShareAdapter;
import com.melbera.camera.ui.share.ShareImageItem;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.NetworkUtils;
import com.melbera.camera.util.PathConverter;
import com.melbera.camera.util.ThumbnailCallback;
import com.ox.component.AppContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Page of the gallery host; the host activity reaches it through the overridden callbacks for back
 * handling, share, delete, preview and reload.
 */
public class GalleryFragment2 extends BaseFragment {

    // UI
    private View rootView;
    /**
     * Holds the grouped grid rows; it is made INVISIBLE rather than GONE when an album loads
     * empty.
     */
    private ListView listView;
    /**
     * Dimming overlay shown together with the share layer; once the share layer exists, touching
     * the shade hides both.
     */
    private View shade;
    /**
     * Stays null until the first share click inflates it from its ViewStub.
     */
    private View shareLayer;
    private GridView shareGrid;
    /**
     * Resolved lazily by ensureEmptyView; it stays null while every load has returned items.
     */
    private View emptyView;

    // Adapter
    private ListGridAdapter adapter;
    /**
     * Created on the first setShareList call and reused, with its items replaced, on later calls.
     */
    private ShareAdapter shareAdapter;

    // Data
    private ArrayList<ThumbnailBean> thumbnails;
    /**
     * Set only if the ad loader had already finished loading when loadAds ran; otherwise it stays
     * null and is passed on as null when the sections are grouped.
     */
    private List<AdItemBean> adItems;
    /**
     * Created with defaults on first grouping if nothing set it before; its sort type is passed to
     * the adapter together with the sections.
     */
    private SortConfig sortSetting;

    // Activity
    private GalleryActivity activity;

    // Dialogs
    private AlertDialog deleteDialog;
    /**
     * Built on the first deletion and reused by later ones, with its title, max and progress reset
     * each time.
     */
    private ProgressDialog progressDialog;

    // Ad
    private GalleryAdManager adLoader;

    /**
     * The listener is attached to the adapter when the adapter is first built; the callback
     * receives the page index and the tab-select requests.
     */
    public GalleryFragment2(OnSelectionChangeListener listener, GalleryCallback callback) {
        this.selectionListener = listener;
        this.galleryCallback = callback;
    }

    /**
     * Leaves the selection listener and the callback null; every use of the callback checks for
     * null, and a null listener is handed to the adapter as is.
     */
    public GalleryFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the hosting activity is not a GalleryActivity.
        this.activity = (GalleryActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        initViews(view);
        // The view-created flag must be set before loadThumbnails will start any task.
        this.viewCreated = true;
        // Forces the next loadThumbnails to run even if an adapter survives from an earlier view.
        setNeedReload(true);
        // Ads are requested before the first load, so their items can be grouped in if the loader
        // is already loaded.
        loadAds();
        if (this.galleryCallback != null) {
            this.galleryCallback.onPageChanged(0);
        }
        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns true when the back key is handled here: an open share layer is closed first,
     * otherwise the checks are cleared while in check mode, and in any other case the key is left
     * to the host.
     */
    @Override
    public boolean onBackKey(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (!isAdded() || keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (this.shareLayer != null && this.shareLayer.getVisibility() == View.VISIBLE) {
            this.shareLayer.setVisibility(View.GONE);
            this.shade.setVisibility(View.GONE);
        } else if (this.adapter == null || !this.adapter.isCheckMode()) {
            consumed = false;
        } else {
            this.activity.clearGridChecks(this.adapter);
        }
        return consumed;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * Reacts only to request code 101. A need_refresh of 1 reloads the list; 4 and 5 also reload
     * it and ask the callback to select tab 1. Any other value, or a missing extra (read as 0),
     * does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 101) {
            return;
        }
        if (data != null) {
            int needRefresh = data.getIntExtra("need_refresh", 0);
            if (needRefresh == 1) {
                // Setting the flag lets loadThumbnails run even though an adapter already exists.
                setNeedReload(true);
                loadThumbnails();
            } else if (needRefresh == 5) {
                setNeedReload(true);
                loadThumbnails();
                if (this.galleryCallback != null) {
                    this.galleryCallback.onTabSelected(1);
                }
            } else if (needRefresh == 4) {
                setNeedReload(true);
                loadThumbnails();
                if (this.galleryCallback != null) {
                    this.galleryCallback.onTabSelected(1);
                }
            }
        }
    }

    /**
     * Looks up only the list and the shade; the share layer and the empty view come later from
     * their ViewStubs.
     */
    private void initViews(View view) {
        this.rootView = view;
        this.listView = (ListView) view.findViewById(R.id.list);
        this.shade = view.findViewById(R.id.shade);
    }

    /**
     * On first use the share layer comes from its stub if the stub is still in the tree; if not,
     * the stub was already inflated, so the layout is found by its id.
     */
    private void showShareLayer() {
        if (this.shareLayer == null) {
            ViewStub viewStub = (ViewStub) this.rootView.findViewById(R.id.share_iamge_viewstub_id);
            if (viewStub == null) {
                this.shareLayer = this.rootView.findViewById(R.id.share_iamge_layout_id);
            } else {
                this.shareLayer = viewStub.inflate();
            }
            this.shareGrid = (GridView) this.shareLayer.findViewById(R.id.share_gridview);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.shareGrid.getLayoutParams();
            // The grid is sized to two thirds of the screen height minus the share title height;
            // for example, 1920 px gives 1280, and with a 48 px title the grid gets 1232 px.
            layoutParams.height = ((ImageBeanUtil.screenHeight * 2) / 3) - this.activity.getResources().getDimensionPixelSize(R.dimen.share_textview_height);
            this.shareGrid.setLayoutParams(layoutParams);

            // Reacts only to ShareImageItem cells. If the target app is installed, the checked
            // URIs and counts are shared, check mode is left and the layer is hidden; the
            // not_install toast shows both when the app is missing and when share returns false.
            this.shareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (view instanceof ShareImageItem) {
                        ShareImageItem shareImageItem = (ShareImageItem) view;
                        ShareImageItem.ItemData itemData = shareImageItem.getItemData();
                        boolean shared;
                        if (ShareHelper.isAppInstalled(GalleryFragment2.this.activity, itemData.getPackageName())) {
                            shared = ShareHelper.share(GalleryFragment2.this.activity, itemData.getPackageName(), itemData.getClassName(), GalleryFragment2.this.collectUris(), GalleryFragment2.this.activity.getCheckedPictureCount(), GalleryFragment2.this.activity.getCheckedVideoCount());
                            GalleryFragment2.this.adapter.setCheckMode(false);
                            GalleryFragment2.this.shareLayer.setVisibility(View.GONE);
                            GalleryFragment2.this.shade.setVisibility(View.GONE);
                            if (!shared) {
                                Toast.makeText(GalleryFragment2.this.activity, R.string.not_install, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(GalleryFragment2.this.activity, R.string.not_install, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Consumes every touch on the shade, so the grid below cannot be touched while the
            // share layer is open.
            this.shade.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    GalleryFragment2.this.shareLayer.setVisibility(View.GONE);
                    GalleryFragment2.this.shade.setVisibility(View.GONE);
                    return true;
                }
            });
        }
        this.shareLayer.setVisibility(View.VISIBLE);
        this.shade.setVisibility(View.VISIBLE);
    }

    /**
     * Needs shareGrid, so showShareLayer must run first, as onShareClick does. The share targets
     * are rebuilt from the counts on every call, since the checked selection may have changed.
     */
    private void setShareList(int pictureCount, int videoCount) {
        if (this.shareAdapter == null) {
            this.shareAdapter = new ShareAdapter(this.activity, ShareHelper.getShareItems(this.activity, pictureCount, videoCount));
            this.shareGrid.setAdapter(this.shareAdapter);
            return;
        }
        this.shareAdapter.setItems(ShareHelper.getShareItems(this.activity, pictureCount, videoCount));
        this.shareAdapter.notifyDataSetChanged();
    }

    /**
     * Gives one URI per checked bean, in the order the adapter returns them.
     */
    private ArrayList<Uri> collectUris() {
        ArrayList<ThumbnailBean> checkedPhotos = this.adapter.getCheckedBeans();
        int size = checkedPhotos.size();
        ArrayList<Uri> checkedUris = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            checkedUris.add(checkedPhotos.get(i).getUri());
        }
        return checkedUris;
    }

    @Override
    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    /**
     * A load starts only when the activity is set, the view exists, an album is current, and
     * either no adapter exists yet or a reload was requested. The flag is cleared before the task
     * starts, so repeated calls start no further tasks until something sets it again.
     */
    @Override
    public void loadThumbnails() {
        if (this.activity != null) {
            Folder currentAlbum = this.activity.getCurrentAlbum();
            if ((this.adapter == null || this.needReload) && this.viewCreated && currentAlbum != null) {
                setNeedReload(false);
                // Passes the album path and the media filter; the loader reads only the path,
                // args[0].
                createLoadTask().executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR, new String[]{currentAlbum.getPath(), this.activity.getMediaFilter()});
            }
        }
    }

    /**
     * Skips the adapter, reload-flag and view-created checks; it still needs an activity and a
     * current album.
     */
    @Override
    public void forceReload() {
        if (this.activity != null && this.activity.getCurrentAlbum() != null) {
            setNeedReload(false);
            createLoadTask().executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR, new String[]{this.activity.getCurrentAlbum().getPath(), this.activity.getMediaFilter()});
        }
    }

    /**
     * Builds a new task on each call: the background step loads the album's thumbnails, and the UI
     * step applies them to the list.
     */
    public AsyncTask<String, Integer, ArrayList<ThumbnailBean>> createLoadTask() {
        return new AsyncTask<String, Integer, ArrayList<ThumbnailBean>>() {
            @Override
            public ArrayList<ThumbnailBean> doInBackground(String... params) {
                return loadThumbnailsInBackground(params);
            }

            @Override
            public void onPostExecute(ArrayList<ThumbnailBean> loadedThumbnails) {
                applyThumbnails(loadedThumbnails);
            }

            public ArrayList<ThumbnailBean> loadThumbnailsInBackground(String... args) {
                return ImageBeanUtil.loadThumbnails(GalleryFragment2.this.activity, args[0]);
            }

            // For a null or empty result the empty view is shown and the list hidden, while
            // thumbnails and the adapter keep their earlier contents. Otherwise the result
            // replaces thumbnails and is regrouped with ads into rows of 3.
            public void applyThumbnails(ArrayList<ThumbnailBean> loadedThumbnails) {
                if (loadedThumbnails == null || loadedThumbnails.size() == 0) {
                    GalleryFragment2.this.ensureEmptyView().setVisibility(View.VISIBLE);
                    GalleryFragment2.this.listView.setVisibility(View.INVISIBLE);
                    return;
                }
                GalleryFragment2.this.listView.setVisibility(View.VISIBLE);
                if (GalleryFragment2.this.emptyView != null) {
                    GalleryFragment2.this.emptyView.setVisibility(View.GONE);
                }
                GalleryFragment2.this.thumbnails = loadedThumbnails;
                // accessOrder false keeps the section keys in the order the grouping inserts them,
                // so sections stay in that order and not in hash order.
                LinkedHashMap<String, Integer> sectionCounts = new LinkedHashMap<>(5, 1.0f, false);
                if (GalleryFragment2.this.sortSetting == null) {
                    GalleryFragment2.this.sortSetting = new SortConfig();
                }
                ArrayList<Object> sectionItems = GalleryFragment2.this.activity.groupByDateWithAds(loadedThumbnails, sectionCounts, GalleryFragment2.this.sortSetting, 3, GalleryFragment2.this.adItems);
                if (GalleryFragment2.this.adapter == null) {
                    // The first load builds the adapter in mode 0 and attaches the selection
                    // listener; later loads only swap in new data.
                    GalleryFragment2.this.adapter = new ListGridAdapter(sectionItems, sectionCounts, 3, GalleryFragment2.this.activity, GalleryFragment2.this.sortSetting.getSortType());
                    GalleryFragment2.this.adapter.setMode(0);
                    GalleryFragment2.this.adapter.setOnSelectionChangeListener(GalleryFragment2.this.selectionListener);
                } else {
                    GalleryFragment2.this.adapter.setData(sectionItems, sectionCounts, GalleryFragment2.this.sortSetting.getSortType());
                }
                if (GalleryFragment2.this.listView != null) {
                    // The adapter is set again after each load, including when only its data
                    // changed.
                    GalleryFragment2.this.listView.setAdapter(GalleryFragment2.this.adapter);
                }
            }
        };
    }

    /**
     * The dialog is built once and shown again on later calls. Back can cancel it, but a touch
     * outside cannot. Confirm deletes first and then dismisses.
     */
    public void showDeleteDialog() {
        if (this.deleteDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity).setTitle(R.string.tip);
            builder.setMessage(R.string.gallery_delete_dialog_message);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GalleryFragment2.this.deleteDialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GalleryFragment2.this.deleteSelected();
                    GalleryFragment2.this.deleteDialog.dismiss();
                }
            });
            this.deleteDialog = builder.create();
            this.deleteDialog.setCancelable(true);
            this.deleteDialog.setCanceledOnTouchOutside(false);
            this.deleteDialog.show();
            return;
        }
        this.deleteDialog.show();
    }

    /**
     * Does nothing when no bean is checked. size is kept from the start so the result can be
     * compared against the selection.
     */
    private void deleteSelected() {
        final ArrayList<ThumbnailBean> selected = this.adapter.getCheckedBeans();
        final int size = selected.size();
        if (size != 0) {
            new AsyncTask<Void, Integer, ArrayList<ThumbnailBean>>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (GalleryFragment2.this.progressDialog == null) {
                        GalleryFragment2.this.progressDialog = new ProgressDialog(GalleryFragment2.this.activity, ProgressDialog.THEME_HOLO_LIGHT);
                        GalleryFragment2.this.progressDialog.setCancelable(false);
                        GalleryFragment2.this.progressDialog.setCanceledOnTouchOutside(false);
                        GalleryFragment2.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        GalleryFragment2.this.progressDialog.setMax(selected.size());
                        GalleryFragment2.this.progressDialog.setTitle(R.string.doing_delete);
                        GalleryFragment2.this.progressDialog.setProgress(0);
                        GalleryFragment2.this.progressDialog.show();
                        return;
                    }
                    GalleryFragment2.this.dismissProgress();
                    GalleryFragment2.this.progressDialog.setTitle(R.string.doing_delete);
                    GalleryFragment2.this.progressDialog.setMax(selected.size());
                    GalleryFragment2.this.progressDialog.show();
                    GalleryFragment2.this.progressDialog.setProgress(0);
                }

                @Override
                public ArrayList<ThumbnailBean> doInBackground(Void... params) {
                    return deleteInBackground(params);
                }

                @Override
                public void onProgressUpdate(Integer... values) {
                    onDeleteProgress(values);
                }

                @Override
                public void onPostExecute(ArrayList<ThumbnailBean> deletedBeans) {
                    onDeleteFinished(deletedBeans);
                }

                // Each published value is added to the current progress; one 1 per finished item
                // moves the bar one step toward max.
                protected void onDeleteProgress(Integer... values) {
                    GalleryFragment2.this.progressDialog.setProgress(GalleryFragment2.this.progressDialog.getProgress() + values[0].intValue());
                    super.onProgressUpdate(values);
                }

                // Deletes by the selected beans' paths and keeps only the beans whose deletion
                // succeeded. Progress is published for every item, whether or not it succeeded, so
                // the bar counts attempts.
                protected ArrayList<ThumbnailBean> deleteInBackground(Void... params) {
                    final ArrayList deletedBeans = new ArrayList();
                    ImageBeanUtil.deleteImages(GalleryFragment2.this.activity, PathConverter.toPaths(selected), new ThumbnailCallback<ThumbnailBean>() {
                        @Override
                        public void onFinished(boolean success) {
                        }

                        @Override
                        public void onItemDone(ThumbnailBean thumbnailBean, boolean success) {
                            publishProgress(new Integer[]{1});
                            if (success) {
                                deletedBeans.add(thumbnailBean);
                            }
                        }
                    }, true);
                    return deletedBeans;
                }

                // Success is reported only when every selected bean was deleted; for example, with
                // 5 selected and 4 deleted, delete_fail is shown. The remaining thumbnails are
                // then regrouped without ads, and check mode is left.
                protected void onDeleteFinished(ArrayList<ThumbnailBean> deleted) {
                    GalleryFragment2.this.dismissProgress();
                    if (deleted.size() == size) {
                        Toast.makeText(GalleryFragment2.this.activity, R.string.delete_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GalleryFragment2.this.activity, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                    }
                    if (GalleryFragment2.this.galleryCallback != null) {
                        GalleryFragment2.this.galleryCallback.onTabSelected(1);
                    }
                    // removeAll matches beans with ThumbnailBean.equals, so deleted beans must be
                    // equal to the entries kept in thumbnails.
                    GalleryFragment2.this.thumbnails.removeAll(deleted);
                    if (GalleryFragment2.this.thumbnails.size() == 0) {
                        GalleryFragment2.this.ensureEmptyView().setVisibility(View.VISIBLE);
                    }
                    GalleryFragment2.this.adapter.clearChecked();
                    LinkedHashMap<String, Integer> sectionCounts = new LinkedHashMap<>(5, 1.0f, false);
                    if (GalleryFragment2.this.sortSetting == null) {
                        GalleryFragment2.this.sortSetting = new SortConfig();
                    }
                    ArrayList<Object> sectionItems = GalleryFragment2.this.activity.groupByDate(GalleryFragment2.this.thumbnails, sectionCounts, GalleryFragment2.this.sortSetting, 3);
                    GalleryFragment2.this.adapter.setData(sectionItems, sectionCounts, GalleryFragment2.this.sortSetting.getSortType());
                    GalleryFragment2.this.adapter.setCheckMode(false);
                    super.onPostExecute(deleted);
                }
            }.executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Uses equals on the thumbnails list; it returns -1 if the bean is not found.
     */
    public int indexOfBean(ThumbnailBean thumbnailBean) {
        return this.thumbnails.indexOf(thumbnailBean);
    }

    /**
     * Does nothing before the first non-empty load or for a null bean. The preview receives
     * entrance 2 and the bean's position in thumbnails, and its result comes back through the
     * activity with the caller's request code.
     */
    @Override
    public void openPreview(ThumbnailBean bean, int requestCode) {
        if (bean != null && this.thumbnails != null) {
            Intent intent = new Intent(this.activity, PicturePreviewActivity.class);
            intent.putExtra("entrance", 2);
            intent.putExtra("position", indexOfBean(bean));
            this.activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public ListGridAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Still subject to every condition in loadThumbnails.
     */
    @Override
    public void refreshIfAdded() {
        if (isAdded()) {
            loadThumbnails();
        }
    }

    @Override
    public boolean onViewLongClick(View view) {
        return false;
    }

    /**
     * Unlike onBackKey, hiding the share layer does not end the handling. Check mode then clears
     * the checks; otherwise, including when there is no adapter, the back is logged and the
     * activity finishes.
     */
    @Override
    public void onBackClick(View view) {
        if (this.shareLayer != null && this.shareLayer.getVisibility() == View.VISIBLE) {
            this.shareLayer.setVisibility(View.GONE);
            this.shade.setVisibility(View.GONE);
        }
        if (this.adapter != null) {
            if (this.adapter.isCheckMode()) {
                this.activity.clearGridChecks(this.adapter);
            } else {
                this.activity.logBack();
                this.activity.finish();
            }
        } else {
            this.activity.logBack();
            this.activity.finish();
        }
    }

    @Override
    public void onShareClick(View view) {
        // This order is required: showShareLayer creates shareGrid before setShareList binds to
        // it.
        showShareLayer();
        setShareList(this.activity.getCheckedPictureCount(), this.activity.getCheckedVideoCount());
    }

    @Override
    public void onDeleteClick(View view) {
        showDeleteDialog();
    }

    /**
     * Counts loaded thumbnails only, not headers or ads; thumbnails is null until the first
     * non-empty load.
     */
    @Override
    public int getItemCount() {
        return this.thumbnails.size();
    }

    /**
     * The empty view is resolved once, from its stub if the stub is still present, otherwise by
     * its layout id, and its texts and button are set then. It returns null if neither is found.
     */
    private View ensureEmptyView() {
        if (this.emptyView == null) {
            ViewStub viewStub = (ViewStub) this.rootView.findViewById(R.id.empty_gallery_viewstub_id);
            if (viewStub != null) {
                this.emptyView = viewStub.inflate();
            } else {
                this.emptyView = this.rootView.findViewById(R.id.empty_gallery_layout_id);
            }
            if (this.emptyView != null) {
                TextView textTitle = (TextView) this.emptyView.findViewById(R.id.empty_title);
                TextView textContent = (TextView) this.emptyView.findViewById(R.id.empty_content);
                View buttonGoto = this.emptyView.findViewById(R.id.empty_bt);
                textTitle.setText(R.string.gallery_empty_title);
                textContent.setText(R.string.gallery_empty_content);
                buttonGoto.setVisibility(View.VISIBLE);
            }
        }
        return this.emptyView;
    }

    /**
     * Does anything only while the shade is visible; it then hides the share layer and the shade.
     */
    public void hideShareLayer() {
        if (this.shade != null && this.shade.getVisibility() == View.VISIBLE) {
            if (this.shareLayer != null) {
                this.shareLayer.setVisibility(View.GONE);
            }
            if (this.shade != null) {
                this.shade.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any Throwable from checking or dismissing the dialog is ignored, so finishing a deletion
     * does not depend on the dialog's state.
     */
    private void dismissProgress() {
        try {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ad resources are released only when the fragment is destroyed, not when its view is.
        releaseAds();
    }

    /**
     * Without a network, an error is reported for both the gallery_flow and gallery_grid_flow
     * placements and nothing else is done. The loader is created once per fragment, and its items
     * are read only if it has already loaded.
     */
    private void loadAds() {
        if (!NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
            AdLoader.reportError("gallery_flow", "network_error");
            AdLoader.reportError("gallery_grid_flow", "network_error");
            return;
        }
        if (this.adLoader == null) {
            this.adLoader = GalleryAdManager.create(this.activity.getPageName(), "1", "1", 75);
        }
        if (this.adLoader.isLoaded()) {
            this.adItems = this.adLoader.getAdItems();
        }
    }

    /**
     * Destroys each ad item and then the loader; nulling the loader means a later loadAds would
     * create a new one.
     */
    private void releaseAds() {
        if (this.adItems != null) {
            for (AdItemBean adItemBean : this.adItems) {
                adItemBean.destory();
            }
        }
        if (this.adLoader != null) {
            this.adLoader.destroy();
            this.adLoader = null;
        }
    }
}
