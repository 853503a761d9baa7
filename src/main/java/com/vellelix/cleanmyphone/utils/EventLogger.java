/*
 * Sends usage events to the application's analytics tracker and echoes each one to Logger.
 * logEvent writes the debug line first, then uses init to make sure the tracker has been fetched,
 * and sends an event hit built from the category, action and label. The tracker is kept in a
 * static field shared by all callers.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.vellelix.cleanmyphone.application.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events: each goes to the analytics tracker of the application, and to the debug log.
 * Categories name the screen or part an event belongs to; "PAGE_..." literals are categories
 * too.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    public static final String ACTION_SHOW = "SHOW";
    public static final String ACTION_CLICK = "CLICK";

    public static final String CATEGORY_MEMORY_BOOST = "PAGE_MEMORY_BOOST";
    public static final String CATEGORY_AD = "AD";
    public static final String CATEGORY_MAIN = "PAGE_MAIN";
    public static final String CATEGORY_DRAWER = "PAGE_DRAWER";
    public static final String CATEGORY_CARD = "PAGE_CARD";
    public static final String CATEGORY_CLEAN = "PAGE_CLEAN";
    public static final String CATEGORY_POPUP = "PAGE_POPUP";
    public static final String CATEGORY_LOCK = "PAGE_APP_LOCK";
    public static final String CATEGORY_NOTIFICATION = "PAGE_NOTIFICATION";
    public static final String CATEGORY_NOTIFY = "NOTIFY";
    public static final String CATEGORY_BATTERY_SCREEN = "PAGE_BATTERY_SCREEN";
    public static final String CATEGORY_WIFI = "PAGE_WIFI";
    public static final String CATEGORY_APK = "PAGE_APK";
    public static final String CATEGORY_UNLOCK_BOOST = "PAGE_UNLOCK_BOOST";

    /**
     * Filled lazily by init and reused for every later event. init is synchronized, so two first
     * calls fetch the tracker only once.
     */
    private static Tracker tracker;

    /**
     * Takes the application's tracker so later events need no lookup.
     */
    public static synchronized void init(Context context) {
        if (tracker == null) {
            tracker = MyApplication.getInstance().getAppTracker();
        }
    }

    public static void logEvent(Context context, String category, String action, String label) {
        Logger.log(TAG, category + " / " + action + " / " + label);
        // Called on every event, so sending works even if nothing called init beforehand.
        init(context);
        // These keys are the analytics library's parameters for hit type, event category, event
        // action and event label.
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "event");
        hit.put("&ec", category);
        hit.put("&ea", action);
        hit.put("&el", label);
        tracker.send(hit);
    }
}
