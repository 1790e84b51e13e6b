/*
 * Reads and writes one private SharedPreferences file, looked up again on each call through
 * App.getContext(). Every call therefore needs App.onCreate to have run first.
 */
package com.pelrotec.hbgk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrotec.hbgk.app.App;

/**
 * The app's small saved values: how many times the splash screen has moved on (launch count) and
 * the agreement version the user last confirmed.
 */
public class AppPrefs {

    private static final String PREFS_NAME = "hbgk_prefs";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_SAVED_VERSION = "protocol_version";

    /**
     * Opened on every call rather than cached, so there is no Context to hold before App has one.
     */
    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 0 when nothing has been saved yet, so a first launch reads 0.
     */
    public static int getLaunchCount() {
        return prefs().getInt(KEY_LAUNCH_COUNT, 0);
    }

    /**
     * apply() writes to disk in the background, but a read in the same process sees the new value
     * at once.
     */
    public static void setLaunchCount(int count) {
        prefs().edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    /** The saved agreement version, or null when none is saved. */
    public static String getSavedVersion() {
        return prefs().getString(KEY_SAVED_VERSION, null);
    }

    /** Saves the agreement version; null clears it. */
    public static void saveVersion(String version) {
        // Removing the key means getSavedVersion returns null again, just as before any
        // confirmation.
        if (version == null) {
            prefs().edit().remove(KEY_SAVED_VERSION).apply();
        } else {
            prefs().edit().putString(KEY_SAVED_VERSION, version).apply();
        }
    }
}
