package com.melbera.camera.ui.stash.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melbera.camera.R;
import com.melbera.camera.model.EmojiBean;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.ui.stash.container.module.GifStickerElement;
import com.melbera.camera.ui.stash.container.module.ImageStickerElement;
import com.melbera.camera.ui.stash.container.module.StickerElement;
import com.melbera.camera.ui.stash.container.module.TextStickerElement;
import com.melbera.camera.util.ViewRectUtil;
import com.melbera.camera.widget.gif.GifFileSource;
import com.melbera.camera.widget.gif.GifFrameSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of stickers, texts and GIF overlays over the collage. Elements are kept in content
 * coordinates: relative to the top-left corner of the bound rect (screen coordinates) when one is
 * set, else of this view. A touch on an element selects it; dragging moves it, the bottom-right
 * handle scales and turns it, the top-left handle deletes it, two fingers scale and turn it.
 * GIF elements animate on screen; drawOverlay draws every element onto an output canvas.
 */
public class ContainerView extends View {

    /** Callbacks of a container (and of the freestyle canvas, which uses the same names). */
    public interface ContainerListener {
        /**
         * A tap on an element. A ContainerView passes whether the element was already selected
         * (a second tap edits it); the freestyle canvas passes whether the touch moved sideways.
         */
        void onElementDragStart(ContainerElement element, boolean edit);

        /** A finger went down on the container. */
        void onContainerTouch();

        /** A finger went down on an element, which may now be dragged. */
        void onElementPressed(ContainerElement element);

        /** A tap on empty space. */
        void onEmptyClick();

        /** An element is being moved, scaled or turned. */
        void onElementChanging();

        /** The last finger went up. */
        void onTouchEnd();

        /** A finger went down on an element, which is now the selected one. */
        void onElementSelected(ContainerElement element);

        /** The element at index was deleted. */
        void onElementRemoved(int index, ContainerElement element);
    }

    /** Told when an element of this container is selected. */
    public interface ItemSelectedListener {
        void onItemSelected();
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_CORNER = 2;
    private static final int MODE_PINCH = 3;
    private static final int MODE_CLOSE = 4;
    private static final int FRAME_DELAY_MS = 40;

    private final List<StickerElement> elements = new ArrayList<>();
    /** GIF overlays placed by a template: drawn and animated, never touched. */
    private final List<StickerElement> fixedElements = new ArrayList<>();
    private List<StickerElement> savedElements;
    private List<float[]> savedGeometry;
    private StickerElement selected;
    private RectF boundRect;
    private ContainerListener containerListener;
    private CanvasEditEmojiView.EmojiListener stickerEditListener;
    private ItemSelectedListener itemSelectedListener;
    private boolean touchable = true;
    private boolean fullTouchable;
    private boolean editEnabled;
    private boolean playing = true;
    private long playStart = System.currentTimeMillis();
    private int touchMode = MODE_NONE;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean moved;
    private boolean wasSelected;
    private float pinchDistance;
    private float pinchAngle;

    public ContainerView(Context context) {
        super(context);
    }

    public ContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainerListener(ContainerListener listener) {
        containerListener = listener;
    }

    public void setStickerEditListener(CanvasEditEmojiView.EmojiListener listener) {
        stickerEditListener = listener;
    }

    public void setItemSelectedListener(ItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    /**
     * The content area on the screen; elements keep their place relative to its corner, but a
     * template's GIF overlays keep theirs in this view (where addElement put them).
     */
    public void setBoundRect(RectF rect) {
        float[] before = contentOrigin();
        boundRect = rect == null ? null : new RectF(rect);
        float[] after = contentOrigin();
        for (StickerElement element : fixedElements) {
            element.translate(before[0] - after[0], before[1] - after[1]);
        }
        invalidate();
    }

    public RectF getBoundRect() {
        return boundRect == null ? null : new RectF(boundRect);
    }

    /** This view's rectangle on the screen. */
    public RectF getRect() {
        return ViewRectUtil.getRectOnScreen(this);
    }

    /** Whether the container handles touches at all. */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /** With full touch, touches on empty space are taken too (they deselect); else they pass. */
    public void setFullTouchable(boolean fullTouchable) {
        this.fullTouchable = fullTouchable;
    }

    /**
     * Text editing on or off. Turning it on with selectText and no text selected selects the last
     * text, so the text bar edits it; turning it off ends the edit.
     */
    public void setEditEnabled(boolean enabled, boolean selectText) {
        editEnabled = enabled;
        if (enabled && selectText && !(selected instanceof TextStickerElement)) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                if (elements.get(i) instanceof TextStickerElement) {
                    select(elements.get(i));
                    break;
                }
            }
        } else if (!enabled) {
            commitEdit();
        }
    }

    // ---- adding content

    /** Adds an element created for this container's content coordinates and selects it. */
    public void addElement(ContainerElement element) {
        if (element instanceof StickerElement) {
            elements.add((StickerElement) element);
            select((StickerElement) element);
        }
    }

    /** Adds a GIF overlay drawn into rect (this view's coordinates) at z-position index. */
    public void addElement(GifFrameSource source, RectF rect, int index, String path) {
        float[] origin = contentOrigin();
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF r = new RectF(rect);
        r.offset(location[0] - origin[0], location[1] - origin[1]);
        GifStickerElement element = new GifStickerElement(source, r, path);
        fixedElements.add(element);
        elements.add(Math.max(0, Math.min(index, elements.size())), element);
        startPlayback();
    }

    /** Adds the picture file at path as a sticker centred at (x, y). */
    public void addSticker(String path, float x, float y) {
        ImageStickerElement element = ImageStickerElement.fromFile(path, x, y);
        if (element != null) {
            addElement(element);
        }
    }

    /** Adds a drawable as a sticker centred at (x, y). */
    public void addStickerResource(int resId, float x, float y) {
        ImageStickerElement element = ImageStickerElement.fromResource(resId, x, y);
        if (element != null) {
            addElement(element);
        }
    }

    /** Adds a plain emoji of the sticker bar (a picture file, a GIF file or a drawable). */
    public void addBean(EmojiBean emoji) {
        RectF area = contentArea();
        StickerElement element = null;
        String path = emoji.getPath();
        if (path != null && path.toLowerCase().endsWith(".gif")) {
            GifFileSource source = new GifFileSource(path);
            if (!source.isRecycled() && source.getWidth() > 0) {
                element = (StickerElement) new GifStickerElement(source, 0, 0, path).createElement(area);
                startPlayback();
            }
        } else if (path != null) {
            ImageStickerElement image = ImageStickerElement.fromFile(path, 0, 0);
            element = image == null ? null : (StickerElement) image.createElement(area);
        } else if (emoji.getResId() != 0) {
            ImageStickerElement image = ImageStickerElement.fromResource(emoji.getResId(), 0, 0);
            element = image == null ? null : (StickerElement) image.createElement(area);
        }
        if (element != null) {
            element.setPackageName(emoji.getPackageName());
            addElement(element);
        }
    }

    /** Adds a text in the middle of the content and selects it for editing. */
    public void addTextSticker(String text) {
        float size = getResources().getDimension(R.dimen.sticker_text_size);
        TextStickerElement prototype = new TextStickerElement(111, 0, 0, text, Color.WHITE, Color.BLACK, size);
        addElement(prototype.createElement(contentArea()));
    }

    /** Sets the selected text's text; while editing with no text selected, adds one. */
    public void updateText(String text) {
        if (selected instanceof TextStickerElement) {
            ((TextStickerElement) selected).setText(text);
            invalidate();
        } else if (editEnabled && text != null && !text.isEmpty()) {
            addTextSticker(text);
        }
    }

    /** style is a Typeface style; bgAlpha 0 to 255. */
    public void updateTextStyle(int style, int textColor, int bgColor, int bgAlpha) {
        if (selected instanceof TextStickerElement) {
            ((TextStickerElement) selected).setStyle(style, textColor, bgColor, bgAlpha);
            invalidate();
        }
    }

    public void updateFont(Typeface typeface, String fontPath) {
        if (selected instanceof TextStickerElement) {
            ((TextStickerElement) selected).setFont(typeface, fontPath);
            invalidate();
        }
    }

    /** Selects the first element that comes from the given package. */
    public void selectItem(String packageName) {
        for (StickerElement element : elements) {
            if (packageName != null && packageName.equals(element.getPackageName())) {
                select(element);
                return;
            }
        }
    }

    // ---- state

    public void deselectAll() {
        select(null);
    }

    /** Ends the text edit in progress. */
    public void commitEdit() {
        editEnabled = false;
    }

    /** Whether any sticker or text was added. */
    public boolean hasContentChange() {
        return !elements.isEmpty();
    }

    public boolean hasElement() {
        return !elements.isEmpty();
    }

    public boolean hasStickers() {
        for (StickerElement element : elements) {
            if (!(element instanceof TextStickerElement)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasText() {
        for (StickerElement element : elements) {
            if (element instanceof TextStickerElement) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGifItem() {
        for (StickerElement element : elements) {
            if (element instanceof GifStickerElement) {
                return true;
            }
        }
        return false;
    }

    public void clearElements() {
        for (StickerElement element : elements) {
            element.release();
        }
        elements.clear();
        fixedElements.clear();
        selected = null;
        invalidate();
    }

    /** Keeps the elements and their places, for restoreState. */
    public void saveState() {
        savedElements = new ArrayList<>(elements);
        savedGeometry = new ArrayList<>();
        for (StickerElement element : elements) {
            savedGeometry.add(element.saveGeometry());
        }
    }

    /** Puts back the elements and places of the last saveState. */
    public void restoreState() {
        if (savedElements == null) {
            return;
        }
        elements.clear();
        elements.addAll(savedElements);
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).restoreGeometry(savedGeometry.get(i));
        }
        select(null);
    }

    // ---- GIF timeline

    /** The longest GIF loop among the elements, in milliseconds; 0 without GIFs. */
    public int getDuration() {
        int duration = 0;
        for (StickerElement element : elements) {
            if (element instanceof GifStickerElement) {
                duration = Math.max(duration, ((GifStickerElement) element).getDuration());
            }
        }
        return duration;
    }

    /** The highest frame rate (frames per second) among the GIF elements; 0 without GIFs. */
    public float getFrame() {
        float rate = 0;
        for (StickerElement element : elements) {
            if (element instanceof GifStickerElement) {
                rate = Math.max(rate, ((GifStickerElement) element).getFrameRate());
            }
        }
        return rate;
    }

    private void startPlayback() {
        playing = true;
        invalidate();
    }

    /** Stops the GIF animation on screen. */
    public void stopAnimation() {
        playing = false;
        invalidate();
    }

    /** Rewinds the GIFs to their first frame and holds them there (before an export). */
    public void resetStickers() {
        playing = false;
        playStart = System.currentTimeMillis();
        invalidate();
    }

    /** Plays the GIFs again from the start. */
    public void refreshStickers() {
        playStart = System.currentTimeMillis();
        startPlayback();
    }

    /** Pauses the GIFs while the screen is hidden. */
    public void release() {
        playing = false;
        for (StickerElement element : elements) {
            element.release();
        }
    }

    /** Plays the GIFs again when the screen comes back. */
    public void resume() {
        startPlayback();
    }

    // ---- drawing

    private float[] contentOrigin() {
        if (boundRect != null) {
            return new float[]{boundRect.left, boundRect.top};
        }
        RectF r = getRect();
        return new float[]{r.left, r.top};
    }

    /** The content area in content coordinates. */
    private RectF contentArea() {
        if (boundRect != null) {
            return new RectF(0, 0, boundRect.width(), boundRect.height());
        }
        return new RectF(0, 0, getWidth(), getHeight());
    }

    private int currentTime() {
        return (int) (System.currentTimeMillis() - playStart);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (elements.isEmpty()) {
            return;
        }
        float[] origin = contentOrigin();
        int[] location = new int[2];
        getLocationOnScreen(location);
        canvas.save();
        canvas.translate(origin[0] - location[0], origin[1] - location[1]);
        RectF area = contentArea();
        canvas.clipRect(area);
        int time = playing ? currentTime() : 0;
        for (StickerElement element : elements) {
            element.draw(canvas, time, true);
        }
        canvas.restore();
        if (playing && hasGifItem()) {
            postInvalidateDelayed(FRAME_DELAY_MS);
        }
    }

    /**
     * Draws every element onto an output canvas that shows the content area scaled by scale, with
     * the GIFs at timeMs.
     */
    public void drawOverlay(Canvas canvas, float scale, int timeMs) {
        canvas.save();
        canvas.scale(scale, scale);
        for (StickerElement element : elements) {
            element.draw(canvas, timeMs, false);
        }
        canvas.restore();
    }

    // ---- touch

    private void select(StickerElement element) {
        if (selected != null) {
            selected.setSelected(false);
        }
        selected = element;
        if (element != null) {
            element.setSelected(true);
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected();
            }
        }
        invalidate();
    }

    private StickerElement elementAt(float x, float y) {
        for (int i = elements.size() - 1; i >= 0; i--) {
            StickerElement element = elements.get(i);
            if (!fixedElements.contains(element) && element.contains(x, y)) {
                return element;
            }
        }
        return null;
    }

    private static boolean inHandle(RectF handle, float[] p) {
        return handle.contains(p[0], p[1]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable || getVisibility() != VISIBLE) {
            return false;
        }
        float[] origin = contentOrigin();
        float x = event.getRawX() - origin[0];
        float y = event.getRawY() - origin[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchMode = MODE_NONE;
                moved = false;
                downX = lastX = x;
                downY = lastY = y;
                if (selected != null) {
                    float[] p = selected.mapToFrame(x, y);
                    if (inHandle(selected.getCloseHandleRect(), p)) {
                        touchMode = MODE_CLOSE;
                    } else if (inHandle(selected.getRotateHandleRect(), p)) {
                        touchMode = MODE_CORNER;
                    }
                }
                if (touchMode == MODE_NONE) {
                    StickerElement hit = elementAt(x, y);
                    if (hit == null && !fullTouchable) {
                        return false;
                    }
                    if (containerListener != null) {
                        containerListener.onContainerTouch();
                    }
                    if (hit != null) {
                        wasSelected = hit == selected;
                        touchMode = MODE_DRAG;
                        if (!wasSelected) {
                            select(hit);
                        }
                        if (containerListener != null) {
                            containerListener.onElementSelected(hit);
                            containerListener.onElementPressed(hit);
                        }
                    }
                } else if (containerListener != null) {
                    containerListener.onContainerTouch();
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                if (selected != null && event.getPointerCount() == 2) {
                    touchMode = MODE_PINCH;
                    pinchDistance = distance(event);
                    pinchAngle = angle(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - downX) > 4 || Math.abs(y - downY) > 4) {
                    moved = true;
                }
                if (selected != null && moved) {
                    if (touchMode == MODE_DRAG) {
                        selected.translate(x - lastX, y - lastY);
                    } else if (touchMode == MODE_CORNER) {
                        selected.scaleByCorner(lastX, lastY, x, y);
                    } else if (touchMode == MODE_PINCH && event.getPointerCount() >= 2) {
                        float d = distance(event);
                        float a = angle(event);
                        if (pinchDistance > 0) {
                            selected.scale(d / pinchDistance);
                        }
                        selected.rotate(a - pinchAngle);
                        pinchDistance = d;
                        pinchAngle = a;
                    }
                    if (touchMode != MODE_NONE && touchMode != MODE_CLOSE && containerListener != null) {
                        containerListener.onElementChanging();
                    }
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (touchMode == MODE_CLOSE && selected != null
                        && inHandle(selected.getCloseHandleRect(), selected.mapToFrame(x, y))) {
                    removeElement(selected);
                } else if (!moved && touchMode == MODE_DRAG && selected != null) {
                    if (containerListener != null) {
                        containerListener.onElementDragStart(selected, wasSelected);
                    }
                    if (wasSelected && !(selected instanceof TextStickerElement) && stickerEditListener != null) {
                        stickerEditListener.showStickerSettings();
                    }
                } else if (!moved && touchMode == MODE_NONE) {
                    deselectAll();
                    if (containerListener != null) {
                        containerListener.onEmptyClick();
                    }
                }
                touchMode = MODE_NONE;
                if (containerListener != null) {
                    containerListener.onTouchEnd();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchMode = MODE_NONE;
                if (containerListener != null) {
                    containerListener.onTouchEnd();
                }
                return true;
        }
        return true;
    }

    private void removeElement(StickerElement element) {
        int index = elements.indexOf(element);
        elements.remove(element);
        fixedElements.remove(element);
        element.release();
        if (element == selected) {
            selected = null;
        }
        if (containerListener != null) {
            containerListener.onElementRemoved(index, element);
        }
        invalidate();
    }

    private static float distance(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    /** The selected element, or null. */
    public ContainerElement getSelectedElement() {
        return selected;
    }
}
