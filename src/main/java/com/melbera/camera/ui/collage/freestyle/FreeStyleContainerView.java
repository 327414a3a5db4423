/*
 * Free-form collage canvas that keeps a stack of picture elements (still bitmaps and animated
 * gifs) inside a bound rect fitted to an aspect ratio, over a solid colour or a tiled background
 * bitmap. Callers fill the stack through setBeans or setSourceBitmapList, and those calls return
 * early until the first layout has captured canvasRect and computed boundRect. Touch handling then
 * selects, drags, pinches, corner-scales, edge-resizes or deletes the selected element, and
 * animators flip or rotate it. Every change funnels through postRedraw, whose coalesced message
 * reaches onDraw. The same stack is also rendered off screen by drawContent at the size
 * getOutputSizeFor picks. Element bounds live in screen coordinates, so drawing code subtracts
 * canvasRect's origin to reach view coordinates.
 */
package com.melbera.camera.ui.collage.freestyle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;
import com.ox.media.OutputSizeHelper;
import com.melbera.camera.R;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.image.collage.templet.Ratio;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.model.FilterModel;
import com.melbera.camera.model.GifBean;
import com.melbera.camera.ui.collage.CollageRelativeLayout;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.BitmapModule;
import com.melbera.camera.ui.stash.container.module.ContainerElement;
import com.melbera.camera.util.GifVideoEncoder;
import com.melbera.camera.util.TouchSlopUtil;
import com.melbera.camera.util.ViewRectUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.droidsonroids.gif.FM;

/**
 * Gif elements call back through onContainerUpdate once setListener(this) has run. The SR(Bitmap)
 * override below is the member required by FM.kE.
 */
public class FreeStyleContainerView extends FrameLayout implements GifBean.UpdateListener, FM.kE {

    /**
     * Full border width at progress 100; setBorderWidth scales it linearly, so if this is 120 px,
     * progress 50 gives a 60 px border line.
     */
    public static final float maxBorderWidth = DensityUtils.dp2px(AppContext.getContext(), 20.0F) * 2;
    /**
     * Cap on the thin outline stroke in borderPaint, which never exceeds this even when the border
     * line itself is much wider.
     */
    public static final float maxBorderStrokeWidth = DensityUtils.dp2px(AppContext.getContext(), 2.0F);
    /**
     * Raw screen coordinates of the last handled touch point; each move step resets them, so
     * translate and drag calls receive per-step deltas rather than totals.
     */
    private float touchStartX, touchStartY;
    /**
     * Other values set in this class: 5 while the snap-back animation runs, 6 for corner scaling,
     * 7 and 8 for the left and right edge handles, 9 and 10 for the top and bottom edge handles.
     */
    private int touchMode; //-1 为无效模式，2为移动模式，3为缩放旋转模式，4为不移动引起的采样
    /**
     * Set when a touch grabs an element and cleared by the first applied move or pinch step; if
     * still true on release, the gesture was a grab without movement and onElementDragStart fires.
     * In a pinch it also gates the dead zone around the first scale change.
     */
    private boolean dragging; // 拖动
    private Paint bitmapPaint, whitePaint;
    private Paint boundPaint;
    private Paint borderLinePaint;
    private Paint borderPaint;
    /**
     * Drawn only for the selected element, at its handle rects shifted from screen into view
     * coordinates.
     */
    private Drawable rotateIcon, closeIcon, moveLeftIcon, moveRightIcon, moveTopIcon, moveBottomIcon;
    /**
     * drawRect is a scratch rect reused for every element in onDraw; boundRectInView is boundRect
     * expressed relative to the view's top-left corner.
     */
    private RectF drawRect, boundRectInView;
    /**
     * Held in screen coordinates, the same space as canvasRect and the element bounds.
     */
    private RectF boundRect; // 模板rect
    /**
     * The view's on-screen rect from the first layout; subtracting its left and top turns a screen
     * point into a view point, and adding them goes back.
     */
    private RectF canvasRect;
    /**
     * Index into beans of the selected element, or -1. A touch hit moves the element to the end of
     * the list, so a selection made by touch points at the last index.
     */
    private int selectIndex;
    private int bgColor;
    /**
     * bgPaint carries the background shader (tiled bitmap or gif frame); backgroundPaint fills
     * with the plain colour and is also the white base under the shader.
     */
    private Paint bgPaint;
    private Paint backgroundPaint;
    /**
     * Shared between touch handling and the animator callbacks; the flip and rotate calls may
     * point it at an element without changing selectIndex.
     */
    private ContainerElement selectedBean;
    /**
     * Created with bgGifFrameDrawable from the same path in refreshBgGif; this one is started and
     * receives this view through SR.
     */
    private FM bgGifDrawable;
    /**
     * Read only by drawContent, which asks it for a bitmap at baseTime modulo its duration, so
     * export frames do not depend on the on-screen playback position.
     */
    private FM bgGifFrameDrawable;
    private CollageRelativeLayout.BitmapExchangeListener bitmapExchangeListener;
    private ContainerView.ContainerListener containerListener;
    /**
     * Set once by onLayout; the bean-adding and filter methods do nothing while it is false,
     * because canvasRect and boundRect are not yet known.
     */
    private boolean laidOut = false;
    /**
     * Cleared when a touch lands on empty space, which hides the outline and handles in onDraw;
     * set again by the next single-finger down.
     */
    private boolean showControls = true;
    private boolean pendingDelete = false;//待删除
    /**
     * Recomputed on every drag step; true when the element lies wholly outside boundRect, and on
     * release it triggers animateBackToBound.
     */
    private boolean snapBack = false;//吸附
    /**
     * Finger span and angle at the previous pinch step; each step applies the ratio and difference
     * to these, then stores the new values.
     */
    float lastScale = 1.f;
    float lastAngle = 0.f;
    /**
     * Sticky once the finger has travelled moveSlop on either axis, so later small moves keep
     * being applied until release.
     */
    private boolean moved = false;//移动
    private boolean touchable = true;
    private Ratio.RATIO ratioType = Ratio.RATIO.RATIO_1_1;

    private Handler handler;
    private boolean borderEnabled = false;
    /**
     * Copy of the element's bound when it was grabbed; snap-back animates toward this rect's
     * centre.
     */
    private RectF dragStartRect;//拖动开始
    private boolean bgIsColor = true;
    /**
     * Set when a touch hits no element; any real move clears it, and if it survives to release the
     * listener receives onEmptyClick.
     */
    private boolean pendingLongPress = false;
    private ValueAnimator moveBackAnimator;
    /**
     * Half the border line width, used to widen hit rects and push handles outward so they sit
     * outside the border rather than on it.
     */
    private float halfBorderWidth = 0f;
    private ValueAnimator scaleAnimator;
    private ValueAnimator rotateAnimator;
    /**
     * True only when a drag starts in the body of the element that was already selected; it is
     * passed through to onElementDragStart.
     */
    private boolean horizontalDrag;
    /**
     * Shared by the flip and rotate animations; starting either one first ends a running one so
     * its final value is applied.
     */
    private ValueAnimator beanAnimator;
    private boolean hasBackground = false;
    /**
     * Draw order: index 0 is painted first and the last element ends on top, which is also the
     * first one checked by findBeanIndexAt.
     */
    private LinkedList<ContainerElement> beans;
    /**
     * While this holds a live bitmap, dispatchDraw paints it instead of the child views.
     */
    private Bitmap drawingCache;
    /**
     * Source of the current background; type 1 selects the gif path in refreshBgGif and
     * hasGifBackground.
     */
    private BitmapBean bgBean;
    private Bitmap bgBitmap;

    public FreeStyleContainerView(Context context) {
        this(context, null);
    }

    public FreeStyleContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreeStyleContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new ViewHandler(this);
        init();
    }

    public LinkedList<ContainerElement> getBeans() {
        return beans;
    }

    public int getSelectIndex() {
        return selectIndex;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setContainerListener(ContainerView.ContainerListener l) {
        containerListener = l;
    }

    /**
     * Gif elements call this on their updates; postRedraw folds many such calls into one
     * invalidate.
     */
    @Override
    public void onContainerUpdate() {
        // call to update
        postRedraw();
    }

    public void clearSelection() {
        deselect();
    }

    /**
     * Swaps only the pixels of a selected still element; returns the selected index, or -1 when
     * there is no selection or it is a gif element.
     */
    public int replaceSelectedBitmapOnly(final Bitmap bitmap) {
        int index = -1;
        // The empty branch is the failure path; index stays -1.
        if (beans.isEmpty() || selectIndex < 0 || selectIndex >= beans.size() || beans.get(selectIndex) == null || !(beans.get(selectIndex) instanceof BitmapBean2)) {
        } else {
            ((BitmapBean2) beans.get(selectIndex)).setBitmap(bitmap);
            ((BitmapBean2) beans.get(selectIndex)).refreshBitmap();
            index = selectIndex;
            postRedraw();
        }
        return index;
    }

    /**
     * replace selected bean underlay bitmap
     */
    public int replaceSelectedBitmap(final Bitmap bitmap, final BitmapBean bitmapBean) {
        // Returns -1 when no element is selected; otherwise it returns selectIndex, even when the
        // element object was replaced.
        if (beans.isEmpty() || selectIndex < 0 || selectIndex >= beans.size())
            return -1;

        ContainerElement bean = beans.get(selectIndex);
        if (bean == null)
            return -1;

        // Type 1 means the new picture is a gif. Changing an element's kind replaces it with a new
        // object that keeps the old layout info and is appended at the end. Since touch selection
        // keeps the selected element last, selectIndex then still points at the replacement.
        if (bitmapBean.type == 1) {
            if (bean instanceof GifBean) {
                ((GifBean) bean).setPath(bitmapBean.path);
            } else if (bean instanceof BitmapBean2) {
                beans.remove(bean);
                // The scale argument is the bound width over the canvas width; a 1080 wide bound
                // in a 1080 wide canvas passes 1, and an 800 wide bound passes about 0.74.
                final GifBean newBean = new GifBean(boundRect, boundRect.width() * 1.f / canvasRect.width(), bitmapBean.path, ((BitmapBean2) bean).getLayoutInfo());
                // Only gif elements get this view as listener, so their frame updates schedule
                // redraws.
                newBean.setListener(this);
                beans.addLast(newBean);
                // The old element is released after it has left the list, so onDraw can no longer
                // reach it.
                bean.release();
            }
        } else {
            if (bean instanceof BitmapBean2) {
                ((BitmapBean2) bean).setBitmap(bitmap);
                ((BitmapBean2) bean).refreshBitmap();
            } else if (bean instanceof GifBean) {
                beans.remove(bean);
                final BitmapBean2 newBean = new BitmapBean2(boundRect, boundRect.width() * 1.f / canvasRect.width(), bitmap, ((GifBean) bean).getLayoutInfo());
                beans.addLast(newBean);
                bean.release();
            }
        }

        postRedraw();
        return selectIndex;
    }

    /**
     * replace selected bean underlay bitmap
     */
    public BitmapBean replaceSelectedBitmapWithBean(final Bitmap bitmap, final BitmapBean bitmapBean) {
        // Same replacement rules as replaceSelectedBitmap, but the new BitmapBean is attached to
        // the element and the previous one is returned. The result is null when nothing is
        // selected or the element is not a BitmapModule.
        if (beans.isEmpty() || selectIndex < 0 || selectIndex >= beans.size())
            return null;

        ContainerElement bean = beans.get(selectIndex);
        if (bean == null || !(bean instanceof BitmapModule)) {
            return null;
        }

        // Read before any swap, because the element may be replaced below and its link lost.
        BitmapBean oldBean = ((BitmapModule) bean).getBitmapBean();

        // For an element that stays a gif only the path and bean change; no new object is created.
        if (bitmapBean.type == 1) {
            if (bean instanceof GifBean) {
                ((GifBean) bean).setPath(bitmapBean.path);
                ((BitmapModule) bean).setBitmapBean(bitmapBean);
            } else if (bean instanceof BitmapBean2) {
                beans.remove(bean);
                final GifBean newBean = new GifBean(boundRect, boundRect.width() * 1.f / canvasRect.width(), bitmapBean.path, ((BitmapBean2) bean).getLayoutInfo());
                newBean.setListener(this);
                newBean.setBitmapBean(bitmapBean);
                beans.addLast(newBean);
                bean.release();
            }
        } else {
            if (bean instanceof BitmapBean2) {
                ((BitmapBean2) bean).setBitmap(bitmap);
                ((BitmapBean2) bean).refreshBitmap();
                ((BitmapModule) bean).setBitmapBean(bitmapBean);
            } else if (bean instanceof GifBean) {
                beans.remove(bean);
                final BitmapBean2 newBean = new BitmapBean2(boundRect, boundRect.width() * 1.f / canvasRect.width(), bitmap, ((GifBean) bean).getLayoutInfo());
                newBean.setBitmapBean(bitmapBean);
                beans.addLast(newBean);
                bean.release();
            }
        }

        postRedraw();
        return oldBean;
    }


    /**
     * Locates the element whose BitmapBean is the same object as oldBean (identity, not equals),
     * attaches newBean, and switches between still and gif form as needed. It does nothing before
     * layout or when no element matches.
     */
    public void replaceBitmapOfBean(final Bitmap bitmap, BitmapBean oldBean, BitmapBean newBean) {
        if (!laidOut || beans == null || beans.isEmpty())
            return;

        ContainerElement replaceBean = null;
        for (ContainerElement bean : beans) {
            // First match wins; later elements sharing the same BitmapBean are left alone.
            if (bean instanceof BitmapModule && ((BitmapModule) bean).getBitmapBean() == oldBean) {
                replaceBean = bean;
                break;
            }
        }
        if (replaceBean == null)
            return;

        ((BitmapModule) replaceBean).setBitmapBean(newBean);

        // The new bean's type decides the element kind, as in the other replace methods.
        if (newBean.type == 1) {
            if (replaceBean instanceof GifBean) {
                ((GifBean) replaceBean).setPath(newBean.path);
            } else if (replaceBean instanceof BitmapBean2) {
                beans.remove(replaceBean);
                final GifBean newGifBean = new GifBean(boundRect, boundRect.width() * 1.f / canvasRect.width(), newBean.path, ((BitmapBean2) replaceBean).getLayoutInfo());
                newGifBean.setBitmapBean(newBean);
                newGifBean.setListener(this);
                beans.addLast(newGifBean);
                replaceBean.release();
            }
        } else {
            if (replaceBean instanceof BitmapBean2) {
                ((BitmapBean2) replaceBean).setBitmap(bitmap);
                ((BitmapBean2) replaceBean).refreshBitmap();
            } else if (replaceBean instanceof GifBean) {
                beans.remove(replaceBean);
                final BitmapBean2 newBitmapBean = new BitmapBean2(boundRect, boundRect.width() * 1.f / canvasRect.width(), bitmap, ((GifBean) replaceBean).getLayoutInfo());
                newBitmapBean.setBitmapBean(newBean);
                beans.addLast(newBitmapBean);
                replaceBean.release();
            }
        }

        postRedraw();

    }

    /**
     * Stores the given bitmap and filter on the selected still element; gif elements and empty
     * selections return -1. onDraw turns the element's filter state into a colour matrix through
     * colorFilterOf.
     */
    public int applyFilterToSelected(final Bitmap bitmap, final FilterBean filterBean) {
        if (beans.isEmpty() || selectIndex < 0 || selectIndex >= beans.size())
            return -1;
        ContainerElement bean = beans.get(selectIndex);
        if (bean == null || !(bean instanceof BitmapBean2))
            return -1;

        ((BitmapBean2) bean).setBitmap(bitmap);
        ((BitmapBean2) bean).setFilter(filterBean);

        postRedraw();
        return selectIndex;
    }

    /**
     * Appends new elements and re-lays out the whole set for the new total. With 2 existing and 3
     * new, five layouts are computed: indices 0 and 1 update existing elements, and 2 to 4 are
     * built from bitmaps 0 to 2.
     */
    public void setBeansWithFilter(final List<BitmapBean> bitmaps, final List<Bitmap> sources, final FilterBean filterBean) {
        if (!laidOut)
            return;

        int size = beans.size();
        int total = beans.size() + bitmaps.size();
        // A layout count differing from the requested total, or lists of unequal length, aborts
        // before anything changes.
        List<ItemLayoutInfo> layouts = LayoutCalcUtil.calcItemLayouts(total);
        if (layouts.size() != total || bitmaps.size() != sources.size())
            return;

        for (int i = 0; i < total; i++) {
            if (i < size) {
                ContainerElement bean = beans.get(i);
                // A null slot is skipped and keeps its old layout.
                if (bean == null)
                    continue;
                if (bean instanceof BitmapBean2) {
                    ((BitmapBean2) bean).updateLayout(boundRect, boundRect.width() * 1.f / canvasRect.width(), layouts.get(i));
                } else if (bean instanceof GifBean) {
                    ((GifBean) bean).updateLayout(boundRect, boundRect.width() * 1.f / canvasRect.width(), layouts.get(i));
                }
            } else {
                // i - size maps the running index into the caller's lists.
                BitmapBean bean = bitmaps.get(i - size);
                if (bean.type == 1) {
                    GifBean newBean = new GifBean(boundRect, boundRect.width() * 1.f / canvasRect.width(), bean.path, layouts.get(i));
                    newBean.setListener(this);
                    beans.addLast(newBean);
                } else {
                    // Only still elements get the filter; new gif elements are created without
                    // one.
                    BitmapBean2 newBean = new BitmapBean2(boundRect, boundRect.width() * 1.f / canvasRect.width(), sources.get(i - size), layouts.get(i));
                    newBean.setFilter(filterBean);
                    beans.addLast(newBean);
                }
            }
        }

        postRedraw();
    }

    public FilterBean getFilterBeanOfSelectBean() {
        FilterBean filterBean = null;
        if (beans.isEmpty() || selectIndex < 0 || selectIndex >= beans.size() || beans.get(selectIndex) == null || !(beans.get(selectIndex) instanceof BitmapBean2)) {
        } else {
            filterBean = ((BitmapBean2) beans.get(selectIndex)).getFilter();
        }
        return filterBean;
    }

    public void applyFilterToBitmaps(final ArrayList<Bitmap> bitmaps, final FilterBean filterBean) {
        applyFilterToList(bitmaps, filterBean);
    }

    /**
     * Pairs each still element with the bitmap stored under its own BitmapBean; the map must hold
     * exactly as many entries as there are elements.
     */
    public void applyFilterToBeans(Map<BitmapBean, Bitmap> sourcesWithBean, FilterBean filterBean) {
        if (!laidOut || beans.isEmpty() || beans.size() != sourcesWithBean.size())
            return;
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i) instanceof BitmapBean2) {
                final BitmapBean2 bean = (BitmapBean2) beans.get(i);
                // A missing entry leaves that element's bitmap and filter unchanged.
                final Bitmap bitmap = sourcesWithBean.get(bean.getBitmapBean());
                if (bitmap != null) {
                    bean.setBitmap(bitmap);
                    bean.setFilter(filterBean);
                }
            }
        }
        postRedraw();
    }

    public boolean hasBackground() {
        return hasBackground;
    }

    /**
     * Switches to a solid colour: the background gif is stopped and bgBean dropped. bgPaint's
     * shader is left in place, but onDraw ignores it while bgIsColor is true.
     */
    public void setBgColor(int color) {
        stopBgGif();
        bgBean = null;
        bgIsColor = true;
        bgColor = color;
        backgroundPaint.setColor(bgColor);
        invalidate();

        // Only pure white counts as no background; any other colour, even a near-white one, sets
        // the flag.
        hasBackground = color != Color.WHITE;
    }

    /**
     * Loads the handle icons and builds all paints; beans starts empty with no selection.
     */
    private void init() {
        setWillNotDraw(false);

        // On hardware-accelerated windows the view draws into its own hardware layer.
        if (isHardwareAccelerated()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        rotateIcon = getResources().getDrawable(R.drawable.rotate);
        closeIcon = getResources().getDrawable(R.drawable.close_emoji);
        moveLeftIcon = getResources().getDrawable(R.drawable.touch_move_left);
        moveRightIcon = getResources().getDrawable(R.drawable.touch_move_right);
        moveTopIcon = getResources().getDrawable(R.drawable.touch_move_top);
        moveBottomIcon = getResources().getDrawable(R.drawable.touch_move_bottom);
        drawRect = new RectF();
        boundRectInView = new RectF();
        dragStartRect = new RectF();
        beans = new LinkedList<ContainerElement>();
        selectIndex = -1;
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        boundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boundPaint.setColor(getResources().getColor(R.color.image_edit_text_bound_color));
        boundPaint.setAntiAlias(true);
        boundPaint.setStrokeWidth(DensityUtils.dp2px(AppContext.getContext(), 1.0F));
        boundPaint.setStyle(Paint.Style.STROKE);

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        whitePaint.setColor(Color.WHITE);

        borderLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        borderLinePaint.setStyle(Paint.Style.STROKE);
        borderLinePaint.setColor(Color.WHITE);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(DensityUtils.dp2px(AppContext.getContext(), 2.0F));

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgColor = Color.WHITE;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(bgColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * A live bitmap becomes a repeating shader on bgPaint. A null or recycled one reverts to plain
     * white and stops the gif. hasBackground becomes true in both cases.
     */
    public void setBgBitmap(Bitmap bgBitmap, BitmapBean backgroundBean, boolean needGif) {
        this.bgBitmap = bgBitmap;
        // Checks the field just assigned; the later scale maths reads the parameter, which is the
        // same object.
        if (this.bgBitmap != null && !this.bgBitmap.isRecycled()) {
            bgPaint.setShader(null);
            final BitmapShader shader = new BitmapShader(this.bgBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // With needGif the shader is scaled to cover the view and centred rather than tiled at
            // its own size. It stays unscaled if the view has no size yet.
            if (needGif) {
                if (getWidth() != 0 && getHeight() != 0) {
                    // The larger factor makes the bitmap cover both sides. For a 1080 x 1080 view
                    // and a 500 x 250 bitmap, the scale is max(4.32, 2.16) = 4.32, the width grows
                    // to 2160, dx is 540, dy is 0, and the shader moves 540 px left.
                    float scale = (float) Math.max(getHeight() * 1.0 / bgBitmap.getHeight(), getWidth() * 1.0 / bgBitmap.getWidth());
                    float dx = scale * bgBitmap.getWidth() - getWidth();
                    dx /= 2f;
                    float dy = scale * bgBitmap.getHeight() - getHeight();
                    dy /= 2f;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(-dx, -dy);
                    shader.setLocalMatrix(matrix);
                }
            }
            bgPaint.setShader(shader);
            // From here onDraw and drawContent paint the bgPaint shader over white instead of the
            // solid colour.
            bgIsColor = false;
        } else {
            // The fallback mirrors setBgColor(Color.WHITE), except that bgBean is then set from
            // the argument below.
            stopBgGif();
            bgPaint.setShader(null);
            bgColor = Color.WHITE;
            backgroundPaint.setColor(bgColor);
            bgIsColor = true;
        }
        // Stored in both branches, so refreshBgGif can restart a gif even when no still bitmap was
        // supplied.
        bgBean = backgroundBean;
        refreshBgGif();
        invalidate();

        hasBackground = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs once. canvasRect is captured at the first layout, and later size changes do not
        // update it. The ratio chosen so far (RATIO_1_1 at first) is applied on that layout.
        if (laidOut) {
            return;
        }

        canvasRect = ViewRectUtil.getRectOnScreen(this);
        setRatioType(ratioType);

        laidOut = true;
    }

    /**
     * Fits the largest rect of the given width-to-height ratio into canvasRect and centres it. For
     * a 1080 x 1600 canvas and ratio 1, width limits: the bound is 1080 x 1080 with a top offset
     * of 260. For ratio 2 on a 1080 x 400 canvas, height limits: the width is 800 and the left
     * offset 140. Before the first layout there is no canvasRect, and the ratio waits for it.
     */
    public void setRatioType(Ratio.RATIO ratioType) {
        if (boundRect == null) {
            boundRect = new RectF();
        }

        this.ratioType = ratioType;
        // Before the first layout the ratio is only kept; onLayout applies it.
        if (canvasRect == null) {
            return;
        }
        // Ratio.ratios is indexed by the enum's ordinal and holds width divided by height.
        float ratio = Ratio.ratios[ratioType.ordinal()];

        // True when the full canvas width fits at this ratio, so the bound spans the width and is
        // centred vertically; otherwise it spans the height and is centred horizontally.
        if (canvasRect.width() / ratio <= canvasRect.height()) {
            boundRect.left = canvasRect.left;
            boundRect.top = canvasRect.top + (canvasRect.height() - canvasRect.width() / ratio) / 2f;
            boundRect.right = canvasRect.right;
            boundRect.bottom = canvasRect.width() / ratio + boundRect.top;
        } else {
            boundRect.left = canvasRect.left + (canvasRect.width() - canvasRect.height() * ratio) / 2f;
            boundRect.top = canvasRect.top;
            boundRect.right = boundRect.left + canvasRect.height() * ratio;
            boundRect.bottom = canvasRect.bottom;
        }

        // The same rect shifted into view coordinates for drawing and for getAllChildRect.
        boundRectInView.set(boundRect.left - canvasRect.left, boundRect.top - canvasRect.top,
                boundRect.right - canvasRect.left, boundRect.bottom - canvasRect.top);

        // Existing elements are refitted to the new bound; with none, a redraw still repaints the
        // resized background.
        if (!beans.isEmpty()) {
            refreshBeanBounds();
        } else {
            postRedraw();
        }
    }

    /**
     * Passes the current bound and its width relative to the canvas to each element so it can
     * refit itself; null slots are skipped.
     */
    private void refreshBeanBounds() {
        for (ContainerElement bean : beans) {
            if (bean != null) {
                if (bean instanceof BitmapBean2) {
                    ((BitmapBean2) bean).adjustToBound(boundRect, boundRect.width() * 1.f / canvasRect.width());
                } else if (bean instanceof GifBean) {
                    ((GifBean) bean).adjustToBound(boundRect, boundRect.width() * 1.f / canvasRect.width());
                }
            }
        }

        postRedraw();
    }

    /**
     * Detaches this view from the on-screen background gif and stops it; it has the same steps as
     * stopBgGifDrawable.
     */
    public void stopBgGif() {
        if (bgGifDrawable != null) {
            bgGifDrawable.SR(null);
            bgGifDrawable.stop();
        }
    }

    /**
     * Stops playback and, for each gif object whose Uj() is false, calls FM() and drops the
     * reference; an object whose Uj() is true keeps its reference until it is overwritten.
     */
    public void refreshBgGif() {
        stopBgGif();
        // Runs before the bgBean check, so switching to a still background also tears down the old
        // gif objects.
        if (bgGifDrawable != null && !bgGifDrawable.Uj()) {
            bgGifDrawable.FM();
            bgGifDrawable = null;
        }
        if (bgGifFrameDrawable != null && !bgGifFrameDrawable.Uj()) {
            bgGifFrameDrawable.FM();
            bgGifFrameDrawable = null;
        }
        // Both objects are opened from the same path; if opening throws, the exception is only
        // printed and the background stays without a running gif.
        if (bgBean != null && bgBean.type == 1) {
            try {
                bgGifDrawable = new FM(bgBean.path);
                bgGifFrameDrawable = new FM(bgBean.path);
                // This view's SR(Bitmap) turns each bitmap it receives into the bgPaint shader.
                bgGifDrawable.SR(this);
                bgGifDrawable.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders with baseTime 0, so gif elements and a gif background contribute their frame at time
     * 0.
     */
    public Bitmap getCurrentBitmap() {
        return drawToBitmap(0);
    }

    /**
     * Truncates each edge toward zero, so fractional edges can lose up to one pixel.
     */
    public Rect getAllChildRect() {
        return new Rect((int) boundRectInView.left, (int) boundRectInView.top,
                (int) boundRectInView.right, (int) boundRectInView.bottom);
    }

    /**
     * Falls back to canvasRect when no bound rect exists.
     */
    public RectF getContentRectOfScreen() {
        return boundRect != null ? boundRect : canvasRect;
    }

    /**
     * Captures the current appearance once; later calls do nothing while the cached bitmap is
     * alive.
     */
    public void createDrawingCache() {
        if (drawingCache == null || drawingCache.isRecycled()) {
            buildDrawingCache();
            drawingCache = getDrawingCache();

            invalidate();
        }
    }

    /**
     * Recycles the captured bitmap so dispatchDraw returns to drawing the child views.
     */
    public void releaseDrawingCache() {
        if (drawingCache != null && !drawingCache.isRecycled()) {
            destroyDrawingCache();
            drawingCache.recycle();
            drawingCache = null;

            invalidate();
        }
    }

    public Bitmap getCollageColorBg() {
        return null;
    }

    /**
     * Position of the background gif from pP() over its duration, times 1000; 0 without a
     * background gif.
     */
    public float getGifBgFrame() {
        return bgGifDrawable != null ? bgGifDrawable.pP() * 1.f / bgGifDrawable.getDuration() * 1000 : 0f;
    }

    /**
     * Allocates an ARGB_8888 bitmap of the output size and renders the stack into it at the given
     * time in milliseconds.
     */
    public Bitmap drawToBitmap(long baseTime) {
        Rect outputSize = getOutputSize();
        Bitmap bmp = Bitmap.createBitmap(outputSize.width(), outputSize.height(), Bitmap.Config.ARGB_8888);

        drawContent(bmp, baseTime);
        return bmp;
    }

    /**
     * Animates the selected element's scale on one axis from 1 to -1, or from its current flipped
     * state back to 1, over 200 ms. It returns the element's BitmapBean, or null when nothing is
     * selected or the element has none.
     */
    public BitmapBean animateSelectedFlip(final boolean horizontal) {
        BitmapBean bitmapBean = null;
        if (selectIndex != -1) {
            // Ending a running animation applies its final value first, so the sign test below
            // reads a settled scale.
            if (beanAnimator != null && beanAnimator.isRunning()) {
                beanAnimator.end();
            }
            selectedBean = beans.get(selectIndex);
            if (horizontal) {
                // Only an exact 1 counts as unflipped; any other value animates toward 1.
                if (selectedBean.getScaleX() == 1) {
                    beanAnimator = ValueAnimator.ofFloat(1, -1);
                } else {
                    beanAnimator = ValueAnimator.ofFloat(-1, 1);
                }
            } else {
                if (selectedBean.getScaleY() == 1) {
                    beanAnimator = ValueAnimator.ofFloat(1, -1);
                } else {
                    beanAnimator = ValueAnimator.ofFloat(-1, 1);
                }
            }
            beanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame passes the interpolated value, for example 0 halfway through a 1
                    // to -1 flip.
                    selectedBean.animateFlip(horizontal, (Float) animation.getAnimatedValue());
                    postRedraw();
                }
            });
            beanAnimator.setDuration(200);
            beanAnimator.start();

            if (selectedBean instanceof BitmapModule) {
                bitmapBean = ((BitmapModule) selectedBean).getBitmapBean();
            }
        }

        return bitmapBean;
    }

    /**
     * Same flip as animateSelectedFlip, for the element owning this BitmapBean (matched by
     * identity); selectIndex is left unchanged.
     */
    public void animateBeanFlip(final BitmapBean bitmapBean, final boolean horizontal) {
        if (!laidOut || beans == null || beans.isEmpty())
            return;

        ContainerElement match = null;
        for (ContainerElement bean : beans) {
            if (bean instanceof BitmapModule && ((BitmapModule) bean).getBitmapBean() == bitmapBean) {
                match = bean;
                break;
            }
        }

        if (match == null) {
            return;
        }
        // Points selectedBean at the match so the animator callback and later touch code use it.
        selectedBean = match;

        if (beanAnimator != null && beanAnimator.isRunning()) {
            beanAnimator.end();
        }
        if (horizontal) {
            if (selectedBean.getScaleX() == 1) {
                beanAnimator = ValueAnimator.ofFloat(1, -1);
            } else {
                beanAnimator = ValueAnimator.ofFloat(-1, 1);
            }
        } else {
            if (selectedBean.getScaleY() == 1) {
                beanAnimator = ValueAnimator.ofFloat(1, -1);
            } else {
                beanAnimator = ValueAnimator.ofFloat(-1, 1);
            }
        }
        beanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                selectedBean.animateFlip(horizontal, (Float) animation.getAnimatedValue());
                postRedraw();
            }
        });
        beanAnimator.setDuration(200);
        beanAnimator.start();
    }

    /**
     * Rotates the selected element by angle degrees over 200 ms and returns its BitmapBean, if
     * any.
     */
    public BitmapBean animateSelectedRotate(final int angle) {
        BitmapBean bitmapBean = null;
        if (selectIndex != -1) {
            if (beanAnimator != null && beanAnimator.isRunning()) {
                beanAnimator.end();
            }
            selectedBean = beans.get(selectIndex);

            // The starting rotation is captured once, so each frame sets base plus progress: from
            // 30 with angle 90, the halfway frame sets 75.
            final float rotation = selectedBean.getRotation();
            beanAnimator = ValueAnimator.ofFloat(0, angle);
            beanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    selectedBean.setRotation(rotation + (Float) animation.getAnimatedValue());
                    postRedraw();
                }
            });
            beanAnimator.setDuration(200);
            beanAnimator.start();

            if (selectedBean instanceof BitmapModule) {
                bitmapBean = ((BitmapModule) selectedBean).getBitmapBean();
            }
        }

        return bitmapBean;
    }

    /**
     * The rotation counterpart of animateBeanFlip, matched by BitmapBean identity.
     */
    public void animateBeanRotate(final BitmapBean bitmapBean, final int angle) {
        if (!laidOut || beans == null || beans.isEmpty())
            return;

        ContainerElement match = null;
        for (ContainerElement bean : beans) {
            if (bean instanceof BitmapModule && ((BitmapModule) bean).getBitmapBean() == bitmapBean) {
                match = bean;
                break;
            }
        }

        if (match == null) {
            return;
        }
        selectedBean = match;

        if (beanAnimator != null && beanAnimator.isRunning()) {
            beanAnimator.end();
        }
        // Read after any running animation has been ended, so the base includes that animation's
        // final angle.
        final float rotation = selectedBean.getRotation();
        beanAnimator = ValueAnimator.ofFloat(0, angle);
        beanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                selectedBean.setRotation(rotation + (Float) animation.getAnimatedValue());
                postRedraw();
            }
        });
        beanAnimator.setDuration(200);
        beanAnimator.start();
    }

    // receives the current frame of the background gif
    @Override
    public void SR(Bitmap bitmap) {
        // Each bitmap becomes a fresh repeating shader without the cover matrix that setBgBitmap
        // may apply.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bgPaint.setShader(shader);
        // postInvalidate may be called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * Single-finger gestures choose a mode on down from what the touch hits on the selected
     * element (corner, close corner, edge handles, body) or, failing that, from a hit test. Moves
     * past the slop apply that mode, and release finishes deletion, empty clicks, drag start and
     * snap-back. A second finger on an element switches to pinch mode 3.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.touchable)
            return false;

        // Compared without the action mask, so only the first finger's down reaches
        // onContainerTouch.
        if (containerListener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            containerListener.onContainerTouch();
        }

        // Masking strips the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // whichever finger fires them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (event.getPointerCount() == 1) {
                    // Raw screen coordinates match the space of element bounds and boundRect.
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    showControls = true;
                    moved = false;
                    horizontalDrag = false;
                    // With a selection, its handles are tested before any other element, so
                    // handles of the top element win over elements beneath them.
                    if (selectIndex >= 0 && selectIndex < beans.size()) {
                        selectedBean = beans.get(selectIndex);
                        float[] touchPoints = new float[2];
                        // The point goes through the element's matrix before it is compared with
                        // the bound and handle rects.
                        selectedBean.getMatrix().mapPoints(touchPoints, new float[]{touchStartX, touchStartY});
                        RectF positionRect = selectedBean.getBound();
                        RectF leftHandleRect = selectedBean.getLeftHandleRect();
                        RectF rightHandleRect = selectedBean.getRightHandleRect();
                        RectF topHandleRect = selectedBean.getTopHandleRect();
                        RectF bottomHandleRect = selectedBean.getBottomHandleRect();
                        // With a border the hit area grows by half the border width on every side,
                        // and each edge handle moves out by the same amount.
                        if (borderEnabled) {
                            positionRect.set(positionRect.left - halfBorderWidth, positionRect.top - halfBorderWidth, positionRect.right + halfBorderWidth, positionRect.bottom + halfBorderWidth);
                            leftHandleRect.offset(-halfBorderWidth, 0);
                            rightHandleRect.offset(halfBorderWidth, 0);
                            topHandleRect.offset(0, -halfBorderWidth);
                            bottomHandleRect.offset(0, halfBorderWidth);
                        }
                        // Both values are plain distances. The first is to the
                        // bottom-right corner, which starts corner scaling; the second is to the
                        // top-left corner, which arms deletion. Each counts as a hit within
                        // handleRadius plus the touch slop.
                        float rotateHandleDistance = (float) Math.sqrt((touchPoints[0] - positionRect.right) * (touchPoints[0] - positionRect.right)
                                + (touchPoints[1] - positionRect.bottom) * (touchPoints[1] - positionRect.bottom));
                        float closeHandleDistance = (float) Math.sqrt((touchPoints[0] - positionRect.left) * (touchPoints[0] - positionRect.left)
                                + (touchPoints[1] - positionRect.top) * (touchPoints[1] - positionRect.top));
                        // Inside the bound the order is corner scale, pending delete, left, right,
                        // top, bottom edge, and finally a plain body drag.
                        if (positionRect.contains(touchPoints[0], touchPoints[1])) {
                            if (rotateHandleDistance <= FilterModel.handleRadius + TouchSlopUtil.touchSlop) {
                                touchMode = 6;
                            } else if (closeHandleDistance <= FilterModel.handleRadius + TouchSlopUtil.touchSlop) {
                                // Deletion waits for release; any real move clears it first.
                                pendingDelete = true;
                            } else if (leftHandleRect.contains(touchPoints[0], touchPoints[1])) {
                                touchMode = 7;
                            } else if (rightHandleRect.contains(touchPoints[0], touchPoints[1])) {
                                touchMode = 8;
                            } else if (topHandleRect.contains(touchPoints[0], touchPoints[1])) {
                                touchMode = 9;
                            } else if (bottomHandleRect.contains(touchPoints[0], touchPoints[1])) {
                                touchMode = 10;
                            } else {
                                // Only this body-drag path sets horizontalDrag.
                                touchMode = 2;
                                dragging = true;
                                horizontalDrag = true;
                            }
                            // Shared tail for every inside-bound case; the drag start rect is
                            // captured even for handle modes.
                            postRedraw();
                            selectedBean.setSelected(true);
                            dragStartRect.set(selectedBean.getBound());

                            if (containerListener != null) {
                                containerListener.onElementSelected(selectedBean);
                            }
                            return true;
                        } else if (rotateHandleDistance <= FilterModel.handleRadius + TouchSlopUtil.touchSlop) {
                            selectedBean.setSelected(true);
                            postRedraw();
                            touchMode = 6;
                            return true;
                        } else if (closeHandleDistance <= FilterModel.handleRadius + TouchSlopUtil.touchSlop) {
                            selectedBean.setSelected(true);
                            postRedraw();
                            pendingDelete = true;
                            return true;
                        } else if (leftHandleRect.contains(touchPoints[0], touchPoints[1])) {
                            selectedBean.setSelected(true);
                            postRedraw();
                            touchMode = 7;
                            return true;
                        } else if (rightHandleRect.contains(touchPoints[0], touchPoints[1])) {
                            selectedBean.setSelected(true);
                            postRedraw();
                            touchMode = 8;
                            return true;
                        } else if (topHandleRect.contains(touchPoints[0], touchPoints[1])) {
                            selectedBean.setSelected(true);
                            postRedraw();
                            touchMode = 9;
                            return true;
                        } else if (bottomHandleRect.contains(touchPoints[0], touchPoints[1])) {
                            selectedBean.setSelected(true);
                            postRedraw();
                            touchMode = 10;
                            return true;
                        } else {
                            // Nothing on the selected element was hit, so the general hit test may
                            // pick another element and reorder the list.
                            selectIndex = findBeanIndexAt(touchStartX, touchStartY);
                            if (selectIndex != -1) {
                                dragging = true;
                                touchMode = 2;
                                selectedBean = beans.get(selectIndex);
                                selectedBean.setSelected(true);
                                dragStartRect.set(selectedBean.getBound());

                                postRedraw();
                                if (containerListener != null) {
                                    containerListener.onElementSelected(selectedBean);
                                }
                                return true;
                            }

                            // A miss on every element leaves selectIndex at -1, hides the controls
                            // and arms the empty-click report.
                            touchMode = -1;
                            showControls = false;
                            pendingLongPress = true;
                            postRedraw();
                        }
                    } else {
                        selectIndex = findBeanIndexAt(touchStartX, touchStartY);
                        if (selectIndex != -1) {
                            dragging = true;
                            touchMode = 2;
                            selectedBean = beans.get(selectIndex);
                            selectedBean.setSelected(true);
                            dragStartRect.set(selectedBean.getBound());

                            postRedraw();
                            if (containerListener != null) {
                                containerListener.onElementSelected(selectedBean);
                            }
                            return true;
                        }

                        touchMode = -1;
                        showControls = false;
                        pendingLongPress = true;
                        postRedraw();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Pinch applies only when POINTER_DOWN landed on an element; otherwise moves fall
                // through to single-finger handling.
                if (event.getPointerCount() > 1 && touchMode == 3) {
                    float newScale = spanOf(event);
                    // While dragging is still true, span changes within the system touch slop are
                    // ignored; from 200 to 205 px with a slop of 8 nothing happens. The first
                    // applied step clears dragging, so later steps apply every change.
                    if (dragging && Math.abs(newScale - lastScale) <= ViewConfiguration.getTouchSlop()) {
                        return true;
                    }
                    if (containerListener != null) {
                        containerListener.onElementChanging();
                    }
                    dragging = false;
                    pendingLongPress = false;
                    // dr is in degrees and s is a ratio: a span going from 200 to 250 scales by
                    // 1.25, and an angle going from 10 to 25 rotates by 15 degrees.
                    final float newAngle = angleOf(event);
                    final float dr = newAngle - lastAngle;
                    final float s = newScale / lastScale;
                    selectedBean.rotate(dr);
                    selectedBean.scale(s);
                    lastAngle = angleOf(event);
                    lastScale = newScale;
                    postRedraw();

                    return true;
                }

                final float currentX = event.getRawX();
                final float currentY = event.getRawY();
                final float dx = currentX - touchStartX;
                final float dy = currentY - touchStartY;
                // Nothing moves until either axis reaches moveSlop, which keeps taps from nudging
                // the element.
                if (moved || Math.abs(dx) >= TouchSlopUtil.moveSlop || Math.abs(dy) >= TouchSlopUtil.moveSlop) {
                    moved = true;
                    // Any real move cancels a pending delete and the empty click.
                    pendingDelete = false;
                    pendingLongPress = false;

                    if (touchMode == 2) {
                        if (containerListener != null) {
                            containerListener.onElementChanging();
                        }
                        dragging = false;
                        selectedBean.translate(dx, dy);
                        // Recomputed each step, so dragging back into the bound clears it;
                        // touching the edge exactly still counts as outside.
                        snapBack = isOutOfBound(selectedBean.getBound());

                        // Rebasing makes the next dx and dy the movement since this step.
                        touchStartX = currentX;
                        touchStartY = currentY;

                        postRedraw();
                    } else if (touchMode == 6) {
                        if (containerListener != null) {
                            containerListener.onElementChanging();
                        }
                        dragging = false;

                        // Receives the previous and current raw points, not a total offset.
                        selectedBean.scaleByCorner(touchStartX, touchStartY, currentX, currentY);

                        touchStartX = currentX;
                        touchStartY = currentY;

                        postRedraw();

                    } else if (touchMode == 7) {
                        if (containerListener != null) {
                            containerListener.onElementChanging();
                        }
                        dragging = false;

                        // Both points go through the element's matrix, so the drag amount is
                        // measured along the element's own x axis.
                        float[] startPoints = new float[2];
                        selectedBean.getMatrix().mapPoints(startPoints, new float[]{touchStartX, touchStartY});
                        float[] endPoints = new float[2];
                        selectedBean.getMatrix().mapPoints(endPoints, new float[]{currentX, currentY});

                        // Only the horizontal component counts for left and right handles; the
                        // vertical handles below use the y component.
                        selectedBean.dragLeft(endPoints[0] - startPoints[0]);

                        touchStartX = currentX;
                        touchStartY = currentY;

                        postRedraw();
                    } else if (touchMode == 8) {
                        if (containerListener != null) {
                            containerListener.onElementChanging();
                        }
                        dragging = false;

                        float[] startPoints = new float[2];
                        selectedBean.getMatrix().mapPoints(startPoints, new float[]{touchStartX, touchStartY});
                        float[] endPoints = new float[2];
                        selectedBean.getMatrix().mapPoints(endPoints, new float[]{currentX, currentY});

                        selectedBean.dragRight(endPoints[0] - startPoints[0]);

                        touchStartX = currentX;
                        touchStartY = currentY;

                        postRedraw();
                    } else if (touchMode == 9) {
                        if (containerListener != null) {
                            containerListener.onElementChanging();
                        }
                        dragging = false;

                        float[] startPoints = new float[2];
                        selectedBean.getMatrix().mapPoints(startPoints, new float[]{touchStartX, touchStartY});
                        float[] endPoints = new float[2];
                        selectedBean.getMatrix().mapPoints(endPoints, new float[]{currentX, currentY});

                        // Vertical handles take the mapped y difference in the same way.
                        selectedBean.dragTop(endPoints[1] - startPoints[1]);

                        touchStartX = currentX;
                        touchStartY = currentY;

                        postRedraw();
                    } else if (touchMode == 10) {
                        if (containerListener != null) {
                            containerListener.onElementChanging();
                        }
                        dragging = false;

                        float[] startPoints = new float[2];
                        selectedBean.getMatrix().mapPoints(startPoints, new float[]{touchStartX, touchStartY});
                        float[] endPoints = new float[2];
                        selectedBean.getMatrix().mapPoints(endPoints, new float[]{currentX, currentY});

                        selectedBean.dragBottom(endPoints[1] - startPoints[1]);

                        touchStartX = currentX;
                        touchStartY = currentY;

                        postRedraw();
                    }
                }
                break;
            // Lifting any finger ends the gesture, so a pinch is finished when either finger
            // rises.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both branches are empty; the shared cleanup below applies to every mode.
                if (touchMode == 2 || touchMode == 6 || touchMode == 7 || touchMode == 8 || touchMode == 9 || touchMode == 10) {

                } else if (touchMode == 3) {
                }
                if (selectedBean != null) {
                    selectedBean.setSelected(false);
                }
                // An element is removed only when more than one exists, matching onDraw, which
                // hides the close icon for a single element.
                if (pendingDelete && beans.size() != 1) {
                    removeBean(selectIndex);
                }
                pendingDelete = false;
                // Reached only when the touch hit nothing and nothing later cleared the flag.
                if (pendingLongPress) {
                    pendingLongPress = false;
                    if (containerListener != null) {
                        containerListener.onEmptyClick();
                    }
                }
                // dragging still set means an element was grabbed but never moved; the listener
                // receives it along with horizontalDrag.
                if (event.getPointerCount() == 1 && dragging && containerListener != null) {
                    containerListener.onElementDragStart(selectedBean, horizontalDrag);
                    touchMode = 4;
                }
                if (containerListener != null) {
                    containerListener.onTouchEnd();
                }
                // Only a body drag sets snapBack, so selectedBean is the dragged element here.
                if (boundRect != null && snapBack) {
                    animateBackToBound(selectedBean.getBound());
                }
                snapBack = false;
                moved = false;
                dragging = false;
                touchMode = -1;
                postRedraw();

                return true;
            // The second finger sets the baseline span and angle, so the first pinch step compares
            // against this moment.
            case MotionEvent.ACTION_POINTER_DOWN:
                lastScale = spanOf(event);
                lastAngle = angleOf(event);

                // Pointer 0 in view coordinates plus canvasRect's origin gives the screen point
                // the hit test expects.
                selectIndex = findBeanIndexAt(event.getX(0) + canvasRect.left, event.getY(0) + canvasRect.top);
                if (selectIndex != -1) {
                    touchMode = 3;
                    dragging = true;
                    selectedBean = beans.get(selectIndex);
                    selectedBean.setSelected(true);
                    dragStartRect.set(selectedBean.getBound());
                    postRedraw();
                    return true;
                }
                // A second finger off every element arms the empty click just like a missed first
                // touch.
                touchMode = -1;
                showControls = false;
                pendingLongPress = true;
                postRedraw();

                break;
        }

        return true;
    }

    /**
     * True only when the element lies fully outside; edges that merely touch count as outside, so
     * with boundRect.top 260 a bound whose bottom is 260 is out. It returns false when no bound
     * rect exists.
     */
    private boolean isOutOfBound(RectF bound) {
        return boundRect != null && (boundRect.top >= bound.bottom || boundRect.bottom <= bound.top ||
                boundRect.left >= bound.right || boundRect.right <= bound.left);
    }

    /**
     * Drops and releases every element lying wholly outside boundRect.
     */
    private void removeBeansOutsideBound() {
        if (beans == null || beans.isEmpty()) {
            return;
        }

        Iterator<ContainerElement> it = beans.iterator();
        while (it.hasNext()) {
            ContainerElement bean = it.next();
            if (isOutOfBound(bean.getBound())) {
                it.remove();
                bean.release();
            }
        }

        // The selection is cleared even when nothing was removed, since indices may have shifted.
        selectIndex = -1;
    }

    /**
     * Moves the selected element back to where the drag began. dx and dy run from the current
     * centre to the start centre, and both scale with the animated value (also when dx is 0). For
     * example, dx 30 and dy -60 at an animated value of 0.5 pass the offset (15, -30).
     * The value runs from 1 to 0, so the offset shrinks to zero over 100 ms.
     */
    private void animateBackToBound(final RectF bound) {
        final float dx = dragStartRect.centerX() - bound.centerX();
        final float dy = dragStartRect.centerY() - bound.centerY();

        // The position rect is shifted by the whole offset before the first frame; each frame then
        // hands dragStartRect and the shrinking offset to translateBy.
        selectedBean.getPositionRect().offset(dx, dy);

        moveBackAnimator = ValueAnimator.ofFloat(1, 0);
        moveBackAnimator.setDuration(100);
        moveBackAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Mode 5 marks the animation while it runs; end and cancel both set -1.
                touchMode = 5;
                float value = (Float) animation.getAnimatedValue();
                float distanceX = value * dx;
                selectedBean.translateBy(dragStartRect, distanceX, value * dy);
                postRedraw();
            }
        });
        moveBackAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled animation still applies the full offset.
                touchMode = -1;
                selectedBean.translateBy(dragStartRect, dx, dy);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                touchMode = -1;
            }
        });
        moveBackAnimator.start();
    }

    /**
     * A live drawing cache replaces the child views; onDraw still runs first.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (drawingCache != null && !drawingCache.isRecycled()) {
            canvas.drawBitmap(drawingCache, 0, 0, null);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Paints the bound's background and clips to it, draws every unselected element in list order,
     * then the selected one on top, and last its outline and handles when controls are shown.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (boundRectInView != null) {
            if (bgIsColor) {
                canvas.drawRect(boundRectInView, backgroundPaint);
            } else {
                // backgroundPaint is turned white here, while the bgColor field keeps its value;
                // setBgColor sets the paint's colour again.
                backgroundPaint.setColor(Color.WHITE);
                canvas.drawRect(boundRectInView, backgroundPaint);
                canvas.drawRect(boundRectInView, bgPaint);
            }
            // Anything outside the bound, including handle icons, is clipped away.
            canvas.clipRect(boundRectInView);
        }

        int size = beans.size();
        if (size == 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            // The selected element is skipped here and drawn after the loop so it appears above
            // the others.
            if (i == selectIndex) {
                continue;
            }

            ContainerElement bean = beans.get(i);
            RectF posRect = bean.getBound();
            // Subtracting canvasRect's origin turns the screen bound into view coordinates.
            drawRect.left = posRect.left - canvasRect.left;
            drawRect.top = posRect.top - canvasRect.top;
            drawRect.right = posRect.right - canvasRect.left;
            drawRect.bottom = posRect.bottom - canvasRect.top;

            final int sc = canvas.save();
            // Rotation and then the flip scale both pivot on the element's centre, so a scale of
            // -1 mirrors it in place.
            canvas.rotate(bean.getRotation(), drawRect.centerX(), drawRect.centerY());
            if (bean.getType() == ContainerElement.TYPE_BITMAP) {
                // Only TYPE_BITMAP elements are cast to FilterModel for a colour matrix; other
                // types draw unfiltered.
                bitmapPaint.setColorFilter(colorFilterOf(((FilterModel) bean)));
            } else {
                bitmapPaint.setColorFilter(null);
            }
            canvas.scale(bean.getScaleX(), bean.getScaleY(), drawRect.centerX(), drawRect.centerY());
            final Bitmap bm = bean.getBitmap();
            if (bm != null && !bm.isRecycled()) {
                // The border line is stroked centred on the edge and the bitmap is drawn over it,
                // so only the outer half of the line stays visible; the thin outline then goes on
                // top.
                if (borderEnabled) {
                    canvas.drawRect(drawRect, borderLinePaint);
                    bitmapPaint.setShader(null);
                    canvas.drawBitmap(bm, null, drawRect, bitmapPaint);
                } else {
                    // The clamped shader is sized to the rect: a 500 x 500 bitmap in a 250 x 250
                    // rect is scaled by 0.5 and then moved to the rect's top-left.
                    final BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    final Matrix matrix = new Matrix();
                    matrix.postScale(drawRect.width() / bm.getWidth(), drawRect.height() / bm.getHeight());
                    matrix.postTranslate(drawRect.left, drawRect.top);
                    shader.setLocalMatrix(matrix);
                    bitmapPaint.setShader(shader);

                    canvas.drawRect(drawRect, bitmapPaint);
                }
                if (borderEnabled) {
                    canvas.drawRect(drawRect, borderPaint);
                }
            }
            canvas.restoreToCount(sc);
        }

        // Stops here when there is no valid selection.
        if (selectIndex >= size || selectIndex < 0) {
            return;
        }
        final ContainerElement bean = beans.get(selectIndex);
        final RectF posRect = bean.getBound();
        final RectF rotateHandleRect = bean.getRotateHandleRect();
        final RectF closeHandleRect = bean.getCloseHandleRect();
        final RectF leftHandleRect = bean.getLeftHandleRect();
        final RectF rightHandleRect = bean.getRightHandleRect();
        final RectF topHandleRect = bean.getTopHandleRect();
        final RectF bottomHandleRect = bean.getBottomHandleRect();
        drawRect.left = posRect.left - canvasRect.left;
        drawRect.top = posRect.top - canvasRect.top;
        drawRect.right = posRect.right - canvasRect.left;
        drawRect.bottom = posRect.bottom - canvasRect.top;

        // With a border, the corner handles move diagonally outward and the edge handles outward
        // by half the border width, so icons sit past the border.
        if (borderEnabled) {
            rotateHandleRect.offset(halfBorderWidth, halfBorderWidth);
            closeHandleRect.offset(-halfBorderWidth, -halfBorderWidth);
            leftHandleRect.offset(-halfBorderWidth, 0);
            rightHandleRect.offset(halfBorderWidth, 0);
            topHandleRect.offset(0, -halfBorderWidth);
            bottomHandleRect.offset(0, halfBorderWidth);
        }

        int sc = canvas.save();
        canvas.rotate(bean.getRotation(), drawRect.centerX(), drawRect.centerY());
        if (bean.getType() == ContainerElement.TYPE_BITMAP) {
            bitmapPaint.setColorFilter(colorFilterOf(((FilterModel) bean)));
        } else {
            bitmapPaint.setColorFilter(null);
        }
        canvas.scale(bean.getScaleX(), bean.getScaleY(), drawRect.centerX(), drawRect.centerY());
        final Bitmap bm = bean.getBitmap();
        if (bm != null && !bm.isRecycled()) {
            if (borderEnabled) {
                canvas.drawRect(drawRect, borderLinePaint);
                bitmapPaint.setShader(null);
                canvas.drawBitmap(bm, null, drawRect, bitmapPaint);
            } else {
                final BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                final Matrix matrix = new Matrix();
                matrix.postScale(drawRect.width() / bm.getWidth(), drawRect.height() / bm.getHeight());
                matrix.postTranslate(drawRect.left, drawRect.top);
                shader.setLocalMatrix(matrix);
                bitmapPaint.setShader(shader);
                canvas.drawRect(drawRect, bitmapPaint);
            }
            if (borderEnabled) {
                canvas.drawRect(drawRect, borderPaint);
            }
        }
        canvas.restoreToCount(sc);

        // Handles stay hidden during a pinch and after a miss, which clears showControls.
        if (showControls && touchMode != 3) {
            sc = canvas.save();
            canvas.rotate(bean.getRotation(), drawRect.centerX(), drawRect.centerY());
            // The thin outline is drawn only without a border, since the border already marks the
            // edge.
            if (!borderEnabled) {
                canvas.drawRect(drawRect, boundPaint);
            }
            // During corner scaling only the rotate icon is shown.
            if (touchMode == 6) {
                rotateIcon.setBounds((int) (rotateHandleRect.left - canvasRect.left + 0.5f),
                        (int) (rotateHandleRect.top - canvasRect.top + 0.5f),
                        (int) (rotateHandleRect.right - canvasRect.left + 0.5f),
                        (int) (rotateHandleRect.bottom - canvasRect.top + 0.5f));
                rotateIcon.draw(canvas);
            } else {
                // During an edge drag only the pair of icons on that axis is shown.
                if (touchMode == 7 || touchMode == 8) {
                    moveLeftIcon.setBounds((int) (leftHandleRect.left - canvasRect.left + 0.5f),
                            (int) (leftHandleRect.top - canvasRect.top + 0.5f),
                            (int) (leftHandleRect.right - canvasRect.left + 0.5f),
                            (int) (leftHandleRect.bottom - canvasRect.top + 0.5f));
                    moveLeftIcon.draw(canvas);
                    moveRightIcon.setBounds((int) (rightHandleRect.left - canvasRect.left + 0.5f),
                            (int) (rightHandleRect.top - canvasRect.top + 0.5f),
                            (int) (rightHandleRect.right - canvasRect.left + 0.5f),
                            (int) (rightHandleRect.bottom - canvasRect.top + 0.5f));
                    moveRightIcon.draw(canvas);
                } else if (touchMode == 9 || touchMode == 10) {
                    moveTopIcon.setBounds((int) (topHandleRect.left - canvasRect.left + 0.5f),
                            (int) (topHandleRect.top - canvasRect.top + 0.5f),
                            (int) (topHandleRect.right - canvasRect.left + 0.5f),
                            (int) (topHandleRect.bottom - canvasRect.top + 0.5f));
                    moveTopIcon.draw(canvas);
                    moveBottomIcon.setBounds((int) (bottomHandleRect.left - canvasRect.left + 0.5f),
                            (int) (bottomHandleRect.top - canvasRect.top + 0.5f),
                            (int) (bottomHandleRect.right - canvasRect.left + 0.5f),
                            (int) (bottomHandleRect.bottom - canvasRect.top + 0.5f));
                    moveBottomIcon.draw(canvas);
                } else {
                    rotateIcon.setBounds((int) (rotateHandleRect.left - canvasRect.left + 0.5f),
                            (int) (rotateHandleRect.top - canvasRect.top + 0.5f),
                            (int) (rotateHandleRect.right - canvasRect.left + 0.5f),
                            (int) (rotateHandleRect.bottom - canvasRect.top + 0.5f));
                    rotateIcon.draw(canvas);

                    // The close icon is hidden for a lone element, matching the rule that release
                    // never deletes the last one.
                    if (beans.size() != 1) {
                        closeIcon.setBounds((int) (closeHandleRect.left - canvasRect.left + 0.5f),
                                (int) (closeHandleRect.top - canvasRect.top + 0.5f),
                                (int) (closeHandleRect.right - canvasRect.left + 0.5f),
                                (int) (closeHandleRect.bottom - canvasRect.top + 0.5f));
                        closeIcon.draw(canvas);
                    }

                    // TYPE_TEXT elements get no edge handles.
                    if (bean.getType() != ContainerElement.TYPE_TEXT) {
                        moveLeftIcon.setBounds((int) (leftHandleRect.left - canvasRect.left + 0.5f),
                                (int) (leftHandleRect.top - canvasRect.top + 0.5f),
                                (int) (leftHandleRect.right - canvasRect.left + 0.5f),
                                (int) (leftHandleRect.bottom - canvasRect.top + 0.5f));
                        moveLeftIcon.draw(canvas);
                        moveRightIcon.setBounds((int) (rightHandleRect.left - canvasRect.left + 0.5f),
                                (int) (rightHandleRect.top - canvasRect.top + 0.5f),
                                (int) (rightHandleRect.right - canvasRect.left + 0.5f),
                                (int) (rightHandleRect.bottom - canvasRect.top + 0.5f));
                        moveRightIcon.draw(canvas);
                        moveTopIcon.setBounds((int) (topHandleRect.left - canvasRect.left + 0.5f),
                                (int) (topHandleRect.top - canvasRect.top + 0.5f),
                                (int) (topHandleRect.right - canvasRect.left + 0.5f),
                                (int) (topHandleRect.bottom - canvasRect.top + 0.5f));
                        moveTopIcon.draw(canvas);
                        moveBottomIcon.setBounds((int) (bottomHandleRect.left - canvasRect.left + 0.5f),
                                (int) (bottomHandleRect.top - canvasRect.top + 0.5f),
                                (int) (bottomHandleRect.right - canvasRect.left + 0.5f),
                                (int) (bottomHandleRect.bottom - canvasRect.top + 0.5f));
                        moveBottomIcon.draw(canvas);
                    }
                }
            }
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Builds a ColorMatrixColorFilter from the element's filter state: hue rotation, then
     * saturation, then an RGB and alpha scale.
     */
    public ColorMatrixColorFilter colorFilterOf(FilterModel filterModel) {
        ColorMatrixColorFilter colorFilter;
        // The default branch uses zero rotations, saturation 1 and unit scales, which compose to
        // an identity matrix.
        if (filterModel.isDefaultFilter()) {
            filterModel.getParams();
            ColorMatrix hueCm = new ColorMatrix();
            hueCm.setRotate(0, 0.0f);
            hueCm.setRotate(1, 0.0f);
            hueCm.setRotate(2, 0.0f);
            ColorMatrix saturationCm = new ColorMatrix();
            saturationCm.setSaturation(1.0f);
            ColorMatrix lumCm = new ColorMatrix();
            lumCm.setScale(1.0f, 1.0f, 1.0f, 1.0f);
            ColorMatrix imageMatrix = new ColorMatrix();
            imageMatrix.postConcat(hueCm);
            imageMatrix.postConcat(saturationCm);
            imageMatrix.postConcat(lumCm);
            colorFilter = new ColorMatrixColorFilter(imageMatrix);
        } else {
            FilterModel.FilterParams params = filterModel.getParams();
            ColorMatrix hueCm = new ColorMatrix();
            // The same hue value is applied as rotations about all three colour axes, one after
            // another.
            hueCm.setRotate(0, params.hue);
            hueCm.setRotate(1, params.hue);
            hueCm.setRotate(2, params.hue);
            ColorMatrix saturationCm = new ColorMatrix();
            saturationCm.setSaturation(params.saturation);
            ColorMatrix lumCm = new ColorMatrix();
            // RGB are multiplied by brightness and alpha by 1 - params.alpha, so an alpha of 0.25
            // keeps 75 percent opacity.
            lumCm.setScale(params.brightness, params.brightness, params.brightness, 1 - params.alpha);
            ColorMatrix imageMatrix = new ColorMatrix();
            // postConcat puts each new matrix after the previous one, so colours pass through hue,
            // then saturation, then scale.
            imageMatrix.postConcat(hueCm);
            imageMatrix.postConcat(saturationCm);
            imageMatrix.postConcat(lumCm);
            colorFilter = new ColorMatrixColorFilter(imageMatrix);
        }
        return colorFilter;

    }

    /**
     * Coalesces redraws. At most one ViewHandler.MSG_REDRAW message is queued
     * at a time, so a burst of animator and gif updates leads to a single invalidate.
     */
    public void postRedraw() {
        // The check keeps at most one redraw message queued.
        if (!handler.hasMessages(ViewHandler.MSG_REDRAW)) {
            handler.sendEmptyMessage(ViewHandler.MSG_REDRAW);
        }
    }

    /**
     * Removes and releases the element at index and clears the selection; out-of-range indices
     * remove nothing.
     */
    public void removeBean(int index) {
        ContainerElement bean = null;
        if (index < beans.size() && index >= 0) {
            bean = beans.remove(index);
            bean.release();

            selectIndex = -1;
            postRedraw();
        }

        // The listener is told in both cases, with a null bean when nothing was removed.
        if (containerListener != null) {
            containerListener.onElementRemoved(index, bean);
        }
    }

    public ContainerElement getCurrentBean() {
        return selectIndex >= 0 && selectIndex < beans.size() ? beans.get(selectIndex) : null;
    }

    /**
     * Releases and clears every element without calling onElementRemoved.
     */
    public void removeAllBeans() {
        if (beans != null && beans.size() > 0) {
            for (ContainerElement bean : beans) {
                bean.release();
            }
            beans.clear();
            selectIndex = -1;
            postRedraw();
        }
    }

    public void deselect() {
        if (selectIndex != -1) {
            selectIndex = -1;
            postRedraw();
        }
    }

    /**
     * Appends one element per BitmapBean with layouts computed for the new items only, leaving
     * existing elements where they are; it does nothing before layout.
     */
    public void setBeans(final List<BitmapBean> bitmaps, final List<Bitmap> sources) {
        if (!laidOut)
            return;
        List<ItemLayoutInfo> layouts = LayoutCalcUtil.calcItemLayouts(bitmaps.size());
        // Lists of unequal length, or a layout count differing from them, abort before any element
        // is added.
        if (layouts.size() != sources.size() || bitmaps.size() != sources.size())
            return;
        for (int i = 0; i < bitmaps.size(); i++) {
            BitmapBean bean = bitmaps.get(i);
            if (bean.type == 1) {
                GifBean newBean = new GifBean(boundRect, boundRect.width() * 1.f / canvasRect.width(), bean.path, layouts.get(i));
                newBean.setBitmapBean(bean);
                newBean.setListener(this);
                beans.addLast(newBean);
            } else {
                BitmapBean2 newBean = new BitmapBean2(boundRect, boundRect.width() * 1.f / canvasRect.width(), sources.get(i), layouts.get(i));
                newBean.setBitmapBean(bean);
                beans.addLast(newBean);
            }
        }

        postRedraw();
    }

    /**
     * Like setBeans, but bitmaps come from a map keyed by BitmapBean, and nothing checks that a
     * still entry's value is present.
     */
    public void setSourceBitmapList(Map<BitmapBean, Bitmap> sourcesWithBean) {
        if (!laidOut)
            return;
        Set<BitmapBean> entrySet = sourcesWithBean.keySet();
        List<ItemLayoutInfo> layouts = LayoutCalcUtil.calcItemLayouts(entrySet.size());
        if (layouts.size() != entrySet.size())
            return;
        int i = 0;
        // Layouts are handed out in the key set's iteration order, so the map type decides which
        // picture gets which slot.
        for (BitmapBean bean : entrySet) {
            if (bean.type == 1) {
                GifBean newBean = new GifBean(boundRect, boundRect.width() * 1.f / canvasRect.width(), bean.path, layouts.get(i));
                newBean.setBitmapBean(bean);
                newBean.setListener(this);
                beans.addLast(newBean);
            } else {
                BitmapBean2 newBean = new BitmapBean2(boundRect, boundRect.width() * 1.f / canvasRect.width(), sourcesWithBean.get(bean), layouts.get(i));
                newBean.setBitmapBean(bean);
                beans.addLast(newBean);
            }
            i++;
        }

        postRedraw();
    }

    /**
     * Pairs bitmaps with elements by position; the list must be exactly as long as beans, and gif
     * elements skip their entry.
     */
    public void applyFilterToList(List<Bitmap> sources, FilterBean filterBean) {

        if (!laidOut || beans.isEmpty() || beans.size() != sources.size())
            return;
        for (int i = 0; i < beans.size(); i++) {
            if (beans.get(i) instanceof BitmapBean2) {
                final BitmapBean2 bean = (BitmapBean2) beans.get(i);
                bean.setBitmap(sources.get(i));
                bean.setFilter(filterBean);
            }
        }
        postRedraw();
    }

    public RectF getRect() {
        return canvasRect;
    }

    /**
     * Stores the caller's rect itself, so later changes by the caller move the bound too. It needs
     * canvasRect, that is, a completed layout.
     */
    public void setBoundRect(RectF rect) {
        boundRect = rect;

        boundRectInView.set(boundRect.left - canvasRect.left, boundRect.top - canvasRect.top,
                boundRect.right - canvasRect.left, boundRect.bottom - canvasRect.top);

        // Elements wholly outside the new bound are released.
        removeBeansOutsideBound();
        postRedraw();
    }

    public RectF getBoundRect() {
        return boundRect;
    }

    /**
     * Pauses the gif elements only; the background gif has its own stop methods.
     */
    public void stopBeanGifs() {
        for (ContainerElement bean : beans) {
            if (bean.getType() == ContainerElement.TYPE_GIF) {
                ((GifBean) bean).stopGif();
            }
        }
    }

    public void stopBgGifDrawable() {
        if (bgGifDrawable != null) {
            bgGifDrawable.SR(null);
            bgGifDrawable.stop();
        }
    }

    /**
     * Restarts each gif element; the background gif is not touched.
     */
    public void resumeBeanGifs() {
        for (ContainerElement bean : beans) {
            if (bean.getType() == ContainerElement.TYPE_GIF) {
                ((GifBean) bean).startGif();
            }
        }
    }

    /**
     * Counts elements whose type is TYPE_GIF.
     */
    public int getGifBeanCount() {
        int count = 0;
        for (ContainerElement bean : beans) {
            count = bean.getType() == ContainerElement.TYPE_GIF ? count + 1 : count;
        }
        return count;
    }

    public boolean hasGifBean() {
        for (ContainerElement bean : beans) {
            if (bean.getType() == ContainerElement.TYPE_GIF)
                return true;
        }

        return false;
    }

    public boolean hasGifBackground() {
        return bgBean != null && bgBean.type == 1;
    }

    /**
     * The longer of the background gif's duration and the padded element duration.
     */
    public int getGifDurationTotal() {
        return Math.max(getGifBgDuration(), getGifBeanDuration());
    }

    public float getGifFrameTotal() {
        return Math.max(getGifBgFrame(), getGifBeanFrame());
    }

    public int getGifBgDuration() {
        return bgGifDrawable == null ? 0 : bgGifDrawable.getDuration();
    }

    /**
     * Takes the longest gif element duration, then doubles it until it reaches 1000 ms: 300
     * becomes 600, then 1200. Without gif elements it stays 0.
     */
    public int getGifBeanDuration() {
        int duration = 0;
        for (ContainerElement bean : beans) {
            if (bean.getType() == ContainerElement.TYPE_GIF) {
                int temp = ((GifBean) bean).getGifDuration();
                if (temp > duration) {
                    duration = temp;
                }
            }
        }
        if (duration != 0) {
            while (duration < 1000) {
                duration *= 2;
            }
        }
        return duration;
    }

    public float getGifBeanFrame() {
        float frame = 0f;
        for (ContainerElement bean : beans) {
            if (bean.getType() == ContainerElement.TYPE_GIF) {
                float temp = ((GifBean) bean).getFrameTime();
                if (temp > frame) {
                    frame = temp;
                }
            }
        }
        return frame;
    }

    public Rect getOutputSize() {
        return getOutputSizeFor(false);
    }

    public Rect getOutputSizeFor(boolean needFit) {
        float ratio = Ratio.ratios[ratioType.ordinal()];
        int w, h;
        // For still output, w·h is a quarter of ImageBeanUtil.getMaxPixels(). With an area of 4,000,000
        // and ratio 1, w and h are both 1000; ratio 4 gives w 2000 and h 500. A scale factor other
        // than 1 then shrinks both sides.
        if (!hasGifBean() && !hasGifBackground()) {
            w = calcCanvasWidth(ratio);
            h = (int) (w / ratio + 0.5f);
            float scale = ImageBeanUtil.computeScaleFactor(w, h, 1.f);
            if (scale != 1.f) {
                w = (int) (w / scale);
                h = (int) (h / scale);
            }

            // needFit also passes still output through the gif video encoder's size computation.
            if (needFit) {
                int[] ss = GifVideoEncoder.computeOutputSize(w, h);
                w = ss[0];
                h = ss[1];
            }
        } else {
            // With any gif involved, one side is fixed at sizeLimit and the other follows the
            // ratio. For ratio 2 with a fixed height of 480, the width is 960 before
            // OutputSizeHelper adjusts it.
            if (GifVideoEncoder.fixedHeight) {
                h = GifVideoEncoder.sizeLimit;
                w = (int) (h * ratio + 0.5f);
                w = OutputSizeHelper.getInstance().calcWidth(w, h);
            } else {
                w = GifVideoEncoder.sizeLimit;
                h = (int) (w / ratio);
                h = OutputSizeHelper.getInstance().calcHeight(w, h);
            }
        }
        return new Rect(0, 0, w, h);
    }

    /**
     * The width of an area of maxPixels / 4 at this ratio; with 4,000,000 and ratio 0.5 it gives
     * 707, and the caller rounds the height to 1414.
     */
    public int calcCanvasWidth(float ratio) {
        return (int) Math.sqrt(ImageBeanUtil.getMaxPixels() / 4.f * ratio);
    }

    /**
     * Holds the view weakly, so a queued message does not keep a detached view reachable.
     */
    static private class ViewHandler extends Handler {
        /**
         * Message code for coalesced redraws; only this code is handled.
         */
        public static final int MSG_REDRAW = 256 + 1;
        private final WeakReference<View> viewRef;

        private ViewHandler(View v) {
            viewRef = new WeakReference<View>(v);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REDRAW:
                    // Does nothing once the view has been collected.
                    if (viewRef.get() != null)
                        viewRef.get().postInvalidate();
                    break;
            }
        }
    }

    /**
     * Renders background and elements into bmp without selection controls; baseTime picks the gif
     * frames. The bitmap is expected to have the bound's aspect ratio, since one scale factor,
     * taken from the width, is used for both axes.
     */
    public void drawContent(Bitmap bmp, long baseTime) {
        if (this.boundRectInView == null)
            return;

        Canvas canvas = new Canvas(bmp);
        // Maps view units to output pixels; a 1080 wide bound rendered to 1000 px gives about
        // 0.926.
        float scale = 1.f * bmp.getWidth() / boundRectInView.width();
        if (bgIsColor) {
            canvas.drawColor(bgColor);
        } else {
            canvas.drawColor(Color.WHITE);
            // The export frame comes from the second gif object, chosen by baseTime modulo the
            // gif's duration.
            if (bgGifFrameDrawable != null) {
                BitmapShader shader = new BitmapShader(bgGifFrameDrawable.FM((int) (baseTime % bgGifFrameDrawable.getDuration())), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bgPaint.setShader(shader);
            }
            final int sc = canvas.save();
            canvas.scale(scale, scale);
            canvas.translate(-boundRectInView.left, -boundRectInView.top);
            // The rect starts at the view's origin and reaches the bound's bottom-right, so the
            // tiles line up with the ones drawn on screen.
            canvas.drawRect(new RectF(0, 0, boundRectInView.width() + boundRectInView.left, boundRectInView.height() + boundRectInView.top), bgPaint);
            canvas.restoreToCount(sc);
        }

        // With no elements the output holds only the background.
        if (beans == null || beans.size() <= 0) {
            return;
        }

        Paint beanPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        beanPaint.setAntiAlias(true);
        beanPaint.setFilterBitmap(true);

        RectF paintRect = new RectF();
        for (ContainerElement bean : beans) {
            RectF rect = bean.getBound();
            paintRect.left = rect.left;
            paintRect.top = rect.top;
            paintRect.right = rect.right;
            paintRect.bottom = rect.bottom;

            canvas.save();
            canvas.scale(scale, scale);
            // Element bounds are in screen coordinates, so the screen-space bound origin is
            // subtracted here, not boundRectInView's.
            canvas.translate(-boundRect.left, -boundRect.top);
            canvas.rotate(bean.getRotation(), paintRect.centerX(), paintRect.centerY());
            beanPaint.setColorFilter(bean.getType() == ContainerElement.TYPE_BITMAP ? colorFilterOf((FilterModel) bean) : null);
            canvas.scale(bean.getScaleX(), bean.getScaleY(), paintRect.centerX(), paintRect.centerY());
            if (borderEnabled) {
                canvas.drawRect(paintRect, borderLinePaint);
            }
            if (bean.getType() == ContainerElement.TYPE_GIF) {
                // Each gif loops on its own duration; baseTime 2500 with a 1000 ms gif shows the
                // frame at 500.
                canvas.drawBitmap(((GifBean) bean).getFrameBitmap(((int) baseTime) % ((GifBean) bean).getGifDuration()), null, paintRect, beanPaint);
            } else {
                canvas.drawBitmap(bean.getBitmap(), null, paintRect, beanPaint);
            }
            if (borderEnabled) {
                canvas.drawRect(paintRect, borderPaint);
            }
            canvas.restore();
        }
    }

    /**
     * Tests elements from the top of the stack down with screen coordinates. It moves the hit
     * element to the end, reports the old and new index through bitmapExchangeListener, and
     * returns the new last index, or -1 on a miss.
     */
    private int findBeanIndexAt(float x, float y) {
        if (beans != null) {
            int size = beans.size();
            for (int i = size - 1; i >= 0; i--) {
                ContainerElement bean = beans.get(i);
                float[] points = new float[2];
                bean.getMatrix().mapPoints(points, new float[]{x, y});
                RectF rect = bean.getBound();

                if (borderEnabled) {
                    rect.set(rect.left - halfBorderWidth, rect.top - halfBorderWidth, rect.right + halfBorderWidth, rect.bottom + halfBorderWidth);
                }

                // The border widening changes the rect returned by getBound before the test.
                if (rect.contains(points[0], points[1])) {
                    // the hit bean is moved to the top of the stack
                    beans.remove(i);
                    beans.addLast(bean);

                    // The listener receives the old position i and the new one, size - 1.
                    if (bitmapExchangeListener != null) {
                        bitmapExchangeListener.onBitmapExchange(i, size - 1);
                    }
                    return size - 1;
                }
            }
        }

        return -1;
    }

    /**
     * Distance between the first two pointers; fingers at (0, 0) and (30, 40) give 50.
     */
    private float spanOf(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Direction from pointer 1 to pointer 0 in degrees from atan2, in the range -180 to 180; (100,
     * 100) and (0, 0) give 45.
     */
    private float angleOf(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Cancels all animators, drops queued redraws, detaches the listener and releases every
     * element; the background gif objects are left as they are.
     */
    public void releaseAll() {
        if (scaleAnimator != null && scaleAnimator.isRunning()) {
            scaleAnimator.cancel();
        }
        scaleAnimator = null;
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
        rotateAnimator = null;
        if (moveBackAnimator != null && moveBackAnimator.isRunning()) {
            moveBackAnimator.cancel();
        }
        moveBackAnimator = null;
        if (beanAnimator != null && beanAnimator.isRunning()) {
            beanAnimator.cancel();
        }
        beanAnimator = null;
        if (handler != null) {
            // Passing null removes every pending message and callback on this handler.
            handler.removeCallbacksAndMessages(null);
        }

        selectedBean = null;
        containerListener = null;
        removeAllBeans();
    }

    /**
     * Progress 0 to 100 sets the border line width; 0 turns borders off. If maxBorderWidth is 120,
     * progress 25 gives a 30 px line, a 15 px half width and an outline capped at
     * maxBorderStrokeWidth.
     */
    public void setBorderWidth(int progress) {
        if (borderLinePaint != null) {
            borderEnabled = progress != 0;
            float strokeWidth = maxBorderWidth * progress * 0.01f;
            borderLinePaint.setStrokeWidth(strokeWidth);

            halfBorderWidth = strokeWidth / 2;
            // The outline uses the line width until it reaches the cap.
            borderPaint.setStrokeWidth(strokeWidth < maxBorderStrokeWidth ? strokeWidth : maxBorderStrokeWidth);
            postRedraw();
        }
    }

    public boolean isBorderEnabled() {
        return borderEnabled;
    }

    /**
     * Sets the border line and the outline together; the same colour as before skips the redraw.
     */
    public void setBorderColor(int color) {
        if (borderLinePaint != null && color != borderLinePaint.getColor()) {
            borderLinePaint.setColor(color);
            borderPaint.setColor(color);
            postRedraw();
        }
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setOnBitmapExchangeListener(CollageRelativeLayout.BitmapExchangeListener listener) {
        this.bitmapExchangeListener = listener;
    }

    public Ratio.RATIO getRatioType() {
        return ratioType;
    }

    /**
     * BitmapBean of the selected element, or null when there is none or it is not a BitmapModule.
     */
    public BitmapBean getSelectBitmapBean() {
        ContainerElement currentBean = getCurrentBean();
        return (currentBean!=null)&&(currentBean instanceof BitmapModule) ? ((BitmapModule) currentBean).getBitmapBean():null;
    }

}
