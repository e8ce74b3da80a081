/*
 * Static helpers that open the chosen SharedPreferences on every call and read or write a single
 * string.
 */
package com.jd.smartcloudmobilesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Small key-value store over SharedPreferences; a null file is the app's default store.
 */
public final class PrefStore {

    public static String getValue(Context context, String file, String key, String def) {
        return prefs(context, file).getString(key, def);
    }

    public static void putValue(Context context, String file, String key, String value) {
        // apply writes to disk in the background, but a getValue right after it already sees the
        // new value in memory.
        prefs(context, file).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context, String file) {
        // The tests read the stored device uuid by passing null, that is, from the default store.
        return file == null ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }
}
