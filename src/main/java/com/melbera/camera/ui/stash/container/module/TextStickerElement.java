/*
 * Draws a text sticker centred on the element's origin and keeps its size in step with the text.
 * The constructor and every setter end in measure(), which sets the paint's typeface from the font
 * and style and recomputes width and height. drawContent relies on that paint state and on those
 * sizes, and lays the lines from the top of the box downwards. createElement builds a fresh copy
 * from the current text, colours, font and package and hands it to placeIn.
 */
package com.melbera.camera.ui.stash.container.module;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * A text sticker. Kind 111 draws the text alone, 112 on a box of the second colour, 113 with an
 * outline of the second colour. Lines are split at '\n'.
 */
public class TextStickerElement extends StickerElement implements TextModule {

    private final int kind;
    private String text;
    private int textColor;
    private int secondColor;
    private int bgAlpha = 255;
    private int style = Typeface.NORMAL;
    private Typeface typeface = Typeface.DEFAULT;
    private String fontName;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextStickerElement(int kind, float x, float y, String text, int textColor, int secondColor, float textSize) {
        // The 1x1 size is only a start: measure() below replaces width and height from the text.
        super(TYPE_TEXT, x, y, 1, 1);
        this.kind = kind;
        // A null text becomes empty, so split() in measure and drawContent always gets a string.
        this.text = text == null ? "" : text;
        this.textColor = textColor;
        this.secondColor = secondColor;
        paint.setTextSize(textSize);
        measure();
    }

    /** A new text of this kind, style and colours, placed in the middle of area. */
    @Override
    public ContainerElement createElement(RectF area) {
        TextStickerElement element = new TextStickerElement(kind, 0, 0, text, textColor, secondColor, paint.getTextSize());
        element.bgAlpha = bgAlpha;
        element.setFont(typeface, fontName);
        element.packageName = packageName;
        placeIn(element, area);
        return element;
    }

    private void measure() {
        paint.setTypeface(Typeface.create(typeface, style));
        // The -1 limit keeps trailing empty lines, so "a\n" counts as two lines of height.
        String[] lines = text.split("\n", -1);
        float w = 0;
        for (String line : lines) {
            w = Math.max(w, paint.measureText(line));
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        // With textSize 40 the pad is 10. A widest line of 100 gives width 120, and two lines with
        // descent minus ascent of 47 give height 114. Short texts are at least one text size wide.
        float pad = paint.getTextSize() / 4;
        width = Math.max(w, paint.getTextSize()) + 2 * pad;
        height = lines.length * (fm.descent - fm.ascent) + 2 * pad;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        measure();
    }

    /** style is a Typeface style (NORMAL, BOLD, ITALIC, BOLD_ITALIC). */
    public void setStyle(int style, int textColor, int bgColor, int bgAlpha) {
        this.style = style;
        this.textColor = textColor;
        this.secondColor = bgColor;
        this.bgAlpha = bgAlpha;
        measure();
    }

    public void setFont(Typeface typeface, String fontName) {
        this.typeface = typeface == null ? Typeface.DEFAULT : typeface;
        this.fontName = fontName;
        measure();
    }

    public int getKind() {
        return kind;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getFontName() {
        return fontName;
    }

    @Override
    public int getTextColor() {
        return textColor;
    }

    @Override
    public float getTextSize() {
        return paint.getTextSize();
    }

    @Override
    protected void drawContent(Canvas canvas, int timeMs) {
        if (kind == 112) {
            paint.setStyle(Paint.Style.FILL);
            // setColor resets the alpha, so bgAlpha has to be applied after it.
            paint.setColor(secondColor);
            paint.setAlpha(bgAlpha);
            canvas.drawRect(-width / 2, -height / 2, width / 2, height / 2, paint);
        }
        String[] lines = text.split("\n", -1);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // Ascent is negative, so the first baseline sits one pad plus the ascent below the box
        // top, matching the pad that measure() added.
        float y = -height / 2 + paint.getTextSize() / 4 - fm.ascent;
        paint.setTextAlign(Paint.Align.CENTER);
        for (String line : lines) {
            if (kind == 113) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(paint.getTextSize() / 8);
                paint.setColor(secondColor);
                // The outline is drawn before the fill so that the fill covers the inner half of
                // the stroke. The stroke is an eighth of the text size wide.
                canvas.drawText(line, 0, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textColor);
            canvas.drawText(line, 0, y, paint);
            y += lineHeight;
        }
    }
}
