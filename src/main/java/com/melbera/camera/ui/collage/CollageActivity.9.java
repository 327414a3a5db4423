package com.melbera.camera.ui.collage;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;
import com.ox.component.utils.thread.ThreadPool;
import com.ox.graffiti.GraffitoView;
import com.melbera.camera.R;
import com.melbera.camera.image.emoji.EmojiManager;
import com.melbera.camera.image.util.ImageBeanUtil;
import com.melbera.camera.model.BitmapBean;
import com.melbera.camera.model.EmojiBean;
import com.melbera.camera.store.activity.StoreActivity;
import com.melbera.camera.ui.collage.freestyle.FreeStyleContainerView;
import com.melbera.camera.ui.collage.search.SearchImgListener;
import com.melbera.camera.ui.collage.search.SearchView;
import com.melbera.camera.ui.image.FilterBarView;
import com.melbera.camera.ui.image.MediaEditBaseActivity;
import com.melbera.camera.ui.image.edit.DoodleBarView;
import com.melbera.camera.ui.image.edit.EmojiBarView;
import com.melbera.camera.ui.image.edit.TextBarView;
import com.melbera.camera.ui.image.emoji.CanvasEditEmojiView;
import com.melbera.camera.ui.image.watermark.Watermark;
import com.melbera.camera.ui.image.watermark.WatermarkHelper;
import com.melbera.camera.ui.stash.container.ContainerView;
import com.melbera.camera.ui.stash.container.module.ImageStickerElement;
import com.melbera.camera.ui.stash.container.module.TextStickerElement;
import com.melbera.camera.ui.stash.edit.StickerView;
import com.melbera.camera.util.AsyncTask;
import com.melbera.camera.util.ViewRectUtil;
import com.melbera.camera.util.WatermarkLayoutUtil;
import com.melbera.camera.widget.TextureVideoView;

import java.io.File;
import java.lang.ref.WeakReference;

public class CollageActivity extends MediaEditBaseActivity implements
        View.OnClickListener,
        CollageRelativeLayout.BitmapExchangeListener,
        CollageRelativeLayout.ItemClickListener,
        BitmapSourceFilter.BitmapProvider,
        ActivityFrameProvider,
        CanvasEditEmojiView.EmojiListener,
        ContainerView.ContainerListener,
        TextureVideoView.VideoListener {

    private RelativeLayout containerLayout;
    private ProgressBar loadingProgress;
    private TextView boundsUpdater;
    private View progressView;
    private RelativeLayout boundRectView;
    private ImageView watermarkImage;
    private WatermarkHelper watermark;
    private AlphaAnimation fadeAnimation;


    private ImageView previewImage;
    private ImageView frameIcon;
    private ImageView changeIcon;
    private TextView changeText;
    private TextView mirrorText;
    private ImageView magazineIcon;
    private ImageView stickerIcon;
    private ImageView doodleIcon;
    private ImageView watermarkIcon;
    private ImageView textIcon;
    private ImageView extraIcon;
    private LinearLayout magazineBar;

    private View bottomBar;
    private View frameLayout;
    private View magazinePuzzleLayout;
    private View collageFilterLayout;
    private View hideView;
    private View contentView;
    private View cancelView;
    private View menuBackgroundLayout;
    private ImageView collageFilterIcon;
    private ImageView freestyleIcon;
    private ImageView bannerIcon;

    private LinearLayout bottomLayout3;
    private LinearLayout flipLayout;

    private TempletBarView templetBar;
    private MagazineTempletBar magazineTempletBar;

    private EmojiBarView emojiBar;
    private TextBarView textBar;
    private CollageRelativeLayout collageLayout;
    private MagazineCollageRelativeLayout magazineLayout;
    private FilterBarView filterBar;
    private FreeStyleContainerView freeStyleContainer;
    private ContainerView stickerContainer;
    private ContainerView overlayContainer;
    private SearchView searchView;

    private BitmapBean pickedBean;
    private EmojiManager emojiHelper;
    private GraffitoView graffitiView;
    private DoodleBarView doodleBar;

    private int layoutMode = 0;// 0:collage,1:magazine,2:freestyle
    /**
     * While true, onResume neither restarts playback nor hides the saving animation.
     */
    private boolean isBusy = false;
    private boolean isLooping = true;
    private int entranceMode = 0; // 0：Collage，1：Templet
    private Bitmap resultBitmap;
    private Bitmap pickedBitmap;

    /**
     * Holds the activity weakly so a provider that outlives the screen does not keep it alive.
     * Callers must accept null once the activity is collected or finishing.
     */
    static class ActivityBitmapProvider implements BitmapSourceFilter.BitmapProvider {
        private WeakReference<CollageActivity> activityRef;

        public ActivityBitmapProvider(CollageActivity activity) {
            // 使用弱引用，避免内存泄漏
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Bitmap getBitmap(long timeMs) {
            CollageActivity activity = activityRef.get();
            // Any layoutMode other than 0, including freestyle (2), reads frames from
            // magazineLayout.
            if(activity == null || activity.isFinishing()){
                return null;
            }

            // 在 Activity 中获取 Bitmap
            return (activity.layoutMode == 0) ? activity.collageLayout.getBitmap(timeMs)
                    : activity.magazineLayout.getBitmap(timeMs);
        }
    };

    /**
     * Resets every tool icon to its default drawable and clears every item background, then gives
     * only the view matched by id the item background. An unknown id leaves all of them cleared.
     */
    private void updateBarHighlight(int id) {
        previewImage.setImageResource(R.drawable.icon_pip_layout);
        frameIcon.setImageResource(R.drawable.icon_pip_frame);
        freestyleIcon.setImageResource(R.drawable.edit_icon_freestyle);
        magazineIcon.setImageResource(R.drawable.icon_pip_template);
        stickerIcon.setImageResource(R.drawable.tool_icon_sticker);
        collageFilterIcon.setImageResource(R.drawable.edit_icon_filter);
        textIcon.setImageResource(R.drawable.tool_icon_text);
        doodleIcon.setImageResource(R.drawable.tool_icon_doodle);
        watermarkIcon.setImageResource(R.drawable.tool_icon_watermark);

        bottomBar.setBackground(null);
        frameLayout.setBackground(null);
        menuBackgroundLayout.setBackground(null);
        magazinePuzzleLayout.setBackground(null);
        hideView.setBackground(null);

        collageFilterLayout.setBackground(null);
        progressView.setBackground(null);
        cancelView.setBackground(null);
        contentView.setBackground(null);

        switch (id) {
            case R.id.normal_puzzle_layout:
                bottomBar.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.frame_layout:
                frameLayout.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.menu_background_layout:
                menuBackgroundLayout.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.magazine_puzzle_layout:
                magazinePuzzleLayout.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_sticker:
                hideView.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_filter:
                collageFilterLayout.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_text:
                progressView.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_graffiti:
                cancelView.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            case R.id.ll_collage_watermark:
                contentView.setBackgroundResource(R.drawable.bar_item_unsel_bg);
                break;
            default:
                break;
        }
    }

    /**
     * A ViewStub can be inflated only once, so the bar is cached and every later call returns the
     * same instance. The statistic value and the setData flags depend on the entrance mode and on
     * whether a media bean is present.
     */
    private MagazineTempletBar getMagazineBar(){
        if(magazineTempletBar == null){
            magazineTempletBar = (MagazineTempletBar)((ViewStub)findViewById(R.id.magazine_bar_stub)).inflate();
            if(isFromTemplate()){
                magazineTempletBar.setMoreStatisticValue("template");
            }else {
                magazineTempletBar.setMoreStatisticValue("gallery");
            }
            magazineTempletBar.setData(onPieceChangeListener, !isFromTemplate(), false, hasMediaBean());
            magazineTempletBar.setNeedSupportVideo(hasMediaBean());
            View editBtns = magazineTempletBar.findViewById(R.id.template_bar_edit_btns);
            // The edit buttons may be absent from the inflated layout.
            if(editBtns != null){
                editBtns.setOnClickListener(this);
            }
        }
        return magazineTempletBar;
    }

    public void hideProgress() {
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * entranceMode 1 is the templet entrance; anything else counts as collage.
     */
    public boolean isFromTemplate() {
        return entranceMode == 1;
    }

    /**
     * Only the view for the current layoutMode is resumed, and none of them while isBusy is set.
     * overlayContainer is resumed only in magazine mode, while stickerContainer always is. The
     * saving animation stays up while busy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (collageLayout != null && !isBusy && layoutMode == 0) {
            collageLayout.setLooping(isLooping);
        } else if (magazineLayout != null && !isBusy && layoutMode == 1) {
            magazineLayout.setLooping(isLooping);
            overlayContainer.resume();
        }else if(freeStyleContainer != null && !isBusy && layoutMode == 2){
            freeStyleContainer.resumeBeanGifs();
            freeStyleContainer.refreshBgGif();
        }
        if (stickerContainer != null){
            stickerContainer.resume();
        }
        if(!isBusy){
            hideSavingAnimation();
        }
    }

    /**
     * Unlike onResume, this pauses and releases every view that exists, whatever the mode. Views
     * of inactive modes therefore stay paused until they become current.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (collageLayout != null) {
            collageLayout.pause();
        }
        if (magazineLayout != null) {
            magazineLayout.pause();
        }
        if (freeStyleContainer != null) {
            freeStyleContainer.stopBeanGifs();
            freeStyleContainer.stopBgGifDrawable();
        }
        if (stickerContainer != null) {
            stickerContainer.release();
        }
        if (overlayContainer != null) {
            overlayContainer.release();
        }
    }


    /**
     * Inflated and wired once. Later calls only make the view visible again.
     */
    private void showSearchView() {
        if (searchView == null) {
            searchView = (SearchView) ((ViewStub) findViewById(R.id.viewstub_search)).inflate();
            searchView.setOnSearchImgListener(new SearchImgListener() {
                @Override
                public void onSearchResult(boolean success, final String path, int from) {
                    // On failure loading is hidden here. On success it is hidden in
                    // applySearchResult, so every result ends the loading state that onSearchClose
                    // started.
                    if (!success) {
                        hideLoading();
                        searchView.stopLoading();
                        Toast.makeText(AppContext.getContext(), R.string.download_fail, Toast.LENGTH_SHORT).show();

                    } else {
                        new AsyncTask() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                searchView.stopLoading();
                            }

                            @Override
                            protected Object doInBackground(Object[] params) {
                                // The task is executed with an empty Void array, so this cast
                                // holds.
                                return loadSearchBean((Void[]) params);
                            }

                            @Override
                            protected void onPostExecute(Object result) {
                                applySearchResult((Void) result);
                            }

                            // Runs off the main thread and writes pickedBitmap and pickedBean,
                            // which are read in applySearchResult after the task finishes.
                            protected Void loadSearchBean(Void... params) {
                                BitmapBean bean = ImageBeanUtil.loadBean(CollageActivity.this, Uri.fromFile(new File(path)));
                                if (bean != null) {
                                    pickedBitmap = ImageBeanUtil.toBitmap(bean);
                                    pickedBean = bean;
                                }
                                return null;
                            }

                            // The same background goes to both the collage and freestyle layouts,
                            // so switching between those modes keeps it.
                            protected void applySearchResult(Void result) {
                                super.onPostExecute(result);
                                hideLoading();
                                if (pickedBitmap != null) {
                                    collageLayout.setBgBitmap(pickedBitmap, pickedBean, true);
                                    freeStyleContainer.setBgBitmap(pickedBitmap, pickedBean, true);

                                } else {
                                    Toast.makeText(AppContext.getContext(), R.string.img_type_unsupport, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }.execute(new Void[0]);
                    }
                }

                @Override
                public void onSearchClose() {
                    // Hiding the search view starts the loading indicator, which only
                    // onSearchResult clears.
                    searchView.setVisibility(View.INVISIBLE);
                    showLoading();
                }
            });
            searchView.setActivity(this);
            searchView.init();
        }
        searchView.setVisibility(View.VISIBLE);
    }




    /**
     * The first call inflates the bar, wires it and makes the sticker container fully touchable.
     * Later calls only re-show the bar and leave touchability alone.
     */
    private void showStickerBar() {
        if (emojiBar == null) {
            emojiBar = (EmojiBarView) ((ViewStub) findViewById(R.id.sticker_bar_stub)).inflate();
            emojiBar.setManager(emojiHelper);
            emojiBar.setStickerBackground(resultBitmap);
            emojiBar.setStickerViewListener(new StickerView.StickerListener() {

                @Override
                public void onTouchStart() {
                    // Full touch is enabled only for the length of a drag on the sticker bar.
                    stickerContainer.setFullTouchable(true);
                }

                @Override
                public void onTouchEnd() {
                    stickerContainer.setFullTouchable(false);
                }

                @Override
                public void onEmojiSelected(EmojiBean emoji) {
                    // Types 0 to 2 carry a text element of their own, 3 and 4 build a new image
                    // element, and 5 or any other type adds nothing. Every element is placed in
                    // the bound rect, or in the whole container rect when no bound is set.
                    if (emoji.isElement()) {
                        if (emoji.getType() == 0) {
                            final TextStickerElement textStickerElement = (TextStickerElement) emoji.getElement();
                            stickerContainer.addElement(textStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 1) {
                            final TextStickerElement textStickerElement = (TextStickerElement) emoji.getElement();
                            stickerContainer.addElement(textStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 2) {
                            final TextStickerElement textStickerElement = (TextStickerElement) emoji.getElement();
                            stickerContainer.addElement(textStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 3) {
                            final ImageStickerElement imageStickerElement = new ImageStickerElement(114);
                            stickerContainer.addElement(imageStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 4) {
                            final ImageStickerElement imageStickerElement = new ImageStickerElement(115);
                            stickerContainer.addElement(imageStickerElement.createElement(stickerContainer.getBoundRect() == null ? stickerContainer.getRect() : stickerContainer.getBoundRect()));
                        } else if (emoji.getType() == 5) {
                        }
                    } else {
                        // A plain emoji that is not an element is added as a bean.
                        stickerContainer.addBean(emoji);
                    }
                }

                @Override
                public void onTextSelected(String text) {
                    stickerContainer.addTextSticker(text);
                }

                @Override
                public void onStoreClick() {
                    Intent intent = new Intent(CollageActivity.this, StoreActivity.class);
                    intent.putExtra("extra_store_entrance", 21);
                    // With a media bean present the store opens with scrolling disabled.
                    if (hasMediaBean()) {
                        intent.putExtra("EXTRA_CAN_NOT_SCROLL", true);
                    }
                    startActivity(intent);
                }
            });

            emojiBar.init();

            stickerContainer.setFullTouchable(true);

        } else if (emojiBar.getVisibility() != View.VISIBLE) {

            emojiBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both branches enable full touch and editing on the sticker container. The first call also
     * sets the bar visible explicitly after init.
     */
    private void showTextBar() {
        if (textBar == null) {
            textBar = (TextBarView) ((ViewStub) findViewById(R.id.addtext_bar_stub)).inflate();
            textBar.setTextBarListener(new TextBarView.TextBarListener() {

                @Override
                public void onTextChanged(String newText) {
                    stickerContainer.updateText(newText);
                }

                @Override
                public void onStyleChanged(int style, int textColor, int bgColor, int bgAlpha) {
                    stickerContainer.updateTextStyle(style, textColor, bgColor, bgAlpha);
                }

                @Override
                public void onFontChanged(Typeface tf, String fontPath) {
                    stickerContainer.updateFont(tf, fontPath);
                }
            });
            textBar.init();
            textBar.setVisibility(View.VISIBLE);
            stickerContainer.setFullTouchable(true);
            stickerContainer.setEditEnabled(true, true);

        } else if (textBar.getVisibility() != View.VISIBLE) {
            textBar.setVisibility(View.VISIBLE);
            stickerContainer.setFullTouchable(true);
            stickerContainer.setEditEnabled(true, true);
        }
    }


    /**
     * Does the same setup as getFilterBar. Whichever runs first inflates the stub, so both setup
     * sequences must stay identical.
     */
    private void showFilterBar() {
        if (filterBar == null) {
            filterBar = (FilterBarView) ((ViewStub) findViewById(R.id.filter_bar_stub)).inflate();
            filterBar.setSourceType(4);
            filterBar.init();
            filterBar.setSaveStatus(true);
            filterBar.setVisibility(View.VISIBLE);
        } else if (filterBar.getVisibility() != View.VISIBLE) {
            filterBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates and initializes without changing visibility, so callers can configure the bar
     * before it is shown.
     */
    private FilterBarView getFilterBar() {
        if (filterBar == null) {
            filterBar = (FilterBarView) ((ViewStub) findViewById(R.id.filter_bar_stub)).inflate();
            filterBar.setSourceType(4);
            filterBar.init();
            filterBar.setSaveStatus(true);
        }
        return filterBar;
    }

    private void showDoodleBar() {
        if (doodleBar == null) {
            doodleBar = (DoodleBarView) ((ViewStub) findViewById(R.id.doodle_bar_stub)).inflate();
            doodleBar.setGraffitoView(graffitiView);
            doodleBar.setHasMosaic(false);
            doodleBar.setSaveStatus(true);
            doodleBar.init();
            doodleBar.setBackgroundColor(Color.TRANSPARENT);

            RectF stickerRct = stickerContainer.getRect();
            // The doodle layer is a full ARGB_8888 bitmap sized to the sticker container, at 4
            // bytes per pixel. A 1080 x 1440 rect takes 6,220,800 bytes. The size is truncated to
            // int, and Bitmap.createBitmap throws on a zero width or height, so this must run
            // after the container has been laid out.
            Bitmap tmpGraffiti = Bitmap.createBitmap((int) stickerRct.width(), (int) stickerRct.height(), Bitmap.Config.ARGB_8888);
            doodleBar.setGraffitiBitmap(tmpGraffiti);

            // The bound comes from whichever layout is active. A layoutMode outside 0 to 2 leaves
            // graffitiView's bound unchanged.
            if (layoutMode == 0) {
                graffitiView.setBoundRect(collageLayout.getContentRectOfScreen());
            } else if (layoutMode == 1){
                graffitiView.setBoundRect(magazineLayout.getContentRectOfScreen());
            }else if (layoutMode == 2){
                graffitiView.setBoundRect(freeStyleContainer.getContentRectOfScreen());
            }

            graffitiView.setVisibility(View.VISIBLE);
            graffitiView.setEnabled(true);

            // Every other touch surface is turned off so strokes reach graffitiView only. The
            // re-show branch repeats this because something else may have turned them back on.
            stickerContainer.setTouchable(false);
            collageLayout.setTouchAble(false);
            overlayContainer.setTouchable(false);
            freeStyleContainer.setTouchable(false);

        } else if (doodleBar.getVisibility() != View.VISIBLE) {
            doodleBar.setVisibility(View.VISIBLE);
            graffitiView.setEnabled(true);
            stickerContainer.setTouchable(false);
            collageLayout.setTouchAble(false);
            overlayContainer.setTouchable(false);
            freeStyleContainer.setTouchable(false);
        }
    }

    /**
     * 初始化水印视图
     */
    private void initWatermark() {
        // Expects watermark to be assigned already. An empty watermark clears the image. If
        // loading the bitmap returns null, the image view keeps whatever it showed before.
        boundRectView = (RelativeLayout) findViewById(R.id.watermark_layout);
        watermarkImage = (ImageView) findViewById(R.id.iv_watermark);

        Watermark mark = watermark.getWatermark();
        if (watermark.isEmpty(mark)) {
            watermarkImage.setImageBitmap(null);
        } else {
            Bitmap bm = watermark.loadBitmap(mark);
            if (bm != null) {
                watermarkImage.setImageBitmap(bm);
            }

        }

        // A one-shot listener that places the watermark after the container's first layout, when
        // content rectangles are known, and then removes itself. In magazine mode placement is
        // deferred 100 ms and dropped if magazineLayout is null by then. The bound view is shown
        // immediately either way.
        containerLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int left,
                                       int top,
                                       int right,
                                       int bottom,
                                       int oldLeft,
                                       int oldTop,
                                       int oldRight,
                                       int oldBottom) {

                if (layoutMode == 0) {
                    layoutWatermark(ViewRectUtil.getRectOfView((View) collageLayout.getParent()), collageLayout.getContentRectOfScreen());
                } else if (layoutMode == 1) {
                    ThreadPool.runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (magazineLayout != null) {
                                layoutWatermark(ViewRectUtil.getRectOfView((View) magazineLayout.getParent()), magazineLayout.getContentRectOfScreen());
                            }

                        }
                    }, 100);
                }else if(layoutMode == 2){
                    layoutWatermark(ViewRectUtil.getRectOfView((View) freeStyleContainer.getParent()), freeStyleContainer.getContentRectOfScreen());
                }
                boundRectView.setVisibility(View.VISIBLE);
                containerLayout.removeOnLayoutChangeListener(this);
            }
        });

        boundRectView.setOnClickListener(this);
    }

    /**
     * Posted so it runs after pending layout passes. It does nothing while the bound view is
     * hidden, which keeps a hidden watermark from being repositioned.
     */
    private void refreshWatermarkPosition() {

        containerLayout.post(new Runnable() {
            @Override
            public void run() {
                if (boundRectView != null && boundRectView.getVisibility() == View.VISIBLE) {
                    if (layoutMode == 0) {
                        layoutWatermark(ViewRectUtil.getRectOfView((View) collageLayout.getParent()), collageLayout.getContentRectOfScreen());
                    } else if (layoutMode == 1) {
                        layoutWatermark(ViewRectUtil.getRectOfView((View) magazineLayout.getParent()), magazineLayout.getContentRectOfScreen());
                    } else if (layoutMode == 2) {
                        layoutWatermark(ViewRectUtil.getRectOfView((View) freeStyleContainer.getParent()), freeStyleContainer.getContentRectOfScreen());
                    }
                }
            }
        });
    }

    /**
     * Pads the rectangle from computeLayout by 5 dp on every side, then clamps it to the content
     * rectangle so the tappable bound never leaves the picture. For example, at 3 px per dp the
     * pad is 15 px, so baked (100,200,400,260) inside content (0,0,1080,1080) gives bound
     * (85,185,415,275), which is 330 x 90. If baked.left is 10, the bound left clamps to 0.
     */
    private void layoutWatermark(RectF parentRct, RectF contentRct) {
        RectF bakedRct = WatermarkLayoutUtil.computeLayout(this, contentRct, watermark.getWatermark());
        int extraPixels = DensityUtils.dipToPx(this, 5.0f);
        float boundRectLeft = bakedRct.left - extraPixels;
        if (boundRectLeft < contentRct.left) {
            boundRectLeft = contentRct.left;
        }

        float boundRectTop = bakedRct.top - extraPixels;
        if (boundRectTop < contentRct.top) {
            boundRectTop = contentRct.top;
        }

        float boundRectRight = bakedRct.right + extraPixels;
        if (boundRectRight > contentRct.right) {
            boundRectRight = contentRct.right;
        }

        float boundRectBottom = bakedRct.bottom + extraPixels;
        if (boundRectBottom > contentRct.bottom) {
            boundRectBottom = contentRct.bottom;
        }
        RectF boundRect = new RectF(boundRectLeft, boundRectTop, boundRectRight, boundRectBottom);

        RelativeLayout.LayoutParams boundLayoutParams = (RelativeLayout.LayoutParams) boundRectView.getLayoutParams();
        // Width and height round to the nearest pixel, but margins truncate. The top margin also
        // subtracts the current bottomMargin, so changing that margin in the layout shifts the
        // bound vertically.
        int boundWidth = (int) (boundRect.width() + 0.5f);
        int boundHeight = (int) (boundRect.height() + 0.5f);
        int boundMarginTop = (int) (boundRect.top - parentRct.top - boundLayoutParams.bottomMargin);
        int boundMarginLeft = (int) (boundRect.left - parentRct.left);

        // setLayoutParams requests a new layout, so it is skipped when nothing changed. This
        // matters because the method runs again from refreshWatermarkPosition.
        if (boundWidth != boundLayoutParams.width ||
                boundHeight != boundLayoutParams.height ||
                boundMarginTop != boundLayoutParams.topMargin ||
                boundMarginLeft != boundLayoutParams.leftMargin) {
            boundLayoutParams.width = boundWidth;
            boundLayoutParams.height = boundHeight;
            boundLayoutParams.topMargin = boundMarginTop;
            boundLayoutParams.leftMargin = boundMarginLeft;
            boundRectView.setLayoutParams(boundLayoutParams);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) watermarkImage.getLayoutParams();
        // The image keeps the baked size and sits inside the padded bound at the offset left over
        // after clamping: 15 px in the example, or 10 px when the left edge was clamped.
        int waterMarkWidth = (int) (bakedRct.width());
        int waterMarkHeight = (int) (bakedRct.height());
        int waterMarkMarginleft = (int) (bakedRct.left - boundRectLeft);
        int waterMarkMarginTop = (int) (bakedRct.top - boundRectTop);
        if (waterMarkWidth != layoutParams.width ||
                waterMarkHeight != layoutParams.height ||
                waterMarkMarginTop != layoutParams.topMargin ||
                waterMarkMarginleft != layoutParams.leftMargin) {
            layoutParams.width = waterMarkWidth;
            layoutParams.height = waterMarkHeight;
            layoutParams.topMargin = waterMarkMarginTop;
            layoutParams.leftMargin = waterMarkMarginleft;
            watermarkImage.setLayoutParams(layoutParams);
        }

        // The fade-in runs only while alpha is still 0. Setting alpha to 1 right after means later
        // relayouts move the watermark without animating it again.
        if (boundRectView.getAlpha() == 0) {
            final Animation hudFadeIn = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.watermark_fade_in);
            boundRectView.startAnimation(hudFadeIn);
            boundRectView.setAlpha(1);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, and touches visibility only when it actually changes.
     */
    private void setWatermarkVisible(boolean visible) {
        if (visible && boundRectView.getVisibility() != View.VISIBLE) {
            boundRectView.setVisibility(View.VISIBLE);
        } else if (!visible && boundRectView.getVisibility() == View.VISIBLE) {
            boundRectView.setVisibility(View.GONE);
        }
    }


}
