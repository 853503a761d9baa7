/*
 * Runs the home screen's start-up work: sets up the event logger with the application context, and
 * starts the app lock service when either stored lock key is non-empty.
 */
package com.vellelix.cleanmyphone.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.evlavio.applock.service.AppLockService;

/**
 * Start-up work of the home screen.
 */
public class AppInitializer {

    /**
     * Sets up the event logger and starts the app lock guard when a lock key is set.
     */
    public static void init(Activity activity) {
        EventLogger.init(activity.getApplicationContext());
        // Either key is enough to start the service; when both are empty it is not started.
        if (!TextUtils.isEmpty(PrefUtils.getString(activity, "lock_key"))
                || !TextUtils.isEmpty(PrefUtils.getString(activity, "lock_key_number"))) {
            activity.startService(new Intent(activity, AppLockService.class));
        }
    }
}
