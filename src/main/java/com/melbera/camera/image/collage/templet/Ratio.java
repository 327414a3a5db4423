package com.melbera.camera.image.collage.templet;

/**
 * Output ratios of the collage editor.
 */
public class Ratio {

    public enum RATIO {
        RATIO_1_1, RATIO_4_3, RATIO_3_4, RATIO_16_9, RATIO_9_16
    }

    /**
     * Width over height, indexed by RATIO.ordinal().
     */
    public static float[] ratios = {1f, 4f / 3f, 3f / 4f, 16f / 9f, 9f / 16f};

    /**
     * Labels of the ratio buttons, indexed by RATIO.ordinal().
     */
    public static String[] names = {"1:1", "4:3", "3:4", "16:9", "9:16"};
}
