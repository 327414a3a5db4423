// Stand-in for the Sketch fork's GIF drawable, under the name the code calls (me.xiaopan.sketch.
// drawable.Uj; SR(int) sets the loop count). It plays a pl.droidsonroids.gif.FM (frames decoded by
// Glide's StandardGifDecoder) and draws the current frame into its bounds.
package me.xiaopan.sketch.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import pl.droidsonroids.gif.FM;

public class Uj extends Drawable implements Animatable, FM.kE {
    private final FM gif;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean running;

    public Uj(FM gif) {
        this.gif = gif;
        gif.SR(this);
    }

    /** Number of times to play; 0 plays forever. */
    public void SR(int loopCount) {
        gif.SR(loopCount);
    }

    @Override
    public void SR(Bitmap frame) {
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!gif.Uj()) {
            canvas.drawBitmap(gif.Cz(), null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return gif.SR();
    }

    @Override
    public int getIntrinsicHeight() {
        return gif.kE();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        running = true;
        gif.start();
    }

    @Override
    public void stop() {
        running = false;
        gif.stop();
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
