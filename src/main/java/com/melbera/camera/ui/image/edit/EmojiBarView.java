/*
 * Builds the sticker bar from an EmojiManager. init finds the tab row and the StickerView grid,
 * wires the add-text and store entries, then calls refreshStickers. refreshStickers makes one tab
 * per group and fills the grid with the group at currentGroup. currentGroup is shared by the tab
 * taps, the package and GIF selectors and later refreshes, so a refresh keeps the same group when
 * it still exists. setManager must come before init for any tab to appear.
 */
package com.melbera.camera.ui.image.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbera.camera.R;
import com.melbera.camera.image.emoji.EmojiManager;
import com.melbera.camera.ui.stash.edit.StickerView;

import java.util.List;

/**
 * The sticker bar: a tab per sticker group of the EmojiManager, the grid of the chosen group, and
 * the add-text and store entries. Taps go to the StickerView listener.
 */
public class EmojiBarView extends LinearLayout {

    private EmojiManager manager;
    private StickerView.StickerListener listener;
    private LinearLayout tabs;
    private StickerView grid;
    /**
     * The index of the group shown in the grid; refreshStickers clamps it to the current number of
     * groups.
     */
    private int currentGroup;

    public EmojiBarView(Context context) {
        super(context);
    }

    public EmojiBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setManager(EmojiManager manager) {
        this.manager = manager;
    }

    /** The panel's background (a blurred strip of the collage); may be called off the main thread. */
    public void setStickerBackground(final Bitmap background) {
        // Posting moves the drawable change onto the main thread, and the recycled check runs
        // there, just before the bitmap is used.
        post(new Runnable() {
            @Override
            public void run() {
                if (background != null && !background.isRecycled()) {
                    setBackground(new BitmapDrawable(getResources(), background));
                }
            }
        });
    }

    public void setStickerViewListener(StickerView.StickerListener listener) {
        this.listener = listener;
        // Before init the grid has not been found yet; init hands it this listener then.
        if (grid != null) {
            grid.setStickerListener(listener);
        }
    }

    /** Wires the views and shows the groups loaded so far. */
    public void init() {
        tabs = (LinearLayout) findViewById(R.id.sticker_group_tabs);
        grid = (StickerView) findViewById(R.id.sticker_grid);
        grid.setStickerListener(listener);
        findViewById(R.id.sticker_add_text).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTextSelected(getContext().getString(R.string.default_string));
                }
            }
        });
        findViewById(R.id.sticker_store).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onStoreClick();
                }
            }
        });
        refreshStickers();
    }

    private List<EmojiManager.Group> groups() {
        return manager.getGroups();
    }

    /** Rebuilds the tabs from the manager's groups and shows the current one. */
    public void refreshStickers() {
        // Called before init or before a manager is set, this does nothing; init calls it once the
        // views exist.
        if (tabs == null || manager == null) {
            return;
        }
        tabs.removeAllViews();
        List<EmojiManager.Group> groups = groups();
        for (int i = 0; i < groups.size(); i++) {
            final int index = i;
            TextView tab = (TextView) inflate(getContext(), R.layout.sticker_group_tab, null);
            tab.setText(groups.get(i).name);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroup(index);
                }
            });
            tabs.addView(tab);
        }
        // Keeps the current group when possible: with currentGroup 5 and 3 groups it shows group
        // 2, and with no groups it passes 0, so the grid keeps its old items.
        showGroup(Math.min(currentGroup, Math.max(groups.size() - 1, 0)));
    }

    /** The GIF groups live in the same tabs. */
    public void refreshGifs() {
        refreshStickers();
    }

    private void showGroup(int index) {
        List<EmojiManager.Group> groups = groups();
        currentGroup = index;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == index);
        }
        if (index < groups.size()) {
            grid.setItems(groups.get(index).items);
        }
    }

    /** Shows the group of the sticker package pkg. */
    public void setSelectPkgName(String pkg) {
        List<EmojiManager.Group> groups = groups();
        // Only currentGroup changes, and the grid shows that group at the next refresh. When
        // several groups share the package, the last one wins; a null pkg leaves the selection
        // alone.
        for (int i = 0; pkg != null && i < groups.size(); i++) {
            if (pkg.equals(groups.get(i).packageName)) {
                currentGroup = i;
            }
        }
    }

    /** Shows the GIF group of the given title. */
    public void setGifTitle(String title) {
        List<EmojiManager.Group> groups = groups();
        for (int i = 0; title != null && i < groups.size(); i++) {
            // Only GIF groups are matched, so a sticker group with the same name is never picked.
            // The last match wins, and it takes effect at the next refresh.
            if (groups.get(i).gif && title.equals(groups.get(i).name)) {
                currentGroup = i;
            }
        }
    }

    public void setStickerAutoScrollPosition(int position) {
        scrollGridTo(position);
    }

    public void setGifAutoScrollPosition(int position) {
        scrollGridTo(position);
    }

    private void scrollGridTo(final int position) {
        if (position >= 0 && grid != null) {
            // Posted so the selection is applied after the grid has laid out the items it was just
            // given. A negative position is ignored.
            grid.post(new Runnable() {
                @Override
                public void run() {
                    grid.setSelection(position);
                }
            });
        }
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    /** Shows or hides the bar, sliding it when animate is set. */
    public void setVisibleAnimated(boolean visible, boolean animate) {
        // Animates only when the visibility actually changes, so repeated calls with the same
        // value do not slide the bar again.
        if (animate && visible != (getVisibility() == VISIBLE)) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), visible ? R.anim.bottom_in : R.anim.bottom_out));
        }
        setVisible(visible);
    }
}
