/*
 * Turns a gallery page's items into list rows and keeps its check-mode selection. getView makes
 * each item a header, an ad view or a GalleryRowItem whose cells bindCell fills and wires. Taps
 * and long presses on cells go to onCellClick and onCellLongClick, which either change the checked
 * list or call back into GalleryActivity. Changes to checked are followed by notifyChecked, which
 * reports counts to the page's listener, and by notifyDataSetChanged so cells redraw their check
 * marks. setData replaces the items but keeps only the checked pictures still present.
 */
package com.melbera.camera.ui.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.gallery.common.GalleryCache;
import com.melbera.camera.gallery.common.GalleryRowItem;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.model.DateHeader;
import com.melbera.camera.model.ThumbnailBean;
import com.melbera.camera.ui.entrance.view.AdItemBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The date-grouped picture grid of a gallery page. Its items come from GalleryActivity's
 * groupByDate: DateHeader (a heading row), ArrayList (a row of at most columns cells, pictures or
 * icon ads) and AdItemBean (a banner row).
 *
 * A tap on a picture adds it to the tray in the picking modes, hands it back as the result in the
 * single-pick modes and opens the preview otherwise; the type 12 cell opens the camera. A long
 * press starts check mode (share and delete), or, where the gallery locks selection, shows a
 * zoomed preview while the finger stays down. mode is the page index (0 or 1).
 */
public class ListGridAdapter extends BaseAdapter {

    /**
     * View type codes; getViewTypeCount returns 3 to match them, and the list reuses a convertView
     * only within one type.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;
    private static final int TYPE_AD = 2;

    private ArrayList<Object> items;
    private int columns;
    private GalleryActivity activity;
    /**
     * Page index, passed on to addSelectedImage.
     */
    private int mode;
    private boolean checkMode;
    /**
     * Checked pictures in the order they were checked; contains and remove match them by
     * ThumbnailBean's equals.
     */
    private ArrayList<ThumbnailBean> checked = new ArrayList<>();
    private OnSelectionChangeListener selectionListener;
    /**
     * Row showing the long-press zoom preview; set in onCellLongClick and cleared by a cell's
     * touch listener when the finger lifts.
     */
    private GalleryRowItem zoomRow;
    private int cellSize;

    public ListGridAdapter(ArrayList<Object> items, LinkedHashMap<String, Integer> groups, int columns,
            GalleryActivity activity, int sortType) {
        this.items = items;
        this.columns = columns;
        this.activity = activity;
        // Cells are square and fill the screen width: 1080 px over 4 columns gives 270 px cells,
        // any remainder dropped.
        this.cellSize = activity.getResources().getDisplayMetrics().widthPixels / columns;
    }

    public void setData(ArrayList<Object> items, LinkedHashMap<String, Integer> groups, int sortType) {
        this.items = items;
        // items is replaced first so getBeans reads the new pictures; checked pictures no longer
        // on the page drop out.
        checked.retainAll(getBeans());
        notifyDataSetChanged();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    /**
     * Leaving check mode unchecks everything.
     */
    public void setCheckMode(boolean checkMode) {
        // An unchanged value returns early, so the listener never hears of a mode change that did
        // not happen.
        if (this.checkMode == checkMode) {
            return;
        }
        this.checkMode = checkMode;
        if (!checkMode) {
            checked.clear();
        }
        if (selectionListener != null) {
            selectionListener.onSelectionModeChanged(checkMode);
        }
        notifyChecked();
        notifyDataSetChanged();
    }

    public ArrayList<ThumbnailBean> getCheckedBeans() {
        // A copy, so callers can change it without touching the adapter's selection.
        return new ArrayList<>(checked);
    }

    public void clearChecked() {
        checked.clear();
        notifyChecked();
        notifyDataSetChanged();
    }

    /**
     * Checks every picture of the page (entering check mode), or none.
     */
    public void selectAll(boolean all) {
        // selectAll(false) unchecks everything but leaves check mode on; selectAll(true) also
        // enters check mode, which notifies once before the notify below.
        checked.clear();
        if (all) {
            checked.addAll(getBeans());
            setCheckMode(true);
        }
        notifyChecked();
        notifyDataSetChanged();
    }

    /**
     * The pictures of the page in grid order (the shoot cell left out).
     */
    public ArrayList<ThumbnailBean> getBeans() {
        ArrayList<ThumbnailBean> beans = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof ArrayList) {
                for (Object cell : (ArrayList) item) {
                    // Type 12 is the shoot cell; leaving it out here keeps it out of checking,
                    // counts and the preview list.
                    if (cell instanceof ThumbnailBean && ((ThumbnailBean) cell).getType() != 12) {
                        beans.add((ThumbnailBean) cell);
                    }
                }
            }
        }
        return beans;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof DateHeader) {
            return TYPE_HEADER;
        }
        // Anything neither a header nor a row list is treated as an ad row.
        return item instanceof ArrayList ? TYPE_ROW : TYPE_AD;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows take no list-level clicks or highlighting; every tap is handled by the listeners
        // bindCell puts on each cell.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof DateHeader) {
            TextView header = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) LayoutInflater.from(activity).inflate(R.layout.gallery_date_header, parent, false);
            header.setText(((DateHeader) item).getLabel());
            return header;
        }
        if (item instanceof AdItemBean) {
            // Ad rows ignore convertView and return the ad's own view.
            return adViewOf((AdItemBean) item);
        }
        GalleryRowItem row = convertView instanceof GalleryRowItem ? (GalleryRowItem) convertView
                : new GalleryRowItem(activity, columns, cellSize);
        ArrayList cells = (ArrayList) item;
        // Cells past the end of a short row get null and turn invisible: with 4 columns and 3
        // pictures the fourth cell keeps its space but shows nothing.
        for (int i = 0; i < row.getCellCount(); i++) {
            bindCell(row, row.getCell(i), i < cells.size() ? cells.get(i) : null);
        }
        return row;
    }

    private View adViewOf(AdItemBean ad) {
        View adView = ad.getAdView();
        if (adView == null) {
            adView = new View(activity);
        }
        // A view can have only one parent, so the ad view is taken out of its old place before it
        // is returned for a new one.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        return adView;
    }

    private void bindCell(final GalleryRowItem row, final View cell, Object item) {
        ImageView image = (ImageView) cell.findViewById(R.id.gallery_cell_image);
        TextView label = (TextView) cell.findViewById(R.id.gallery_cell_label);
        ImageView check = (ImageView) cell.findViewById(R.id.gallery_cell_check);
        TextView count = (TextView) cell.findViewById(R.id.gallery_cell_count);
        ViewGroup adSlot = (ViewGroup) cell.findViewById(R.id.gallery_cell_ad);
        // Cells are reused across rows, so the old ad and all three listeners go first; otherwise
        // a cell would still act on the picture it showed before.
        adSlot.removeAllViews();
        cell.setOnClickListener(null);
        cell.setOnLongClickListener(null);
        cell.setOnTouchListener(null);
        if (!(item instanceof ThumbnailBean)) {
            image.setImageDrawable(null);
            label.setVisibility(View.GONE);
            check.setVisibility(View.GONE);
            count.setVisibility(View.GONE);
            // A null cell keeps its place with INVISIBLE; an ad cell stays visible with the ad in
            // its slot.
            cell.setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
            if (item instanceof AdItemBean) {
                adSlot.addView(adViewOf((AdItemBean) item));
            }
            return;
        }
        cell.setVisibility(View.VISIBLE);
        final ThumbnailBean bean = (ThumbnailBean) item;
        if (bean.getType() == 12) {
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(R.drawable.gallery_shoot);
        } else {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.display(activity, bean.getUri().toString(), R.drawable.default_image, image);
        }
        if (bean.getType() == 4) {
            // The duration in ms becomes m:ss: 125000 ms gives 125 s, shown as 2:05.
            long seconds = bean.getDuration() / 1000;
            label.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            label.setVisibility(View.VISIBLE);
        } else if (bean.getType() == 1) {
            label.setText(R.string.gallery_gif_label);
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.GONE);
        }
        if (checkMode && bean.getType() != 12) {
            check.setImageResource(checked.contains(bean) ? R.drawable.gallery_check_on : R.drawable.gallery_check_off);
            check.setVisibility(View.VISIBLE);
        } else {
            check.setVisibility(View.GONE);
        }
        // The badge shows how many times the picture was added to the tray.
        if (bean.getSelectedCount() > 0) {
            count.setText(String.valueOf(bean.getSelectedCount()));
            count.setVisibility(View.VISIBLE);
        } else {
            count.setVisibility(View.GONE);
        }
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCellClick(bean);
            }
        });
        // The shoot cell gets only the click, with no long press or zoom.
        if (bean.getType() == 12) {
            return;
        }
        cell.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onCellLongClick(row, cell, bean);
            }
        });
        cell.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // Returning false leaves the event to the click and long-click handling; this
                // listener only ends a zoom preview when the finger lifts or the gesture is
                // cancelled.
                if (zoomRow != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    activity.hideZoomPreview(zoomRow);
                    zoomRow = null;
                }
                return false;
            }
        });
    }

    private void onCellClick(ThumbnailBean bean) {
        if (bean.getType() == 12) {
            activity.startShoot();
            return;
        }
        if (checkMode) {
            // remove returns false when the picture was not checked, so one tap toggles it.
            if (!checked.remove(bean)) {
                checked.add(bean);
            }
            notifyChecked();
            notifyDataSetChanged();
            return;
        }
        if (activity.isCollage() || activity.isFreestyle() || activity.isTemplate() || activity.isScreenLockBg()
                || activity.isAddForFreestyle()) {
            // Each accepted add raises the badge count, so the same picture can go into the tray
            // more than once.
            if (activity.canSelect(bean.getType())) {
                activity.addSelectedImage(bean, false, mode, null);
                bean.setSelectedCount(bean.getSelectedCount() + 1);
                notifyDataSetChanged();
            }
        } else if (activity.isPickAction()) {
            // The picture goes back to the caller both as the data uri (get content, pick) and as
            // a bean under "images" (change image for collage or freestyle).
            BitmapBean picked = new BitmapBean();
            picked.uri = bean.getUri();
            picked.path = bean.getPath();
            picked.type = bean.getType();
            picked.degree = bean.getDegree();
            picked.date = bean.getDate();
            picked.duration = bean.getDuration();
            Bundle bundle = new Bundle();
            bundle.putParcelable("images", picked);
            Intent data = new Intent();
            data.setData(bean.getUri());
            data.putExtra("images", bundle);
            data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            // The cache gets every picture of the page, in grid order, before openPreview runs.
            GalleryCache.getInstance().setPreviewList(getBeans());
            activity.openPreview(bean);
        }
    }

    private boolean onCellLongClick(GalleryRowItem row, View cell, ThumbnailBean bean) {
        if (activity.isSelectionLocked()) {
            ImageView image = (ImageView) cell.findViewById(R.id.gallery_cell_image);
            Drawable drawable = image.getDrawable();
            // Only a BitmapDrawable gives a bitmap; with anything else, or with the row off its
            // list, no preview shows but the long press is still consumed.
            Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
            if (bitmap != null && row.getParent() instanceof ViewGroup) {
                // The rect spans the cell horizontally and the row vertically, in the coordinates
                // of the row's parent, which showZoomPreview receives with it.
                RectF rect = new RectF(cell.getLeft(), row.getTop(), cell.getRight(), row.getTop() + cell.getHeight());
                zoomRow = row;
                activity.showZoomPreview((ViewGroup) row.getParent(), row, bean, rect, bitmap);
            }
            return true;
        }
        // Outside check mode the long-pressed picture becomes the only checked one; inside it, a
        // long press changes nothing.
        if (!checkMode) {
            checked.clear();
            checked.add(bean);
            setCheckMode(true);
        }
        // Returning true consumes the long press, so no click follows when the finger lifts.
        return true;
    }

    /**
     * Tells the page's listener the checked count (and how many of them are videos), and whether
     * all are checked.
     */
    private void notifyChecked() {
        if (selectionListener == null) {
            return;
        }
        // Three checked with one video sends (checkMode, 1), then (false, 3), then true only if
        // the page holds exactly three pictures.
        int videos = 0;
        for (ThumbnailBean bean : checked) {
            if (bean.getType() == 4) {
                videos++;
            }
        }
        selectionListener.onSelectionModeChangedWithCount(checkMode, videos);
        selectionListener.onSelectedCountChanged(checked.isEmpty(), checked.size());
        // An empty selection never counts as all selected, even on a page with no pictures.
        selectionListener.onAllSelectedChanged(!checked.isEmpty() && checked.size() == getBeans().size());
    }
}
