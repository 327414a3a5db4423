/*
 * Shows a sticker group as a grid of square thumbnails and forwards taps and touch phases to one
 * StickerListener. setItems copies the entries into the view's own list and refreshes the adapter,
 * whose getView draws each thumbnail at the sticker_item_size dimension. A tap on any cell sends
 * that entry to onEmojiSelected. onTouchEvent reports down and up or cancel before the grid
 * handles the event itself. With no listener set, the grid still handles taps and touches but
 * reports them to nobody.
 */
package com.melbera.camera.ui.stash.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.melbera.camera.R;
import com.melbera.camera.model.EmojiBean;
import com.melbera.camera.ui.stash.container.module.StickerElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of one sticker group. A tap reports the entry; touches on the grid are reported as
 * they start and end.
 */
public class StickerView extends GridView {

    public interface StickerListener {
        void onTouchStart();

        void onTouchEnd();

        /** An entry was tapped: an element prototype or a plain sticker. */
        void onEmojiSelected(EmojiBean emoji);

        /** The add-text entry was tapped, with the text to add. */
        void onTextSelected(String text);

        /** The store entry was tapped. */
        void onStoreClick();
    }

    /**
     * The view's own copy of the entries; positions from the adapter and from the click listener
     * index into it.
     */
    private final List<EmojiBean> items = new ArrayList<>();
    private StickerListener listener;
    private final BaseAdapter adapter = new BaseAdapter() {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused only when it is an ImageView, and its bitmap is still
            // rebuilt by thumbnail() each time.
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            int side = getResources().getDimensionPixelSize(R.dimen.sticker_item_size);
            view.setLayoutParams(new AbsListView.LayoutParams(side, side));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImageBitmap(thumbnail(items.get(position), side));
            return view;
        }
    };

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // Every tapped cell goes through this one callback, whatever kind of entry it
                    // holds.
                    listener.onEmojiSelected(items.get(position));
                }
            }
        });
    }

    public void setStickerListener(StickerListener listener) {
        this.listener = listener;
    }

    public void setItems(List<EmojiBean> emojis) {
        items.clear();
        items.addAll(emojis);
        adapter.notifyDataSetChanged();
    }

    /** A picture of the entry, side pixels wide. */
    private Bitmap thumbnail(EmojiBean bean, int side) {
        if (bean.getElement() instanceof StickerElement) {
            Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            // The prototype draws into a square area 2*side wide. The translate by -side/2 moves
            // that area's middle, (side, side), to (side/2, side/2), the bitmap's middle, when the
            // element is placed in the middle of the area as TextStickerElement places it.
            StickerElement element = (StickerElement) ((StickerElement) bean.getElement())
                    .createElement(new RectF(0, 0, side * 2, side * 2));
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(-side / 2f, -side / 2f);
            element.draw(canvas, 0, false);
            return bitmap;
        }
        if (bean.getPath() != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 2 decodes at half width and half height, a quarter of the pixels.
            options.inSampleSize = 2;
            return BitmapFactory.decodeFile(bean.getPath(), options);
        }
        // Entries with neither an element nor a path are decoded from their resource id.
        return BitmapFactory.decodeResource(getResources(), bean.getResId());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                listener.onTouchStart();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                listener.onTouchEnd();
            }
        }
        // super still gets every event, so taps reach the item click listener after the touch
        // phases are reported.
        return super.onTouchEvent(ev);
    }
}
