// Stand-in for the Sketch fork's SketchImageView (me.xiaopan.sketch; no registry serves the fork):
// an ImageView that loads an image by URI through the served Glide, plays GIFs when the options
// ask for it, and reports the result to a DisplayListener.
package me.xiaopan.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;

import me.xiaopan.sketch.drawable.ImageAttrs;
import me.xiaopan.sketch.drawable.Uj;
import me.xiaopan.sketch.request.DisplayListener;
import me.xiaopan.sketch.request.DisplayOptions;
import me.xiaopan.sketch.request.ErrorCause;
import me.xiaopan.sketch.request.ImageFrom;
import pl.droidsonroids.gif.FM;

public class SketchImageView extends ImageView {
    private final DisplayOptions options = new DisplayOptions();
    private DisplayListener displayListener;
    private ImageFrom lastFrom = ImageFrom.NETWORK;

    public SketchImageView(Context context) {
        super(context);
    }

    public SketchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SketchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DisplayOptions getOptions() {
        return options;
    }

    public void setDisplayListener(DisplayListener listener) {
        displayListener = listener;
    }

    /**
     * Unlike Sketch, which applies the display options it is given (such as loading and error
     * images and resizing), this stub reads only isDecodeGif from them. It loads every URI through
     * Glide as a file and decodes it at full size when Glide delivers it.
     */
    public void displayImage(String uri) {
        if (displayListener != null) {
            displayListener.onStarted();
        }
        Glide.with(getContext()).asFile().load(uri).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                lastFrom = toImageFrom(dataSource);
                return false;
            }
        }).into(new CustomViewTarget<SketchImageView, File>(this) {
            @Override
            public void onResourceReady(File file, com.bumptech.glide.request.transition.Transition<? super File> transition) {
                show(file);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (displayListener != null) {
                    displayListener.onError(ErrorCause.LOAD_FAILED);
                }
            }

            @Override
            protected void onResourceCleared(Drawable placeholder) {
            }
        });
    }

    private void show(File file) {
        Drawable drawable = null;
        ImageAttrs attrs = null;
        if (options.isDecodeGif()) {
            try {
                FM gif = new FM(file.getAbsolutePath());
                Uj gifDrawable = new Uj(gif);
                drawable = gifDrawable;
                attrs = new ImageAttrs("image/gif", gif.SR(), gif.kE());
                setImageDrawable(drawable);
                gifDrawable.start();
            } catch (IOException notGif) {
                drawable = null;
            }
        }
        if (drawable == null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bitmap != null) {
                drawable = new BitmapDrawable(getResources(), bitmap);
                attrs = new ImageAttrs(bounds.outMimeType, bitmap.getWidth(), bitmap.getHeight());
                setImageDrawable(drawable);
            }
        }
        if (displayListener != null) {
            if (drawable != null) {
                displayListener.onCompleted(drawable, lastFrom, attrs);
            } else {
                displayListener.onError(ErrorCause.LOAD_FAILED);
            }
        }
    }

    private static ImageFrom toImageFrom(DataSource source) {
        switch (source) {
            case LOCAL:
                return ImageFrom.LOCAL;
            case MEMORY_CACHE:
                return ImageFrom.MEMORY_CACHE;
            case DATA_DISK_CACHE:
            case RESOURCE_DISK_CACHE:
                return ImageFrom.DISK_CACHE;
            default:
                return ImageFrom.NETWORK;
        }
    }
}
