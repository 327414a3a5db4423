/*
 * Central helper for image filters. Static tables keyed by built-in filter package supply names,
 * icons, categories, a raw lookup-image resource and a default intensity. createFilter turns a
 * FilterBean into a GPU filter, using those tables for built-in filters and FilterPluginLoader for
 * APK plugins. Category and filter lists come from ControllerManager and are extended with icons,
 * locked store entries and added "original" and "more" entries. The magazine helpers find a
 * MagazineBean by package, load its bitmap and draw it scaled into a target-sized bitmap placed by
 * screen ratio, which createBlendFilter wraps as a normal-blend overlay. The static block reads
 * app resources, so AppContext must already hold a Context when the class is first used.
 */
package com.melbera.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ox.component.AppContext;
import com.ox.component.log.AppLogger;
import com.ox.gpuimage.AmazingFilter;
import com.ox.gpuimage.GPUImageFilter;
import com.ox.gpuimage.GPUImageLookupFilter;
import com.ox.gpuimage.GPUImageNormalBlendFilter;
import com.ox.gpuimage.util.FilterTools;
import com.melbera.camera.R;
import com.melbera.camera.ad.reward.AdRewardManager;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.db.FilterBean;
import com.melbera.camera.db.FilterCategoryBean;
import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.image.magazine.MagazineImageLoader;
import com.melbera.camera.imageloader.ImageLoader;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.store.module.StoreModuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FilterUtils
{
    /**
     * Localized name of the unfiltered choice, read once when the class is initialized.
     */
    public static final String originalFilterName;
    /**
     * Package names listed in the filter_pkg_name array resource.
     */
    public static final String[] packageNames;
    public static final HashMap<String, Integer> packageToIconResId;
    public static final HashMap<String, String> packageToDescription;
    public static final HashMap<String, String> packageToSubtitle;
    public static final HashMap<String, String> packageToName;
    /**
     * Category id for each built-in package; the ids "1" and "3" are the keys of categoryIdToName
     * and categoryIdToIconResId.
     */
    public static final HashMap<String, String> packageToCategoryId;
    public static final HashMap<String, String> categoryIdToName;
    /**
     * Each category icon reuses the icon of one of its filters, veggie for "1" and smile for "3";
     * getFilterCategories reads this map.
     */
    public static final HashMap<String, Integer> categoryIdToIconResId;
    /**
     * Raw resource for each built-in filter's lookup image, passed to FilterTools.getDecryptBitmap
     * in createFilter.
     */
    public static final HashMap<String, Integer> packageToRawResId;
    /**
     * Default intensity for each built-in filter, between 0.7 and 1.0, set when createFilter
     * builds it.
     */
    public static final HashMap<String, Float> packageToIntensity;
    
    static {
        originalFilterName = AppContext.getContext().getResources().getString(R.string.original_filter);
        packageNames = AppContext.getContext().getResources().getStringArray(R.array.filter_pkg_name);
        (packageToIconResId = new HashMap<String, Integer>(32)).put("com.melbera.camera.imagefilter.plugins.veggie", R.drawable.veggie);
        FilterUtils.packageToIconResId.put("com.melbera.camera.imagefilter.plugins.sushi", R.drawable.sushi);
        FilterUtils.packageToIconResId.put("com.melbera.camera.imagefilter.plugins.pekingduck", R.drawable.pekingduck);
        FilterUtils.packageToIconResId.put("com.melbera.camera.imagefilter.plugins.mexicochocolate", R.drawable.chocolate);
        FilterUtils.packageToIconResId.put("com.melbera.camera.imagefilter.plugins.neapolitanpizza", R.drawable.pizza);
        FilterUtils.packageToIconResId.put("com.melbera.camera.imagefilter.plugins.smile", R.drawable.smile);
        FilterUtils.packageToIconResId.put("com.melbera.camera.imagefilter.plugins.amazing", R.drawable.amazing);
        FilterUtils.packageToIconResId.put("com.melbera.camera.imagefilter.plugins.lol", R.drawable.lol);
        FilterUtils.packageToIconResId.put("com.melbera.camera.imagefilter.plugins.cool", R.drawable.cool);
        FilterUtils.packageToIconResId.put("com.melbera.camera.imagefilter.plugins.bored", R.drawable.bored);
        packageToDescription = new HashMap<String, String>(32);
        (packageToSubtitle = new HashMap<String, String>(32)).put("com.melbera.camera.imagefilter.plugins.veggie", "");
        FilterUtils.packageToSubtitle.put("com.melbera.camera.imagefilter.plugins.sushi", "");
        FilterUtils.packageToSubtitle.put("com.melbera.camera.imagefilter.plugins.pekingduck", "");
        FilterUtils.packageToSubtitle.put("com.melbera.camera.imagefilter.plugins.mexicochocolate", "");
        FilterUtils.packageToSubtitle.put("com.melbera.camera.imagefilter.plugins.neapolitanpizza", "");
        FilterUtils.packageToSubtitle.put("com.melbera.camera.imagefilter.plugins.smile", "");
        FilterUtils.packageToSubtitle.put("com.melbera.camera.imagefilter.plugins.amazing", "");
        FilterUtils.packageToSubtitle.put("com.melbera.camera.imagefilter.plugins.lol", "");
        FilterUtils.packageToSubtitle.put("com.melbera.camera.imagefilter.plugins.cool", "");
        FilterUtils.packageToSubtitle.put("com.melbera.camera.imagefilter.plugins.bored", "");
        (packageToName = new HashMap<String, String>(32)).put("com.melbera.camera.imagefilter.plugins.veggie", "Veggie");
        FilterUtils.packageToName.put("com.melbera.camera.imagefilter.plugins.sushi", "Sushi");
        FilterUtils.packageToName.put("com.melbera.camera.imagefilter.plugins.pekingduck", "Peking duck");
        FilterUtils.packageToName.put("com.melbera.camera.imagefilter.plugins.mexicochocolate", "Mexico chocolate");
        FilterUtils.packageToName.put("com.melbera.camera.imagefilter.plugins.neapolitanpizza", "Neapolitan pizza");
        FilterUtils.packageToName.put("com.melbera.camera.imagefilter.plugins.smile", "Smile");
        FilterUtils.packageToName.put("com.melbera.camera.imagefilter.plugins.amazing", "Amazing");
        FilterUtils.packageToName.put("com.melbera.camera.imagefilter.plugins.lol", "LOL");
        FilterUtils.packageToName.put("com.melbera.camera.imagefilter.plugins.cool", "Cool");
        FilterUtils.packageToName.put("com.melbera.camera.imagefilter.plugins.bored", "Bored");
        (packageToCategoryId = new HashMap<String, String>(32)).put("com.melbera.camera.imagefilter.plugins.veggie", "1");
        FilterUtils.packageToCategoryId.put("com.melbera.camera.imagefilter.plugins.sushi", "1");
        FilterUtils.packageToCategoryId.put("com.melbera.camera.imagefilter.plugins.pekingduck", "1");
        FilterUtils.packageToCategoryId.put("com.melbera.camera.imagefilter.plugins.mexicochocolate", "1");
        FilterUtils.packageToCategoryId.put("com.melbera.camera.imagefilter.plugins.neapolitanpizza", "1");
        FilterUtils.packageToCategoryId.put("com.melbera.camera.imagefilter.plugins.smile", "3");
        FilterUtils.packageToCategoryId.put("com.melbera.camera.imagefilter.plugins.amazing", "3");
        FilterUtils.packageToCategoryId.put("com.melbera.camera.imagefilter.plugins.lol", "3");
        FilterUtils.packageToCategoryId.put("com.melbera.camera.imagefilter.plugins.cool", "3");
        FilterUtils.packageToCategoryId.put("com.melbera.camera.imagefilter.plugins.bored", "3");
        (categoryIdToName = new HashMap<String, String>(32)).put("1", AppContext.getContext().getResources().getString(R.string.image_filter_category_foodie));
        FilterUtils.categoryIdToName.put("3", AppContext.getContext().getResources().getString(R.string.image_filter_category_mood));
        (categoryIdToIconResId = new HashMap<String, Integer>(32)).put("1", R.drawable.veggie);
        FilterUtils.categoryIdToIconResId.put("3", R.drawable.smile);
        (packageToRawResId = new HashMap<String, Integer>(32)).put("com.melbera.camera.imagefilter.plugins.veggie", R.raw.veggie);
        FilterUtils.packageToRawResId.put("com.melbera.camera.imagefilter.plugins.sushi", R.raw.sushi);
        FilterUtils.packageToRawResId.put("com.melbera.camera.imagefilter.plugins.pekingduck", R.raw.pekingduck);
        FilterUtils.packageToRawResId.put("com.melbera.camera.imagefilter.plugins.mexicochocolate", R.raw.chocolate);
        FilterUtils.packageToRawResId.put("com.melbera.camera.imagefilter.plugins.neapolitanpizza", R.raw.pizza);
        FilterUtils.packageToRawResId.put("com.melbera.camera.imagefilter.plugins.smile", R.raw.smile);
        FilterUtils.packageToRawResId.put("com.melbera.camera.imagefilter.plugins.amazing", R.raw.amazing);
        FilterUtils.packageToRawResId.put("com.melbera.camera.imagefilter.plugins.lol", R.raw.lol);
        FilterUtils.packageToRawResId.put("com.melbera.camera.imagefilter.plugins.cool", R.raw.cool);
        FilterUtils.packageToRawResId.put("com.melbera.camera.imagefilter.plugins.bored", R.raw.bored);
        (packageToIntensity = new HashMap<String, Float>(32)).put("com.melbera.camera.imagefilter.plugins.veggie", 0.8f);
        FilterUtils.packageToIntensity.put("com.melbera.camera.imagefilter.plugins.sushi", 0.7f);
        FilterUtils.packageToIntensity.put("com.melbera.camera.imagefilter.plugins.pekingduck", 0.7f);
        FilterUtils.packageToIntensity.put("com.melbera.camera.imagefilter.plugins.mexicochocolate", 0.7f);
        FilterUtils.packageToIntensity.put("com.melbera.camera.imagefilter.plugins.neapolitanpizza", 0.7f);
        FilterUtils.packageToIntensity.put("com.melbera.camera.imagefilter.plugins.smile", 1.0f);
        FilterUtils.packageToIntensity.put("com.melbera.camera.imagefilter.plugins.amazing", 0.8f);
        FilterUtils.packageToIntensity.put("com.melbera.camera.imagefilter.plugins.lol", 1.0f);
        FilterUtils.packageToIntensity.put("com.melbera.camera.imagefilter.plugins.cool", 1.0f);
        FilterUtils.packageToIntensity.put("com.melbera.camera.imagefilter.plugins.bored", 0.7f);
    }
    
    public FilterUtils() {
        super();
    }
    
    /**
     * A null bean yields a plain GPUImageFilter. Type 1 builds a built-in filter from the static
     * tables, type 3 loads an APK plugin (null on failure), type 4 is again the plain filter, and
     * any other type returns null.
     */
    public static GPUImageFilter createFilter(final Context context, final FilterBean filterBean) {
        GPUImageFilter gpuImageFilter = null;
        if (filterBean != null) {
            final int type = filterBean.getType();
            if (type == 1) {
                final String packageName = filterBean.getPackageName();
                int n = 0;
                while (true) {
                    if (n < FilterUtils.packageNames.length) {
                        if (FilterUtils.packageNames[n].equals(packageName)) {
                            break;
                        }
                        ++n;
                    }
                    else {
                        n = -1;
                        break;
                    }
                }
                // Only the amazing package gets an AmazingFilter; every other type-1 package
                // becomes a GPUImageLookupFilter. Both read packageToRawResId and
                // packageToIntensity, so a type-1 bean needs a non-null package present in both
                // maps, or unboxing the null Integer or Float throws.
                if (packageName.equals("com.melbera.camera.imagefilter.plugins.amazing")) {
                    final AmazingFilter amazingFilter = new AmazingFilter();
                    amazingFilter.setBitmap(FilterTools.getDecryptBitmap(context, FilterUtils.packageToRawResId.get(packageName)));
                    amazingFilter.setIntensity(FilterUtils.packageToIntensity.get(packageName));
                    gpuImageFilter = amazingFilter;
                }
                else {
                    final GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
                    lookupFilter.setBitmap(FilterTools.getDecryptBitmap(context, FilterUtils.packageToRawResId.get(packageName)));
                    lookupFilter.setIntensity(FilterUtils.packageToIntensity.get(packageName));
                    gpuImageFilter = lookupFilter;
                }
            }
            else if (type == 3) {
                // The bean's apk URI is used directly as the file path for the plugin's resources
                // and class loader.
                gpuImageFilter = FilterPluginLoader.loadFilter(context, filterBean.getApkUri(), filterBean.getPackageName());
            }
            else if (type == 4) {
                gpuImageFilter = new GPUImageFilter();
            }
        }
        else {
            gpuImageFilter = new GPUImageFilter();
        }
        return gpuImageFilter;
    }
    
    /**
     * Prefers the filter_icon drawable inside the plugin APK. When it is absent or the APK cannot
     * be read, the remote iconUrl is shown through ImageLoader instead.
     */
    public static void setFilterIcon(final ImageView imageView, final Context context, final String packageName, final String apkPath, final String iconUrl) {
        final Drawable filterIcon = FilterPluginLoader.loadFilterIcon(context, apkPath, packageName);
        if (filterIcon == null) {
            ImageLoader.display(iconUrl, 0, imageView);
            return;
        }
        imageView.setImageDrawable(filterIcon);
    }
    
    /**
     * The list from ControllerManager is changed in place: its beans get icons and preselected
     * filters, and entries are inserted into it. Final order: the "original" entry at index 0,
     * then stored categories with any locked store categories inserted among them, then the "more"
     * entry last.
     */
    public static ArrayList<FilterCategoryBean> getFilterCategories(final Context context, final boolean withStoreModules) {
        final ArrayList<FilterCategoryBean> categories = (ArrayList<FilterCategoryBean>) ControllerManager.getInstance().getFilterCategories();
        for (final FilterCategoryBean filterCategoryBean : categories) {
            // Only built-in categories have a local icon; other categories keep the icon they
            // already had.
            final Integer iconResId = FilterUtils.categoryIdToIconResId.get(filterCategoryBean.getCategoryId());
            if (iconResId != null) {
                filterCategoryBean.setIconResId(iconResId);
            }
            // When the category names a first filter id, that filter becomes the one preselected
            // for the category.
            if (!TextUtils.isEmpty(filterCategoryBean.getFirstFilterId())) {
                filterCategoryBean.setSelFilterBean(ControllerManager.getInstance().getFilterById(filterCategoryBean.getFirstFilterId()));
            }
        }
        if (withStoreModules) {
            // Store categories are added only when withStoreModules is set and the store module
            // "101" is found. A child is added only if it is not installed, AdRewardManager
            // reports it locked, and its lock-main flag is set.
            final StoreOnlineBean filterModule = StoreModuleManager.getInstance().getModule("101");
            if (filterModule != null) {
                final Iterator<StoreOnlineBean> iterator = filterModule.getChildModules().iterator();
                while (iterator.hasNext()) {
                    final StoreOnlineBean storeOnlineBean = iterator.next();
                    if (!ControllerManager.getInstance().isCategoryInstalled(storeOnlineBean.getId()) && AdRewardManager.isLocked(storeOnlineBean, 1) && storeOnlineBean.isLockMain()) {
                        int position;
                        // The lock position is capped at the list size. With 4 categories, a
                        // position of 9 becomes 4 and appends, while a position of 2 inserts
                        // before the third entry. Insertions run in iteration order, so later
                        // positions count the entries already inserted.
                        if (storeOnlineBean.getLockPosition() > categories.size()) {
                            position = categories.size();
                        }
                        else {
                            position = storeOnlineBean.getLockPosition();
                        }
                        // toFilterCategoryBean converts the store entry, so locked categories sit
                        // in the same list as installed ones.
                        categories.add(position, StoreModuleManager.toFilterCategoryBean(storeOnlineBean));
                    }
                }
            }
        }
        // The original entry is added after the store insertions, so lock positions count from the
        // first stored category, not from this entry.
        final FilterCategoryBean originalCategory = new FilterCategoryBean();
        originalCategory.setName(context.getString(R.string.original_filter));
        originalCategory.setIconResId(R.drawable.original);
        categories.add(0, originalCategory);
        final FilterCategoryBean moreCategory = new FilterCategoryBean();
        moreCategory.setName(context.getString(R.string.more));
        moreCategory.setIconResId(R.drawable.store_more);
        categories.add(moreCategory);
        return categories;
    }
    
    public static ArrayList<FilterBean> getFiltersByCategory(final Context context, final String categoryId) {
        // Returns ControllerManager's filters for categoryId, changed only by the cast to
        // ArrayList.
        return (ArrayList<FilterBean>) ControllerManager.getInstance().getFiltersByCategory(categoryId);
    }
    
    /**
     * Adds a type-4 bean at index 0, which createFilter turns into a plain GPUImageFilter; the
     * list from getFilters is changed in place.
     */
    public static ArrayList<FilterBean> getFilterList(final Context context) {
        final ArrayList<FilterBean> filters = ControllerManager.getInstance().getFilters();
        final FilterBean filterBean = new FilterBean();
        filterBean.setName("Original");
        filterBean.setType(4);
        filterBean.setPackageName("com.star.camera.imagefilter.plugins.original");
        filters.add(0, filterBean);
        return filters;
    }
    
    public static void resetIntensity(final GPUImageFilter gpuImageFilter) {
        // Any non-null filter is set back to 1.0; null is ignored.
        if (gpuImageFilter != null) {
            if (gpuImageFilter.isSupportIntensity()) {
                gpuImageFilter.setIntensity(1.0f);
            }
            else {
                gpuImageFilter.setIntensity(1.0f);
            }
        }
    }
    
    /**
     * A null filter reads as full intensity 1.0; setIntensity below ignores null.
     */
    public static float getIntensity(final GPUImageFilter gpuImageFilter) {
        float intensity = 1.0f;
        if (gpuImageFilter != null) {
            intensity = gpuImageFilter.getIntensity();
        }
        return intensity;
    }
    
    public static void setIntensity(final GPUImageFilter gpuImageFilter, final float intensity) {
        if (gpuImageFilter != null) {
            gpuImageFilter.setIntensity(intensity);
        }
    }
    
    /**
     * Builds a normal-blend overlay of the magazine image for packageName, sized width x height.
     * Returns null when the magazine, its bitmap or the crop is unavailable, for example on a
     * non-square target that is neither 16:9 nor 4:3.
     */
    public static GPUImageFilter createBlendFilter(final String packageName, final int width, final int height, final int reserved, final boolean isSquare) {
        final GPUImageNormalBlendFilter gpuImageNormalBlendFilter = new GPUImageNormalBlendFilter();
        final Bitmap croppedBitmap = loadCroppedMagazineBitmap(packageName, width, height, reserved, isSquare);
        GPUImageFilter gpuImageFilter;
        if (croppedBitmap == null) {
            gpuImageFilter = null;
        }
        else {
            // Blend intensity is always full, 1.0.
            gpuImageNormalBlendFilter.setBitmap(croppedBitmap);
            gpuImageNormalBlendFilter.setIntensity(1.0f);
            gpuImageFilter = gpuImageNormalBlendFilter;
        }
        return gpuImageFilter;
    }
    
    /**
     * Returns a new width x height ARGB_8888 bitmap with the source drawn scaled into a placement
     * rectangle, leaving the rest transparent. Returns null for a non-positive size, a null
     * source, or a non-square target whose ratio is not within 0.01 of 16:9 or 4:3.
     */
    public static Bitmap cropBitmapToRatio(final Bitmap bitmap, final int width, final int height, final boolean isSquare) {
        Bitmap result;
        if (width <= 0 || height <= 0) {
            result = null;
        }
        else {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                result = null;
            }
            else {
                final Canvas canvas = new Canvas(result);
                final Paint paint = new Paint();
                // Dithering and bitmap filtering smooth the scaled draw.
                paint.setDither(true);
                paint.setFilterBitmap(true);
                final Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // Ratios are height over width, the reverse of the usual 16:9 notation. For
                // example, 1080x1920 gives 1920/1080 = 1.7778, which matches the 16:9 branch.
                final float screenRatio = (float) height / width;
                final float bitmapHeight = bitmap.getHeight();
                final float bitmapWidth = bitmap.getWidth();
                final float bitmapRatio = bitmapHeight / bitmapWidth;
                AppLogger.d("watcher_rate", "bh= " + bitmapHeight + " bw= " + bitmapWidth);
                Rect dstRect;
                if (!isSquare) {
                    // A ratio within 0.01 of 1.7778 (16:9) or 1.3333 (4:3) selects the centred
                    // fit; other shapes such as 1080x2160 (ratio 2.0) get no rectangle.
                    if (Math.abs(screenRatio - 1.7777778f) <= 0.01f) {
                        AppLogger.d("watcher_rate", "screen 16:9");
                        dstRect = createCenterCropRect(bitmapRatio, 1.7777778f, width, height);
                    }
                    else if (Math.abs(screenRatio - 1.3333334f) <= 0.01f) {
                        AppLogger.d("watcher_rate", "screen 4:3");
                        dstRect = createCenterCropRect(bitmapRatio, 1.3333334f, width, height);
                    }
                    else {
                        dstRect = null;
                    }
                }
                else {
                    AppLogger.d("watcher_rate", "screen 1:1");
                    // A square request always takes the padded layout, whatever width and height
                    // are given.
                    dstRect = createCropRectWithPadding(bitmapRatio, 1.0f, width, height);
                }
                if (dstRect != null) {
                    AppLogger.d("watcher_rate", "dst " + dstRect.toString());
                    canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                }
                else {
                    AppLogger.d("watcher_rate", "null_dst width= " + width + " height= " + height);
                    // The blank bitmap is dropped so callers see null.
                    result = null;
                }
            }
        }
        return result;
    }
    
    /**
     * Fits the whole image inside width x height at its own ratio, centred. A taller image fills
     * the height and is centred horizontally; a wider one fills the width and is centred
     * vertically. For example, a 2000x1000 image (ratio 0.5) on 1080x1920 gives cropHeight = 540,
     * top = 690, and rect (0,690,1080,1230).
     */
    private static Rect createCenterCropRect(final float ratio, final float targetRatio, final int width, final int height) {
        Rect rect;
        // Ratios within 0.01 count as equal and use the full area.
        if (Math.abs(ratio - targetRatio) <= 0.01f) {
            rect = new Rect(0, 0, width, height);
        }
        else if (ratio - targetRatio > 0.0f) {
            final int cropWidth = (int)(height / ratio);
            final int left = (width - cropWidth) / 2;
            rect = new Rect(left, 0, cropWidth + left, height);
        }
        else {
            final int cropHeight = (int)(width * ratio);
            final int top = (height - cropHeight) / 2;
            rect = new Rect(0, top, width, cropHeight + top);
        }
        return rect;
    }
    
    /**
     * The image area starts 168 pixels below the top and ends 192 above the bottom. For example, a
     * 1000x2000 image (ratio 2.0) on 1080x1440 gives cropWidth = 1080/2 = 540, left = 270, and
     * rect (270,168,810,1248).
     */
    private static Rect createCropRectWithPadding(final float ratio, final float targetRatio, final int width, final int height) {
        Rect rect;
        if (Math.abs(ratio - targetRatio) <= 0.01f) {
            rect = new Rect(0, 168, width, height - 192);
        }
        else if (ratio > targetRatio) {
            final int cropWidth = (int)(width / ratio);
            final int left = (width - cropWidth) / 2;
            rect = new Rect(left, 168, cropWidth + left, height - 192);
        }
        else {
            // For example, a 2000x1000 image (ratio 0.5) on 1080x1440 gives cropHeight = 540, top
            // = 450, and rect (0,618,1080,798).
            final int cropHeight = (int)(width * ratio);
            final int top = (height - cropHeight) / 2;
            rect = new Rect(0, 168 + top, width, cropHeight + top - 192);
        }
        return rect;
    }
    
    /**
     * A linear scan of getMagazines(false) returns the first bean whose package equals
     * packageName. It returns null for an empty name, no magazines or no match.
     */
    public static MagazineBean findMagazineByPackage(final String packageName) {
        MagazineBean magazineBean;
        if (TextUtils.isEmpty(packageName)) {
            magazineBean = null;
        }
        else {
            final List<MagazineBean> magazines = ControllerManager.getInstance().getMagazines(false);
            if (magazines == null || magazines.isEmpty()) {
                magazineBean = null;
            }
            else {
                final Iterator<MagazineBean> iterator = magazines.iterator();
                // When the iterator runs out, the loop sets null and breaks before the condition,
                // so equals is never called on a null bean; a bean with a null package simply does
                // not match.
                do {
                    if (iterator.hasNext()) {
                        magazineBean = iterator.next();
                    }
                    else {
                        magazineBean = null;
                        break;
                    }
                } while (!packageName.equals(magazineBean.getPackageName()));
            }
        }
        return magazineBean;
    }
    
    /**
     * Chains the magazine lookup, MagazineImageLoader.loadBitmap with the application context, and
     * cropBitmapToRatio; a null at any step gives null.
     */
    public static Bitmap loadCroppedMagazineBitmap(final String packageName, final int width, final int height, final int reserved, final boolean isSquare) {
        Bitmap croppedBitmap = null;
        final MagazineBean magazineBean = findMagazineByPackage(packageName);
        if (magazineBean != null) {
            final Bitmap magazineBitmap = MagazineImageLoader.loadBitmap(AppContext.getContext(), magazineBean);
            if (magazineBitmap != null) {
                croppedBitmap = cropBitmapToRatio(magazineBitmap, width, height, isSquare);
            }
        }
        return croppedBitmap;
    }
    
    /**
     * The same lookup without cropping, returning the loaded bitmap as it is, or null when no
     * magazine matches or loading fails.
     */
    public static Bitmap loadMagazineBitmap(final String packageName, final int reserved) {
        Bitmap bitmap = null;
        final MagazineBean magazineBean = findMagazineByPackage(packageName);
        if (magazineBean != null) {
            final Bitmap magazineBitmap = MagazineImageLoader.loadBitmap(AppContext.getContext(), magazineBean);
            if (magazineBitmap != null) {
                bitmap = magazineBitmap;
            }
        }
        return bitmap;
    }
}
