/*
 * Backs the entrance screen's RecyclerView, where each row is a store category card, an
 * entrance-style ad or a feed-style ad. getItemViewType sorts items into view types,
 * createItemViewHolder builds the matching holder, and bindItemViewHolder fills it from the same
 * item. The category and ad branches use the same instanceof and CategoryAdFlow tests in both
 * methods, so each holder cast in binding matches the holder built for that type. Category cards
 * load their cover through ImageLoader and swap a placeholder image for the background once the
 * cover is ready. attachRecyclerView must be called for the scroll listener to receive
 * scroll-state changes.
 */
package com.melbera.camera.ui.entrance;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.app.BaseRecyclerAdapter;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.store.adflow.CategoryAdFlow;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.RoundImageView;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.entrance.view.CategoryItem;
import com.melbera.camera.ui.entrance.view.EntranceAdView;
import com.melbera.camera.ui.entrance.view.EntranceClickListener;
import com.melbera.camera.ui.entrance.view.FeedAdView;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.TextViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EntranceAdapter extends BaseRecyclerAdapter<ListItem> {

    /**
     * Receives scroll-state changes only after attachRecyclerView registers it on a RecyclerView.
     */
    private ScrollStateListener scrollListener;
    private int columns;
    private RecyclerView recyclerView;
    private EntranceClickListener entranceClickListener;
    private Context context;
    private boolean enabled = true;

    /**
     * The context is kept for CategoryViewHolder, which loads its random background drawable
     * through it, so it must be set before any category holder is created.
     */
    public EntranceAdapter(EntranceClickListener listener, int columnCount, Context context) {
        entranceClickListener = listener;
        columns = columnCount;
        this.context = context;
        scrollListener = new ScrollStateListener();
    }

    // view type 10 is an entrance ad, 11 a feed ad, anything else a category
    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == 10) {
            // Created without a parent, so layout params are set here explicitly. The feed ad
            // below sets its size through setSize instead.
            EntranceAdView adView = EntranceAdView.create(null);
            adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int adPadding = DensityUtils.dp2px(24.0F);
            adView.setPaddings(adPadding, adPadding, 0, 0, adPadding);
            viewHolder = new EntranceAdViewHolder(adView);

        } else if (viewType == 11) {
            FeedAdView adView = FeedAdView.create(null);
            adView.setSize(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            adView.setAdLayoutId(R.layout.ad_landscape_view);
            viewHolder = new FeedAdViewHolder(adView);

        } else {
            // Inflating against the parent with attachToRoot false gives the row layout params
            // from the RecyclerView without adding it, since RecyclerView adds the view itself.
            LinearLayout categoryView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.goods_categories, parent, false);
            viewHolder = new CategoryViewHolder(categoryView);
        }
        return viewHolder;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) throws PackageManager.NameNotFoundException {
        // Positions index the copy of the list made in setItems.
        ListItem item = getItems().get(position);
        if (item instanceof CategoryItem) {
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            final StoreOnlineBean storeBean = ((CategoryItem) item).getBean();

            // A null bean leaves a recycled holder showing whatever it last displayed.
            if (storeBean != null) {
                // The background image stays hidden and the placeholder stays shown until
                // CoverLoadListener reports that the cover is ready.
                categoryHolder.bottomImage.setVisibility(View.INVISIBLE);
                categoryHolder.tempImage.setVisibility(View.VISIBLE);

                // A new listener is made on every bind, so a rebind never depends on a listener
                // from an earlier load.
                CoverLoadListener loadListener = new CoverLoadListener(categoryHolder);

                ImageLoader.display(storeBean.getCover(), R.drawable.default_image, categoryHolder.coverImage, loadListener);
                categoryHolder.nameText.setText(storeBean.getName());
                categoryHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        entranceClickListener.onCategoryClick(storeBean);
                        Analytics.logEvent("cate", "group_click", storeBean.getName());
                    }
                });
                // The show event is logged on every bind, so scrolling a card off screen and back
                // logs it again.
                Analytics.logEvent("cate", "group_show", storeBean.getName());
            }

        } else if (item instanceof AdItemBean) {
            AdItemBean adItem = (AdItemBean) item;
            // This is the same test getItemViewType uses to choose between 10 and 11, so the cast
            // matches the holder that createItemViewHolder made.
            if (CategoryAdFlow.isCategoryAd(adItem)) {
                ((EntranceAdViewHolder) holder).bindAd(adItem);
            } else {
                ((FeedAdViewHolder) holder).bindAd(adItem);
            }
        }
    }

    /**
     * Glide listener that shows the background image and hides the placeholder once a cover has
     * loaded. It holds the holder weakly, so a load that is still pending does not keep the holder
     * reachable.
     */
    class CoverLoadListener implements RequestListener {

        private WeakReference<CategoryViewHolder> holderRef;

        public CoverLoadListener(CategoryViewHolder holder) {
            holderRef = new WeakReference<>(holder);
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            // Returning false leaves Glide to handle the failure in its usual way, and the
            // placeholder image stays visible because only onResourceReady swaps the images.
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            // If the holder has already been collected, the result is ignored.
            if (holderRef != null && holderRef.get() != null) {
                holderRef.get().bottomImage.setVisibility(View.VISIBLE);
                holderRef.get().tempImage.setVisibility(View.INVISIBLE);
            }
            // Returning false still lets Glide put the loaded cover into the target view.
            return false;
        }
    }

    @Override
    public long getItemIdAt(int position) {
        // Ids are plain positions, so an item's id changes whenever items before it are inserted
        // or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = getItems().get(position);
        // A category returns its bean's waterfall style as the view type, so only styles other
        // than 10 and 11 reach the category holder in createItemViewHolder. Items that are neither
        // categories nor ads get 0, which also builds a category holder.
        return item instanceof CategoryItem ? ((CategoryItem) item).getBean().getWaterfallStyle() :
                item instanceof AdItemBean ? (CategoryAdFlow.isCategoryAd((AdItemBean) item) ? 10 : 11) : 0;
    }

    /**
     * Must be called for the scroll listener to get scroll-state updates; the view is also stored
     * in the recyclerView field.
     */
    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void setItems(List<ListItem> items) {
        // The list is copied, so later changes to the caller's list do not change the adapter's
        // contents until setItems is called again.
        super.setItems(new ArrayList<ListItem>(items));
    }

    public class EntranceAdViewHolder extends RecyclerView.ViewHolder {

        AdItemBean bean;

        public EntranceAdViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * An item without an ad clears the row's child views. An item with an ad has its cover
         * height capped at 220dp before it is bound.
         */
        public void bindAd(AdItemBean bean) {
            this.bean = bean;
            if (!bean.hasAd()) {
                ((ViewGroup) itemView).removeAllViews();
            } else if (itemView instanceof EntranceAdView){
                bean.setNeedLimitAdHeight(true);
                bean.setMaxCoverHeight(DensityUtils.dp2px(220.0F));
                ((EntranceAdView) itemView).bind(bean);
            }
        }
    }

    public class FeedAdViewHolder extends RecyclerView.ViewHolder {

        AdItemBean bean;

        public FeedAdViewHolder(View itemView) {
            super(itemView);
        }

        public void bindAd(AdItemBean bean) {
            this.bean = bean;
            // Same handling as the entrance holder, but with no cap on cover height.
            if (!bean.hasAd()) {
                ((ViewGroup) itemView).removeAllViews();
            } else if (itemView instanceof FeedAdView){
                ((FeedAdView) itemView).bind(bean);
            }
        }
    }


    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public RoundImageView coverImage;
        public RoundImageView bottomImage;
        public LinearLayout contentLayout;
        public TextView nameText;
        public RoundImageView tempImage;
        public RelativeLayout rootLayout;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            coverImage = (RoundImageView) itemView.findViewById(R.id.img_cover);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.lly_main);
            bottomImage = (RoundImageView) itemView.findViewById(R.id.img_bottom);
            tempImage = (RoundImageView) itemView.findViewById(R.id.img_temporary);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rly_content);
            TextViewUtils.applyTypeface(nameText);
            bottomImage.setRadius(DensityUtils.dp2px(6.0F));
            coverImage.setRadius(DensityUtils.dp2px(6.0F));
            tempImage.setRadius(DensityUtils.dp2px(6.0F));
            coverImage.setBackgroundResource(R.drawable.default_image);

            // The background is picked once per holder, from three drawables chosen by nextInt(3)
            // values 0 to 2, so a recycled holder keeps the same background for every category it
            // shows later.
            switch (new Random().nextInt(3)) {
                case 0:
                    bottomImage.setImageDrawable(context.getResources().getDrawable(R.drawable.catagories_bg_1));
                    break;
                case 1:
                    bottomImage.setImageDrawable(context.getResources().getDrawable(R.drawable.catagories_bg_2));
                    break;
                case 2:
                    bottomImage.setImageDrawable(context.getResources().getDrawable(R.drawable.catagories_bg_3));
                    break;
            }
        }
    }

    /**
     * Keeps the latest scroll state that the attached RecyclerView reports.
     */
    private class ScrollStateListener extends RecyclerView.OnScrollListener {

        private int scrollState;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
        }
    }

}
