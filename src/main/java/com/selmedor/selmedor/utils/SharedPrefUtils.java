/*
 * Wraps one private SharedPreferences file with typed getters that fall back to fixed defaults,
 * and setters that each use their own editor.
 */
package com.selmedor.selmedor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file; each put is applied at once.
 */
public class SharedPrefUtils {

    private SharedPreferences sp;

    public SharedPrefUtils(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives an empty string. Reading a key stored with another type throws
     * ClassCastException.
     */
    public String getSharePrefString(String key) {
        return sp.getString(key, "");
    }

    /**
     * A missing key gives -1. The overload below lets the caller choose the default.
     */
    public int getSharePrefInteger(String key) {
        return sp.getInt(key, -1);
    }

    public int getSharePrefInteger(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    /**
     * A missing key gives 0.
     */
    public long getSharePrefLong(String key) {
        return sp.getLong(key, 0);
    }

    public boolean getSharePrefBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so no success flag
     * comes back.
     */
    public void putSharePrefString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void putSharePrefInteger(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void putSharePrefLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void putSharePrefBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every key in this file.
     */
    public void clear() {
        sp.edit().clear().apply();
    }
}
