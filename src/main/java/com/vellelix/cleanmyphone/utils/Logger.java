/*
 * Forwards messages to android.util.Log at debug level only while isDebug is set. String.valueOf
 * turns a null message into "null".
 */
package com.vellelix.cleanmyphone.utils;

import android.util.Log;

/**
 * Debug log of the app: messages reach android.util.Log only while debugging.
 */
public class Logger {

    /**
     * True in debug builds. MyApplication skips release-only start-up work while it is set.
     */
    public static boolean isDebug = false;

    public static void log(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
