/*
 * Static getters and setters for app-wide settings, usage counters and one-shot flags, all kept in
 * the "global" preference file through PrefStore. Each getter names its own default for when the
 * key is absent, and each setter writes through PrefStore's apply-based put methods.
 * consumeFirstStart must run before isAppFirstStart, because it reads the first-start flag, caches
 * it in a static field and then clears the stored value. A few methods build on values already
 * stored: two append to '#'-delimited strings, one increments a counter, and
 * applyMagazineAspectRatio sets the two crop flags from the shape of a magazine filter's image.
 * Every call asks getGlobalStore for a fresh PrefStore, so no store object is held here.
 */
package com.melbera.camera.preference;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ox.component.AppContext;
import com.melbera.camera.R;
import com.melbera.camera.db.MagazineBean;
import com.melbera.camera.filter.FilterPluginLoader;
import com.melbera.camera.filter.FilterUtils;
import com.melbera.camera.image.magazine.MagazineImageLoader;
import com.melbera.camera.util.FileUtils;
import com.melbera.camera.widget.gif.GifFileSource;
import com.melbera.camera.widget.gif.GifFrameCache;

import java.io.File;

public class AppPrefs {
    /**
     * The stored flag defaults to true when the key has never been written, as on a fresh install,
     * and is then overwritten with false. SharedPreferences applies the edit to its in-memory copy
     * at once, so a second call in the same process reads false and also turns isAppFirstStart()
     * false. Call this once per start.
     */
    public static void consumeFirstStart() {
        isAppFirstStart = PrefStore.getGlobalStore().getBooleanOrDefault("IS_APP_FIRST_START", true);
        PrefStore.getGlobalStore().putBoolean2("IS_APP_FIRST_START", false);
    }

    /**
     * The first-start value the last consumeFirstStart call read; false before any call.
     */
    public static boolean isAppFirstStart() {
        return isAppFirstStart;
    }

    /**
     * Reads false until setInitDbDataSuccess(true) has been written, so a run that never finished
     * the write counts as not done.
     */
    public static boolean isInitDbDataSuccess() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("INIT_DB_DATA_SUCCESS", false);
    }

    public static void setInitDbDataSuccess(boolean success) {
        PrefStore.getGlobalStore().putBoolean2("INIT_DB_DATA_SUCCESS", success);
    }

    public static boolean isTouch2TakePhoto() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("TOUCH_2_TAKE_PHOTO", false);
    }

    public static void setTouch2TakePhoto(boolean touchToTake) {
        PrefStore.getGlobalStore().putBoolean2("TOUCH_2_TAKE_PHOTO", touchToTake);
    }

    public static boolean isBitmapCropSquare() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("BITMAP_CROP_SQUARE", false);
    }

    public static void setBitmapCropSquare(boolean crop) {
        PrefStore.getGlobalStore().putBoolean2("BITMAP_CROP_SQUARE", crop);
    }

    /**
     * Unlike the square flag, the rect flag defaults to true, so with neither key stored the rect
     * crop is on and the square crop is off.
     */
    public static boolean isBitmapCropRect() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("BITMAP_CROP_RECT", true);
    }

    public static void setBitmapCropRect(boolean crop) {
        PrefStore.getGlobalStore().putBoolean2("BITMAP_CROP_RECT", crop);
    }

    /**
     * The caller gives the default, so different callers can get different results while the key
     * is unset.
     */
    public static int getOnlyTwoCollageRatio(int defVal) {
        return PrefStore.getGlobalStore().getIntOrDefault("ONLY_TWO_COLLAGE_RATIO", defVal);
    }

    /**
     * Without a stored location the path is FileUtils.BASE_DIR followed by the platform separator
     * and "Camera".
     */
    public static String getPhotoSaveLocation() {
        return PrefStore.getGlobalStore().getStringOrDefault("PHOTO_SAVE_LOCATION", FileUtils.BASE_DIR + File.separator + "Camera");
    }

    public static void setPhotoSaveLocation(String location) {
        PrefStore.getGlobalStore().putString2("PHOTO_SAVE_LOCATION", location);
    }

    /**
     * A result of 0 means no size has been stored yet.
     */
    public static int getMaxTextureSize() {
        return PrefStore.getGlobalStore().getIntOrDefault("MAX_TEXTURE_SIZE", 0);
    }

    public static void setMaxTextureSize(int size) {
        PrefStore.getGlobalStore().putInt2("MAX_TEXTURE_SIZE", size);
    }

    public static boolean isCollageWithFrame() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("COLLAGE_WITH_FRAME", false);
    }

    public static void setCollageWithFrame(boolean collageWithFrame) {
        PrefStore.getGlobalStore().putBoolean2("COLLAGE_WITH_FRAME", collageWithFrame);
    }

    public static boolean isPlayShutterSound() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("PLAY_SHUTTER_SOUND", true);
    }

    public static void setPlayShutterSound(boolean play) {
        PrefStore.getGlobalStore().putBoolean2("PLAY_SHUTTER_SOUND", play);
    }

    /**
     * The usage counters here all default to 0. Their setters store whatever value is passed, so
     * the caller does any increment.
     */
    public static int getTakeVideoCount() {
        return PrefStore.getGlobalStore().getIntOrDefault("TAKE_VIDEO_COUNT", 0);
    }

    public static void setTakeVideoCount(int count) {
        PrefStore.getGlobalStore().putInt2("TAKE_VIDEO_COUNT", count);
    }

    public static int getTakeMotionCount() {
        return PrefStore.getGlobalStore().getIntOrDefault("TAKE_MOTION_COUNT", 0);
    }

    public static void setTakeMotionCount(int count) {
        PrefStore.getGlobalStore().putInt2("TAKE_MOTION_COUNT", count);
    }

    public static int getEditCount() {
        return PrefStore.getGlobalStore().getIntOrDefault("EDIT_COUNT", 0);
    }

    public static void setEditCount(int count) {
        PrefStore.getGlobalStore().putInt2("EDIT_COUNT", count);
    }

    public static boolean isShowLocation() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SHOW_LOCATION", false);
    }

    public static int getTakePictureCount() {
        return PrefStore.getGlobalStore().getIntOrDefault("TAKE_PICTURE_COUNT", 0);
    }

    public static void setTakePictureCount(int count) {
        PrefStore.getGlobalStore().putInt2("TAKE_PICTURE_COUNT", count);
    }

    public static boolean isHdrOn() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HDR_ON", false);
    }

    public static void setHdrOn(boolean hdrOn) {
        PrefStore.getGlobalStore().putBoolean2("HDR_ON", hdrOn);
    }

    public static boolean isVignetteOn() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("VIGNETTE_ON", false);
    }

    public static void setVignetteOn(boolean vignetteOn) {
        PrefStore.getGlobalStore().putBoolean2("VIGNETTE_ON", vignetteOn);
    }

    /**
     * The blur state is a plain int that defaults to 0; its meaning lies with the callers.
     */
    public static int getBlurState() {
        return PrefStore.getGlobalStore().getIntOrDefault("BLUR_STATE", 0);
    }

    public static void setBlurState(int state) {
        PrefStore.getGlobalStore().putInt2("BLUR_STATE", state);
    }

    /**
     * Returns an empty string until a fingerprint has been stored, so a comparison against a
     * freshly computed fingerprint fails the first time.
     */
    public static String getCameraSizeFingerprint() {
        return PrefStore.getGlobalStore().getStringOrDefault("CAMERA_SIZE_FINGERPRINT", "");
    }

    public static void setCameraSizeFingerprint(String fingerprint) {
        PrefStore.getGlobalStore().putString2("CAMERA_SIZE_FINGERPRINT", fingerprint);
    }

    /**
     * Video bitrate, fps, preview size and preview rotation are stored as strings with string
     * defaults, so callers must parse or match them.
     */
    public static String getVideoBitrate() {
        return PrefStore.getGlobalStore().getStringOrDefault("VIDEO_BITRATE", "default");
    }

    public static String getVideoFps() {
        return PrefStore.getGlobalStore().getStringOrDefault("VIDEO_FPS", "default");
    }

    public static String getPreviewSize() {
        return PrefStore.getGlobalStore().getStringOrDefault("PREVIEW_SIZE", "preference_preview_size_from_display");
    }

    public static String getRotatePreview() {
        return PrefStore.getGlobalStore().getStringOrDefault("ROTATE_PREVIEW", "0");
    }

    public static String getGridInfo() {
        return PrefStore.getGlobalStore().getStringOrDefault("GRID_INFO", "");
    }

    public static void setGridInfo(String gridInfo) {
        PrefStore.getGlobalStore().putString2("GRID_INFO", gridInfo);
    }

    public static boolean isShowMotionPressTip() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SHOW_MOTION_PRESS_TIP", true);
    }

    public static void setShowMotionPressTip(boolean showTip) {
        PrefStore.getGlobalStore().putBoolean2("SHOW_MOTION_PRESS_TIP", showTip);
    }

    /**
     * The flash mode is stored as a string token, "flash_off" when unset.
     */
    public static String getFlashValue() {
        return PrefStore.getGlobalStore().getStringOrDefault("FLASH_VALUE", "flash_off");
    }

    public static void setFlashValue(String flashValue) {
        PrefStore.getGlobalStore().putString2("FLASH_VALUE", flashValue);
    }

    /**
     * The time is kept as a string defaulting to "0", not as a long.
     */
    public static String getTakePhotoTime() {
        return PrefStore.getGlobalStore().getStringOrDefault("TAKE_PHOTO_TIME", "0");
    }

    public static void setTakePhotoTime(String time) {
        PrefStore.getGlobalStore().putString2("TAKE_PHOTO_TIME", time);
    }

    public static String getRecordAudioSrc() {
        return PrefStore.getGlobalStore().getStringOrDefault("RECORD_AUDIO_SRC", "audio_src_camcorder");
    }

    /**
     * Defaults to true, so front-camera mirroring is on until the key is stored as false.
     */
    public static boolean isMirrorFrontCamera() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("MirrorFrontCamera", true);
    }

    public static boolean isFrontCamera() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("FrontCamera", false);
    }

    public static void setFrontCamera(boolean isFrontCamera) {
        PrefStore.getGlobalStore().putBoolean2("FrontCamera", isFrontCamera);
    }

    /**
     * Stored as a long; 0 when unset.
     */
    public static long getCollageDelayTime() {
        return PrefStore.getGlobalStore().getLongOrDefault("COLLAGE_DELAY_TIME", 0L);
    }

    public static boolean isShowThumbnailAnimation() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SHOW_THUMBNAIL_ANIMATION", true);
    }

    /**
     * The quality is a string that defaults to "100"; any numeric use needs a parse.
     */
    public static String getImageQuality() {
        return PrefStore.getGlobalStore().getStringOrDefault("IMAGE_QUALITY", "100");
    }

    public static boolean isTiltshiftClickTips() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("TILTSHIFT_CLICK_TIPS", false);
    }

    public static void setTiltshiftClickTips(boolean showTip) {
        PrefStore.getGlobalStore().putBoolean2("TILTSHIFT_CLICK_TIPS", showTip);
    }

    /**
     * The two "new" badges default to true, so they show until false is stored.
     */
    public static boolean isHasNewFilter() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_NEW_FILTER", true);
    }

    public static boolean isHasNewMarking() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_NEW_MARKING", true);
    }

    public static boolean isFillInLight() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("FILL_IN_LIGHT", false);
    }

    public static void setFillInLight(boolean fillInLight) {
        PrefStore.getGlobalStore().putBoolean2("FILL_IN_LIGHT", fillInLight);
    }

    public static boolean isShowSelectMultiPreviewTip() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SHOW_SELECT_MULTI_PREVIEW_TIP", false);
    }

    /**
     * The four share-target getters return null when nothing has been stored, so callers must
     * handle null as well as a stored name.
     */
    public static String getLastShareImageTool1Pkgname() {
        return PrefStore.getGlobalStore().getStringOrDefault("LAST_SHARE_IMAGE_TOOL1_PKGNAME", null);
    }

    public static void setLastShareImageTool1Pkgname(String pkgname) {
        PrefStore.getGlobalStore().putString2("LAST_SHARE_IMAGE_TOOL1_PKGNAME", pkgname);
    }

    public static String getLastShareImageTool1ActivityName() {
        return PrefStore.getGlobalStore().getStringOrDefault("LAST_SHARE_IMAGE_TOOL1_ACTIVITY_NAME", null);
    }

    public static void setLastShareImageTool1ActivityName(String pkgname) {
        PrefStore.getGlobalStore().putString2("LAST_SHARE_IMAGE_TOOL1_ACTIVITY_NAME", pkgname);
    }

    public static String getLastShareImageTool2Pkgname() {
        return PrefStore.getGlobalStore().getStringOrDefault("LAST_SHARE_IMAGE_TOOL2_PKGNAME", null);
    }

    public static void setLastShareImageTool2Pkgname(String pkgname) {
        PrefStore.getGlobalStore().putString2("LAST_SHARE_IMAGE_TOOL2_PKGNAME", pkgname);
    }

    public static String getLastShareImageTool2ActivityName() {
        return PrefStore.getGlobalStore().getStringOrDefault("LAST_SHARE_IMAGE_TOOL2_ACTIVITY_NAME", null);
    }

    public static void setLastShareImageTool2ActivityName(String pkgname) {
        PrefStore.getGlobalStore().putString2("LAST_SHARE_IMAGE_TOOL2_ACTIVITY_NAME", pkgname);
    }

    public static boolean isCollageNew() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("COLLAGE_NEW", false);
    }

    public static void setCollageNew(boolean collageNew) {
        PrefStore.getGlobalStore().putBoolean2("COLLAGE_NEW", collageNew);
    }

    public static boolean isShowOtherBeautyNewIcon() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SHOW_OTHER_BEAUTY_NEW_ICON", false);
    }

    public static void setShowOtherBeautyNewIcon(boolean show) {
        PrefStore.getGlobalStore().putBoolean2("SHOW_OTHER_BEAUTY_NEW_ICON", show);
    }

    public static boolean isEditShowHairColorTip() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("EDIT_SHOW_HAIR_COLOR_TIP", false);
    }

    public static void setEditShowHairColorTip(boolean show) {
        PrefStore.getGlobalStore().putBoolean2("EDIT_SHOW_HAIR_COLOR_TIP", show);
    }

    public static boolean isShowImgPreviewDynamicTip() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SHOW_IMG_PREVIEW_DYNAMIC_TIP", false);
    }

    public static void setShowImgPreviewDynamicTip(boolean show) {
        PrefStore.getGlobalStore().putBoolean2("SHOW_IMG_PREVIEW_DYNAMIC_TIP", show);
    }

    public static void setInitCameraId(int id) {
        PrefStore.getGlobalStore().putInt2("INIT_CAMERA_ID", id);
    }

    /**
     * Defaults to 1 when no camera id has been stored.
     */
    public static int getInitCameraId() {
        return PrefStore.getGlobalStore().getIntOrDefault("INIT_CAMERA_ID", 1);
    }

    /**
     * Returns -1 when no time has been stored, which sets "never recorded" apart from any real
     * timestamp.
     */
    public static long getFirstInTimeOfDay() {
        return PrefStore.getGlobalStore().getLongOrMinusOne("FIRST_IN_TIME_OF_DAY");
    }

    public static void setFirstInTimeOfDay(long time) {
        PrefStore.getGlobalStore().putLong2("FIRST_IN_TIME_OF_DAY", time);
    }

    /**
     * The per-day counters only hold whatever int the caller sets; nothing here resets them at a
     * day boundary.
     */
    public static int getOpenAppCntPerDay() {
        return PrefStore.getGlobalStore().getIntOrDefault("OPEN_APP_CNT_PER_DAY", 0);
    }

    public static void setOpenAppCntPerDay(int cnt) {
        PrefStore.getGlobalStore().putInt2("OPEN_APP_CNT_PER_DAY", cnt);
    }

    public static int getOperateAppCntPerDay() {
        return PrefStore.getGlobalStore().getIntOrDefault("OPERATE_APP_CNT_PER_DAY", 0);
    }

    public static void setOperateAppCntPerDay(int cnt) {
        PrefStore.getGlobalStore().putInt2("OPERATE_APP_CNT_PER_DAY", cnt);
    }

    public static int getDownloadCntPerDay() {
        return PrefStore.getGlobalStore().getIntOrDefault("DOWNLOAD_CNT_PER_DAY", 0);
    }

    public static void setDownloadCntPerDay(int cnt) {
        PrefStore.getGlobalStore().putInt2("DOWNLOAD_CNT_PER_DAY", cnt);
    }

    /**
     * Appends the id to a '#'-separated list. With "" stored, adding "a" gives "a" and adding "b"
     * next gives "a#b". The list is not checked for duplicates, so adding "a" again gives "a#b#a".
     */
    public static void addAlreadyBuyFilterId(String filterId) {
        String filterIds = PrefStore.getGlobalStore().getStringOrDefault("ALREADY_BUY_FILTER_ID", "");
        // TextUtils.isEmpty also accepts null, so an absent or empty value starts the list without
        // a leading '#'.
        if (!TextUtils.isEmpty(filterIds)) {
            filterIds = filterIds + "#" + filterId;
        } else {
            filterIds = filterId;
        }

        PrefStore.getGlobalStore().putString2("ALREADY_BUY_FILTER_ID", filterIds);
    }

    public static boolean isSaveImgImmediately() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SAVE_IMG_IMMEDIATELY", false);
    }

    /**
     * The version defaults to 0, so any stored version greater than 0 means the holiday data was
     * loaded at least once.
     */
    public static int getHolidayDbVersion() {
        return PrefStore.getGlobalStore().getIntOrDefault("HOLIDAY_DB_VERSION", 0);
    }

    public static void setHolidayDbVersion(int version) {
        PrefStore.getGlobalStore().putInt2("HOLIDAY_DB_VERSION", version);
    }

    /**
     * The recent-GIF value is kept as one opaque string that defaults to empty; any structure
     * inside it belongs to the callers.
     */
    public static String getGifRecently() {
        return PrefStore.getGlobalStore().getStringOrDefault("GIF_RECENTLY", "");
    }

    public static void setGifRecently(String recently) {
        PrefStore.getGlobalStore().putString2("GIF_RECENTLY", recently);
    }

    public static String getInsShareImgUri() {
        return PrefStore.getGlobalStore().getStringOrDefault("INS_SHARE_IMG_URI", "");
    }

    /**
     * A null or empty argument clears the list. Otherwise the URI plus a trailing '#' is added to
     * the end of the current value: "" then "u1" gives "u1#", and "u2" next gives "u1#u2#". Each
     * entry ends with '#' rather than being separated by it, unlike the filter-id list.
     */
    public static void setInsShareImgUri(String uriPath) {
        if (TextUtils.isEmpty(uriPath)) {
            PrefStore.getGlobalStore().putString2("INS_SHARE_IMG_URI", "");
        } else {
            PrefStore.getGlobalStore().putString2("INS_SHARE_IMG_URI", getInsShareImgUri() + uriPath + "#");
        }
    }

    /**
     * The mark* methods only ever write true, so these flags stay set once marked.
     */
    public static void markBasicVideoInit() {
        PrefStore.getGlobalStore().putBoolean2("BasicVideoInit", true);
    }

    public static boolean isBasicVideoInit() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("BasicVideoInit", false);
    }

    public static void markHasSaveGif() {
        PrefStore.getGlobalStore().putBoolean2("HasSaveGif", true);
    }

    public static boolean isHasSaveGif() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HasSaveGif", false);
    }

    public static void markCheckPrivacy() {
        PrefStore.getGlobalStore().putBoolean2("HAS_CHECK_PRIVACY", true);
    }

    public static boolean isCheckPrivacy() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_CHECK_PRIVACY", false);
    }

    /**
     * Defaults to true, so the guide tip shows until false is stored.
     */
    public static boolean isShowMainFuncListGuideTip() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SHOW_MAIN_FUNC_LIST_GUIDE_TIP", true);
    }

    public static void setShowMainFuncListGuideTip(boolean show) {
        PrefStore.getGlobalStore().putBoolean2("SHOW_MAIN_FUNC_LIST_GUIDE_TIP", show);
    }

    public static int getStoreDownloadCountOfDay() {
        return PrefStore.getGlobalStore().getIntOrDefault("STORE_DOWNLOAD_COUNT_OF_DAY", 0);
    }

    /**
     * Read-then-write increment: a stored 3 becomes 4, and an unset key becomes 1 because the
     * getter's default is 0.
     */
    public static void incrementStoreDownloadCountOfDay() {
        int cnt = getStoreDownloadCountOfDay();
        PrefStore.getGlobalStore().putInt2("STORE_DOWNLOAD_COUNT_OF_DAY", cnt + 1);
    }

    /**
     * Writes an explicit 0 rather than removing the key; reads give the same result either way.
     */
    public static void resetStoreDownloadCountOfDay() {
        PrefStore.getGlobalStore().putInt2("STORE_DOWNLOAD_COUNT_OF_DAY", 0);
    }

    public static boolean isHasUseBoobjob() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_BOOBJOB", false);
    }

    public static void setHasUseBoobjob(boolean useBoobjob) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_BOOBJOB", useBoobjob);
    }

    public static boolean isHasUseButtocks() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_BUTTOCKS", false);
    }

    public static void setHasUseButtocks(boolean useButtocks) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_BUTTOCKS", useButtocks);
    }

    public static boolean isHasUseCollage() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_COLLAGE", false);
    }

    public static void setHasUseCollage(boolean useCollage) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_COLLAGE", useCollage);
    }

    public static boolean isHasUseGifSticker() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_GIF_STICKER", false);
    }

    public static void setHasUseGifSticker(boolean useGifSticker) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_GIF_STICKER", useGifSticker);
    }

    public static boolean isHasUseSticker() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_STICKER", false);
    }

    public static boolean isHasUseHealing() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_HEALING", false);
    }

    public static void setHasUseHealing(boolean useHealing) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_HEALING", useHealing);
    }

    public static boolean isHasUseWhiten() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_WHITEN", false);
    }

    public static void setHasUseWhiten(boolean useWhiten) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_WHITEN", useWhiten);
    }

    public static boolean isHasUseSmooth() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_SMOOTH", false);
    }

    public static void setHasUseSmooth(boolean useSmooth) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_SMOOTH", useSmooth);
    }

    public static boolean isHasUseGlow() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_GLOW", false);
    }

    public static void setHasUseGlow(boolean useGlow) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_GLOW", useGlow);
    }

    public static boolean isHasUseHairColor() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_HAIR_COLOR", false);
    }

    public static void setHasUseHairColor(boolean useHairColor) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_HAIR_COLOR", useHairColor);
    }

    public static boolean isHasUseLipstick() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_LIPSTICK", false);
    }

    public static void setHasUseLipstick(boolean hasUseLipstick) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_LIPSTICK", hasUseLipstick);
    }

    public static boolean isHasUseEyeTuner() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_EYE_TUNER", false);
    }

    public static void setHasUseEyeTuner(boolean hasUseEyeTuner) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_EYE_TUNER", hasUseEyeTuner);
    }

    public static boolean isHasUseTaller() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_TALLER", false);
    }

    public static void setHasUseTaller(boolean hasUseTaller) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_TALLER", hasUseTaller);
    }

    public static boolean isHasUseMixer() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("HAS_USE_MIXER", false);
    }

    public static void setHasUseMixer(boolean hasUseMixer) {
        PrefStore.getGlobalStore().putBoolean2("HAS_USE_MIXER", hasUseMixer);
    }

    public static boolean isShowTipSelBeyond30sVideo() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SHOW_TIP_SEL_BEYOND_30S_VIDEO", true);
    }

    public static void setShowTipSelBeyond30sVideo(boolean show) {
        PrefStore.getGlobalStore().putBoolean2("SHOW_TIP_SEL_BEYOND_30S_VIDEO", show);
    }

    /**
     * Only the setter is in this class; the flag is written as true and never cleared here.
     */
    public static void markEnterMainPageBefore() {
        PrefStore.getGlobalStore().putBoolean2("ENTER_MAIN_PAGE_BEFORE", true);
    }

    /**
     * Returns 0 when no show time has been stored.
     */
    public static long getNotifyStoreUpdateShowTime() {
        return PrefStore.getGlobalStore().getLongOrDefault("NOTIFY_STORE_UPDATE_SHOW_TIME", 0);
    }

    /**
     * The click and save markers below only write the value given; no getters for them are in this
     * class.
     */
    public static void setClickCollageBtn(boolean hasClick) {
        PrefStore.getGlobalStore().putBoolean2("CLICK_COLLAGE_BTN", hasClick);
    }

    public static void setSaveVideoCollage(boolean hasSave) {
        PrefStore.getGlobalStore().putBoolean2("SAVE_VIDEO_COLLAGE", hasSave);
    }

    public static void setClickFreestyleBtn(boolean hasClick) {
        PrefStore.getGlobalStore().putBoolean2("CLICK_FREESTYLE_BTN", hasClick);
    }

    public static void setSaveDynamicTemplate(boolean hasSave) {
        PrefStore.getGlobalStore().putBoolean2("SAVE_DYNAMIC_TEMPLATE", hasSave);
    }

    public static void setClickCropBtn(boolean hasClick) {
        PrefStore.getGlobalStore().putBoolean2("CLICK_CROP_BTN", hasClick);
    }

    public static void setSaveGif(boolean hasSave) {
        PrefStore.getGlobalStore().putBoolean2("SAVE_GIF", hasSave);
    }

    public static void setLastShowHolidayNotifTime(long time) {
        PrefStore.getGlobalStore().putLong2("LAST_SHOW_HOLIDAY_NOTIF_TIME", time);
    }

    public static long getLastShowHolidayNotifTime() {
        return PrefStore.getGlobalStore().getLongOrDefault("LAST_SHOW_HOLIDAY_NOTIF_TIME", 0);
    }

    /**
     * The default title comes from a string resource through AppContext, looked up on each call,
     * so the application context must exist before this is read.
     */
    public static String getLastShowHolidayTitle() {
        return PrefStore.getGlobalStore().getStringOrDefault(
                "LAST_SHOW_HOLIDAY_TITLE",
                AppContext.getContext().getResources().getString(R.string.notify_holiday_title));
    }

    public static void setLastShowHolidayTitle(String title) {
        PrefStore.getGlobalStore().putString2("LAST_SHOW_HOLIDAY_TITLE", title);
    }

    /**
     * Like the title, the default content is a string resource looked up through AppContext on
     * each call.
     */
    public static String getLastShowHolidayContent() {
        return PrefStore.getGlobalStore().getStringOrDefault(
                "LAST_SHOW_HOLIDAY_CONTENT",
                AppContext.getContext().getResources().getString(R.string.notify_holiday_content));
    }

    public static void setLastShowHolidayContent(String content) {
        PrefStore.getGlobalStore().putString2("LAST_SHOW_HOLIDAY_CONTENT", content);
    }

    /**
     * Defaults to 6 when unset; the holiday hour window below defaults to 19 through 21.
     */
    public static int getLastShowHolidayDayOfWeek() {
        return PrefStore.getGlobalStore().getIntOrDefault("LAST_SHOW_HOLIDAY_DAY_OF_WEEK", 6);
    }

    public static void setLastShowHolidayDayOfWeek(int day) {
        PrefStore.getGlobalStore().putInt2("LAST_SHOW_HOLIDAY_DAY_OF_WEEK", day);
    }

    public static int getLastShowHolidayHourStart() {
        return PrefStore.getGlobalStore().getIntOrDefault("LAST_SHOW_HOLIDAY_HOUR_START", 19);
    }

    public static void setLastShowHolidayHourStart(int hour) {
        PrefStore.getGlobalStore().putInt2("LAST_SHOW_HOLIDAY_HOUR_START", hour);
    }

    public static int getLastShowHolidayHourEnd() {
        return PrefStore.getGlobalStore().getIntOrDefault("LAST_SHOW_HOLIDAY_HOUR_END", 21);
    }

    public static void setLastShowHolidayHourEnd(int hour) {
        PrefStore.getGlobalStore().putInt2("LAST_SHOW_HOLIDAY_HOUR_END", hour);
    }

    /**
     * Returns an empty string when no icon has been stored.
     */
    public static String getLastShowHolidayIcon() {
        return PrefStore.getGlobalStore().getStringOrDefault("LAST_SHOW_HOLIDAY_ICON", "");
    }

    public static void setLastShowHolidayIcon(String icon) {
        PrefStore.getGlobalStore().putString2("LAST_SHOW_HOLIDAY_ICON", icon);
    }

    public static boolean isEnableNotification() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("ENABLE_NOTIFICATION", true);
    }

    /**
     * setNeedShowSplashAd takes no argument and only writes true, so this flag is never cleared by
     * this class.
     */
    public static boolean isNeedShowSplashAd() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("NEED_SHOW_SPLASH_AD", false);
    }

    public static void setNeedShowSplashAd() {
        PrefStore.getGlobalStore().putBoolean2("NEED_SHOW_SPLASH_AD", true);
    }

    public static void setLastTimeIntoMain(long time) {
        PrefStore.getGlobalStore().putLong2("LAST_TIME_INTO_MAIN", time);
    }

    /**
     * Reads true until setFirstIntoCamera runs; that setter only writes false.
     */
    public static boolean isFirstIntoCamera() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("FIRST_INTO_CAMERA", true);
    }

    public static void setFirstIntoCamera() {
        PrefStore.getGlobalStore().putBoolean2("FIRST_INTO_CAMERA", false);
    }

    /**
     * Process-local copy filled by consumeFirstStart and never persisted; it is false until that
     * method runs.
     */
    private static boolean isAppFirstStart;

    /**
     * Loads one frame of the magazine filter for filterPackage and uses its height-to-width ratio
     * to set the square and rect crop flags. findMagazineByPackage must return a bean, because its
     * getters are called directly. If plugin resources cannot be created, or no frame is obtained,
     * both flags stay as they were.
     */
    public static void applyMagazineAspectRatio(String filterPackage, int defFilterResId) {
        Resources pluginRes = null;
        Bitmap bitmap = null;
        final Context context = AppContext.getContext();
        MagazineBean magazineBean = FilterUtils.findMagazineByPackage(filterPackage);
        pluginRes = FilterPluginLoader.createPluginResources(context, magazineBean.getApkUrl());
        if (pluginRes != null) {
            int resID = MagazineImageLoader.getGifFrameCount(pluginRes, magazineBean);
            String localPath = MagazineImageLoader.getGifPath(context, magazineBean);
            // Sources are tried in order: frames packed in the plugin resources when the frame
            // count is above 0, then a GIF file at the local path, then
            // FilterUtils.loadMagazineBitmap with defFilterResId.
            if (resID > 0) {
                // The value returned by getGifFrameCount is passed to getFrameNames to list the
                // frames; the cache's current frame then supplies the bitmap.
                GifFrameCache gifCache = new GifFrameCache(pluginRes, MagazineImageLoader.getFrameNames(resID), 40, magazineBean.getPackageName());
                bitmap = gifCache.getCurrentFrame();
            } else if (com.ox.component.utils.FileUtils.exists(localPath)) {
                GifFileSource gifFileSource = new GifFileSource(localPath);
                bitmap = gifFileSource.getCurrentFrame();
            } else {
                bitmap = FilterUtils.loadMagazineBitmap(filterPackage, defFilterResId);
            }
        }

        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // A zero width would make the division meaningless, so such a bitmap is skipped and
            // the flags are left alone.
            if (w != 0) {
                // The ratio is height over width, matched within 0.01. For 1080x1920 the ratio is
                // 1.7778, so it counts as 16:9 and both flags turn off. For 1080x1440 the ratio is
                // 1.3333, so rect turns on. For 1000x1000 the ratio is 1, so square turns on. For
                // 1000x1500 the ratio is 1.5, so nothing matches and the flags are unchanged. A
                // landscape 1920x1080 gives 0.5625 and also matches nothing.
                float ratio = h / (float) w;
                if (Math.abs(ratio - (16f / 9)) <= 0.01f) {
                    // Each matched branch writes both flags, so after any match at most one of
                    // square and rect is true.
                    AppPrefs.setBitmapCropSquare(false);
                    AppPrefs.setBitmapCropRect(false);
                } else if (Math.abs(ratio - (4f / 3)) <= 0.01f) {
                    AppPrefs.setBitmapCropRect(true);
                    AppPrefs.setBitmapCropSquare(false);
                } else if (Math.abs(ratio - 1) <= 0.01f) {
                    AppPrefs.setBitmapCropSquare(true);
                    AppPrefs.setBitmapCropRect(false);
                }
            }
        }
    }

    public static void setShowStoragePermissionDialog(final boolean show) {
        PrefStore.getGlobalStore().putBoolean2("SHOW_STORAGE_PERMISSION_DIALOG", show);
    }

    /**
     * Defaults to true, so the storage dialog shows until false is stored. The float-window
     * request flag below follows the same pattern.
     */
    public static boolean isShowStoragePermissionDialog() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("SHOW_STORAGE_PERMISSION_DIALOG", true);
    }

    public static void setReqFloatwindowPermission(boolean req) {
        PrefStore.getGlobalStore().putBoolean2("REQ_FLOATWINDOW_PERMISSION", req);
    }

    public static boolean isReqFloatwindowPermission() {
        return PrefStore.getGlobalStore().getBooleanOrDefault("REQ_FLOATWINDOW_PERMISSION", true);
    }

    /**
     * The image count a template takes, kept per template package.
     */
    public static void saveTemplateImageNum(String pkgName, int num) {
        // The key is the fixed prefix followed by the package name, so each package has its own
        // entry. A null pkgName becomes the literal "null" in the key.
        PrefStore.getGlobalStore().putInt2("TEMPLATE_IMAGE_NUM_" + pkgName, num);
    }
}
