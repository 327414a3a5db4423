package com.melbera.camera.controller;

/**
 * Links the store screens open.
 */
public class StoreLinks {

    /**
     * This app's page on Google Play, where a newer version is had.
     */
    public static String updateUrl = "https://play.google.com/store/apps/details?id=com.briledor.collage";
}
