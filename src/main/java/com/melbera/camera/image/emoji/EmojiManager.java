/*
 * Builds the sticker bar's tabs in a fixed order: a text and element group, a bundled group from
 * drawables, then one group per installed sticker package whose drawables were copied to PNG files
 * in the cache. Each notifyChanged runs load() on the thread pool and posts the result back
 * through the main-thread handler, which swaps in the new list and tells the listener unless
 * release() was called first. getGroups returns whatever the last finished load stored.
 */
package com.melbera.camera.image.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.ox.component.utils.thread.ThreadPool;
import com.melbera.camera.R;
import com.melbera.camera.controller.ControllerManager;
import com.melbera.camera.filter.FilterPluginLoader;
import com.melbera.camera.model.EmojiBean;
import com.melbera.camera.ui.stash.container.module.ImageStickerElement;
import com.melbera.camera.store.module.StoreOnlineBean;
import com.melbera.camera.ui.stash.container.module.TextStickerElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The groups of the sticker bar: the text and image elements, the bundled stickers, and a group
 * per downloaded sticker package (its drawables sticker_0, sticker_1... copied once to picture
 * files in the cache). Loading runs on a worker; the listener hears about it on the main thread.
 */
public class EmojiManager {

    /** Type of a plain still sticker entry (not an element). */
    public static final int TYPE_STICKER = 6;

    /** One tab of the sticker bar. */
    public static class Group {
        /**
         * Tab title shown in the bar.
         */
        public final String name;
        /**
         * Null for the text and bundled groups; the sticker package name otherwise.
         */
        public final String packageName;
        /**
         * Every group built here passes false.
         */
        public final boolean gif;
        public final List<EmojiBean> items;

        public Group(String name, String packageName, boolean gif, List<EmojiBean> items) {
            this.name = name;
            this.packageName = packageName;
            this.gif = gif;
            this.items = items;
        }
    }

    /**
     * The bundled stickers, in the order they appear in their tab.
     */
    private static final int[] BUNDLED = {R.drawable.sticker_bundled_1, R.drawable.sticker_bundled_2,
            R.drawable.sticker_bundled_3, R.drawable.sticker_bundled_4, R.drawable.sticker_bundled_5,
            R.drawable.sticker_bundled_6};

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EmojiLoadListener listener;
    /**
     * Replaced as a whole by each finished load and never edited in place; volatile so that a
     * reader on another thread sees the new list.
     */
    private volatile List<Group> groups = Collections.emptyList();
    /**
     * Checked in the main-thread post so that a load finishing after release neither replaces
     * groups nor reaches a listener.
     */
    private boolean released;

    public EmojiManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Sets the listener and loads the groups. */
    public void setListener(EmojiLoadListener listener) {
        // Set before the load starts so that the first onLoaded reaches it.
        this.listener = listener;
        notifyChanged();
    }

    /** Loads the groups again (a sticker package was added or removed). */
    public void notifyChanged() {
        // Each call starts its own load; if several overlap, the one whose post runs last wins.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because it decodes and writes bitmaps.
                final List<Group> loaded = load();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        groups = loaded;
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }
                });
            }
        });
    }

    private List<Group> load() {
        List<Group> result = new ArrayList<>();
        float textSize = context.getResources().getDimension(R.dimen.sticker_text_size);
        String text = context.getString(R.string.default_string);
        List<EmojiBean> elements = new ArrayList<>();
        // The three text elements share the default string, white on black, and the dimension's
        // text size.
        elements.add(new EmojiBean(0, new TextStickerElement(111, 0, 0, text, Color.WHITE, Color.BLACK, textSize)));
        elements.add(new EmojiBean(1, new TextStickerElement(112, 0, 0, text, Color.WHITE, Color.BLACK, textSize)));
        elements.add(new EmojiBean(2, new TextStickerElement(113, 0, 0, text, Color.WHITE, Color.BLACK, textSize)));
        elements.add(new EmojiBean(3, new ImageStickerElement(114)));
        elements.add(new EmojiBean(4, new ImageStickerElement(115)));
        result.add(new Group(context.getString(R.string.sticker_group_text), null, false, elements));
        List<EmojiBean> bundled = new ArrayList<>();
        for (int res : BUNDLED) {
            // Bundled entries carry a drawable id and no file path.
            bundled.add(new EmojiBean(TYPE_STICKER, null, res, null));
        }
        result.add(new Group(context.getString(R.string.sticker_group_bundled), null, false, bundled));
        // Packages follow the order getInstalled returns; one with no readable sticker gets no
        // tab.
        for (StoreOnlineBean bean : ControllerManager.getInstance().getInstalled(ControllerManager.TYPE_STICKER)) {
            List<EmojiBean> items = loadPackage(bean.getPkgName());
            if (!items.isEmpty()) {
                result.add(new Group(bean.getName(), bean.getPkgName(), false, items));
            }
        }
        return result;
    }

    /** The stickers of a downloaded package, as picture files. */
    private List<EmojiBean> loadPackage(String pkg) {
        List<EmojiBean> items = new ArrayList<>();
        String apk = ControllerManager.getInstance().getPackageFile(pkg).getAbsolutePath();
        // Unreadable package resources give an empty list, so its tab is skipped.
        Resources res = FilterPluginLoader.createPluginResources(context, apk);
        if (res == null) {
            return items;
        }
        // One cache folder per package, so files named sticker_N from different packages never
        // collide.
        File dir = new File(context.getCacheDir(), "stickers/" + pkg);
        // Counts up from sticker_0 until getIdentifier returns 0, so a gap in the numbering ends
        // the list there.
        for (int i = 0; ; i++) {
            int id = res.getIdentifier("sticker_" + i, "drawable", pkg);
            if (id == 0) {
                break;
            }
            File file = new File(dir, "sticker_" + i + ".png");
            // A file left by an earlier load is reused without decoding; a sticker whose copy
            // fails is left out, but later numbers are still tried.
            if (file.isFile() || copyDrawable(res, id, file)) {
                items.add(new EmojiBean(TYPE_STICKER, file.getAbsolutePath(), 0, pkg));
            }
        }
        return items;
    }

    /** Writes the drawable id of res to file as a PNG; false when it cannot. */
    public static boolean copyDrawable(Resources res, int id, File file) {
        // A resource that cannot be decoded, or a folder that cannot be made, gives false before
        // any file is opened.
        Bitmap bitmap = BitmapFactory.decodeResource(res, id);
        if (bitmap == null || (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())) {
            return false;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // The compress result is returned only after the finally block closes the stream.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // An IOException from opening, writing or closing removes the partly written file.
            file.delete();
            return false;
        }
    }

    /** The groups of the last load; empty before the first one ends. */
    public List<Group> getGroups() {
        // The list itself is returned, not a copy; treat it as read-only.
        return groups;
    }

    public void release() {
        released = true;
        listener = null;
    }
}
