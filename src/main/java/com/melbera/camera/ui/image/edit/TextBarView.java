/*
 * Edits the look of a text sticker and reports each change to a TextBarListener. init wires the
 * input, the colour swatches, bold, italic, background and the three font buttons. It must run
 * before setText or setTextStyle, which use the views it finds. Colour, style and background alpha
 * are kept here, and styleChanged sends all three on every tap. setText and setTextStyle show a
 * sticker's current state without reporting it back.
 */
package com.melbera.camera.ui.image.edit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melbera.camera.R;

/**
 * The text bar: the text of the selected text sticker, its colour, bold/italic, its background
 * and its font (default, serif, monospace). Every change goes to the listener.
 */
public class TextBarView extends LinearLayout {

    public interface TextBarListener {
        void onTextChanged(String text);

        /** style is a Typeface style; bgAlpha 0 (no background) to 255. */
        void onStyleChanged(int style, int textColor, int bgColor, int bgAlpha);

        /** fontName is null for the default font. */
        void onFontChanged(Typeface typeface, String fontName);
    }

    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA};
    /**
     * FONT_NAMES, FONTS and FONT_IDS share indexes: 0 is the default font, whose name is null, 1
     * is serif and 2 is monospace.
     */
    private static final String[] FONT_NAMES = {null, "serif", "monospace"};
    private static final Typeface[] FONTS = {Typeface.DEFAULT, Typeface.SERIF, Typeface.MONOSPACE};
    private static final int[] FONT_IDS = {R.id.text_bar_font_default, R.id.text_bar_font_serif, R.id.text_bar_font_mono};

    private TextBarListener listener;
    private EditText input;
    private LinearLayout colorRow;
    /**
     * True only while setText writes the input, so the text watcher does not report the sticker's
     * own text back as an edit.
     */
    private boolean settingText;
    private int textColor = Color.WHITE;
    private int style = Typeface.NORMAL;
    /**
     * 0 means no background; the background button switches it between 0 and 160.
     */
    private int bgAlpha;

    public TextBarView(Context context) {
        super(context);
    }

    public TextBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextBarListener(TextBarListener listener) {
        this.listener = listener;
    }

    public void init() {
        input = (EditText) findViewById(R.id.text_bar_input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingText && listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
        colorRow = (LinearLayout) findViewById(R.id.text_bar_colors);
        for (final int color : COLORS) {
            addSwatch(colorRow, color).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    textColor = color;
                    styleChanged();
                }
            });
        }
        findViewById(R.id.text_bar_bold).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR flips one bit of the Typeface style. Starting from NORMAL (0), bold gives
                // BOLD (1), italic then gives BOLD_ITALIC (3), and bold again gives ITALIC (2).
                style ^= Typeface.BOLD;
                styleChanged();
            }
        });
        findViewById(R.id.text_bar_italic).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                style ^= Typeface.ITALIC;
                styleChanged();
            }
        });
        findViewById(R.id.text_bar_background).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bgAlpha = bgAlpha == 0 ? 160 : 0;
                styleChanged();
            }
        });
        for (int i = 0; i < FONT_IDS.length; i++) {
            final int index = i;
            findViewById(FONT_IDS[i]).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectFont(index);
                    // selectFont only marks the button; applying the font is left to the listener.
                    if (listener != null) {
                        listener.onFontChanged(FONTS[index], FONT_NAMES[index]);
                    }
                }
            });
        }
    }

    private void styleChanged() {
        // The background contrasts with the text: black text gets white, and any other colour gets
        // black. It is sent even when bgAlpha is 0.
        int bgColor = textColor == Color.BLACK ? Color.WHITE : Color.BLACK;
        if (listener != null) {
            listener.onStyleChanged(style, textColor, bgColor, bgAlpha);
        }
    }

    private void selectFont(int index) {
        for (int i = 0; i < FONT_IDS.length; i++) {
            findViewById(FONT_IDS[i]).setSelected(i == index);
        }
    }

    /** Shows the text of the selected text sticker. */
    public void setText(String text) {
        settingText = true;
        input.setText(text);
        // Puts the cursor after the text, so typing continues at its end.
        input.setSelection(input.getText().length());
        settingText = false;
    }

    /** Shows the font and colour of the selected text sticker. */
    public void setTextStyle(String fontName, int color, float size) {
        // Only the stored colour changes. The listener hears of it at the next style tap, which
        // sends it along with the kept style and background.
        textColor = color;
        for (int i = 0; i < FONT_NAMES.length; i++) {
            // A null fontName matches the default entry, whose name is also null; an unknown name
            // leaves the font buttons as they were.
            if (fontName == null ? FONT_NAMES[i] == null : fontName.equals(FONT_NAMES[i])) {
                selectFont(i);
            }
        }
    }

    /** Closes the keyboard and the bar. */
    public void hide() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && input != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        setVisibility(GONE);
    }

    /** Adds a square of the colour to the row of swatches and returns it, for its listener. */
    public static View addSwatch(LinearLayout row, int color) {
        int side = row.getResources().getDimensionPixelSize(R.dimen.text_bar_swatch_size);
        View swatch = new View(row.getContext());
        swatch.setBackgroundColor(color);
        LayoutParams params = new LayoutParams(side, side);
        // Each edge gets a margin of a quarter of the side. With a 40 px swatch that is 10 px, so
        // neighbouring swatches sit 20 px apart.
        params.setMargins(side / 4, side / 4, side / 4, side / 4);
        row.addView(swatch, params);
        return swatch;
    }
}
