/*
 * A thin wrapper over a named SharedPreferences file. getStore reuses SharedPreferences objects
 * through a static map of soft references and reopens the file through AppContext when the entry
 * is absent or has been cleared. Each call still returns a new PrefStore wrapping the shared
 * instance. Methods ending in 2 save with apply, which is asynchronous, and the Sync methods save
 * with commit. Getters forward to SharedPreferences with the given default or -1.
 */
package com.melbera.camera.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.ox.component.AppContext;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class PrefStore {
    private SharedPreferences preferences;

    private PrefStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PrefStore getGlobalStore() {
        return getStore("global");
    }

    /**
     * Soft references let the garbage collector drop a cached instance under memory pressure;
     * getStore then opens the file again and replaces the entry.
     */
    private static Map<String, SoftReference<SharedPreferences>> preferenceCache =
            new HashMap<String, SoftReference<SharedPreferences>>();

    /**
     * A map entry whose reference has been cleared gives null, which leads to the same reopen path
     * as a name never seen before.
     */
    public static PrefStore getStore(String name) {
        SharedPreferences preferences = null;
        if (preferenceCache.containsKey(name)) {
            SoftReference<SharedPreferences> preferenceRef = preferenceCache.get(name);
            if (preferenceRef != null) {
                preferences = preferenceRef.get();
            }
        }

        if (preferences == null) {
            preferences = AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            preferenceCache.put(name, new SoftReference<SharedPreferences>(preferences));
        }

        return new PrefStore(preferences);

    }

    /**
     * Each call returns a new editor, and its changes are stored only when apply or commit is
     * called on it.
     */
    public SharedPreferences.Editor edit() {
        return this.preferences.edit();
    }

    public void putBoolean2(final String key, final boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public void putInt2(String key, int value) {
        edit().putInt(key, value).apply();
    }

    /**
     * commit writes on the calling thread before returning, and its boolean result is discarded
     * here.
     */
    public void putIntSync(String key, int value) {
        edit().putInt(key, value).commit();
    }

    public void putLong2(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public void putString2(String key, String value) {
        edit().putString(key, value).apply();
    }

    public void putStringSync(String key, String value) {
        edit().putString(key, value).commit();
    }

    public String getStringOrNull(String key) {
        return preferences.getString(key, null);
    }

    public String getStringOrDefault(String key, String def) {
        return preferences.getString(key, def);
    }

    public boolean getBooleanOrDefault(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public int getIntOrMinusOne(String key) {
        return preferences.getInt(key, -1);
    }

    public int getIntOrDefault(String key, int def) {
        return preferences.getInt(key, def);
    }

    public long getLongOrMinusOne(String key) {
        return preferences.getLong(key, -1);
    }

    public long getLongOrDefault(String key, long def) {
        return preferences.getLong(key, def);
    }
}
