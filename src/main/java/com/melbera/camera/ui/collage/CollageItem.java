/*
 * Declares the contract for one cell of a collage. A cell exposes its default and current
 * rectangles, the clip path and region it occupies, the matrix it is drawn with, and the bitmap it
 * shows. It also covers touch state, translation, flip and rotation, playback pause and resume,
 * and bitmap loading and release. The template and rule it belongs to are supplied through init or
 * setup.
 */
package com.melbera.camera.ui.collage;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.melbera.camera.image.collage.templet.CollageTemplet2;
import com.melbera.camera.image.collage.templet.rule.CollageTempletRule;
import com.melbera.camera.image.collage.view.item.CollageItemBase;
import com.melbera.camera.model.BitmapBean;

public interface CollageItem extends CollageItemBase {
    // 默认的区域
    RectF getDefaultRect();
    // 当前的位置和区域
    RectF getCurrentRect();
    // 所在的拼图
    CollageTemplet2 getCollage();
    Path getPath();
    void setPath(Path path);
    Region getRegion();
    // 绘制的矩阵
    Matrix getDrawMatrix();
    // 图片
    BitmapBean getBitmapBean();
    void setBitmapBean(BitmapBean bitmapBean);
    boolean isInChange();
    // 开始触摸
    void setIsTouch(boolean isTouch);
    // 位移
    float getTranslateX();
    float getTranslateY();
    // 平移
    void translate(float tx, float ty);
    // 重置
    void reset();
    void startPlayback();

    Bitmap loadBitmap(long token);
    void recycle();
    /**
     * Takes the same parameters as setup: the cell rect, its area path, a proportion rect, a
     * circle safe bound, and the owning template and its rule.
     */
    void init(RectF mRect, Path mAreaPath, RectF mProportion, RectF mDefaultCircleSafeBound,
              CollageTemplet2 mCollage, CollageTempletRule mCollageRule);
    void setup(RectF mRect, Path mAreaPath, RectF mProportion, RectF mDefaultCircleSafeBound,
               CollageTemplet2 mCollage, CollageTempletRule mCollageRule);
    void setSourceBitmap(Bitmap bitmap);
    void setFilterBitmap(Bitmap bitmap);
    void setRects(RectF mProportion, RectF mDefaultCircleSafeBound);
    void setIsInChange(boolean isInchange);
    void flip(boolean horizontal);
    boolean isMovedOut(float[] offset);
    void pausePlayback();
    void commit();
    float[] mapPoint(float px, float py);
    void rotate(int degrees);
    Bitmap getFilterBitmap(int alpha);
    boolean isSelected();
}
