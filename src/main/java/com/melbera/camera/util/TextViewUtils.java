/*
 * Sets one of three shared typefaces, regular, medium or bold sans-serif, on any number of text
 * views, skipping nulls; the dialog helper puts the regular face on a dialog's message and medium
 * on its two buttons.
 */
package com.melbera.camera.util;

import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

/**
 * Applies the app's fonts to text views: the regular app typeface, a medium and a bold weight.
 */
public class TextViewUtils {

    /**
     * Unlike the other two faces this one is public and not final, so whatever is assigned here is
     * what applyTypeface and the dialog message use from then on.
     */
    public static Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);

    public static void applyTypeface(TextView... views) {
        apply(typeface, views);
    }

    public static void applyMediumFont(TextView... views) {
        apply(mediumTypeface, views);
    }

    public static void applyBoldFont(TextView... views) {
        apply(boldTypeface, views);
    }

    /**
     * The dialog must be showing, so that its message and buttons exist.
     */
    public static void applyDialogFont(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        // A message or button that is not there comes back null and apply skips it rather than
        // failing.
        applyTypeface((TextView) dialog.findViewById(android.R.id.message));
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        applyMediumFont(positive, negative);
    }

    private static void apply(Typeface face, TextView... views) {
        if (views == null) {
            return;
        }
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(face);
            }
        }
    }
}
