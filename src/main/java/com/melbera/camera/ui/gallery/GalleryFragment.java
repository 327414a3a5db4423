/*
 * Shows the gallery as either a grid of albums (folder mode, 0) or a date-grouped photo list for
 * one album (photo mode, 1), and lets the user share or delete what is checked in the current
 * mode. Opening an album goes through modeListener.onModeChanged, which stores
 * selectedFolderIndex, swaps the visible views and starts a background load; that load stores the
 * images in the chosen Folder and groups them into ListGridAdapter. The fields mode, folders,
 * selectedFolderIndex and needReload are shared by loading, back handling, preview, share and
 * delete, so folders must be filled by showFolders before any photo-mode path indexes it. The
 * list, the empty view and the share panel come from ViewStubs and are inflated on first use.
 * Deletes run on DATABASE_THREAD_EXECUTOR behind one shared progress dialog and then update the
 * in-memory lists.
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
import com.melbera.camera.app.BaseFragment;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.Folder;
import com.melbera.camera.model.SortConfig;
import com.melbera.camera.model.ThumbnailBean;
import com.melbera.camera.preference.AppPrefs;
import com.melbera.camera.sharing.ShareHelper;
import com.melbera.camera.ui.image.PicturePreviewActivity;
import com.melbera.camera.ui.share.ShareAdapter;
import com.melbera.camera.ui.share.ShareImageItem;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.PathConverter;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.util.ThumbnailCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GalleryFragment extends BaseFragment{

	/**
	 * The host cast once in onCreate. It supplies albums, the media filter, title updates and
	 * check clearing, and it starts the preview activity.
	 */
	private GalleryActivity activity;

	/**
	 * Created by the first non-empty photo load and reused after that. While it is null,
	 * loadThumbnails treats the page as needing a load.
	 */
	private ListGridAdapter imageAdapter;
	/**0为文件夹模式，1为图片模式，默认显示照片*/
	private int mode = 1;
	/**
	 * Assigned only by showFolders from activity.getAlbums(). It stays null until folder mode has
	 * shown albums, and selectedFolderIndex indexes into it.
	 */
	private ArrayList<Folder> folders;

	/**
	 * Passed to groupByDate and ListGridAdapter, and it divides the screen width for folder cells,
	 * e.g. 1080 px / 3 = 360 px per cell.
	 */
	private final int columnCount = 3;

	private View rootView;
	private ProgressDialog progressDialog;
	private View listLayout;
	private ListView listView;
	private View emptyView;
	private GridView folderGridView;

	private AlertDialog deleteDialog;
	/**
	 * Created on the first grouping and shared by the load and delete paths, so both use the same
	 * sort type.
	 */
	private SortConfig sortConfig;

	/**
	 * Built on the first share click and reused after that.
	 */
	private View shareView;
	private GridView shareGridView;
	private ShareAdapter shareAdapter;

	/**
	 * Shown and hidden together with the share panel. Touching it closes both.
	 */
	private View shadeView;
	/**
	 * Holds -1 while no album is open. onModeChanged sets it to the tapped album on entering photo
	 * mode and back to -1 on leaving.
	 */
	private int selectedFolderIndex = -1;
	private FolderListAdapter folderAdapter;

	/**
	 * This constructor leaves selectionListener and galleryCallback unset. Calls on
	 * galleryCallback are guarded by null checks.
	 */
	public GalleryFragment() {
		super();
	}

	public GalleryFragment(OnSelectionChangeListener selectionListener, GalleryCallback callback) {
		super();
		this.selectionListener = selectionListener;
		this.galleryCallback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a GalleryActivity, otherwise this cast throws ClassCastException.
		activity = (GalleryActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_other_gallery, container, false);
		initViews(view);
		// loadThumbnails does nothing until this is true.
		viewCreated = true;
		// Overrides the field's default of 1, so the page always opens on the album grid. Raising
		// needReload lets the first loadThumbnails call show the albums.
		mode = 0;
		setNeedReload(true);
		if (galleryCallback != null) {
			galleryCallback.onPageChanged(1);
		}
		// Only the album grid is made visible here. The photo list stays uninflated until an album
		// is opened.
		setFolderGridVisible(true);
		return view;
	}

	private void initViews(View view) {
		rootView = view;
		folderGridView = (GridView) rootView.findViewById(R.id.folder_gridview);
		// Only these two views are looked up eagerly. The list, the empty view and the share panel
		// are inflated from stubs when first needed.
		shadeView = view.findViewById(R.id.shade);
	}

	@Override
	public boolean onViewLongClick(View v) {
		// In photo mode a long click returns to the album grid and consumes the event. In folder
		// mode it returns false, so the click is not consumed.
		boolean result = true;
		if (mode == 1) {
			modeListener.onModeChanged(0, -1);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void onBackClick(View v) {
		// 如果分享界面正在显示，先隐藏分享界面
		if (shareView != null && shareView.getVisibility() == View.VISIBLE) {
			shareView.setVisibility(View.GONE);
			shadeView.setVisibility(View.GONE);
		}
		if (mode == 0) {
			if (folderAdapter != null) {
				if (folderAdapter.isSelectionMode()) {
					activity.clearFolderChecks(folderAdapter);
				} else {
					activity.logBack();
					activity.finish();
				}
			} else {
				activity.logBack();
				activity.finish();
			}
		} else if (mode == 1) {
			if (imageAdapter != null) {
				if (imageAdapter.isCheckMode()) {
					activity.clearGridChecks(imageAdapter);
				} else {
					activity.logBack();
					activity.finish();
				}
			} else {
				activity.logBack();
				activity.finish();
			}
		}
	}

	@Override
	public void onShareClick(View v) {
		// showShareView must run first, because it inflates shareGridView, which updateShareItems
		// sets its adapter on.
		showShareView();
		updateShareItems(activity.getCheckedPictureCount(), activity.getCheckedVideoCount());
	}

	@Override
	public void onDeleteClick(View v) {
		showDeleteDialog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onBackKey(int keyCode, KeyEvent event) {
		// When the fragment is detached, returning false leaves the key unconsumed.
		if (!isAdded()) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果分享界面正在显示，点击了返回按钮，那么只需要隐藏分享界面
			if (shareView != null && shareView.getVisibility() == View.VISIBLE) {
				shareView.setVisibility(View.GONE);
				shadeView.setVisibility(View.GONE);
				return true;
			}
			// In folder mode with no selection, this falls through to false, so the key is not
			// consumed.
			if (mode == 0) {
				if (folderAdapter != null && folderAdapter.isSelectionMode()) {
					activity.clearFolderChecks(folderAdapter);
					return true;
				}
			} else if (mode == 1) {
				// In photo mode, back with nothing checked goes to the album grid rather than
				// finishing. With no adapter yet, it falls through to false.
				if (imageAdapter != null) {
					if (imageAdapter.isCheckMode()) {
						activity.clearGridChecks(imageAdapter);
						return true;
					} else {
						modeListener.onModeChanged(0, -1);
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request 101 with data is handled. need_refresh 1 reloads; 3 reloads and also
		// selects tab 0. Any other value, including the default 0 when the extra is missing, does
		// nothing.
		if (requestCode == 101 && data != null) {
			int result = data.getIntExtra("need_refresh", 0);
			if (result == 1) {

				// The reload flag is raised before loadThumbnails, which only starts a task while
				// needReload is set or no adapter exists yet.
				reloadAfterChange(true);
				loadThumbnails();
			} else if(result == 3){
				reloadAfterChange(true);
				loadThumbnails();
				if(galleryCallback != null){
					galleryCallback.onTabSelected(0);
				}
			}

		}
	}

	@Override
	public ListGridAdapter getAdapter() {
		return imageAdapter;
	}

	@Override
	public void refreshIfAdded() {

		if(isAdded()){
			loadThumbnails();
		}
	}

	public int indexOf(ThumbnailBean thumbnail){
		// Returns 0 when no album is open or its images are not loaded. ArrayList.indexOf returns
		// -1 for a bean that is not in the list.
		if(selectedFolderIndex >=0 && selectedFolderIndex < folders.size()){
			ArrayList<ThumbnailBean> images = folders.get(selectedFolderIndex).getImages();
			if(images != null){
				return images.indexOf(thumbnail);
			}
		}
		return 0;
	}

	@Override
	public void openPreview(ThumbnailBean photo, int requestCode) {

		// Opens a preview only when an album is selected and photo is non-null. The position comes
		// from indexOf, and the album is identified by its bucket id.
		if (folders != null && (selectedFolderIndex >= 0 && selectedFolderIndex < folders.size())&& photo != null) {
			Intent intent = new Intent(activity, PicturePreviewActivity.class);
			intent.putExtra("entrance", 4);
			intent.putExtra("position", indexOf(photo));
			intent.putExtra("bucket_id", folders.get(selectedFolderIndex).getBucketId());
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * 加载数据：当适配器尚未创建或需要重新加载，且界面已就绪时，
	 * 加载当前相册的图片。
	 */
	@Override
	public void loadThumbnails() {

		if (activity != null) {
			Folder bean = activity.getCurrentAlbum();
			// This is the load gate. After the first photo load, imageAdapter exists and
			// needReload is false, so calls do nothing until something calls setNeedReload(true).
			boolean valid = (imageAdapter == null || needReload) && viewCreated;
			if (valid && (bean != null)) {
				// The flag is cleared before the task starts, so repeated loadThumbnails calls don't
				// queue duplicate loads until something sets it again.
				setNeedReload(false);
				String sourceType = activity.getMediaFilter();
				// Folder mode shows the albums the gallery loaded.
				if (mode == 0) {
					// Folder mode starts no task; the albums come straight from the activity. The
					// current album must still be non-null to get this far.
					showFolders(activity.getAlbums());
					return;
				}
				// The task takes the chosen folder's path as params[0] and the source type string as
				// params[1].
				createLoadTask().executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR, folders.get(selectedFolderIndex).getPath(), sourceType);
			}
		}
	}

	@Override
	public void forceReload() {

		// Unlike loadThumbnails, this ignores needReload, viewCreated and whether an adapter exists.
		if (activity != null && activity.getCurrentAlbum() != null) {
			// Loads the activity's current album path rather than the selected folder's, and does
			// so in either mode.
			setNeedReload(false);
			String sourceType = activity.getMediaFilter();
			createLoadTask().executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR, activity.getCurrentAlbum().getPath(), sourceType);
		}
	}

	@Override
	public void setNeedReload(boolean reload) {
		this.needReload = reload;
	}

	public void reloadAfterChange(boolean reload) {
		// The argument only sets the open album's changed flag. needReload is raised in every
		// case.
		if (selectedFolderIndex != -1) {
			folders.get(selectedFolderIndex).setChanged(reload);
		}
		setNeedReload(true);
	}

	@Override
	public int getItemCount() {

		int count = 0;
		// Folder mode counts albums, or 0 before any are shown. Photo mode counts the open album's
		// loaded images, so selectedFolderIndex must be valid there.
		if (mode == 0) {
			count = folders != null ? folders.size() : 0;
		} else if (mode == 1) {
			Folder folder = folders.get(selectedFolderIndex);
			if (folder.getImages() != null) {
				count = folder.getImages().size();
			}
		}
		return count;
	}

	/** 载入指定路径下的所有图片 */
	public AsyncTask<String, Integer, ArrayList<ThumbnailBean>> createLoadTask() {

		// Each call builds a new task instance, so every load gets its own task.
		AsyncTask<String, Integer, ArrayList<ThumbnailBean>> task = new AsyncTask<String, Integer, ArrayList<ThumbnailBean>>() {

			@Override
			protected ArrayList<ThumbnailBean> doInBackground(String... params) {
				return loadThumbnails(params);
			}

			/**根据来源类型从指定的目录加载所有图片数据模型*/
			protected ArrayList<ThumbnailBean> loadThumbnails(String... params) {

				ArrayList<ThumbnailBean> data = null;
				// Switches on the filter string. An unmatched value leaves data null, and
				// showThumbnails treats that like an empty album.
				switch (params[1]) {
				case "0":

					data = ImageBeanUtil.loadPhoneImages(activity,
							params[0]);
					break;
				case "1":

					data = ImageBeanUtil.loadSdcardImages(activity,
							params[0]);
					break;
				case "2":

					data = ImageBeanUtil.loadAllImages(activity,
							params[0]);
					break;
				case "3":

					data = ImageBeanUtil.loadFollowImages(activity,
							params[0]);
					break;

				default:
					break;
				}
				return data;

			}

			@Override
			protected void onPostExecute(ArrayList<ThumbnailBean> result) {
				showThumbnails(result);
			}

			protected void showThumbnails(ArrayList<ThumbnailBean> data) {

				if (data == null || data.size() == 0) {
					getEmptyView().setVisibility(View.VISIBLE);
					listView.setVisibility(View.INVISIBLE);
					// An empty or null result re-arms the reload flag, so the next loadThumbnails tries
					// again instead of keeping the empty page.
					setNeedReload(true);
					return;
				}

				// A non-empty result shows the list and hides the empty view only if it was ever
				// inflated.
				listView.setVisibility(View.VISIBLE);
				if(emptyView != null){
					emptyView.setVisibility(View.GONE);
				}
				// Stores the images in the open album, so getItemCount, indexOf and the delete
				// path read this same list.
				folders.get(selectedFolderIndex).setImages(data);

				// Insertion-ordered, because accessOrder is false. groupByDate fills it alongside
				// the returned rows, and both are handed to the adapter together.
				LinkedHashMap<String, Integer> groups = new LinkedHashMap<String, Integer>(5, 1.0f, false);
				if (sortConfig == null) {
					sortConfig = new SortConfig();
				}
				ArrayList<Object> items = activity.groupByDate(data, groups, sortConfig, columnCount);

				// The first load builds the adapter in photo mode with the selection listener.
				// Later loads only replace its rows, groups and sort type.
				if (imageAdapter == null) {
					imageAdapter = new ListGridAdapter(items, groups, columnCount, activity, sortConfig.getSortType());
					imageAdapter.setMode(1);
					imageAdapter.setOnSelectionChangeListener(selectionListener);
				} else {
					imageAdapter.setData(items, groups,
							sortConfig.getSortType());
				}

				if (listView != null) {
					// The adapter is assigned to the list again after every load.
					listView.setAdapter(imageAdapter);
				}
			}

		};
		return task;
	}

	/**
	 * 根据指定的布尔值判断ListView是否可见;
	 */
	private void setListVisible(boolean visible) {

		if (visible) {
			// listView is cached, so the stub is looked up only once. After inflation the stub id
			// no longer resolves, which is why the layout id is the fallback.
			if(listView == null){
				ViewStub stub = (ViewStub) rootView.findViewById(R.id.photo_list_viewstub_id);
				if (stub == null) {
					// ViewStub为null时，表明该布局已被inflate，因此直接查找该布局进行显示即可
					listLayout = rootView.findViewById(R.id.photo_list_layout_id);
				} else {
					// ViewStub不为null时，说明该ViewStub还未被inflate，因此调用inflate()表示加载该布局
					listLayout = stub.inflate();
				}
				listView = (ListView) listLayout.findViewById(R.id.list);
			}

			listLayout.setVisibility(View.VISIBLE);
		} else if (listLayout != null) {
			listLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 通过查找ViewStub获取空View，并设置其中的相关信息。
	 *
	 * @return emptyView：空View
	 */
	private View getEmptyView() {
		// Built once. The texts, the visible button and the typeface are set only at creation.
		if (emptyView == null) {
			ViewStub stub = (ViewStub) rootView.findViewById(R.id.empty_gallery_viewstub_id);
			if (stub != null) {
				emptyView = stub.inflate();
			} else {
				emptyView = rootView.findViewById(R.id.empty_gallery_layout_id);
			}
			if (emptyView != null) {
				TextView textTitle = (TextView) emptyView.findViewById(R.id.empty_title);
				TextView textContent = (TextView) emptyView.findViewById(R.id.empty_content);
				View buttonGoto = emptyView.findViewById(R.id.empty_bt);
				textTitle.setText(R.string.gallery_empty_title);
				textContent.setText(R.string.gallery_empty_content);
				buttonGoto.setVisibility(View.VISIBLE);
				TextViewUtils.applyTypeface(textTitle, textContent);
			}
		}
		return emptyView;
	}

	private void showShareView() {

		// The share panel is built once, and its grid height and listeners are set here.
		if (shareView == null) {
			ViewStub stub = (ViewStub) rootView.findViewById(R.id.share_iamge_viewstub_id);
			if (stub == null) {
				shareView = rootView.findViewById(R.id.share_iamge_layout_id);
			} else {
				shareView = stub.inflate();
			}
			shareGridView = (GridView) shareView.findViewById(R.id.share_gridview);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shareGridView.getLayoutParams();
			// Height is two thirds of the screen minus the title strip, e.g. screen 1920 gives
			// 1280 minus share_textview_height.
			params.height = ImageBeanUtil.screenHeight * 2 / 3 - activity.getResources().getDimensionPixelSize(R.dimen.share_textview_height);
			shareGridView.setLayoutParams(params);
			shareGridView
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (view instanceof ShareImageItem) {
						ShareImageItem.ItemData itemData = ((ShareImageItem) view).getItemData();
						// Shares only when the target app is installed. An uninstalled app or a
						// failed share both show the not_install toast.
						if (ShareHelper.isAppInstalled(activity, itemData.getPackageName())) {
							boolean success = ShareHelper.share(activity, itemData.getPackageName(),
									itemData.getClassName(),
									getSelectedUris(),
									activity.getCheckedPictureCount(),
									activity.getCheckedVideoCount());
							// After any share attempt, check mode ends and the panel closes, even
							// when the share failed.
							imageAdapter.setCheckMode(false);
							shareView.setVisibility(View.GONE);
							shadeView.setVisibility(View.GONE);
							if (!success) {
								Toast.makeText(activity, R.string.not_install, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(activity, R.string.not_install, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			// The shade consumes every touch and closes the panel.
			shadeView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					shareView.setVisibility(View.GONE);
					shadeView.setVisibility(View.GONE);
					return true;
				}
			});
		}
		shareView.setVisibility(View.VISIBLE);
		shadeView.setVisibility(View.VISIBLE);
	}

	private void updateShareItems(int pictureCount, int videoCount) {

		// The first call creates the adapter. Later calls replace its items and notify, so the
		// targets match the current picture and video counts.
		if (shareAdapter == null) {
			shareAdapter = new ShareAdapter(activity, ShareHelper.getShareItems(activity,
					pictureCount, videoCount));
			shareGridView.setAdapter(shareAdapter);
		} else {
			shareAdapter.setItems(ShareHelper.getShareItems(activity, pictureCount,
					videoCount));

			shareAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Also handed to FolderListAdapter, which can call it with the album index to open.
	 */
	public ModeChangeListener modeListener = new ModeChangeListener() {

		@Override
		public void onModeChanged(int newMode, int newFolderIndex) {

			// 模式未改变时不做处理
			if (newMode != mode) {
				mode = newMode;
				activity.updateTitle(mode, newFolderIndex);
				// 文件夹模式
				if (mode == 0) {
					// The index is reset before loadThumbnails. The album grid refreshes only if
					// the load gate passes.
					selectedFolderIndex = -1;
					setListVisible(false);
					setFolderGridVisible(true);
					loadThumbnails();
				}
				// 图片模式
				else if (mode == 1) {

					// The index must be valid in folders, because the task's path is read from
					// folders right after this.
					selectedFolderIndex = newFolderIndex;
					setListVisible(true);
					setFolderGridVisible(false);
					String sourceType = activity.getMediaFilter();
					// The index chosen above is set before the task starts.
					createLoadTask().executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR, folders.get(selectedFolderIndex).getPath(), sourceType);
				}
			}
		}
	};

	/**
	 * Fills the folder grid with the gallery's albums.
	 */
	private void showFolders(ArrayList<Folder> albums) {
		// A null album list becomes an empty list, so later size checks and removeAll calls work.
		folders = albums != null ? albums : new ArrayList<Folder>();
		if (folderAdapter == null) {
			// Each cell is the screen width divided by columnCount, and the name strip height
			// comes from a dimension resource.
			folderAdapter = new FolderListAdapter(activity, folders,
					activity.getResources().getDisplayMetrics().widthPixels / columnCount,
					activity.getResources().getDimensionPixelSize(R.dimen.gallery_folder_name_height),
					selectionListener, modeListener);
			folderGridView.setAdapter(folderAdapter);
		} else {
			folderAdapter.setFolders(folders);
		}
	}

	/**
	 * 获取当前的模式
	 */
	public int getMode() {
		return mode;
	}

	private ArrayList<Uri> getSelectedUris() {
		ArrayList<Uri> result = null;
		// Returns null in folder mode. In photo mode it returns the checked beans' URIs in the
		// adapter's checked order.
		if (mode == 1) {
			ArrayList<ThumbnailBean> selectedGrids = imageAdapter.getCheckedBeans();
			int length = selectedGrids.size();
			result = new ArrayList<Uri>(length);
			for (int i = 0; i < length; i++) {
				result.add(selectedGrids.get(i).getUri());
			}
		}
		return result;
	}

	public void hideShareView() {
		// Acts only while the shade is visible.
		if (shadeView != null && shadeView.getVisibility() == View.VISIBLE) {
			if (shareView != null) {
				shareView.setVisibility(View.GONE);
			}
			if (shadeView != null) {
				shadeView.setVisibility(View.GONE);
			}
		}
	}

	public String getFolderName(int position) {
		// Returns null when position is past the end of the list.
		return folders.size() > position ? folders.get(position).getName() : null;
	}

	/**
	 * 根据指定的布尔值判断GridView是否可见;
	 *
	 * @param visible
	 *            : true为可见，false为不可见。
	 */
	private void setFolderGridVisible(boolean visible) {
		if (folderGridView != null) {
			if (visible) {
				folderGridView.setVisibility(View.VISIBLE);
			} else {
				folderGridView.setVisibility(View.GONE);
			}
		}
	}

	/**全选状态的控件切换*/
	public void setSelectAll(boolean isChecked) {
		// Routes to the adapter for the current mode. If that adapter does not exist yet, nothing
		// happens.
		if (mode == 0) {
			if (folderAdapter != null) {
				folderAdapter.selectAll(isChecked);
			}
		} else if (mode == 1) {
			if (imageAdapter != null) {
				imageAdapter.selectAll(isChecked);
			}
		}
	}
	/**通知activity清除当前适配器的选中状态*/
	public void updateActionBar() {
		// Despite its name, this asks the activity to clear the current adapter's checks.
		if (mode == 0) {
			if (folderAdapter != null) {
				activity.clearFolderChecks(folderAdapter);
			}
		} else if (mode == 1) {
			if (imageAdapter != null) {
				activity.clearGridChecks(imageAdapter);
			}
		}
	}
	/**删除对话框*/
	public void showDeleteDialog() {
		// The dialog is built once and reused. Its confirm button reads mode when clicked, so it
		// deletes in the mode active at that moment.
		if (deleteDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.tip);
			builder.setMessage(R.string.gallery_delete_dialog_message);
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					deleteDialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					deleteSelected(mode);
					deleteDialog.dismiss();
				}

			});

			deleteDialog = builder.create();
			// Back cancels the dialog, but a touch outside it does not.
			deleteDialog.setCancelable(true);
			deleteDialog.setCanceledOnTouchOutside(false);
			deleteDialog.show();
		} else {
			deleteDialog.show();
		}
	}
	/**删除图片主方法*/
	private void deleteSelected(int mode) {
		if (mode == 1) {
			final ArrayList<ThumbnailBean> selecteds = imageAdapter.getCheckedBeans();
			// With nothing checked, no progress dialog appears and no task starts.
			if (selecteds.size() == 0) {
				return;
			}

			Folder folder = folders.get(selectedFolderIndex);
			final ArrayList<ThumbnailBean> datas = folder.getImages();
			if (datas != null) {
				// When the album sits under the photo save location, tab 0 is selected before the
				// delete starts.
				if(folder.getPath().startsWith(AppPrefs.getPhotoSaveLocation()) && galleryCallback != null){
					galleryCallback.onTabSelected(0);
				}
				// Progress max is the checked count, and each item reports 1. For example, with 5
				// checked and 4 succeeding, the bar reaches 5 and 4 beans are removed.
				new AsyncTask<Void, Integer, ArrayList<ThumbnailBean>>() {

					@Override
					protected ArrayList<ThumbnailBean> doInBackground(Void... arg0) {
						return deleteThumbnails(arg0);
					}

					@Override
					protected void onPostExecute(ArrayList<ThumbnailBean> result) {
						finishDelete(result);
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						advanceProgress(values);
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// The progress dialog is shared with the folder delete. A reused one is
						// dismissed if showing, then given a new title and max, shown and reset to
						// 0.
						if(progressDialog == null){
							progressDialog = new ProgressDialog(activity,ProgressDialog.THEME_HOLO_LIGHT);
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDialog.setMax(selecteds.size());
							progressDialog.setTitle(R.string.doing_delete);
							progressDialog.setProgress(0);
							progressDialog.show();
						}else{
							if(progressDialog.isShowing()){
								progressDialog.dismiss();
							}
							progressDialog.setTitle(R.string.doing_delete);
							progressDialog.setMax(selecteds.size());
							progressDialog.show();
							progressDialog.setProgress(0);
						}
					}

					protected void advanceProgress(Integer... values) {
						// Adds the reported step to the current progress.
						progressDialog.setProgress(progressDialog.getProgress() + values[0]);
						super.onProgressUpdate(values);
					}

					protected ArrayList<ThumbnailBean> deleteThumbnails(Void... arg0) {
						final ArrayList<ThumbnailBean> result = new ArrayList<ThumbnailBean>();
						// Collects only the beans whose deletion succeeded. onFinished does
						// nothing.
						ImageBeanUtil.deleteImages(activity, PathConverter.toPaths(selecteds), new ThumbnailCallback<ThumbnailBean>() {

							@Override
							public void onItemDone(ThumbnailBean data,
									boolean success) {

								publishProgress(1);
								if(success){
									result.add(data);
								}
							}

							@Override
							public void onFinished(boolean success) {
							}

						}, false);
						return result;
					}

					protected void finishDelete(ArrayList<ThumbnailBean> result) {

						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Removes the deleted beans in place from the list taken from the album,
						// so the album's images reflect the delete.
						datas.removeAll(result);
						if (datas.size() == 0) {
							getEmptyView().setVisibility(View.VISIBLE);
						}
						// 由于图片已经被删掉，因此不要忘了修改热数据标志位，便于下次再次获取新数据时重新加载到内存中；
						setNeedReload(true);

						// Checks are cleared before regrouping, and check mode is turned off after
						// the new rows are set.
						imageAdapter.clearChecked();
						LinkedHashMap<String, Integer> groups = new LinkedHashMap<String, Integer>(5, 1.0f, false);
						if (sortConfig == null) {
							sortConfig = new SortConfig();
						}
						ArrayList<Object> items = activity.groupByDate(datas, groups, sortConfig, columnCount);

						imageAdapter.setData(items, groups,
								sortConfig.getSortType());
						imageAdapter.setCheckMode(false);
						super.onPostExecute(result);
					}
				}.executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR);
			}
		} else if (mode == 0) {
			final ArrayList<Folder> selecteds = folderAdapter.getSelectedFolders();
			int length = selecteds.size();
			if (length == 0) {
				return;
			}
			// The bar's max is the sum of the albums' counts, e.g. albums of 4 and 6 give 10.
			int totalCount = 0;
			boolean hasSafeFolder = false;
			Folder bean;
			for(int i = 0; i < length; i ++){
				bean = selecteds.get(i);
				if(bean.getPath().startsWith(AppPrefs.getPhotoSaveLocation())){
					hasSafeFolder = true;
				}
				totalCount += bean.getCount();
			}

			if(hasSafeFolder && galleryCallback != null){
				galleryCallback.onTabSelected(0);
			}
			// The selection is cleared and selection mode exited before the task starts.
			folderAdapter.clearSelection();
			folderAdapter.setSelectionMode(false);
			final int progressMax = totalCount;
			new AsyncTask<Void, Integer, ArrayList<Folder>>() {

				@Override
				protected ArrayList<Folder> doInBackground(Void... arg0) {
					return deleteFolders(arg0);
				}

				@Override
				protected void onPostExecute(ArrayList<Folder> result) {
					finishDelete(result);
				}
				@Override
				protected void onProgressUpdate(Integer... values) {
					advanceProgress(values);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					if(progressDialog == null){
						progressDialog = new ProgressDialog(activity,ProgressDialog.THEME_HOLO_LIGHT);
						progressDialog.setCancelable(false);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgress(0);
						progressDialog.setMax(progressMax);
						progressDialog.setTitle(R.string.doing_delete);
						progressDialog.show();
					}else{
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						progressDialog.setTitle(R.string.doing_delete);
						progressDialog.setMax(progressMax);
						progressDialog.show();
						progressDialog.setProgress(0);
					}
				}

				protected void advanceProgress(Integer... values) {
					progressDialog.setProgress(progressDialog.getProgress() + values[0]);
					super.onProgressUpdate(values);
				}

				protected ArrayList<Folder> deleteFolders(Void... arg0) {

					int length = selecteds.size();
					ArrayList<Folder> result = new ArrayList<Folder>(length);
					Folder folder;
					for (int i = 0; i < length; i ++) {
						folder = selecteds.get(i);
						// The count is read before deleting, so it can be compared with the number
						// actually deleted.
						final int photoCount = folder.getCount();
						final int deleteCount = ImageBeanUtil.deleteFolder(activity,folder, new ThumbnailCallback<ThumbnailBean>() {

							@Override
							public void onItemDone(ThumbnailBean data,
									boolean success) {
								publishProgress(1);
							}

							@Override
							public void onFinished(boolean success) {
								// Progress has already advanced by 1 per item of the folder.
							}

						});
						// 如果删除数量不少于该相册的图片数，则将该相册添加到结果列表，准备删除该相册
						if (deleteCount >= photoCount) {
							result.add(folder);
						}
						// 否则，在不删除整个相册的前提下，修改该相册的图片数量
						else {
							// 并标记该相册已变化
							folder.setCount(photoCount- deleteCount);
							folder.setChanged(true);
						}
					}
					return result;
				}

				protected void finishDelete(ArrayList<Folder> result) {
					super.onPostExecute(result);
					// Fully emptied albums are dropped from the shared folders list, and the
					// adapter is given the list again.
					folders.removeAll(result);
					if (folders.size() == 0) {
						getEmptyView().setVisibility(View.VISIBLE);
					}
					folderAdapter.setFolders(folders);
					if(progressDialog.isShowing()){
						progressDialog.dismiss();
					}
					// The success toast needs every selected album fully deleted. For example, 3
					// selected with 2 emptied shows delete_fail.
					if (result.size() == selecteds.size()) {
						Toast.makeText(activity, R.string.delete_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, R.string.delete_fail, Toast.LENGTH_SHORT).show();
					}
				}
			}.executeOnExecutor(AsyncTask.DATABASE_THREAD_EXECUTOR);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
