/*
 * Draws a resize-handle bitmap centred on each drag point of the current template and hit-tests
 * touches against those points. setDragPointList replaces the list and redraws. pickDragPoint
 * finds the point nearest the touch, and if it lies within touchRadius, reports the
 * point-minus-touch offset through the callback before returning its index.
 */
package com.melbera.camera.ui.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.melbera.camera.R;
import com.melbera.camera.image.collage.templet.DragPoint;
import com.melbera.camera.image.collage.templet.DragPointCallback;
import com.ox.component.utils.DensityUtils;

import java.util.List;

public class DragPointView extends View {
    // 默认手柄大小的一半
    private final static int halfSize = DensityUtils.dp2px(10.0F);
    // 半径
    private final static int touchRadius = DensityUtils.dp2px(20.0F);
    // 缩放手柄画笔
    private Paint paint;
    // 当前模板的拖动点列表
    private List<DragPoint> dragPoints;
    // 手柄图片
    private Bitmap handleBitmap;

    public DragPointView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_layout_resize);
        // Scaled to a 2*halfSize square so that offsetting by halfSize centres it on a point.
        handleBitmap = Bitmap.createScaledBitmap(handleBitmap, halfSize * 2, halfSize * 2, false);
    }

    public void setDragPointList(List<DragPoint> dragPoints) {
        this.dragPoints = dragPoints;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dragPoints != null && dragPoints.size() > 0) {
            for (DragPoint mDragPoint : dragPoints) {
                canvas.save();
                canvas.translate(mDragPoint.x - halfSize, mDragPoint.y - halfSize);
                if (mDragPoint.orientation == DragPoint.Orientation.horizontal) {
                    // Rotating 90° about the top-left corner swings the bitmap to the left of it.
                    // Translating by -2*halfSize along the rotated y axis (original +x) moves it
                    // back into the same square.
                    canvas.rotate(90);
                    canvas.translate(0, -
                            halfSize * 2);
                }
                canvas.drawBitmap(handleBitmap, 0, 0, paint);
                canvas.restore();
            }
        }
    }

    /**
     * 点击在某个拖动点上
     *
     * @param eventPoint
     * @return < 0     不在拖动点上
     * >=0    所在拖动点在列表中的序号
     */
    public int pickDragPoint(Point eventPoint, DragPointCallback callback) {
        int pickPosition = -1;
        float minDistance = -1;

        if (eventPoint != null && callback != null) {
            if (dragPoints != null && dragPoints.size() > 0) {
                for (int i = 0; i < dragPoints.size(); i++) {
                    float distance = (float) Math.sqrt(Math.pow(Math.abs(eventPoint.x - dragPoints.get(i).x), 2) +
                            Math.pow(Math.abs(eventPoint.y - dragPoints.get(i).y), 2));
                    // -1 marks "no candidate yet"; on equal distances the earlier index is kept.
                    if (minDistance == -1 || distance < minDistance) {
                        minDistance = distance;
                        pickPosition = i;
                    }
                }
                // Only the nearest point is tested against touchRadius. The offset passed on lets
                // the caller keep the handle's position relative to the finger while dragging.
                if (minDistance <= touchRadius && pickPosition != -1) {
                    callback.onDragOffset(dragPoints.get(pickPosition).x - eventPoint.x,
                            dragPoints.get(pickPosition).y - eventPoint.y);
                    return pickPosition;
                }
            }
        }
        // Reached for a null point or callback, an empty list, or a touch too far from every
        // point; the callback is not called in these cases.
        return -1;
    }

}
