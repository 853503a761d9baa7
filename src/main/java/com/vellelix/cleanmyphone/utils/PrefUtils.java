/*
 * Wraps one private SharedPreferences file for the whole app. Every getter and setter reopens the
 * file through the application context, so any Context can be passed in. Writes use apply, which
 * updates memory at once and saves to disk in the background. App lock states are stored as one
 * int per package under a shared key prefix.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and flags, all in one SharedPreferences file.
 */
public class PrefUtils {

    private static final String PREF_NAME = "cleanmyphone_prefs";

    /**
     * Prefix of the per-package app lock state keys.
     */
    private static final String KEY_APP_LOCK_PREFIX = "app_lock_status_";

    private static SharedPreferences prefs(Context context) {
        // Android caches SharedPreferences per name, so looking the file up on every call returns
        // the same instance.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, 0L);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    /**
     * The stored string, or "" when none is stored.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply returns before the write reaches disk, yet a value read back right away is already
        // the new one.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Lock state of an app: 0 unlocked, non-zero locked.
     */
    public static int getAppLockStatus(Context context, String packageName, int defValue) {
        // Example: the package com.example.app maps to the key app_lock_status_com.example.app.
        // defValue applies to packages that were never stored.
        return getInt(context, KEY_APP_LOCK_PREFIX + packageName, defValue);
    }

    public static void setAppLockStatus(Context context, String packageName, int status) {
        putInt(context, KEY_APP_LOCK_PREFIX + packageName, status);
    }
}
