/*
 * Reports whether this app's listener is enabled by reading the secure setting that lists enabled
 * listeners, and sends the user to the system screen where it can be switched on. Both methods are
 * static and need only a Context.
 */
package com.notification.service;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Whether the user has granted QuietNotificationListener notification access, and the way to
 * the system screen that grants it.
 */
public class NotificationAccess {
    /**
     * Secure setting that holds the enabled listeners as flattened component names joined with
     * colons.
     */
    private static final String ENABLED_LISTENERS = "enabled_notification_listeners";
    private static final String ACTION_LISTENER_SETTINGS =
            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    /**
     * True when QuietNotificationListener is among the enabled notification listeners (API 18+).
     */
    public static boolean isEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        String listeners = Settings.Secure.getString(context.getContentResolver(), ENABLED_LISTENERS);
        if (TextUtils.isEmpty(listeners)) {
            return false;
        }
        ComponentName self = new ComponentName(context, QuietNotificationListener.class);
        // Each entry is parsed back into a ComponentName and compared whole, so a listener with a
        // similar name never matches. An unparsable entry yields null and simply fails the
        // comparison. "a/.X:b/.Y" is checked as two components.
        for (String name : listeners.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(name);
            if (self.equals(component)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the system's notification access settings; works from any context.
     */
    public static void requestAccess(Context context) {
        Intent intent = new Intent(ACTION_LISTENER_SETTINGS);
        // NEW_TASK lets a non-activity context start the screen; the catch covers devices that
        // lack it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
