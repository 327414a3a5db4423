package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ox.media.MediaItem;
import com.melbera.camera.image.collage.gesture.GestureHelper;
import com.melbera.camera.image.collage.templet.DragPoint;
import com.melbera.camera.image.collage.templet.DragPointCallback;
import com.melbera.camera.image.collage.templet.Ratio;
import com.melbera.camera.image.collage.templet.Templet;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.util.GifVideoEncoder;
import com.melbera.camera.util.ViewRectUtil;
import com.melbera.camera.widget.TextureVideoView;
import com.ox.graffiti.GraffitoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The grid collage: the chosen templet's cells, laid out in the content rect of the chosen ratio
 * with the spacing and corner rounding of the border sliders, each cell showing one picture
 * (MagazineChildRectfView with a rounded mask, CollageVideoView for a video). Cell i shows picture
 * i of the source lists. Touch: tap selects a cell (the activity shows the cell menu), a drag pans
 * its picture, two fingers zoom and turn it, a long press or a drag out of the cell starts a swap,
 * and startSwapMode swaps the selected cell with the next one tapped. A handle (DragPointView) in
 * the middle of each line between cells moves that line, resizing the cells on both sides. A long
 * collage (a templet running on below the frame of its ratio) runs on below the view's place (its
 * parent), and scrolls while a sticker is dragged near the top or bottom of that place.
 */
public class CollageRelativeLayout extends RelativeLayout implements View.OnTouchListener, GestureHelper.OnGestureListener, DragPointCallback {

    public interface OnOperationListener {
        void onOperationChanged(boolean operating);
    }

    public interface BitmapExchangeListener {
        void onBitmapExchange(int from, int to);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PRESSED = 1;
    private static final int STATE_SCALE = 2;
    private static final int STATE_SWAP = 3;
    private static final int STATE_DRAG = 4;
    private static final int STATE_SELECTED = 5;
    /**
     * Widest spacing, as a share of the content rect's shorter side, at distance progress 100.
     */
    private static final float MAX_SPACING = 0.06f;
    /**
     * Narrowest cell, as a share of the content, that moving a line leaves.
     */
    private static final float MIN_CELL = 0.1f;
    /**
     * Auto-scroll: the band at the top and bottom of the view's place, as a share of its height,
     * where a dragged sticker scrolls the collage, at a place height a second.
     */
    private static final float SCROLL_EDGE = 0.125f;
    private static final int SCROLL_FRAME_MS = 16;

    private final ActivityFrameProvider frameProvider;
    private final GestureHelper gestureHelper;
    private OnOperationListener operationListener;
    private BitmapExchangeListener exchangeListener;
    private TextureVideoView.MediaPlayerCallback mediaPlayerCallback;

    private Templet templet;
    /**
     * The templet's cells as fractions, moved by the line handles.
     */
    private RectF[] cellFractions;
    /**
     * How many frames of its ratio the templet runs: above 1 for a long collage.
     */
    private float length = 1;
    private final RectF area = new RectF();
    private DragPointView dragPointView;
    private final List<DragPoint> dragPoints = new ArrayList<>();
    private final List<Float> dragEdges = new ArrayList<>();
    private boolean resizing;
    private boolean resizeVertical;
    private float resizeEdge;
    private float dragOffsetX, dragOffsetY;
    private Ratio.RATIO ratioType = Ratio.RATIO.RATIO_1_1;
    private int distanceProgress;
    private int roundProgress;
    private ArrayList<Bitmap> sourceBitmaps = new ArrayList<>();
    private ArrayList<BitmapBean> beanList = new ArrayList<>();
    private final List<MagazineChildRectfView> cells = new ArrayList<>();

    private final RectF contentRect = new RectF();
    private int bgColor = Color.WHITE;
    private Bitmap bgBitmap;
    private pl.droidsonroids.gif.FM bgGif;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private int interactionState = STATE_IDLE;
    private MagazineChildRectfView selectedItem;
    private MagazineChildRectfView hoverItem;
    private boolean filterMode;
    private boolean touchable = true;
    private boolean layoutPending;
    /**
     * Set when the templet, ratio or pictures change, so that refresh lays the cells out again.
     */
    private boolean changed;
    private boolean playing = true;
    private boolean playAll = true;
    private Bitmap cacheBitmap;

    public CollageRelativeLayout(Context context) {
        this(context, null);
    }

    public CollageRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollageRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        // The host activity provides the drag preview and the cell menu.
        frameProvider = context instanceof ActivityFrameProvider ? (ActivityFrameProvider) context : null;
        gestureHelper = new GestureHelper(context, this);
        setOnTouchListener(this);
    }

    public void setOnOperationListener(OnOperationListener listener) {
        operationListener = listener;
    }

    public void setOnBitmapExchangeListener(BitmapExchangeListener listener) {
        exchangeListener = listener;
    }

    public void setMediaPlayerCallback(TextureVideoView.MediaPlayerCallback callback) {
        mediaPlayerCallback = callback;
    }

    public void setTemplet(Templet templet) {
        this.templet = templet;
        length = 1;
        for (int i = 0; i < templet.getSize(); i++) {
            length = Math.max(length, templet.getRect(i).bottom);
        }
        cellFractions = new RectF[templet.getSize()];
        for (int i = 0; i < cellFractions.length; i++) {
            RectF f = templet.getRect(i);
            cellFractions[i] = new RectF(f.left, f.top / length, f.right, f.bottom / length);
        }
        changed = true;
        requestLayout();
    }

    public int getTempletNumber() {
        return templet != null ? templet.getSize() : 0;
    }

    public void setType(Ratio.RATIO type) {
        ratioType = type;
        changed = true;
        requestLayout();
    }

    /**
     * A long collage longer than the view's place (its parent) makes the view as tall as the
     * collage, which runs on below the place; auto-scroll moves the view up.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float ratio = Ratio.ratios[ratioType.ordinal()];
        int place = MeasureSpec.getSize(heightMeasureSpec);
        int height = (int) (Math.min(MeasureSpec.getSize(widthMeasureSpec), place * ratio) / ratio * length);
        if (height > place) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSourceBitmaps(Collection<Bitmap> bitmaps) {
        sourceBitmaps = new ArrayList<>(bitmaps);
        changed = true;
    }

    public void setSourceBitmapBeans(ArrayList<BitmapBean> beans) {
        beanList = new ArrayList<>(beans);
        changed = true;
    }

    /**
     * progress 0..100 of the widest spacing; takes effect at once when laid out.
     */
    public void setDistanceProgress(int progress) {
        distanceProgress = progress;
        if (!cells.isEmpty()) {
            applyLayout();
        }
    }

    /**
     * progress 0..100 of the widest rounding (a cell's corners meet in a half circle).
     */
    public void setRoundProgress(int progress) {
        roundProgress = progress;
        if (!cells.isEmpty()) {
            applyLayout();
        }
    }

    public void setBgColor(int color) {
        if (bgGif != null) {
            bgGif.FM();
            bgGif = null;
        }
        bgColor = color;
        bgBitmap = null;
        cacheBitmap = null;
        invalidate();
    }

    /**
     * With needGif and a GIF bean, the background plays the GIF (bitmap shows until its first
     * frame comes); otherwise it is the still bitmap.
     */
    public void setBgBitmap(Bitmap bitmap, BitmapBean bean, boolean needGif) {
        if (bgGif != null) {
            bgGif.FM();
            bgGif = null;
        }
        bgBitmap = bitmap;
        if (needGif && bean != null && bean.type == 1) {
            try {
                bgGif = new pl.droidsonroids.gif.FM(bean.path);
                bgGif.SR(0);
                bgGif.SR(new pl.droidsonroids.gif.FM.kE() {
                    @Override
                    public void SR(Bitmap frame) {
                        bgBitmap = frame;
                        invalidate();
                    }
                });
                if (playing) {
                    bgGif.start();
                }
            } catch (IOException e) {
                bgGif = null;
            }
        }
        cacheBitmap = null;
        invalidate();
    }

    public boolean hasColorBackground() {
        return bgBitmap == null;
    }

    public void setTouchAble(boolean touchable) {
        this.touchable = touchable;
    }

    public void setFilterMode(boolean enable) {
        filterMode = enable;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutPending || (changed && !cells.isEmpty())) {
            applyLayout();
        }
    }

    /**
     * Lays the cells out again from the templet, ratio, spacing, rounding and source lists. Waits
     * for the first layout when the view has no size yet.
     */
    public void applyLayout() {
        if (getWidth() == 0 || getHeight() == 0 || templet == null) {
            layoutPending = true;
            return;
        }
        layoutPending = false;
        changed = false;
        resetTouchState();
        pauseCells();
        removeAllViews();
        cells.clear();
        cacheBitmap = null;

        float ratio = Ratio.ratios[ratioType.ordinal()];
        float width = getWidth();
        float height = ((View) getParent()).getHeight();
        // The frame of the ratio fits the view's place; a long collage runs on below the frame,
        // from the top of the place when it is longer than the place.
        float frameWidth = Math.min(width, height * ratio);
        float contentHeight = frameWidth / ratio * length;
        float top = Math.max(0, (height - contentHeight) / 2);
        contentRect.set((width - frameWidth) / 2, top, (width + frameWidth) / 2, top + contentHeight);
        // Spacing s: the cells are laid in the content rect shrunk by s/2, then each shrinks by
        // s/2, so every gap, at the edge or between cells, is s wide.
        float spacing = Math.min(contentRect.width(), contentRect.height()) * MAX_SPACING * distanceProgress / 100f;
        area.set(contentRect);
        area.inset(spacing / 2, spacing / 2);

        for (int i = 0; i < cellFractions.length; i++) {
            if (sourceBitmaps.isEmpty()) {
                break;
            }
            RectF f = cellFractions[i];
            RectF cellRect = new RectF(area.left + f.left * area.width(), area.top + f.top * area.height(),
                    area.left + f.right * area.width(), area.top + f.bottom * area.height());
            cellRect.inset(spacing / 2, spacing / 2);
            LayoutParams params = new LayoutParams((int) (cellRect.width() + 0.5f), (int) (cellRect.height() + 0.5f));
            params.leftMargin = (int) (cellRect.left + 0.5f);
            params.topMargin = (int) (cellRect.top + 0.5f);

            // With fewer pictures than cells the pictures repeat.
            Bitmap bitmap = sourceBitmaps.get(i % sourceBitmaps.size());
            BitmapBean bean = beanList.isEmpty() ? null : beanList.get(i % beanList.size());
            MagazineChildRectfView cell;
            if (bean != null && bean.type == 4) {
                CollageVideoView videoView = new CollageVideoView(getContext(), cellRect, cellRect, contentRect);
                videoView.setVideoPath(bean.path);
                videoView.setPlayerCallback(mediaPlayerCallback, i);
                videoView.setSourceBitmap(bitmap);
                cell = videoView;
            } else {
                cell = new MagazineChildRectfView(getContext(), cellRect, contentRect);
                cell.setSourceAndRegion(bitmap, createMask(params.width, params.height));
                cell.setCallback(mediaPlayerCallback, i);
            }
            cell.setTag(new BorderView(getContext(), cellRect));
            cell.setBitmapBean(bean);
            addView(cell, params);
            cells.add(cell);
        }
        if (dragPointView == null) {
            dragPointView = new DragPointView(getContext());
        }
        addView(dragPointView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dragPointView.setDragPointList(computeDragPoints());
        if (playing) {
            startVideos(playAll);
        }
        scrollContent(0);
        invalidate();
    }

    private static boolean near(float a, float b) {
        return Math.abs(a - b) < 0.001f;
    }

    /**
     * One handle per inner line: in the middle of the span of the cells that touch the line.
     */
    private List<DragPoint> computeDragPoints() {
        dragPoints.clear();
        dragEdges.clear();
        for (int pass = 0; pass < 2; pass++) {
            boolean vertical = pass == 0;
            for (RectF f : cellFractions) {
                float edge = vertical ? f.right : f.bottom;
                if (edge > 0.999f || findLine(vertical, edge) >= 0) {
                    continue;
                }
                float from = 1, to = 0;
                for (RectF g : cellFractions) {
                    if (near(vertical ? g.right : g.bottom, edge) || near(vertical ? g.left : g.top, edge)) {
                        from = Math.min(from, vertical ? g.top : g.left);
                        to = Math.max(to, vertical ? g.bottom : g.right);
                    }
                }
                float mid = (from + to) / 2;
                float x = area.left + (vertical ? edge : mid) * area.width();
                float y = area.top + (vertical ? mid : edge) * area.height();
                dragPoints.add(new DragPoint(x, y, vertical ? DragPoint.Orientation.vertical : DragPoint.Orientation.horizontal));
                dragEdges.add(edge);
            }
        }
        return dragPoints;
    }

    private int findLine(boolean vertical, float edge) {
        for (int i = 0; i < dragEdges.size(); i++) {
            if ((dragPoints.get(i).orientation == DragPoint.Orientation.vertical) == vertical && near(dragEdges.get(i), edge)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDragOffset(float dx, float dy) {
        dragOffsetX = dx;
        dragOffsetY = dy;
    }

    /**
     * Moves the line at edge to the finger (plus the offset it was picked at), unless a cell
     * would get narrower than MIN_CELL.
     */
    private void moveLine(float x, float y) {
        float target = resizeVertical ? (x + dragOffsetX - area.left) / area.width() : (y + dragOffsetY - area.top) / area.height();
        float delta = target - resizeEdge;
        for (RectF f : cellFractions) {
            float low = resizeVertical ? f.left : f.top;
            float high = resizeVertical ? f.right : f.bottom;
            if ((near(high, resizeEdge) && high + delta - low < MIN_CELL) || (near(low, resizeEdge) && high - low - delta < MIN_CELL)) {
                return;
            }
        }
        for (RectF f : cellFractions) {
            if (resizeVertical) {
                if (near(f.right, resizeEdge)) f.right += delta;
                if (near(f.left, resizeEdge)) f.left += delta;
            } else {
                if (near(f.bottom, resizeEdge)) f.bottom += delta;
                if (near(f.top, resizeEdge)) f.top += delta;
            }
        }
        resizeEdge += delta;
        applyLayout();
    }

    /**
     * A white cell-sized mask with corners rounded by the round progress.
     */
    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        float radius = Math.min(width, height) / 2f * roundProgress / 100f;
        new Canvas(mask).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return mask;
    }

    /**
     * Clears the selection, and lays the cells out again after a change of templet, ratio or
     * pictures.
     */
    public void refresh() {
        resetTouchState();
        if (changed) {
            applyLayout();
        }
    }

    public void clearSelection() {
        resetTouchState();
    }

    public boolean hasSelectedItem() {
        return interactionState == STATE_DRAG && selectedItem != null;
    }

    private void resetTouchState() {
        for (MagazineChildRectfView cell : cells) {
            cell.setIsTouch(false);
            cell.setIsInChange(false);
        }
        interactionState = STATE_IDLE;
        selectedItem = null;
        hoverItem = null;
    }

    public void startSwapMode() {
        if (selectedItem != null) {
            selectedItem.setIsTouch(true);
            interactionState = STATE_SELECTED;
        }
    }

    public void refreshFilterState() {
        for (MagazineChildRectfView cell : cells) {
            cell.setIsInChange(false);
            cell.invalidate();
        }
    }

    public RectF getAllChildRect() {
        return new RectF(contentRect);
    }

    public RectF getViewRect() {
        return ViewRectUtil.getRectOnScreen(this);
    }

    public RectF getContentRectOfScreen() {
        RectF rect = new RectF(contentRect);
        RectF view = getViewRect();
        rect.offset(view.left, view.top);
        return rect;
    }

    // ---- pictures ----

    public Bitmap getCurrentSourceBitmap() {
        return hasSelectedItem() ? selectedItem.loadBitmap(0) : null;
    }

    /**
     * Shows a filtered picture in the selected cell (a preview; replaceBitmap keeps it).
     */
    public void setFilterBitmap(Bitmap bitmap) {
        if (hasSelectedItem() && bitmap != null) {
            selectedItem.setFilterBitmap(bitmap);
        }
    }

    /**
     * Puts filtered pictures in the cells whose picture is a key of the map.
     */
    public void setFilterBitmaps(Map<BitmapBean, Bitmap> map) {
        if (map == null) {
            return;
        }
        for (int i = 0; i < beanList.size() && i < sourceBitmaps.size(); i++) {
            Bitmap bitmap = map.get(beanList.get(i));
            if (bitmap != null) {
                sourceBitmaps.set(i, bitmap);
            }
        }
        for (int i = 0; i < cells.size(); i++) {
            BitmapBean bean = cells.get(i).getBitmapBean();
            if (bean != null && map.get(bean) != null) {
                cells.get(i).setFilterBitmap(map.get(bean));
            }
        }
        cacheBitmap = null;
    }

    /**
     * Keeps the filtered picture of the selected cell; returns the index of its source, or -1.
     */
    public int replaceBitmap(Bitmap source, Bitmap filtered) {
        int index = sourceBitmaps.indexOf(source);
        filterMode = false;
        if (index >= 0 && filtered != null) {
            sourceBitmaps.set(index, filtered);
            if (index < cells.size()) {
                cells.get(index).setFilterBitmap(filtered);
            }
        }
        return index;
    }

    /**
     * Puts a new picture in the selected cell; returns the picture it held.
     */
    public BitmapBean placeBean(Bitmap bitmap, BitmapBean bean) {
        if (!hasSelectedItem() || bitmap == null) {
            return null;
        }
        int index = cells.indexOf(selectedItem);
        BitmapBean old = selectedItem.getBitmapBean();
        setPicture(index, bitmap, bean);
        if (frameProvider != null) {
            frameProvider.onItemUnselected();
        }
        resetTouchState();
        return old;
    }

    /**
     * Puts a new picture in the cell holding oldBean (the same object).
     */
    public void replaceBitmapOfBean(Bitmap bitmap, BitmapBean oldBean, BitmapBean newBean) {
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).getBitmapBean() == oldBean) {
                setPicture(i, bitmap, newBean);
                break;
            }
        }
    }

    private void setPicture(int index, Bitmap bitmap, BitmapBean bean) {
        if (index < sourceBitmaps.size()) {
            sourceBitmaps.set(index, bitmap);
        }
        if (index < beanList.size()) {
            beanList.set(index, bean);
        }
        boolean video = cells.get(index) instanceof CollageVideoView;
        if (video || (bean != null && bean.type == 4)) {
            applyLayout();
            return;
        }
        MagazineChildRectfView cell = cells.get(index);
        cell.setSourceBitmap(bitmap);
        cell.setBitmapBean(bean);
        if (playing && bean != null && bean.type == 1) {
            cell.startPlayback();
        }
        cacheBitmap = null;
    }

    public BitmapBean rotateSelected(int degrees) {
        if (selectedItem == null) {
            return null;
        }
        selectedItem.rotate(degrees);
        return selectedItem.getBitmapBean();
    }

    public void rotateBean(BitmapBean bean, int degrees) {
        for (MagazineChildRectfView cell : cells) {
            if (cell.getBitmapBean() == bean) {
                cell.rotate(degrees);
            }
        }
    }

    /**
     * horizontal true mirrors left to right, false flips upside down.
     */
    public BitmapBean flipSelected(boolean horizontal) {
        if (selectedItem == null) {
            return null;
        }
        selectedItem.flip(horizontal);
        return selectedItem.getBitmapBean();
    }

    public void flipBean(BitmapBean bean, boolean horizontal) {
        for (MagazineChildRectfView cell : cells) {
            if (cell.getBitmapBean() == bean) {
                cell.flip(horizontal);
            }
        }
    }

    public void release() {
        stopVideos();
        removeAllViews();
        cells.clear();
        sourceBitmaps.clear();
        beanList.clear();
        cacheBitmap = null;
        selectedItem = null;
        hoverItem = null;
    }

    // ---- playback (GIF and video cells) ----

    public boolean hasGifContent() {
        for (MagazineChildRectfView cell : cells) {
            BitmapBean bean = cell.getBitmapBean();
            if (bean != null && (bean.type == 1 || bean.type == 4)) {
                return true;
            }
        }
        return bgGif != null;
    }

    /**
     * playAll: every GIF or video cell plays; otherwise the first one plays and the rest wait
     * (the host starts the next when one ends), and in the output each GIF cell starts when the
     * ones before it have ended.
     */
    public void startVideos(boolean playAll) {
        playing = true;
        this.playAll = playAll;
        boolean first = true;
        int startTime = 0;
        for (MagazineChildRectfView cell : cells) {
            BitmapBean bean = cell.getBitmapBean();
            if (bean != null && (bean.type == 1 || bean.type == 4)) {
                cell.setStartOffset(playAll ? 0 : startTime);
                startTime += lengthOf(cell);
                if (cell instanceof CollageVideoView) {
                    ((CollageVideoView) cell).rewind();
                }
                if (playAll || first) {
                    cell.startPlayback();
                } else {
                    cell.pausePlayback();
                }
                first = false;
            }
        }
        if (bgGif != null) {
            bgGif.start();
        }
    }

    private static int lengthOf(MagazineChildRectfView cell) {
        return cell.hasGifPlayer() ? cell.getGifDuration() : (int) cell.getBitmapBean().duration;
    }

    public void stopVideos() {
        playing = false;
        pauseCells();
        if (bgGif != null) {
            bgGif.stop();
        }
    }

    private void pauseCells() {
        for (MagazineChildRectfView cell : cells) {
            BitmapBean bean = cell.getBitmapBean();
            if (bean != null && (bean.type == 1 || bean.type == 4)) {
                cell.pausePlayback();
            }
        }
    }

    /**
     * The longest piece has ended while all play at once: all start again together.
     */
    public void startCurrentPiece() {
        startVideos(playAll);
    }

    /**
     * Until stopAutoScroll, each frame scrolls a long collage towards the top or bottom of the
     * view's place that the dragged sticker (the selected element of a layer over the collage) is
     * near.
     */
    public void startAutoScroll() {
        removeCallbacks(autoScroll);
        post(autoScroll);
    }

    public void stopAutoScroll() {
        removeCallbacks(autoScroll);
    }

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            RectF place = ViewRectUtil.getRectOnScreen((View) getParent());
            float edge = place.height() * SCROLL_EDGE;
            float step = place.height() * SCROLL_FRAME_MS / 1000f;
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                ContainerElement element = child instanceof ContainerView && child.getVisibility() == VISIBLE
                        ? ((ContainerView) child).getSelectedElement() : null;
                RectF bound = element != null ? ((ContainerView) child).getBoundRect() : null;
                if (bound != null) {
                    float y = bound.top + element.getBound().centerY();
                    if (y > place.bottom - edge) {
                        scrollContent(step);
                    } else if (y < place.top + edge) {
                        scrollContent(-step);
                    }
                    break;
                }
            }
            postDelayed(this, SCROLL_FRAME_MS);
        }
    };

    /**
     * Scrolls a long collage up by dy pixels (down for a negative dy) within its length, and
     * keeps the layers over it (stickers, doodles) on its content.
     */
    private void scrollContent(float dy) {
        float max = Math.max(0, contentRect.bottom - ((View) getParent()).getHeight());
        float scroll = Math.max(0, Math.min(max, dy - getTranslationY()));
        if (scroll == -getTranslationY()) {
            return;
        }
        setTranslationY(-scroll);
        if (getVisibility() != VISIBLE) {
            return;
        }
        RectF content = getContentRectOfScreen();
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ContainerView && child.getVisibility() == VISIBLE) {
                ((ContainerView) child).setBoundRect(content);
            } else if (child instanceof GraffitoView) {
                ((GraffitoView) child).setBoundRect(content);
            }
        }
    }

    /**
     * The longest GIF cell, doubled until it lasts at least a second; 0 without GIF cells.
     */
    public int getGifDuration() {
        int duration = 0;
        for (MagazineChildRectfView cell : cells) {
            if (cell.hasGifPlayer() && cell.getGifDuration() > duration) {
                duration = cell.getGifDuration();
            }
        }
        if (bgGif != null && bgGif.getDuration() > duration) {
            duration = bgGif.getDuration();
        }
        if (duration > 0) {
            while (duration < 1000) {
                duration *= 2;
            }
        }
        return duration;
    }

    /**
     * Frames per second of a GIF background; 0 without one.
     */
    public float getGifBgFrame() {
        return bgGif != null && bgGif.getDuration() > 0 ? bgGif.pP() * 1000f / bgGif.getDuration() : 0;
    }

    /**
     * True when the grid changes with time beyond its video clips (GIF cells, a GIF background),
     * so that a video of it must be rendered frame by frame rather than composed over a still.
     */
    public boolean hasGifAnimation() {
        for (MagazineChildRectfView cell : cells) {
            if (cell.hasGifPlayer()) {
                return true;
            }
        }
        return bgGif != null;
    }

    /**
     * Holds every cell where it is while the collage is composed; startVideos plays again.
     */
    public void freezeLayout() {
        stopVideos();
    }

    /**
     * The video cells as clips of the output: where each shows (origin and clipRect in output
     * pixels, scale from video pixels), and when it starts (all at 0 when they play at once, else
     * after the GIF and video cells before it).
     */
    public ArrayList<MediaItem> getMediaItems() {
        ArrayList<MediaItem> items = new ArrayList<>();
        float scale = getOutputSize().width() / contentRect.width();
        int startTime = 0;
        for (MagazineChildRectfView cell : cells) {
            BitmapBean bean = cell.getBitmapBean();
            if (bean == null || (bean.type != 1 && bean.type != 4)) {
                continue;
            }
            int start = startTime;
            startTime += lengthOf(cell);
            if (!(cell instanceof CollageVideoView)) {
                continue;
            }
            CollageVideoView video = (CollageVideoView) cell;
            MediaItem item = new MediaItem();
            item.videoPath = bean.path;
            item.videoDuration = (int) bean.duration;
            item.videoWidth = bean.width;
            item.videoHeight = bean.height;
            item.videoOffset = bean.offset;
            item.playPosition = video.getPlayPosition();
            item.startTime = playAll ? 0 : start;
            RectF cellRect = cell.getDefaultRect();
            RectF drawn = video.getDrawRect(video.getDrawMatrix());
            RectF shown = new RectF(0, 0, cellRect.width(), cellRect.height());
            if (!shown.intersect(drawn) || bean.width <= 0) {
                continue;
            }
            item.scale = drawn.width() * scale / bean.width;
            item.origin = new Point(Math.round((cellRect.left - contentRect.left + shown.left) * scale),
                    Math.round((cellRect.top - contentRect.top + shown.top) * scale));
            item.clipRect = new Rect(Math.round((shown.left - drawn.left) * scale), Math.round((shown.top - drawn.top) * scale),
                    Math.round((shown.right - drawn.left) * scale), Math.round((shown.bottom - drawn.top) * scale));
            items.add(item);
        }
        return items;
    }

    /**
     * The collage at output size; without media, the video cells are left to the composer.
     */
    public Bitmap getCollageBitmap(boolean withMedia) {
        return render(0, withMedia).copy(Bitmap.Config.ARGB_8888, true);
    }

    // ---- output ----

    /**
     * Output size: for pictures, a quarter of the pixel budget in the ratio (shrunk to the free
     * memory); with GIF or video cells, the encoder's size for the content rect.
     */
    public Rect getOutputSize() {
        float ratio = Ratio.ratios[ratioType.ordinal()] / length;
        int width;
        int height;
        if (!hasGifContent()) {
            width = (int) Math.sqrt(ImageBeanUtil.getMaxPixels() / 4.0f * ratio);
            height = (int) (width / ratio + 0.5f);
            float factor = ImageBeanUtil.computeScaleFactor(width, height, 1.0f);
            if (factor != 1.0f) {
                width = (int) (width / factor);
                height = (int) (height / factor);
            }
        } else {
            int[] size = GifVideoEncoder.computeOutputSize((int) contentRect.width(), (int) contentRect.height());
            width = size[0];
            height = size[1];
        }
        return new Rect(0, 0, width, height);
    }

    public Bitmap getCollageBitmap() {
        return getBitmap(0);
    }

    public Bitmap getCollageColorBg() {
        Rect size = getOutputSize();
        Bitmap bitmap = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(bgColor);
        return bitmap;
    }

    /**
     * The collage at output size, GIF cells at time ms. Time 0 gives a new bitmap; other times
     * reuse one buffer that the next call overwrites.
     */
    public Bitmap getBitmap(long time) {
        Bitmap bitmap = render(time, true);
        return time == 0 ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : bitmap;
    }

    private Bitmap render(long time, boolean withMedia) {
        Rect size = getOutputSize();
        if (cacheBitmap == null || cacheBitmap.getWidth() != size.width() || cacheBitmap.getHeight() != size.height()) {
            cacheBitmap = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
        }
        Bitmap bitmap = cacheBitmap;
        bitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(size.width() / contentRect.width(), size.height() / contentRect.height());
        canvas.translate(-contentRect.left, -contentRect.top);
        if (bgGif != null) {
            canvas.drawBitmap(bgGif.FM((int) (time % Math.max(1, bgGif.getDuration()))), null, contentRect, bgPaint);
        } else {
            drawBackground(canvas);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        for (MagazineChildRectfView cell : cells) {
            RectF cellRect = cell.getDefaultRect();
            Bitmap picture = cell.loadBitmap(time);
            if (picture == null || (!withMedia && cell instanceof CollageVideoView)) {
                continue;
            }
            int saved = canvas.saveLayer(cellRect, null);
            if (cell instanceof CollageVideoView) {
                canvas.clipRect(cellRect);
                canvas.translate(cellRect.left, cellRect.top);
                canvas.drawBitmap(picture, cell.getDrawMatrix(), paint);
            } else {
                // The rounded mask first, then the picture only where the mask is.
                canvas.drawBitmap(cell.getSrcRegionBitmap(), null, cellRect, paint);
                canvas.translate(cellRect.left, cellRect.top);
                canvas.drawBitmap(picture, cell.getDrawMatrix(), imagePaint);
            }
            canvas.restoreToCount(saved);
        }
        return bitmap;
    }

    private void drawBackground(Canvas canvas) {
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            canvas.drawBitmap(bgBitmap, null, contentRect, bgPaint);
        } else {
            bgPaint.setColor(bgColor);
            canvas.drawRect(contentRect, bgPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cells.isEmpty()) {
            drawBackground(canvas);
        }
    }

    // ---- touch ----

    private MagazineChildRectfView cellAt(float x, float y) {
        for (int i = cells.size() - 1; i >= 0; i--) {
            if (cells.get(i).getDefaultRect().contains(x, y)) {
                return cells.get(i);
            }
        }
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!touchable) {
            return false;
        }
        if (filterMode) {
            return true;
        }
        if (resizing || (event.getActionMasked() == MotionEvent.ACTION_DOWN && interactionState != STATE_SELECTED
                && dragPointView != null && !dragPoints.isEmpty())) {
            if (handleResize(event)) {
                return true;
            }
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (interactionState == STATE_SELECTED) {
                    // Swap mode: the cell tapped next is the one to swap with.
                    MagazineChildRectfView target = cellAt(event.getX(), event.getY());
                    if (target != null && target != selectedItem) {
                        target.setIsTouch(true);
                        hoverItem = target;
                    }
                    break;
                }
                if (interactionState == STATE_DRAG) {
                    // A touch on the collage closes the cell menu of the selected cell.
                    if (frameProvider != null) {
                        frameProvider.onItemUnselected();
                    }
                    resetTouchState();
                }
                selectedItem = cellAt(event.getX(), event.getY());
                interactionState = selectedItem != null ? STATE_PRESSED : STATE_IDLE;
                if (operationListener != null) {
                    operationListener.onOperationChanged(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (interactionState != STATE_SWAP && interactionState != STATE_SELECTED && event.getPointerCount() == 2) {
                    MagazineChildRectfView cell = cellAt((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    if (cell != null) {
                        selectedItem = cell;
                        cell.setIsTouch(true);
                        interactionState = STATE_SCALE;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (operationListener != null) {
                    operationListener.onOperationChanged(false);
                }
                break;
        }
        gestureHelper.onTouchEvent(event);
        return true;
    }

    /**
     * A touch on a line handle moves that line until the finger lifts.
     */
    private boolean handleResize(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int picked = dragPointView.pickDragPoint(new Point((int) event.getX(), (int) event.getY()), this);
                if (picked < 0) {
                    return false;
                }
                if (interactionState == STATE_DRAG && frameProvider != null) {
                    frameProvider.onItemUnselected();
                }
                resetTouchState();
                resizing = true;
                resizeVertical = dragPoints.get(picked).orientation == DragPoint.Orientation.vertical;
                resizeEdge = dragEdges.get(picked);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveLine(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resizing = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        if (interactionState == STATE_SCALE || interactionState == STATE_SELECTED) {
            return true;
        }
        MagazineChildRectfView cell = cellAt(x, y);
        for (MagazineChildRectfView c : cells) {
            c.setIsTouch(c == cell);
        }
        if (cell != null) {
            selectedItem = cell;
            interactionState = STATE_DRAG;
            if (frameProvider != null) {
                frameProvider.onItemSelected(cell);
            }
        } else {
            interactionState = STATE_IDLE;
            selectedItem = null;
            if (frameProvider != null) {
                frameProvider.onItemUnselected();
            }
        }
        return true;
    }

    @Override
    public boolean onDown(float x, float y) {
        return true;
    }

    @Override
    public boolean onShowPress(float x, float y) {
        return false;
    }

    @Override
    public boolean onDrag(float x, float y, float dx, float dy, float rawX, float rawY) {
        if (selectedItem == null) {
            return true;
        }
        if (interactionState == STATE_PRESSED) {
            if (selectedItem.getDefaultRect().contains(x, y)) {
                selectedItem.onMove(x, y, dx, dy, 0, 0);
            } else {
                // Leaving its cell turns the pan into a swap drag.
                selectedItem.setIsInChange(true);
                interactionState = STATE_SWAP;
                if (frameProvider != null) {
                    frameProvider.startDragFrom(selectedItem, null, x, y, 0, 0);
                }
            }
        } else if (interactionState == STATE_SWAP) {
            if (frameProvider != null) {
                frameProvider.updateDrag(x, y);
            }
            MagazineChildRectfView target = cellAt(x, y);
            hoverItem = target != selectedItem ? target : null;
            for (MagazineChildRectfView cell : cells) {
                cell.setIsTouch(cell == hoverItem);
            }
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return true;
    }

    @Override
    public boolean onScale(float x, float y, float factor) {
        if (interactionState == STATE_SCALE && selectedItem != null) {
            RectF rect = selectedItem.getDefaultRect();
            selectedItem.onScale(x - rect.left, y - rect.top, factor);
        }
        return true;
    }

    @Override
    public void onScaleEnd() {
    }

    @Override
    public boolean onScaleBegin() {
        return true;
    }

    @Override
    public boolean onRotate(float degrees) {
        if (interactionState == STATE_SCALE && selectedItem != null) {
            selectedItem.onRotateBy(degrees);
        }
        return true;
    }

    @Override
    public void onRotateEnd() {
    }

    @Override
    public void onPointerUp(float x, float y) {
    }

    @Override
    public void onLongPress(float x, float y) {
        if (interactionState == STATE_SCALE || interactionState == STATE_SELECTED) {
            return;
        }
        MagazineChildRectfView cell = cellAt(x, y);
        if (cell != null) {
            selectedItem = cell;
            cell.setIsInChange(true);
            cell.setIsTouch(true);
            interactionState = STATE_SWAP;
            if (frameProvider != null) {
                frameProvider.startDrag(cell, null, x, y);
            }
        }
    }

    @Override
    public void onUp(float x, float y) {
        if (interactionState == STATE_DRAG) {
            return;
        }
        if ((interactionState == STATE_SWAP || interactionState == STATE_SELECTED)
                && selectedItem != null && hoverItem != null && hoverItem != selectedItem) {
            swapCells(cells.indexOf(selectedItem), cells.indexOf(hoverItem));
            if (frameProvider != null) {
                frameProvider.endDrag();
            }
        } else if (interactionState == STATE_SWAP && frameProvider != null) {
            frameProvider.cancelDrag();
        } else if (interactionState == STATE_SELECTED && hoverItem == null) {
            // Swap mode waits for the tap on the other cell.
            return;
        }
        if (selectedItem != null) {
            selectedItem.onScrollEnd(x - selectedItem.getDefaultRect().left, y - selectedItem.getDefaultRect().top);
        }
        resetTouchState();
    }

    /**
     * Swaps the pictures of two cells, in the cells and in the source lists, and tells the
     * listener (hover slot first).
     */
    private void swapCells(int from, int to) {
        if (from < 0 || to < 0 || from >= sourceBitmaps.size() || to >= sourceBitmaps.size()) {
            return;
        }
        Bitmap bitmap = sourceBitmaps.get(from);
        BitmapBean bean = from < beanList.size() ? beanList.get(from) : null;
        Bitmap otherBitmap = sourceBitmaps.get(to);
        BitmapBean otherBean = to < beanList.size() ? beanList.get(to) : null;
        setPicture(from, otherBitmap, otherBean);
        if (from < cells.size() && to < cells.size()) {
            setPicture(to, bitmap, bean);
        }
        if (exchangeListener != null) {
            exchangeListener.onBitmapExchange(to, from);
        }
    }
}
