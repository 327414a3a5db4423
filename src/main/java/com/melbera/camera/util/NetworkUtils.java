/*
 * Tells whether the device is online and over which transport, both through one helper that reads
 * the active network from the system connectivity service, and fetches an address's whole body
 * with a blocking GET. getNetworkType uses the app-wide context, while isNetworkAvailable takes
 * the caller's.
 */
package com.melbera.camera.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ox.component.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connectivity checks through ConnectivityManager, and a plain HTTP GET.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "mobile", another type name in lower case, or "none" when offline.
     */
    public static String getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo(AppContext.getContext());
        // A network that exists but is not yet connected also gives "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                // String.valueOf turns a null type name into "null" instead of throwing.
                return String.valueOf(info.getTypeName()).toLowerCase();
        }
    }

    /**
     * A null context or missing service gives null, which both callers treat as offline.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The body of a GET of address; an IOException unless the answer is 200. Timeouts in
     * milliseconds, 0 for none.
     */
    public static byte[] get(String address, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        try {
            // Any status but 200, such as 204 or 404, throws before the body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Copies 8192 bytes at a time until end of stream, so the whole response is held in
            // memory.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            // Runs on every path, including the thrown status and read errors.
            conn.disconnect();
        }
    }
}
