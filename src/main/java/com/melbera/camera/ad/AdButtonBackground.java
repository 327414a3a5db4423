package com.melbera.camera.ad;

import com.melbera.camera.R;
import com.ox.component.AppContext;

import java.util.Random;

/**
 * The backgrounds an ad's action button can get, one picked at random per ad.
 */
public class AdButtonBackground {
    private static final int[] BACKGROUNDS = {
            R.drawable.ad_button_bg_blue, R.drawable.ad_button_bg_green, R.drawable.ad_button_bg_orange};
    private static final Random RANDOM = new Random();

    public static int random() {
        return BACKGROUNDS[RANDOM.nextInt(BACKGROUNDS.length)];
    }

    /** The background's resource name, for the reports. */
    public static String getName(int backgroundId) {
        return AppContext.getContext().getResources().getResourceEntryName(backgroundId);
    }
}
