/*
 * Shows a magazine-style collage: a background image is letterboxed into a content rectangle set
 * by an aspect ratio, one item view per template region is laid over it, a cover view may go on
 * top, and an animated element can sit in a separate container. setMagazine picks the template,
 * cover and background and then posts layoutCollage, which waits until onLayout has supplied a
 * non-empty view rectangle. Touches pass through onTouch and a GestureHelper into a state machine
 * that drives selection, pinch scale and rotate, and drag-to-swap between regions. beanList and
 * sourceBitmaps are parallel lists indexed by region, matching the order of the item children.
 * renderCollage composites everything into a cached bitmap, and buildMediaItems describes the
 * video children for encoding.
 */
package com.melbera.camera.ui.collage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ox.component.utils.FileUtils;
import com.ox.media.MediaItem;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.filter.FilterPluginLoader;
import com.melbera.camera.image.collage.gesture.GestureHelper;
import com.melbera.camera.image.collage.templet.CollageTemplet;
import com.melbera.camera.image.magazine.MagazineImageLoader;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.util.GifVideoEncoder;
import com.melbera.camera.util.ViewRectUtil;
import com.melbera.camera.widget.TextureVideoView;
import com.melbera.camera.widget.gif.GifFileSource;
import com.melbera.camera.widget.gif.GifFrameCache;
import com.melbera.camera.widget.gif.GifFrameSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 画报展示视图
 *
 */
public class MagazineCollageRelativeLayout extends RelativeLayout implements View.OnTouchListener, GestureHelper.OnGestureListener {

	/**
	 * Hosting activity, taken by casting the constructor's context; used only to hide the progress
	 * indicator after a posted layout.
	 */
	private CollageActivity activity;
    /**
     * 拼图选中操作监听器
     */
    private CollageRelativeLayout.OnOperationListener operationListener;
    /**
     * 单图播放监听器
     */
    private TextureVideoView.MediaPlayerCallback mediaPlayerCallback;

    private MagazineBean magazineBean;//当前的画报
    private List<MagazineBean> magazineList;//属于画报模板范围的画报Bean
    /**
     * Keyed by magazine package name; the map built in init keeps at most four entries.
     */
    private LinkedHashMap<String, Bitmap> coverCache; //封面缓存
    @SuppressWarnings("unused")
    private int magazineIndex;//当前画报Bean 在 画报模板范围的List中的index

    /**
     * Set the first time setViewRect runs; replaceBean does nothing until then.
     */
    private boolean rectInitialized = false;
    
    /**
     * The same context object as activity, seen through another interface; it receives drag start,
     * update, end and cancel calls plus item selection callbacks.
     */
    private ActivityFrameProvider frameProvider;

    private RectF contentRect; //画报图片内容区域
    private Bitmap background; //画报图片
    private Bitmap coverBitmap; //密点图 等其他覆盖时涉及到的图片

    private ArrayList<BitmapBean> beanList;//底图选择结果集合
    private ArrayList<Bitmap> sourceBitmaps; //原始底图集合
    
    private CollageTemplet templet; //当前使用的模板
    private boolean showCover; //是否需要使用帖图覆盖画报上的内容
    public boolean singleSource; //是否使用单一的基准底图
    private boolean backgroundReady; //背景画报是否加载成功
    private Paint backgroundPaint; //画报画笔

    private GifFrameSource gifSource; //动态素材
    private ContainerView container; //视图容器

    /**
     * Width divided by height of the output. For example, 0.75 in a 1080x1920 view gives a
     * 1080x1440 content rectangle starting 240 px down.
     */
    private float aspectRatio; //图片生成比率

    private RectF viewRect; //视图内容区域
    private GestureHelper gestureHelper; //手势辅助类

    /**
     * PRESSED follows a one-finger down on an item, DRAG marks a tapped item as selected for
     * editing (the filter and replace methods require it), SWAP means an item is being dragged
     * over the others, SCALE is a two-finger gesture, and SELECTED is entered through
     * selectCurrent.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_PRESSED = 1;
    private final int STATE_SCALE = 2;
    private final int STATE_SWAP = 3;
    private final int STATE_DRAG = 4;
    private final int STATE_SELECTED = 5;
    private int interactionState = STATE_IDLE;

    private boolean filterMode = false; //滤镜模式？

    private CollageItem selectedItem; //当前选中的底图图片
    /**
     * Item under the finger during a swap; swapItems sets it back to null.
     */
    private CollageItem hoverItem; //当前即将要替换的移动目标

    /**
     * Reused by renderCollage while the output size stays the same, and dropped on every relayout.
     */
    private Bitmap cacheBitmap; //合成缓存图片
    
    /**
     * Applied only in the runnable that setPlaying delays; buildMediaItems reads it to choose
     * between start times that all begin together and start times that follow one another.
     */
    private boolean playing = true; //是否正在播放
    private CollageRelativeLayout.BitmapExchangeListener exchangeListener; //底图交换监听器
    /**
     * Set when layoutCollage runs before the view has a width; onLayout then retries on every pass
     * until the layout succeeds.
     */
    private boolean layoutPending = false; //布局是否将刷新？ 
    private boolean fromCamera = false; //底图是否通过拍摄获得
    
    public MagazineCollageRelativeLayout(Context context) {
        this(context, null);
    }

    public MagazineCollageRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * 设置拼图选中操作监听器
     * @param listener 拼图选中操作监听器
     */
    public void setOnOperationListener(CollageRelativeLayout.OnOperationListener listener)
    {
    	this.operationListener = listener;
    }

    /**
     * 设置单图播放监听器
     * @param callback 监听器
     */
	public void setMediaPlayerCallback(TextureVideoView.MediaPlayerCallback callback)
	{
		this.mediaPlayerCallback = callback;
	}


	public MagazineCollageRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be a CollageActivity, otherwise this cast throws ClassCastException.
        activity = (CollageActivity) context;
        init();
    }

    /**
     * 初始化相关变量
     * @return void
     */
    private void init() {
        // ViewGroups skip onDraw by default; turning this off is what lets onDraw paint the
        // background under the children.
        setWillNotDraw(false); //是否绘制自己
        aspectRatio = 1.0f;
        beanList = new ArrayList<>();
        frameProvider = (ActivityFrameProvider) getContext();
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        contentRect = new RectF();
        viewRect = new RectF();
        // Uses insertion order, because the default LinkedHashMap constructor is used, so a get
        // does not refresh an entry; adding a fifth cover evicts the one inserted first.
        coverCache = new LinkedHashMap<String, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                return size()>4 || super.removeEldestEntry(eldest);
            }
        };
        sourceBitmaps = new ArrayList<>();
		//内容布局的事件监听 
		setOnTouchListener(this);
		// The helper is fed from onTouch, except while interactionState is STATE_DRAG.
		gestureHelper = new GestureHelper(getContext(),this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The screen rectangle is only re-read when the bounds change, but a pending layout is
        // retried on every pass.
        if (changed) {
            setViewRect(ViewRectUtil.getRectOnScreen(this));
        }
        if(layoutPending) {
            layoutCollage();
        }
    }

    /**
     * 设置视图内部内容区域边界的值
     * @param rectf 内部内容区域边界的值
     * @return void
     */
    private void setViewRect(RectF rectf) {
        // The rectangle is stored on the first call and after that only when it differs.
        if(!rectInitialized || !viewRect.equals(rectf)) {
            rectInitialized = true;
            viewRect = rectf;
        }
    }

    /**
     * 布局底图
     * @return void
     */
    private void layoutCollage() {
    	// Without a width there is nothing to divide into regions, so the work is deferred until
    	// the next onLayout.
    	if(viewRect == null || 0 == viewRect.width()) {
    		layoutPending = true;
    		return;
    	}
    	layoutPending = false;
    	if (container!=null)
    		container.clearElements();
        // Every child, item views and the cover alike, is rebuilt from beanList and sourceBitmaps,
        // so state held only in the old child views is lost.
        removeAllViews();
        cacheBitmap = null;//重置缓存图片
        // 定义底图的内容区域，在中心图片的尺寸大小及其位置
        if(viewRect.width() / aspectRatio <= viewRect.height()) {
            // When the view's width divided by the aspect ratio fits in its height, the content
            // fills the width and is centred vertically. For example, a 1080x1920 view at 0.75
            // gives 1440 ≤ 1920, so top = (1920 - 1440) / 2 = 240 and bottom = 1680.
            contentRect.left = 0;
            contentRect.top = (viewRect.height() - viewRect.width() / aspectRatio) / 2;
            contentRect.right = viewRect.width();
            contentRect.bottom = contentRect.top + viewRect.width() / aspectRatio;
        } else {
            // Otherwise the content fills the height and is centred horizontally. For example, a
            // 1080x1200 view at 0.75: 1080 / 0.75 = 1440 > 1200, so the width is 900 and left =
            // (1080 - 900) / 2 = 90.
            contentRect.left = (viewRect.width() - viewRect.height() * aspectRatio) / 2;
            contentRect.top = 0;
            contentRect.right = contentRect.left + viewRect.height() * aspectRatio;
            contentRect.bottom = viewRect.height();
        }

        int templetSize = templet.getSize();
        String[] maskPaths = MagazineImageLoader.getMaskPaths(getContext(), magazineBean); //遮罩贴图集合
        for(int index = 0; index < templetSize; index ++) {
            // 定义子底图把图片划分为templetSize个部分
            RectF rectf = templet.getRect(index);
            // Template rectangles are fractions of the content rectangle. For example, (0.5, 0, 1,
            // 0.5) in content 0,240,1080,1680 maps to 540,240,1080,960.
            RectF childRect = new RectF(
                    contentRect.left + rectf.left * contentRect.width(), //子区域左边距
                    contentRect.top + rectf.top * contentRect.height(), //子区域上边距
                    contentRect.left + rectf.right * contentRect.width(), //子区域右边距
                    contentRect.top + rectf.bottom * contentRect.height());//子区域下边距
            BorderView selectBorderView = new BorderView(getContext(),childRect);
            // Adding 0.5 before the int cast rounds these non-negative sizes and margins to the
            // nearest pixel.
            LayoutParams params = new LayoutParams((int)(childRect.width() + 0.5), (int)(childRect.height() + 0.5));//创建布局参考
            params.topMargin = (int)(childRect.top + 0.5);//设置指定布局的位置
            params.leftMargin = (int)(childRect.left + 0.5);
            BitmapBean bean;
            // With singleSource every region shows bean 0; otherwise region index must be less
            // than beanList's size.
            if (beanList!=null && beanList.size()>0) {
                if (singleSource) {
                    bean = beanList.get(0);
                } else {
                    bean = beanList.get(index);
                }
            } else {
                bean = null;
            }
            // Regions without a bean get no child, which shifts the child-index-to-region mapping
            // that later loops rely on.
            if(bean != null)
            {
                CollageItem itemView;
                // 类型 4 为视频，1 为动图
                if (bean.type == 4)
                {
                	//单图播放视图
                	CollageVideoView videoView= new CollageVideoView(getContext(),childRect,childRect,contentRect);
                	// Type 4 beans get a video view that plays bean.path; the index passed with
                	// the callback identifies the region.
                	videoView.setVideoPath(bean.path);
                	videoView.setPlayerCallback(mediaPlayerCallback, index);
                    // sourceBitmaps follows the same indexing as beanList, so index must be in
                    // range here too.
                    if (singleSource){
                        videoView.setSourceBitmap(sourceBitmaps.get(0));
                    } else{
                        videoView.setSourceBitmap(sourceBitmaps.get(index));
                    }
                	
                	itemView = videoView;
                }else{
                	Bitmap maskBitmap;
                	// All other bean types get the bitmap view, which draws its source through a
                	// mask bitmap.
                	MagazineChildRectfView bitmapView = new MagazineChildRectfView(getContext(),childRect,contentRect);
                    //是否有静态帖图
                	if(maskPaths != null && maskPaths.length > index) {
                    	// A template mask is used only when one exists for this region index.
                    	maskBitmap = MagazineImageLoader.loadMask(getContext(), magazineBean, maskPaths[index]);
                    } else {
                    	// The fallback is an opaque white bitmap the size of the region; under the
                    	// SRC_IN compositing in renderCollage it lets the whole region show.
                    	maskBitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.RGB_565);
                    	maskBitmap.eraseColor(0xffffffff);
                    }
                	//设置静态帖图
                    if (singleSource){
                        bitmapView.setSourceAndRegion(sourceBitmaps.get(0), maskBitmap);
                    } else {
                        bitmapView.setSourceAndRegion(sourceBitmaps.get(index), maskBitmap);
                    }
                	// The border view built above is kept only as this tag.
                	bitmapView.setTag(selectBorderView);
                	bitmapView.setCallback(mediaPlayerCallback, index);
                	
                	itemView = bitmapView;
                }
                
                itemView.setBitmapBean(bean);

                // Items are added in region order, so child i is normally region i; the cover
                // view, when present, is added after them.
                addView((View)itemView,params);//添加指定位置的素材图片
                // For camera images the item starts zoomed and shifted. minScale divides the
                // content size by the region size along the axis where the region is narrower in
                // proportion than the image.
                if(fromCamera) {//是否是拍照的图片
                    // 最小缩放比例
                    float minScale;
                    // For example, a 540x720 region in 1080x1440 content with a 3000x4000 image:
                    // 0.75 ≥ 0.75, so minScale = 1080 / 540 = 2.
                    if(childRect.width() / childRect.height() >= ((float)bean.width) / bean.height) {
                        minScale = contentRect.width() / childRect.width();
                    } else {
                        minScale = contentRect.height() / childRect.height();
                    }
                    // The shift is the region centre minus the content centre. For example, a
                    // region centred at x = 810 in content centred at 540 gives translateX = 270.
                    float translateX = childRect.centerX() - contentRect.centerX();
                    float translateY = childRect.centerY() - contentRect.centerY();
                    
                    // Video items also take the same value as their maximum scale.
                    if (itemView instanceof CollageVideoView)
                    {
                    	((CollageVideoView) itemView).setMaxScale(minScale);
                    }
                    
					itemView.onScale(
                    		childRect.width() / 2, 
                    		childRect.height() / 2,
                    		minScale);
					// The scale is applied before the move, with the scale centred on the middle
					// of the region.
					itemView.onMove(0, 0, translateX, translateY, 0, 0);
                }
            }
        }

        // The animated element lives in the container, so its rectangle is given in container
        // coordinates. marginY adds contentRect.top because the content may be letterboxed
        // vertically.
        if(gifSource != null) {
            //获取容器的内容区域值
            RectF containerRec = ViewRectUtil.getRectOnScreen(container);
            //获取拼图视图内容区域值
            RectF contentRec = ViewRectUtil.getRectOnScreen(this);
            //拼图内容区域与容器内容区域的左位置偏移量
            float marginX = contentRec.left - containerRec.left;
            //拼图内容区域与容器内容区域的上位置偏移量
            float marginY = contentRec.top - containerRec.top + contentRect.top;
            // A file source is added only if its file still exists; a frame cache is added with no
            // path.
            if(gifSource instanceof GifFileSource) {
                String path = MagazineImageLoader.getGifPath(getContext(), magazineBean);//获取文件
                if (FileUtils.exists(path)){
                    container.addElement(gifSource, //数据源
                            new RectF(marginX, marginY, marginX + contentRect.width(), marginY + contentRect.height()),//容器内容区域
                            0, path);
                }
            } else if (gifSource instanceof GifFrameCache) {
                container.addElement(gifSource,//数据源
                        new RectF(marginX, marginY, marginX + contentRect.width() , marginY + contentRect.height() ),//容器内容区域
                        0, null);
            }
        }

        //显示封面，添加画报的视图
        if(showCover) {//显示封面密点图？
            // Added last, so the cover draws above every item and is the last child that
            // renderCollage meets.
            addView(new MagazineCoverView(getContext(), coverBitmap, contentRect));//添加封面图片,用于展示效果
        } 
        // Applying the current state again lets the new item views start playing, or line up their
        // start times, once the 300 ms delay has passed.
        setPlaying(playing);//布局完成收通知处理动图，视频等...
    }

    /**
     * 加载动态素材
     * @param type 素材类型
     * @return void
     */
    public void loadDynamicElement(int type) {
        //容器已有动态素材时不再加载
        if(magazineBean == null || container == null || container.hasElement()) {
            // The element is loaded at most once while the container holds one; it also needs a
            // magazine and a container.
            return;
        }
        //通过容器的边界值获取视图内容区域值
        RectF containerRec = ViewRectUtil.getRectOnScreen(container);
        //通过视图边界值获取视图内容区域值
        RectF contentRec = ViewRectUtil.getRectOnScreen(this);
        //容器内容区域与容器内容区域的相对于容器或者视图边界的偏移量
        float marginX = contentRec.left - containerRec.left;
        float marginY = contentRec.top - containerRec.top + contentRect.top;
        // Resources are built from the magazine's plugin package; frame count and frames are read
        // from them.
        Resources res = FilterPluginLoader.createPluginResources(getContext(), magazineBean.getApkUrl());
        int frameCount = MagazineImageLoader.getGifFrameCount(res, magazineBean);//获取帖图
        // A positive count means the frames come from the plugin's resources; otherwise a local GIF
        // file is tried.
        if(frameCount > 0) {//帖图存在
            // Frames are read from the plugin resources under names built from the count.
            gifSource = new GifFrameCache(res, MagazineImageLoader.getFrameNames(frameCount), 40, magazineBean.getPackageName());
            container.addElement(gifSource, //数据源
                    new RectF(marginX, marginY, marginX + contentRect.width() , marginY + contentRect.height() ),//容器内容区域
                    0, null);
        } else {//设置素材是本地文件的视图
            // The file path comes from the magazine bean; nothing is added when the file is
            // missing.
            String path = MagazineImageLoader.getGifPath(getContext(), magazineBean);
            if (FileUtils.exists(path)){
                // If building the file source throws, the trace is printed, nothing is added to
                // the container, and gifSource keeps its previous value.
                try {
				    gifSource = new GifFileSource(path);
				    container.addElement(gifSource, 
				            new RectF(marginX, marginY, marginX + contentRect.width() , marginY + contentRect.height() ),
				            0, path);
				} catch (Exception e) {
					 e.printStackTrace();
				}
			}
        }
    }

    /**
     * 设置画报资料
     * @param aspectRatio 画报比例
     * @param magazineBeanIndex 画报索引
     * @param o 帖图
     * @return void
     */
    public void setMagazine(float aspectRatio, final int magazineBeanIndex, Object o) {
    	// An index past the end changes nothing and leaves the progress indicator shown.
    	// magazineList must already be filled by one of the setters that call getMagazineList.
    	if (magazineBeanIndex < magazineList.size()){
	        final MagazineBean magazineBean = magazineList.get(magazineBeanIndex);
	        showCover = MagazineImageLoader.hasCover(getContext(), magazineBean);//是否有封面
	        if(showCover) {
	            // The cover is looked up by package name and loaded only on a miss; the loaded
	            // result is cached even when it is null.
	            coverBitmap = coverCache.get(magazineBean.getPackageName());
	            if(coverBitmap == null) {
	                coverBitmap = MagazineImageLoader.loadCover(getContext(), magazineBean);
	                coverCache.put(magazineBean.getPackageName(), coverBitmap);
	            }
	        }
	        //动态帖图背景是静态图
	        if (o!=null && o instanceof Bitmap){
	            // A Bitmap replaces the background and a GifFrameSource clears it. Any other
	            // object, or null, keeps the old background and clears the animated source.
	            background = (Bitmap)o;
	        }
	        if(o != null && o instanceof GifFrameSource) {//动态多帧素材背景
	            background = null;
	            gifSource = (GifFrameSource) o;
	        } else {
	            gifSource = null;
	        }
	        //获取指定的画报模板
	        templet = MagazineImageLoader.loadTemplet(getContext(), magazineBean);
	        // The bean, index and ratio are stored before the posted layout reads them.
	        this.magazineBean = magazineBean;
	        this.magazineIndex = magazineBeanIndex;
	        this.aspectRatio = aspectRatio;
	        backgroundReady = true;
	        // The layout is posted to run after the current message, redrawing the background and
	        // rebuilding the children in one step.
	        post(new Runnable() {
	            @Override
	            public void run() {
	                invalidate();
	                layoutCollage();
	                activity.hideProgress();
	            }
	        });
    	}
    }

    /**
     * 清除视图改变的标志
     * @return void
     */
	public void clearInChangeFlags() {
		int count = getChildCount();
		for(int i = 0; i < count; i++) {
			View childView = getChildAt(i);
			// Every child that is neither a cover nor a border is cast to CollageItem, so the
			// children must be only these kinds.
			if(!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
				CollageItem collageItem = (CollageItem) childView;
                if(collageItem.isInChange()) {
                    collageItem.setIsInChange(false);
                }
            }
        }
	}

    /**
     * 设置是否是滤镜模式
     * @param enable
     * @return void
     */
	public void setFilterMode(boolean enable){
		filterMode = enable;
	}
	
	public boolean isFilterMode(){
		return filterMode;
	}
	
	/**
	 * 设置选中的滤镜
	 * @param filterBmp 滤镜图片
	 * @return void
	 */
	public void setFilterBitmap(Bitmap filterBmp){
        // Applies only to an item selected by a tap (STATE_DRAG).
        if(interactionState == STATE_DRAG && selectedItem != null && filterBmp != null) {
            selectedItem.setFilterBitmap(filterBmp);
        }
	}
	
	/**
	 * 设置滤镜图片
	 * @param list 滤镜图片集合
	 * @return void
	 */
	public void setFilterBitmaps(ArrayList<Bitmap> list){
		if (list!=null && list.size()>0){
			// The caller's list becomes sourceBitmaps without a copy, so later changes to either
			// side are shared.
			sourceBitmaps = list;
            int count = getChildCount();
			// The loop runs from the last child down; child i takes list element i, and children
			// past the end of the list are left alone. The cover view is skipped by its type.
			for (int i=count-1;i>=0;i--){
	            View childView = getChildAt(i);
	            if(!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView))
	            {
	                CollageItem collageItem = (CollageItem) getChildAt(i);
	                if (singleSource)
	                {
	                	collageItem.setFilterBitmap(list.get(0));
	                }else{
		                //与画报标前的图片的一一对应
	                	if (i<list.size())
	                	{
	                        collageItem.setFilterBitmap(list.get(i));
	                	}
	                }
	            }
			}
		}
		// Runs even for an empty or null list, in which case the earlier sourceBitmaps size is
		// used.
		magazineList = ControllerManager.getInstance().getMagazineList(sourceBitmaps.size(),hasMotionBeans());
	}

    /**
     * 底图选择结果中是否有动图或视频
     * @return 是否存在
     */
	private boolean hasMotionBeans(){
		if (beanList!=null){
			for (BitmapBean bean:beanList){
				// Types 1 and 4 are the animated and video beans handled elsewhere in this class.
				if (bean.type == 1 || bean.type == 4)
				{
                    return  true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 设置滤镜图片合集
	 * @param map 滤镜图片合集
	 * @return void
	 */
	public void setFilterBitmaps(Map<BitmapBean,Bitmap> map){
		if (map!=null && map.size()>0){
			int count = getChildCount();
			for (int i=count-1;i>=0;i--){
	            View childView = getChildAt(i);
	            if(!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView))
	            {
	                CollageItem collageItem = (CollageItem) getChildAt(i);
	                // Children are matched by their bean as a map key rather than by position.
	                BitmapBean bean = collageItem.getBitmapBean();
	                if (bean !=null && map.containsKey(bean))
	                {
                        collageItem.setFilterBitmap(map.get(bean));
	                }
	            }
			}
		}
		// The candidate magazines depend on the image count and on whether any bean is animated or
		// video.
		magazineList = ControllerManager.getInstance().getMagazineList(map.size(), hasMotionBeans());
	}
	
	/**
	 * 设置画报模板
	 * @param templet 画报模板
	 * @return void
	 */
	public void setTemplet(CollageTemplet templet){
        this.templet = templet;
	}
	
	/**
	 * 设置选择底图结果集合和画报底图集合
	 * @param beans 选择底图的结果
	 * @param bitmaps 画报底图集合
	 * @return void
	 */
	public void setBeansAndBitmaps(ArrayList<BitmapBean> beans,ArrayList<Bitmap> bitmaps)
	{
		// beanList is refilled in place, while sourceBitmaps becomes a new copy of the given list.
		beanList.clear();
		beanList.addAll(beans);
		sourceBitmaps = new ArrayList<>(bitmaps);
        // Nothing in this class sets singleSource back to false.
        if(bitmaps.size() == 1) {
            singleSource = true;
        }
        // Existing children get new bitmaps by index, with no relayout.
        int count = getChildCount();
        for (int i=count-1;i>=0;i--)
        {
        	View childView = getChildAt(i);
            if(!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView))
            {
                CollageItem collageItem = (CollageItem) getChildAt(i);
                if (singleSource)
                {
                	collageItem.setSourceBitmap(sourceBitmaps.get(0));
                }else{
                    collageItem.setSourceBitmap(sourceBitmaps.get(i));
                }
            }
        }
        magazineList = ControllerManager.getInstance().getMagazineList(bitmaps.size(), hasMotionBeans());
	}
	
	/**
	 * 设置底图集合
	 * @param map 结果图片集合
	 * @return void
	 */
	public void setSourceBitmaps(Map<BitmapBean, Bitmap> map){
        // keySet and values of the same map iterate in matching order, so the two lists stay
        // paired; region order follows the map's iteration order.
        beanList = new ArrayList<>(map.keySet());
        sourceBitmaps = new ArrayList<>(map.values());
        if(sourceBitmaps.size() == 1) {
            singleSource = true;
        }
        int count = getChildCount();
        for (int i=count-1;i>=0;i--){
            View childView = getChildAt(i);
            if(!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView))
            {
                CollageItem collageItem = (CollageItem) getChildAt(i);
                if (singleSource)
                {
                	collageItem.setSourceBitmap(sourceBitmaps.get(0));
                }else{
                    collageItem.setSourceBitmap(sourceBitmaps.get(i));
                }
            }
        }
        magazineList = ControllerManager.getInstance().getMagazineList(sourceBitmaps.size(), hasMotionBeans());
	}
	
	public void resetFromMap(Map<BitmapBean, Bitmap> temp) {
        // Like setSourceBitmaps, but all children are removed instead of updated, so a later
        // layoutCollage, for example from setMagazine, must rebuild them.
        beanList = new ArrayList<>(temp.keySet());
        sourceBitmaps = new ArrayList<>(temp.values());
        if(sourceBitmaps.size() == 1) {
            singleSource = true;
        }
		magazineList = ControllerManager.getInstance().getMagazineList(sourceBitmaps.size(), hasMotionBeans());
        removeAllViews();
	}

	/**
	 * Recomputed from the current bitmap count and motion beans, for example after beanList has
	 * changed.
	 */
	public void refreshMagazineList(){
		magazineList = ControllerManager.getInstance().getMagazineList(sourceBitmaps.size(), hasMotionBeans());
	}

    /**
     * 获取拼图视图内容区域值
     *
     * @return
     */
	public RectF getAllChildRect() {
		// Returns a copy so callers cannot change the layout rectangle.
		return new RectF(contentRect);
	}
	
	public RectF getViewRect(){
		return new RectF(viewRect);
	}

    /**
     * 获取当前选中的资源
     * @return 选中的资源
     */
	public Bitmap getCurrentSourceBitmap() {
		// Only an item selected by a tap (STATE_DRAG) has its bitmap returned, taken at time 0;
		// otherwise the result is null.
		Bitmap source = null;
		if(interactionState == STATE_DRAG && selectedItem != null) {
			source = selectedItem.loadBitmap(0);
		}
		return source;
	}

    /**
     * 获取拼图合成图片
     *
     * @return 拼图合成图片
     */
	public Bitmap getCollageBitmap() {
		// Time 0 makes renderCollage return a separate copy, not the shared cache.
		return renderCollage(0);
	}
	
	/**
	 * 获取合成图片
	 *
     * @param time
	 * @return 合成图片
	 */
	public Bitmap renderCollage(long time) {
		boolean hasGif = hasGifBean();
		boolean hasVideo = hasVideoBean();
        // When animated or video content is present, the output size comes from the source
        // dimensions through the encoder sizing; otherwise it comes from the pixel budget.
        boolean isContained = isContainerBusy() || hasGif || hasVideo;
        //获取输出图片的尺寸
        Rect absRect = computeOutputRect(isContained);
        //图片的宽度
        int width = absRect.width();
        //图片的高度
        int height = absRect.height();
        float w = contentRect.width();
        float h = contentRect.height();
        // The cache is reallocated only when the size changes, so for nonzero times the returned
        // bitmap is the shared cache and the next call overwrites it.
        if(cacheBitmap == null || cacheBitmap.getWidth() != width || cacheBitmap.getHeight() != height) {
            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Bitmap bitmap = cacheBitmap;
		// SRC_IN keeps the item's pixels only where the mask already drawn in the same layer is
		// opaque.
		PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		imagePaint.setXfermode(xfermode);
		Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mBgPaint.setStyle(Paint.Style.FILL);
		Canvas canvas = new Canvas(bitmap); //在一个指定的缓存bitmap上画图形
		// Maps content coordinates onto output pixels. For example, 1080x1440 content in a
		// 1500x2000 output scales by about 1.389 on both axes, and the translate moves the
		// content's top-left to 0,0.
		canvas.scale(width / w, height / h);//设置缩放因子
		canvas.translate(-contentRect.left,-contentRect.top);//平移到内容区域的起点
		//绘制背底图片
		if(background != null) {
			// The background is stretched to the content rectangle, ignoring its own aspect ratio.
			canvas.drawBitmap(background, null, contentRect , mBgPaint);//在画布上绘制图形
		}
	    for (int i = 0,count = getChildCount();
				i < count; 
				i ++) {
            // Each child gets its own layer so SRC_IN only sees that child's mask. The bounds are
            // the canvas size converted back into pre-scale coordinates plus the content offset,
            // covering the whole output.
            int saves = canvas.saveLayer(0, 0, canvas.getWidth() / (width / w) + contentRect.left ,canvas.getHeight()/ (height / h) + contentRect.top,  
                    null, 
                    Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG 
            ); //新建图层
            View childView = getChildAt(i);
            if(!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
                CollageItem collageItem = (CollageItem) childView;
                // Masked items: the mask fills the region, then the image is drawn through the
                // item's matrix, which is relative to the region's top-left, hence the translate.
                if (collageItem instanceof MagazineChildRectfView)
                {
                    int count2 = canvas.save();
                    canvas.drawBitmap(((MagazineChildRectfView)collageItem).getSrcRegionBitmap(), null,
                            collageItem.getDefaultRect(), mBgPaint);
                    canvas.translate(collageItem.getDefaultRect().left, collageItem.getDefaultRect().top);
                    // The image is drawn at the given time, so animated items render the frame for
                    // that moment.
                    canvas.drawBitmap(collageItem.loadBitmap(time), collageItem.getDrawMatrix(), imagePaint);
                    canvas.restoreToCount(count2);
                }else{
                    // Other items, such as video, are clipped to their region and drawn from their
                    // time-0 bitmap without a mask.
                    int count2 = canvas.save();
                    canvas.clipRect(collageItem.getDefaultRect());
                    canvas.translate(collageItem.getDefaultRect().left, collageItem.getDefaultRect().top);
                    canvas.drawBitmap(collageItem.loadBitmap(0), collageItem.getDrawMatrix(), mBgPaint);
                    canvas.restoreToCount(count2);
                }
            }
            // The cover is drawn during the cover child's turn, which comes last, so it ends up
            // above every item.
            if (showCover) {
                //绘制覆盖图片
                if (childView instanceof MagazineCoverView) {
                    canvas.drawBitmap(coverBitmap, null, contentRect, mBgPaint);
                }
            }
            canvas.restoreToCount(saves);
        }
	    if (time==0)
	    {
		    // A still render hands back a mutable copy, so the caller does not share cacheBitmap.
		    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
	    }
	    return bitmap;
	}
	
	/**
	 * Draws only the cover onto the given canvas, using the same content-to-pixel scaling as
	 * renderCollage with originBitmap's size as the output; nothing is drawn unless showCover is
	 * set and a cover child exists.
	 */
	public void drawCover(Canvas canvas, Bitmap originBitmap) {
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();
        float w = contentRect.width();
        float h = contentRect.height();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.scale(width / w, height / h);
        canvas.translate(-contentRect.left, -contentRect.top);
        for (int i = 0,count = getChildCount(); i < count; i++) {
            View childView = getChildAt(i);
            if (showCover) {
                //绘制覆盖图片
                if (childView instanceof MagazineCoverView) {
                    canvas.drawBitmap(coverBitmap, null, contentRect , paint);
                }
            }
        }
        canvas.restore();
	}
	
	/**
	 * 获取输出图片的绝对尺寸
	 * @return 绝对尺寸(宽，高)
	 */
	public Rect computeOutputRect(boolean isOnlySource) {
		int width = 0;
		int height = 0;
		
		// False: the size comes from the pixel budget and the aspect ratio. True: it comes from
		// the background or animated source size.
		if (!isOnlySource)
		{
	        width = computeSideLength(aspectRatio);
	        // For example, with a budget of 4,000,000 and aspect 0.75: width = sqrt(1,000,000 ×
	        // 0.75) ≈ 866 and height = (int)(866 / 0.75 + 0.5) = 1155.
	        height = (int) (width / aspectRatio + 0.5f);
	        // A factor other than 1 shrinks both sides by the same amount, keeping the ratio.
	        float degree = ImageBeanUtil.computeScaleFactor(width, height, 1.0f);
	        if(degree != 1.0f) {
	            width = (int) (width / degree);
	            height = (int) (height / degree);
	        }			
		}else{
	        // With neither a background nor an animated source, a 1x1 source size is passed to the
	        // encoder sizing.
	        int oWidth = 1,oHeight = 1;
	        if(background != null) {
	            oWidth = background.getWidth();
	            oHeight = background.getHeight();
	        } else if(gifSource != null) {
	            oWidth = gifSource.getWidth();
	            oHeight = gifSource.getHeight();
	        }

	        int[] params = GifVideoEncoder.computeOutputSize(oWidth, oHeight);
	        width = params[0];
	        height = params[1];
		}
		
		return new Rect(0, 0, width, height);
	}
	
	/**
	 * Chooses a width so that width × (width / aspect) equals a quarter of the pixel budget,
	 * because width² / aspect = budget / 4.
	 */
	public int computeSideLength(float aspect) {
		return (int) Math.sqrt(ImageBeanUtil.getMaxPixels() / 4.0f * aspect);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs before the children are drawn, so the background sits under every item.
        if (backgroundReady && background != null) {
            canvas.drawBitmap(background, null, contentRect, backgroundPaint);
        }
    }

    /**
     * Searches from the top-most child down; the first item whose region holds the point becomes
     * selected and PRESSED. A miss leaves selectedItem as it was but sets the state to IDLE.
     */
    private void selectItemAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if (!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
                CollageItem childItem = (CollageItem) childView;
                if (childItem.getDefaultRect().contains((int) x, (int) y)) {
                    selectedItem = childItem;
                    interactionState = STATE_PRESSED;
                    return;//取出一定就跳出循环
                }
            }
        }
        interactionState = STATE_IDLE;
    }

    /**
     * Converts the point into the item's region coordinates before ending its scroll.
     */
    private void applyItemOffset(CollageItem item, float x, float y) {
        if (item != null) {
            RectF rect = item.getDefaultRect();
            item.onScrollEnd(x - rect.left, y - rect.top);
        }
    }

    private void touchItemsAt(float x, float y) {
        // Taps do nothing while an item is in the SELECTED state.
        if (interactionState == STATE_SELECTED) return;
        int count = getChildCount();
        // Resetting to IDLE first means only the first hit, searching from the top, is selected
        // and moved to DRAG; every other item loses its touch mark.
        interactionState = STATE_IDLE;
        for (int i = count - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if (!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
                CollageItem childItem = (CollageItem) childView;
                if (childItem.getDefaultRect().contains((int) x, (int) y) && interactionState == STATE_IDLE) {
                    selectedItem = childItem;
                    childItem.setIsTouch(true);
                    interactionState = STATE_DRAG;
                } else {
                    childItem.setIsTouch(false);
                }
            }
        }
    }

    /**
     * A long press on an item starts a drag preview through frameProvider and enters SWAP; a miss
     * sets the state to IDLE.
     */
    private void beginSwapAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if (!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
                CollageItem childItem = (CollageItem) childView;
                if (childItem.getDefaultRect().contains((int) x, (int) y)) {
                    selectedItem = childItem;
                    selectedItem.setIsInChange(true);
                    selectedItem.setIsTouch(true);
                    frameProvider.startDrag(null, childItem, x, y);
                    interactionState = STATE_SWAP;
                    return;
                }
            }
        }
        interactionState = STATE_IDLE;
    }

    private void beginGestureAt(MotionEvent event) {
        // The item under the midpoint of the two fingers is chosen. For example, fingers at
        // (100,200) and (300,400) test the point (200,300).
        float cx = (event.getX(0) + event.getX(1)) / 2;
        float cy = (event.getY(0) + event.getY(1)) / 2;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View childView = getChildAt(i);
            if (!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
                CollageItem childItem = (CollageItem) childView;
                if (childItem.getDefaultRect().contains((int) cx, (int) cy)) {
                	if (operationListener!=null)
                	{
						operationListener.onOperationChanged(true);
                	}
                    // A pinch on the item that is already selected just enters SCALE.
                    if (selectedItem == childView) {
                        selectedItem.setIsTouch(true);
                        interactionState = STATE_SCALE;
                        return;
                    }
                    if (selectedItem != null) {
                        selectedItem.setIsTouch(false);
                    }
                    // With two pointers, 1 - actionIndex is the pointer other than the one that
                    // just went down; the old selection's scroll ends at that position before the
                    // new item is chosen.
                    int pointerIndex = event.getActionIndex();
                    float x = event.getX(1 - pointerIndex);
                    float y = event.getY(1 - pointerIndex);
                    applyItemOffset(selectedItem, x, y);
                    selectedItem = childItem;
                    selectedItem.setIsTouch(true);
                    interactionState = STATE_SCALE;
                    return;
                }
            }
        }
        interactionState = STATE_IDLE;
    }
    
    /**
     * Clears every touch mark and the selection; replaceSelectedBean and replaceBean also call
     * this.
     */
    public void resetTouchState(){
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            if (!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
                ((CollageItem) childView).setIsTouch(false);
            }
        }
        interactionState = STATE_IDLE;
        selectedItem = null;
    }
    
    /**
     * Does nothing without a selection. In SELECTED, the next down over another item marks a swap
     * target, and onUp performs the swap.
     */
    public void selectCurrent(){
        if(selectedItem != null) {
        	selectedItem.setIsTouch(true);
        	interactionState = STATE_SELECTED;
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// In filter mode touches are ignored but still consumed.
		if (!this.filterMode )
		{
	        int pointerCount = event.getPointerCount();
	    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    	case MotionEvent.ACTION_DOWN:
				// In SELECTED, a down is used only to choose a swap target and never starts a new
				// selection.
				if (interactionState == STATE_SELECTED)
				{

					if (selectedItem == null || selectedItem.getDefaultRect() == null)
					{
						break;
					}

					// Each other item reports to the listener, so one down can cause several
					// calls; the last item checked decides the final value.
					int realCount = getChildCount();
					      int px = (int) event.getX();
					      int py = (int) event.getY();

							for (int i=0;i<realCount;i++){
								View childView = getChildAt(i);
								if (childView != null && childView instanceof CollageItem)
								{
									RectF viewRect = ((CollageItem)childView).getDefaultRect();
									// Only another item's region counts, and only when the point
									// is outside the selected item's own region.
									if (selectedItem != childView)
									{
										if (viewRect != null && viewRect.contains(px, py) &&
												!selectedItem.getDefaultRect().contains(px, py)) {
											((CollageItem) childView).setIsTouch(true);
											hoverItem = (CollageItem) childView;
                                            if (operationListener!=null)
                                            {
                                            	operationListener.onOperationChanged(true);
                                            }
										}else{
											((CollageItem) childView).setIsTouch(false);
											if (operationListener!=null)
											{
												operationListener.onOperationChanged(false);
											}
										}
									}
								}
							}

					break;
				}
	    		// A one-finger down selects the item under it (PRESSED); more fingers reset to
	    		// IDLE. Nothing changes while an item is in DRAG.
	    		if(interactionState != STATE_DRAG) {
	                if(pointerCount == 1) {
	                    selectItemAt(event.getX(), event.getY());
	        			if (operationListener!=null)
	        			{
	        				operationListener.onOperationChanged(true);
	        			}
	                } else {
	                    interactionState = STATE_IDLE;
	        			if (operationListener!=null)
	        			{
	        				operationListener.onOperationChanged(false);
	        			}
	                }
	    		}
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger is ignored while dragging or swapping; exactly two fingers start
				// a pinch.
				if (interactionState == STATE_DRAG || interactionState == STATE_SWAP) {
                    break;
                }
                if(pointerCount == 2) {
                    beginGestureAt(event);
                } else {
                    interactionState = STATE_IDLE;
                }
            	break;
            	
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
	        	// In DRAG the helper gets no events, so the next touch after a tap-selection ends
	        	// at this reset, which clears the selection; the up is then passed to the helper
	        	// because the state is no longer DRAG.
	        	if(interactionState == STATE_DRAG) {
	        		resetTouchState();
	        	} 
    			if (operationListener!=null)
    			{
    				operationListener.onOperationChanged(false);
    			}
            	break;
            }
	    	// The state is checked after the switch, so events that changed it here already follow
	    	// the new state.
	    	if(interactionState != STATE_DRAG) {
                gestureHelper.onTouchEvent(event);
	        }
		}
        // Every touch is consumed, so this view gets the whole gesture.
        return true;
	}
	
	@Override//单击
	public boolean onSingleTapUp(float x, float y) {
        // A tap that ends a pinch does not change the selection.
        if (interactionState == STATE_SCALE) {
            return true;
        }
        //触摸时的处理
        touchItemsAt(x, y);
        // The provider hears about a selection only when touchItemsAt found an item.
        if(interactionState == STATE_DRAG && selectedItem != null) {
        	frameProvider.onItemSelected(selectedItem);
        } else {
        	frameProvider.onItemUnselected();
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
		if (selectedItem != null)
		{
	        // PRESSED: the item's image moves with the finger until isMovedOut reports that it has
	        // left its region, and fills translate with the offset.
	        if(interactionState == STATE_PRESSED) { //移动图片的操作 
	            int xi = (int)x;
	            int yi = (int)y;
	            selectedItem.onMove(x, y, dx, dy, rawX, rawY);
	            float[] translate = new float[2];
	            if(selectedItem.isMovedOut(translate)) {//是否移出了原区域
	                boolean isContain = false;
	                boolean isSelected = false;
	                // Searching from the top, the first other item under the finger becomes
	                // hoverItem. Finding the selected item first blocks any hover match.
	                for(int i = getChildCount() - 1; i >= 0; i--) {
	                    View childView = getChildAt(i);
	                    if(!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
	                        CollageItem collageItem = (CollageItem) childView;
	                        RectF rect = collageItem.getDefaultRect();
	                        if (selectedItem != childView) {
	                            if(rect.contains( xi, yi) && !isContain && !isSelected) {
	                                isContain = true;
	                                collageItem.setIsTouch(true);
	                                hoverItem = collageItem;
	                            } else {
	                                collageItem.setIsTouch(false);
	                            }
	                        } else {
	                            if(!isContain && selectedItem.getDefaultRect().contains(xi, yi)) {
	                                selectedItem.setIsTouch(true);
	                                isSelected = true;
	                            } 
	                        }
	                    }
	                }
	
	                // Leaving all regions, or reaching another item, switches to SWAP and starts
	                // the drag preview using the translate offset; staying in the item's own
	                // region only keeps it marked.
	                if(!isContain && !isSelected) {
	                    selectedItem.setIsTouch(false);
	                    interactionState = STATE_SWAP;
	                    frameProvider.startDragFrom(null, selectedItem, x, y, translate[0], translate[1]);
	                    selectedItem.setIsInChange(true);
	                } else if(isContain) {
	                    selectedItem.setIsTouch(false);
	                    interactionState = STATE_SWAP;
	                    frameProvider.startDragFrom(null, selectedItem, x, y, translate[0], translate[1]);
	                    selectedItem.setIsInChange(true);
	                } else if(isSelected) {
	                    selectedItem.setIsTouch(true);
	                } else {
	                    selectedItem.setIsTouch(false);
	                }
	            } else {
	                // Not moved out yet: the item stays marked while the finger is inside its
	                // region, and every other item is unmarked.
	                if(selectedItem.getDefaultRect().contains(xi, yi)) {
	                    selectedItem.setIsTouch(true);
	                    int count = getChildCount();
	                    for (int i = 0; i < count; i++) {
	                        View childView = getChildAt(i);
	                        if (!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
	                            CollageItem childItem = (CollageItem) childView;
	                            if (childView != selectedItem) {
	                                childItem.setIsTouch(false);
	                            }
	                        }
	                    }
	                } else {//取消选择
	                    selectedItem.setIsTouch(false);
	                }
	            }
	        } else if(interactionState == STATE_SWAP) { //交换位置操作
	            // SWAP: the preview follows the finger, and the hover target is chosen again on
	            // each move using the same top-down rule.
	            frameProvider.updateDrag(x, y);
	            int xi = (int)x;
	            int yi = (int)y;
	            selectedItem.onMove(x, y, dx, dy, rawX, rawY);
	            boolean isContain = false;
	            boolean isSelected = false;
	            for(int i = getChildCount() - 1; i >= 0; i--) {
	                View childView = getChildAt(i);
	                if(!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
	                    CollageItem collageItem = (CollageItem) childView;
	                    RectF rect = collageItem.getDefaultRect();
	                    if (selectedItem != childView) {
	                        if(rect.contains(xi, yi) && !isContain && !isSelected) {
	                            isContain = true;
	                            collageItem.setIsTouch(true);
	                            hoverItem = collageItem;
	                        } else {
	                            collageItem.setIsTouch(false);
	                        }
	                    } else {
	                        // The selected item is unmarked when another item was hit before it in
	                        // the loop.
	                        if(isContain) {
	                            selectedItem.setIsTouch(false);
	                        } else if(selectedItem.getDefaultRect().contains(xi, yi)) {
	                            selectedItem.setIsTouch(true);
	                            isSelected = true;
	                        } else {
	                            selectedItem.setIsTouch(false);
	                        }
	                    }
	                }
	            }
	        }
		}
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent touchEvent1, MotionEvent touchEvent2, float disX, float disY) {
        return true;
    }

    @Override //手势双击
    public boolean  onDoubleTap(float x, float y) {
        return true;
    }

    @Override
    public boolean onScale(float x, float y, float factor) {
        if(interactionState == STATE_SCALE && selectedItem != null) {
            RectF rect = selectedItem.getDefaultRect();
            // The gesture focus is converted to the item's region coordinates before scaling.
            float centerX = x - rect.left;
            float centerY = y - rect.top;
            selectedItem.onScale(centerX, centerY, factor);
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
    public boolean onRotate(float degree) {
        if(interactionState == STATE_SCALE && selectedItem != null) {
            selectedItem.onRotateBy(degree);
        }
        return true;
    }

    @Override
    public void onRotateEnd() {

    }

    @Override
    public void onPointerUp(float upX, float upY) {

    }

    @Override
    public void onUp(float upX, float upY) {
		// A tap-selection (DRAG) survives the lift; every other state ends here.
		if (interactionState != STATE_DRAG)
		{
            // A swap needs a distinct, still-marked target in SWAP, or any chosen target in
            // SELECTED.
            if((interactionState == STATE_SWAP && selectedItem != null && hoverItem != null
                    && selectedItem != hoverItem && hoverItem.isTouched()) ||
                    (interactionState == STATE_SELECTED && hoverItem != null)) {//替换位置
                BitmapBean selectBean = hoverItem.getBitmapBean();
                BitmapBean moveBean = selectedItem.getBitmapBean();
                // When either bean is animated or video, the lists are reordered and all views are
                // rebuilt instead of exchanging bitmaps.
                if (selectBean.type == 4 || moveBean.type == 4
                        || selectBean.type == 1 || moveBean.type == 1) {
                    frameProvider.endDrag();
                    swapItems();
                    layoutCollage();
                    frameProvider.onRelayout();
                    // This one-shot listener reports the end of the relayout at the next layout
                    // change and then removes itself.
                    addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            frameProvider.onRelayoutDone();
                            MagazineCollageRelativeLayout.this.removeOnLayoutChangeListener(this);
                        }
                    });
                    selectedItem = null;
                    interactionState = STATE_IDLE;
                    return;
                }
                //交换位置的两个图片
                Bitmap holder = hoverItem.loadBitmap(0);
                // Beans and bitmaps are read, and the target is kept, before swapItems, because
                // swapItems clears hoverItem.
                Bitmap holder2 = selectedItem.loadBitmap(0);
                CollageItem target = hoverItem;
                // swapItems reorders beanList and sourceBitmaps; the two views then exchange
                // content in place with no relayout.
                swapItems(); //交换前同步底图与选择结果的顺序
                target.setSourceBitmap(holder2);
                target.setBitmapBean(moveBean);
                selectedItem.setSourceBitmap(holder);
                selectedItem.setBitmapBean(selectBean);
                frameProvider.endDrag();
                selectedItem.setIsInChange(false);
            } else if(interactionState == STATE_SWAP) {
				// A swap drag with no valid target is cancelled and the preview removed.
				frameProvider.cancelDrag();
			}
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = getChildAt(i);
                if (!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)) {
                    ((CollageItem) childView).setIsTouch(false);
                }
            }
            // Runs for every path except the video relayout path, which has already returned.
            applyItemOffset(selectedItem, upX, upY);
            selectedItem = null;
            interactionState = STATE_IDLE;
		}
	}
    

    /**
     * Item children are gathered in child order, which is taken to match beanList and
     * sourceBitmaps. An item that is not found keeps index 0.
     */
    private void swapItems() {
        int currIndex = 0;
        int hoverIndex = 0;
        List<CollageItem> list = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if(!(childView instanceof MagazineCoverView) && !(childView instanceof BorderView)){
                CollageItem collageItem = (CollageItem) childView;
                list.add(collageItem);
            }
        }
        for(int i = 0; i < list.size(); i++) {
            CollageItem collageItem = list.get(i);
            if(collageItem == hoverItem) {
                hoverIndex = i;
            } else if(collageItem == selectedItem) {
                currIndex = i;
            }
        }
        // Writes each item's bean into the other's slot. For example, hover at 2 and current at 0
        // give beanList[2] = selected bean and beanList[0] = hover bean.
        beanList.remove(hoverIndex);
        beanList.add(hoverIndex, selectedItem.getBitmapBean());
        beanList.remove(currIndex);
        beanList.add(currIndex, hoverItem.getBitmapBean());
        //交换小图
        Bitmap temp = sourceBitmaps.get(currIndex);
        // Bitmap swap by remove and insert. For example, [A,B,C] with current 0 and hover 2: temp
        // = A, temp2 = C, giving [A,B,A], then [B,A], then [C,B,A].
        Bitmap temp2 = sourceBitmaps.remove(hoverIndex);
        sourceBitmaps.add(hoverIndex, temp);
        sourceBitmaps.remove(currIndex);
        sourceBitmaps.add(currIndex, temp2);
        hoverItem = null;
        // The listener gets the hover index first, then the current index.
        if (exchangeListener!=null){
            exchangeListener.onBitmapExchange(hoverIndex, currIndex);
        }
    }

    public void setOnBitmapExchangeListener(CollageRelativeLayout.BitmapExchangeListener listener){
       this.exchangeListener = listener;
    }

    @Override
    public void onLongPress(float upX, float upY) {
        // No swap drag can start while a pinch is in progress.
        if(interactionState != STATE_SCALE) {
            beginSwapAt(upX, upY);
        }
    }

    /**
     * Returns the bean so the caller can record the change; null when nothing is selected.
     */
    public BitmapBean rotateSelected(int degrees) {
        BitmapBean bean = null;
        if(selectedItem != null) {
            selectedItem.rotate(degrees);
            bean = selectedItem.getBitmapBean();
        }
        return bean;
    }

    public void rotateBean(BitmapBean bean, int degrees) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if(getChildAt(i) instanceof CollageItem) {
                CollageItem itemView = (CollageItem) getChildAt(i);
                // Beans are compared by identity, and every match is rotated; with singleSource
                // all items share bean 0, so all of them turn.
                if (itemView.getBitmapBean() == bean) {
                    itemView.rotate(degrees);
                }
            }
        }
    }

    public BitmapBean flipSelected(boolean horizontal) {
        BitmapBean bean = null;
        if(selectedItem != null) {
            selectedItem.flip(horizontal);
            bean = selectedItem.getBitmapBean();
        }
        return bean;
    }

    /**
     * Matches beans by identity and flips every match, like rotateBean.
     */
    public void flipBean(BitmapBean bean, boolean horizontal) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if(getChildAt(i) instanceof CollageItem) {
                CollageItem itemView = (CollageItem) getChildAt(i);
                if (itemView.getBitmapBean() == bean) {
                    itemView.flip(horizontal);
                }
            }
        }
    }

    public BitmapBean replaceSelectedBean(Bitmap bitmap, BitmapBean bean) {
        BitmapBean prev = null;
        // Needs a tapped selection and a non-null bitmap; returns the replaced bean, otherwise
        // null.
        if(interactionState == STATE_DRAG && selectedItem != null && bitmap != null) {
            prev = selectedItem.getBitmapBean();
            // The list position is found with equals on the old bean; the bitmap list and the bean
            // list are written at the same index to keep them paired.
            int index = beanList.indexOf(prev);
            selectedItem.setSourceBitmap(bitmap);
            selectedItem.setBitmapBean(bean);
            sourceBitmaps.set(index, bitmap);
            beanList.set(index, bean);
            frameProvider.onItemUnselected();
            // A video item is rebuilt through a full layout once its bean changes.
            if(selectedItem instanceof CollageVideoView){
                layoutCollage();
            }
            resetTouchState();
        }
        return prev;
    }

    public void replaceBean(Bitmap bitmap, BitmapBean olds, BitmapBean news) {
        // Does nothing before the first layout or when no beans are set.
        if(!rectInitialized || beanList.isEmpty()) {
            return;
        }
        int index = beanList.indexOf(olds);
        sourceBitmaps.set(index, bitmap);
        beanList.set(index, news);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if(getChildAt(i) instanceof CollageItem) {
                CollageItem itemView = (CollageItem) getChildAt(i);
                // Only the first child holding the old bean, by identity, is updated.
                if (itemView.getBitmapBean() == olds) {
                    itemView.setSourceBitmap(bitmap);
                    itemView.setBitmapBean(news);
                    if(itemView instanceof CollageVideoView){
                        layoutCollage();
                    }
                    break;
                }
            }
        }
        frameProvider.onItemUnselected();
        resetTouchState();
    }
	
	/**
	 * 替换当前选中的图片。
	 * 
	 * @param target 选取的图片
	 * @param bitmap 结果图片
	 */
	public int replaceFilterBitmap(Bitmap target,Bitmap bitmap) {
		int index = -1;
		// Filter mode ends even when nothing is replaced.
		filterMode = false;
        // The target is found in sourceBitmaps by equals and swapped for the result; the return
        // value is its index, or -1 when no tapped selection exists.
        if(interactionState == STATE_DRAG && selectedItem != null && bitmap != null) {
            if(singleSource) {
                selectedItem.setFilterBitmap(bitmap);
                index = sourceBitmaps.indexOf(target);
                selectedItem.setFilterBitmap(bitmap);
                sourceBitmaps.set(index, bitmap);
            } else {
                index = sourceBitmaps.indexOf(target);
                selectedItem.setFilterBitmap(bitmap);
                sourceBitmaps.set(index, bitmap);
            }
        }
		return index;
	}
	
	
	/**
	 * Empties the bitmap list and cover cache, then detaches and recycles each item's bitmaps; the
	 * child views stay attached.
	 */
	public void clearAll()
	{
		if (sourceBitmaps!=null)
		{
			sourceBitmaps.clear();
		}
		if (coverCache!=null){
			coverCache.clear();
		}
		for (int i = 0,count = getChildCount(); i < count; i ++)
		{
			View v = getChildAt(i);
			if (!(v instanceof BorderView))
			{
				if (!(v instanceof MagazineCoverView))
				{
					CollageItem collageItem = (CollageItem) v;
					//释放图片
					collageItem.setSourceBitmap(null);
				}
			}
			if (getChildAt(i) instanceof CollageItem)
			{
				((CollageItem)getChildAt(i)).recycle();
			}
		}
	}
	
	public RectF getContentRectOfScreen()
	{
        RectF contentRectOfScreen;

        // Centres the content inside the view's screen rectangle, the same way layoutCollage does.
        // For example, 1440 px of content in a 1920 px view starts 240 px below the view's top.
        float startX = (viewRect.width() - contentRect.width()) / 2;
        float startY = (viewRect.height() - contentRect.height()) / 2;

        contentRectOfScreen = new RectF(viewRect.left + startX,
                viewRect.top + startY,
                viewRect.left + startX + contentRect.width(),
                viewRect.top + startY + contentRect.height());
		
		return contentRectOfScreen;
	}

    /**
     * True when the container holds an animated element.
     */
    public boolean isContainerBusy() {
        return container != null && container.hasElement();
    }

    /**
     * Stops the container animation and every masked item's animated playback.
     */
    public void stopAllGifs() {
        if (container!=null) {
            container.stopAnimation();
        }
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if(childView != null && childView instanceof MagazineChildRectfView) {
                ((MagazineChildRectfView) childView).stopGif();
            }
        }
    }

    /**
     * Result in milliseconds, taking the longest of the container and the animated items.
     */
    public int getGifDuration() {
        int duration = 0;
        if(container != null) {
            duration = container.getDuration();
            // A short container loop is repeated until it lasts at least 3000 ms. For example, 800
            // gives 3 repeats with 600 left over, so 4 repeats and 3200 ms.
            if(duration > 0 && duration < 3000) {
                int times = 3000 / duration;
                if(3000 % duration != 0) {
                    times += 1;
                }
                duration *= times;
            }
        }
        // Animated items can raise the result, which is then doubled until it reaches at least
        // 1000 ms. For example, 300 becomes 600 and then 1200.
        if (hasGifBean())
        {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = getChildAt(i);
                if(childView != null && childView instanceof MagazineChildRectfView && ((MagazineChildRectfView)childView).hasGifPlayer()) {
                	int childDuration = ((MagazineChildRectfView)childView).getGifDuration();
                	if (childDuration > duration)
                	{
                		duration = childDuration;
                	}
                }
            }
            // The positive check keeps a zero duration out of the doubling loop, which would never
            // end.
            if(duration > 0) {
                while(duration < 1000) {
                    duration *= 2;
                }
            }
            
        }
        
        return duration;
    }
    
    /**
     * True as soon as any item holds a type 1 bean.
     */
    public boolean hasGifBean(){
        boolean flag = false;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if(childView != null && childView instanceof CollageItem 
            		&& ((CollageItem)childView).getBitmapBean()!=null
            		&& ((CollageItem)childView).getBitmapBean().type == 1) {
                flag  = true;
            	break;
            }
        }
        return flag;
    }
    
    /**
     * True as soon as any item holds a type 4 bean.
     */
    public boolean hasVideoBean(){
        boolean flag = false;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            if(childView != null && childView instanceof CollageItem 
            		&& ((CollageItem)childView).getBitmapBean()!=null
            		&& ((CollageItem)childView).getBitmapBean().type == 4) {
            	flag = true;
            	break;
            }
        }
        return flag;
    }
    
    /**
     * Returns 0 without a container.
     */
    public float getGifBgFrame()
    {
    	if (container!=null){
    		return container.getFrame();
    	}else{
    		return 0;
    	}
    }

    public void setDynamicElementContainer(ContainerView containerView){
        container = containerView;
    }

    /**
     * Builds a name from the magazine name with a fixed prefix.
     */
    public String getCurrentMagazineBeanPkgName() {
        return magazineBean != null ? "template_" + magazineBean.getName() : "";
    }

	@Override
    public void setVisibility(int visibility) {
    	super.setVisibility(visibility);
    }


    /**
	 * 设置播放状态
	 *
     * @param playState 播放状态
	 * @return void
     */
    public void setPlaying(final boolean playState){
        // A real change pauses everything at once; the new state is applied 300 ms later, so
        // playing keeps its old value until then.
        if(playing != playState) {//播放状态发生变化
            pauseAllMedia();
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                playing = playState;
                if(playState) {
                    startAllMedia();//开始所有动图或视频的播放
                } else {
                    arrangeMediaTimeline();//按顺序重新排列播放时间
                }
            }
        }, 300);
    }
    
    /**
	 * 开启所有音画或者静图的循环播放
	 *
     * @return void
     */
    public void startAllMedia(){

            // Animated and video items start together, and animated items restart from offset 0.
            // The cast assumes type 1 items are masked views, as layoutCollage creates them.
            for (int i = 0; i < getChildCount(); i++) {
                View childView = getChildAt(i);
                if (childView instanceof CollageItem) {
                    CollageItem child = (CollageItem) childView;
                    BitmapBean bitmapBean = child.getBitmapBean();
                    if (bitmapBean != null && (bitmapBean.type == 1 || bitmapBean.type == 4)) {
                        child.startPlayback();
                    }
                    if (bitmapBean != null && bitmapBean.type == 1) {
                        MagazineChildRectfView pathView = (MagazineChildRectfView) child;
                        pathView.setStartOffset(0);
                    }
                }
            }
    }

    /**
     * 关闭所有音画或者静图的循环播放
     *
     * @return void
     */
    public void pauseAllMedia(){
        // Only animated and video items are paused.
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if(childView instanceof CollageItem) {
                BitmapBean bitmapBean = ((CollageItem) childView).getBitmapBean();
                if (bitmapBean != null && (bitmapBean.type == 1 || bitmapBean.type == 4)) {
                    ((CollageItem) childView).pausePlayback();
                }
            }
        }
    }

    /**
	 * 只播放第一个动态素材，其余按顺序排列起始时间
	 *
     * @return void
     */
    public void arrangeMediaTimeline() {
        // Only the first animated or video item plays; all others are rewound or reset and paused.
        // Each animated item's start offset is the sum of the durations of the motion items before
        // it.
        int currentTime = 0;
        boolean isFirst = true;
        for(int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if(childView instanceof CollageItem) {
                CollageItem child = (CollageItem) childView;
                // For example, a 5000 ms video, then 2000 ms and 3000 ms animations, give the
                // animations offsets 5000 and 7000.
                if (isFirst&&child.getBitmapBean() != null && (child.getBitmapBean().type == 4 || child.getBitmapBean().type == 1)) {
                    child.startPlayback();
                    isFirst = false;
                } else {
                    if(childView instanceof CollageVideoView){
                        CollageVideoView videoView = (CollageVideoView) child;
                        videoView.rewind();
                    }else if (childView instanceof MagazineChildRectfView){
                        MagazineChildRectfView pathView = (MagazineChildRectfView) child;
                        pathView.resetGif();
                    }
                    child.pausePlayback();
                }

                // Every item reaching here must have a bean, since its type is read without a null
                // check.
                BitmapBean bitmapBean = child.getBitmapBean();
                if(bitmapBean.type == 1 || bitmapBean.type == 4){
                    if (childView instanceof MagazineChildRectfView) {
                        MagazineChildRectfView pathView = (MagazineChildRectfView) child;
                        pathView.setStartOffset(currentTime);
                    }
                    currentTime += bitmapBean.duration;
                }
            }
        }
    }

    /**
	 * 暂停所有子项的播放
	 *
     * @return void
     */
	public void invalidateAllItems(){
        // Pauses every item whatever its type.
        for (int i = 0; i < getChildCount(); i++){
        	if (getChildAt(i) instanceof CollageItem)
        	{
                ((CollageItem)getChildAt(i)).pausePlayback();
        	}
        }
	}

    /**
     * 配置媒体库资源信息
     * @return 媒体库资源列表
     */
    public ArrayList<MediaItem> buildMediaItems()
    {
    	// Only video children produce entries; animated items matter only for the running start
    	// time.
    	ArrayList<MediaItem> temp = new ArrayList<>();
    	int currentTime = 0;
        for(int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView instanceof CollageVideoView){
            	CollageVideoView collageVideoView = (CollageVideoView) childView;
                BitmapBean bitmapBean = collageVideoView.getBitmapBean();
                MediaItem item = new MediaItem();
                item.playPosition = collageVideoView.getPlayPosition();
                item.videoHeight = bitmapBean.height;
                item.videoWidth = bitmapBean.width;
                item.videoDuration = (int)bitmapBean.duration;
                item.videoPath = bitmapBean.path;
                item.videoOffset = bitmapBean.offset;
                // While playing, every clip starts at 0; otherwise the start times follow one
                // another, like arrangeMediaTimeline.
                item.startTime = currentTime;					//在合成中的起始时间
    			if (!playing){
                    currentTime+=item.videoDuration;
                }
                Matrix gestureMatrix = collageVideoView.getGestureMatrix();//移动缩放的总变化矩阵
                float[] gestureMatrixValues = new float[9];
                gestureMatrix.getValues(gestureMatrixValues);
                // The output size uses source sizing, as renderCollage does when videos are
                // present.
                Rect outputRect = computeOutputRect(true);//合成图片的尺寸
                float bOriginalWidth = bitmapBean.width;
                float bOriginalHeight = bitmapBean.height;
                gestureMatrix.mapRect(new RectF(0, 0, bOriginalWidth, bOriginalHeight));
                float contentWidth = contentRect.width();

                Region region = collageVideoView.getRegion();//蒙板与剪切区
                float regionOriginalWidth = bitmapBean.width;//蒙板原始宽
                float regionOriginalHeight = bitmapBean.height;//蒙板原始高

                //获取移动缩放的总变化矩阵的逆矩阵
                Matrix oppGestureMatrix = collageVideoView.getOppMatrix();
                float[] oppMatrixValues = new float[9];
                oppGestureMatrix.getValues(oppMatrixValues);

                // Converts view coordinates into output pixels. For example, 1080 px of content in
                // a 1500 px wide output gives a factor of about 1.389.
                float outputScaleFactor = outputRect.width() / contentWidth;//合成图片的缩放因子
                // The region bounds, scaled into output pixels, become the clip area.
                Rect regionRect = region.getBounds();
                RectF rectf = new RectF(regionRect.left*outputScaleFactor,regionRect.top*outputScaleFactor,
                		regionRect.right*outputScaleFactor,regionRect.bottom*outputScaleFactor);

                //底图在合成图片中的区域范围
                RectF baseRegion = collageVideoView.getDrawRect(collageVideoView.getDrawMatrix());
                // The video's drawn rectangle, scaled the same way, locates the frame in the
                // output.
                RectF baseRectF = new RectF(baseRegion.left*outputScaleFactor, baseRegion.top*outputScaleFactor,
                        (baseRegion.width()+baseRegion.left)*outputScaleFactor,
                        (baseRegion.top+baseRegion.height())*outputScaleFactor);

                // Output scale of the video: region width × gesture X scale ÷ source width. For
                // example, 750 × 2 ÷ 1500 = 1.
                item.scale = rectf.width() * gestureMatrixValues[Matrix.MSCALE_X] / regionOriginalWidth;

                // The origin starts at the region's top-left, rounded by adding 0.5 before the int
                // cast.
                float offsetX = rectf.left + 0.5f;//坐标偏移量
                float offsetY = 0.5f + rectf.top;
                int clipTop = 0;
                int clipLeft = 0;
                // A positive edge of the drawn rectangle moves the origin; a negative edge becomes
                // a clip offset instead. For example, left = -120 gives clipLeft = 120 and leaves
                // offsetX unchanged.
                if(baseRectF.left > 0) {
                    offsetX += baseRectF.left;
                } else {
                    clipLeft = (int) (0 - baseRectF.left);
                }
                if(baseRectF.top > 0) {
                    offsetY += baseRectF.top;
                } else {
                    clipTop = (int) (0 - baseRectF.top);
                }

                int regionWidth;
                int regionHeight;
                // An inverse X scale of 1 or more means the gesture scale is at most 1, and the
                // clip spans the whole region. Otherwise the visible size is limited by the drawn
                // extent, the region and the scaled source.
                if(oppMatrixValues[Matrix.MSCALE_X] >= 1) {
                    regionWidth = (int) (clipLeft + rectf.width());
                    regionHeight = (int) (clipTop + rectf.height());
                } else {
                    float baseWidthFull = baseRectF.left > 0 ? baseRectF.right - baseRectF.left : rectf.width();
                    float baseHeightFull = baseRectF.top > 0 ? baseRectF.bottom - baseRectF.top : rectf.height();
                    float visibleWidth = Math.min(Math.min(baseWidthFull, rectf.width()), regionOriginalWidth * item.scale);
                    float visibleHeight = Math.min(Math.min(baseHeightFull, rectf.height()), item.scale * regionOriginalHeight);
                    regionWidth = (int) (visibleWidth + clipLeft);
                    regionHeight = (int) (clipTop + visibleHeight);
                } 
                item.origin = new Point((int)offsetX, (int)offsetY);  //视频片段在合成中的原点位置
                // The clip rectangle runs from the clip offset to the clip offset plus the visible
                // size.
                item.clipRect = new Rect(clipLeft, clipTop, regionWidth, regionHeight);//视频片段在合成中的区域位置
                temp.add(item);
            }else if (childView instanceof CollageItem && !playing){
                CollageItem child = (CollageItem) childView;
                BitmapBean bitmapBean = child.getBitmapBean();
                if(bitmapBean !=null && bitmapBean.type == 1){
                    currentTime += bitmapBean.duration;
                }
            }
        }
        
        return temp;
    }

    /**
	 * 停止所有视频的播放
	 *
     * @return void
     */
	public void stopAllVideos()
	{
		// Calls stopVideo on each video item only.
		for (int i = 0; i < getChildCount(); i++){
            View childView = getChildAt(i);
            if (childView instanceof CollageVideoView){
            	((CollageVideoView)childView).stopVideo();
            }
        }
	}

    /**
     * 获取选中图片的结果
     *
     * @return 当前选择图片的资源绑定对象
     */
    public BitmapBean getSelectBitmapBean(){
        // The bean of the current selection, whatever its state, or null.
        return selectedItem != null ? selectedItem.getBitmapBean() : null;
    }

    /**
	 * 设置底图是否来自相机拍摄
	 *
     * @param fromCamera 是否来自相机拍摄
     * @return void
     */
	public void setIsFromCamera(boolean fromCamera) {
		// Read only by layoutCollage, so it affects the next relayout, not the current children.
		this.fromCamera = fromCamera;
		
	}  
}
