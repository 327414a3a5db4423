/*
 * Feeds a RecyclerView with two kinds of rows: store item cards built from CategoryItem entries,
 * and ad slots built from AdItemBean entries. getItemViewType picks each row's kind from the
 * bean's waterfall style, or the ad code 9. createItemViewHolder inflates and sizes the matching
 * holder, and bindItemViewHolder fills it and logs a show event. Card clicks go to the
 * CategoryItemListener given to the constructor, and listType chooses which analytics event names
 * are used. bindRecyclerView attaches a scroll listener that records the list's latest scroll
 * state.
 */
package com.melbera.camera.ui.entrance;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ox.component.utils.DensityUtils;
import com.melbera.camera.R;
import com.melbera.camera.app.BaseRecyclerAdapter;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.imageloader.PhotoImageLoader;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.RoundImageView;
import com.melbera.camera.ui.entrance.view.AdItemBean;
import com.melbera.camera.ui.entrance.view.CategoryItem;
import com.melbera.camera.ui.entrance.view.CategoryItemListener;
import com.melbera.camera.ui.entrance.view.FeedAdView;
import com.melbera.camera.ui.entrance.view.ListItem;
import com.melbera.camera.umeng.Analytics;
import com.melbera.camera.util.TextViewUtils;
import com.melbera.camera.widget.DownloadAnimProgressView;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends BaseRecyclerAdapter<ListItem> {

  private final float itemWidth;
  private CategoryItemListener feedListener;
  /**
   * A value of 0 selects the "feed" analytics events, and any other value selects the "group_list"
   * events.
   */
  private int listType;
  private Context context;

  private RecyclerView recyclerView;

  private int lastPosition = 0;
  private int exposedCount = 0;

  private boolean enabled = true;


  private boolean loaded = true;

  /**
   * View type codes: 1 to 4 come from a bean's waterfall style and 9 marks an ad row. Only square
   * and tall get their own card height.
   */
  private final int typeSquare = 1;
  private final int typeTall = 2;
  private final int typeWide = 3;
  private final int typeFull = 4;
  private final int typeAd = 9;

  private ScrollStateListener scrollListener;

  public FeedAdapter(CategoryItemListener listener, int listType, Context context) {
    // Half the screen width minus fixed margins, in pixels. For example, a 1080px screen at
    // density 3 gives 540 - 28.5 - 57 - 54 = 400.5.
    this.itemWidth = DensityUtils.getScreenWidth() / 2 -
      DensityUtils.dp2px(9.5f) -
      DensityUtils.dp2px(19f) -
      DensityUtils.dp2px(9f) * 2;
    this.feedListener = listener;
    this.listType = listType;
    this.context = context;
    scrollListener = new ScrollStateListener();
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void bindRecyclerView(RecyclerView recyclerView) {
    this.recyclerView = recyclerView;
    recyclerView.addOnScrollListener(scrollListener);
  }

  @Override
  protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder = null;
    if (viewType == typeAd) {
      // The ad view is built with no parent, and its height is set later, at bind time, through
      // setSize.
      FeedAdView adView = FeedAdView.create(null);
      adView.setAdLayoutId(R.layout.ad_landscape_view);
      holder = new AdViewHolder(adView);
    } else {
      // The layout's root must be a LinearLayout, and the holder and bind code also cast that root
      // to FeedListItem.
      LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
        .inflate(R.layout.goods_feed, parent, false);
      holder = new GoodsViewHolder(view);
      // Only the inner content area is resized, so the card height follows the column width.
      ViewGroup.LayoutParams params = ((GoodsViewHolder) holder).contentLayout.getLayoutParams();
      switch (viewType) {
        case typeSquare:
        // Wide, full and any unknown style codes fall through to the square height.
        default:
          params.height = (int) itemWidth;
          break;
        case typeTall:
          // A tall card is 4:3. With the 400.5px width above, the height is (int) 534.0 = 534.
          params.height = (int) (itemWidth * 4.0f / 3.0f);
          break;
      }
    }
    return holder;
  }

  @Override
  protected void bindItemViewHolder(final RecyclerView.ViewHolder holder, int position)
    throws PackageManager.NameNotFoundException {
    ListItem item = getItems().get(position);
    if (item instanceof CategoryItem) {
      final GoodsViewHolder categoryViewHolder = (GoodsViewHolder) holder;
      final StoreOnlineBean bean = ((CategoryItem) item).getBean();
      // Nothing is rebound when the bean is null, so the holder's views are left as they were.
      if (bean != null) {
        ((FeedListItem) holder.itemView).bind(bean, listType);
        categoryViewHolder.nameView.setText(bean.getName());
        PhotoImageLoader.with((Activity) context)
          .load(bean.getBanner())
          .into(categoryViewHolder.previewImage);
        // INVISIBLE rather than GONE keeps the corner badge's space in the layout.
        if (!TextUtils.isEmpty(bean.getCorner())) {
          ImageLoader.display((Activity) context, bean.getCorner(), R.drawable.default_image,
            categoryViewHolder.cornerView);
          categoryViewHolder.cornerView.setVisibility(View.VISIBLE);
        } else {
          categoryViewHolder.cornerView.setVisibility(View.INVISIBLE);
        }

        // The video cover is reset first because holders are recycled between beans.
        categoryViewHolder.videoCoverView.setVisibility(View.INVISIBLE);
        if (bean.getIsVideo()) {
          categoryViewHolder.videoCoverView.setVisibility(View.VISIBLE);
        }

        // A new listener is set on each bind, so a recycled holder always reports the bean it
        // currently shows.
        categoryViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            feedListener
              .onDetailClick(bean, categoryViewHolder.previewImage, bean.getCategory(), false);
            if (listType == 0) {
              Analytics.logEvent("feed", "template_click",
                bean.getName() + "/" + bean.isSupportVideo());
            } else {
              Analytics.logEvent("group_list", "material_click",
                bean.getName() + "/" + bean.isSupportVideo());
            }
          }
        });
        // Filter and background items hide the download progress view, and every other category
        // shows it.
        boolean isFilter = TextUtils.equals(bean.getCategory(), "filter");
        boolean isBackground = TextUtils.equals(bean.getCategory(), "background");
        if (isFilter || isBackground) {
          categoryViewHolder.downloadProgress.setVisibility(View.INVISIBLE);
        } else {
          categoryViewHolder.downloadProgress.setVisibility(View.VISIBLE);
        }

        // The show event is logged on every bind, so a card that is rebound after scrolling back
        // into view is counted again.
        if (listType == 0) {
          Analytics.logEvent("feed", "template_show",
            bean.getName() + "/" + bean.isSupportVideo());
        } else {
          Analytics.logEvent("group_list", "material_show",
            bean.getName() + "/" + bean.isSupportVideo());
        }
      }
    } else if (item instanceof AdItemBean) {
      ((AdViewHolder) holder).bindAd(((AdItemBean) item));
    }
  }

  @Override
  public long getItemIdAt(int position) {
    // Ids are positions, so an item's id changes when items before it are inserted or removed.
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    ListItem item = getItems().get(position);
    // A CategoryItem must carry a bean here, since getWaterfallStyle is called on it with no null
    // check.
    return item instanceof CategoryItem
      ? ((CategoryItem) item).getBean().getWaterfallStyle() : typeAd;
  }

  @Override
  public void setItems(List<ListItem> items) {
    // Hands the base adapter a shallow copy, so later changes to the caller's list don't reach the
    // adapter.
    super.setItems(new ArrayList<ListItem>(items));
  }

  public class GoodsViewHolder extends RecyclerView.ViewHolder {

    public RoundImageView previewImage;
    public TextView nameView;
    public DownloadAnimProgressView downloadProgress;
    public RelativeLayout contentLayout;
    public ImageView cornerView;
    public ImageView videoCoverView;
    public FeedListItem itemLayout;

    public boolean ready;

    public GoodsViewHolder(View itemView) {
      super(itemView);

      cornerView = (ImageView) itemView.findViewById(R.id.item_corner);
      videoCoverView = (ImageView) itemView.findViewById(R.id.item_video_cover);
      previewImage = (RoundImageView) itemView.findViewById(R.id.item_preview);
      previewImage.setRadius(DensityUtils.dp2px(6.0f));

      contentLayout = (RelativeLayout) itemView.findViewById(R.id.rly_content);
      downloadProgress = (DownloadAnimProgressView) itemView.findViewById(R.id.download_propress);
      nameView = (TextView) itemView.findViewById(R.id.tv_name);
      itemLayout = (FeedListItem) itemView.findViewById(R.id.main_layout);

      TextViewUtils.applyMediumFont(nameView);

      // Clicks on the row itself are routed to the same listener as card clicks.
      ready = true;
      ((FeedListItem) itemView).setFeedClickListener(feedListener);

      // A placeholder background shows behind the preview until the banner image is loaded into
      // it.
      previewImage.setBackgroundResource(R.drawable.default_image);
    }
  }

  public class AdViewHolder extends RecyclerView.ViewHolder {

    AdItemBean adItem;

    public AdViewHolder(View itemView) {
      super(itemView);
    }

    public void bindAd(AdItemBean item) {
      adItem = item;
      // With no cached ad under the key, the slot is emptied and its height collapsed to 0, so it
      // takes no space in the list.
      if (!item.hasAd()) {
        ((ViewGroup) itemView).removeAllViews();
        if (itemView instanceof FeedAdView) {
          ((FeedAdView) itemView).setSize(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(0.0f));
        }
      } else {
        // A cached ad gets a 210dp-high slot and is bound into it.
        if (itemView instanceof FeedAdView) {
          ((FeedAdView) itemView).setSize(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(210.0f));
          ((FeedAdView) itemView).bind(item);
          itemView.setBackgroundResource(R.drawable.resource_bg);
        }
      }
    }
  }

  private class ScrollStateListener extends RecyclerView.OnScrollListener {

    private int scrollState;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      // Keeps the most recent scroll state reported by the RecyclerView.
      scrollState = newState;
    }
  }
}
