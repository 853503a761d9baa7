/*
 * Stores the charging screen saver's switch, the source of its last change, the power-connect
 * notification option and two state flags through PrefUtils. Every is...Enabled alias reads the
 * same enabled key, so switching on any one name switches on all of them. setEnabled writes the
 * flag and its source together, and isEnabledManually needs both to agree.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;

/**
 * Settings and state of the charging screen saver, kept in preferences. The saver, the battery
 * lock, the charging screen and the locker are one setting under several names.
 */
public class BatterySaverUtils {

    /**
     * Source of a change made by the user's own switch.
     */
    public static final int SOURCE_MANUAL = 1;

    /**
     * Keys in the shared PrefUtils file; renaming one loses the value stored under the old name.
     */
    private static final String KEY_ENABLED = "battery_saver_enabled";
    private static final String KEY_SOURCE = "battery_saver_source";
    private static final String KEY_POWER_CONNECT_NOTIFY = "power_connect_notify";
    private static final String KEY_CHARGING_CONNECTED = "charging_connected";
    private static final String KEY_BATTERY_LOCK_SHOWN = "battery_lock_shown";

    public static boolean isEnabled(Context context) {
        return PrefUtils.getBoolean(context, KEY_ENABLED);
    }

    /**
     * Turns the charging screen saver on or off and records where the change came from: 0 the
     * home screen card, 1 ({@link #SOURCE_MANUAL}) the user's switch, 2 a prompt or the like.
     */
    public static void setEnabled(Context context, boolean enabled, int source) {
        PrefUtils.putBoolean(context, KEY_ENABLED, enabled);
        // The source is written even when switching off, but isEnabledManually still gives false
        // then because the enabled flag is false.
        PrefUtils.putInt(context, KEY_SOURCE, source);
        Logger.log("BatterySaverUtils", "enabled " + enabled + " source " + source);
    }

    /**
     * True when the saver is on because the user switched it on by hand.
     */
    public static boolean isEnabledManually(Context context) {
        // Example: turned on from the home screen card with source 0, this gives false even though
        // isEnabled gives true.
        return isEnabled(context) && PrefUtils.getInt(context, KEY_SOURCE) == SOURCE_MANUAL;
    }

    public static boolean isScreenSaverEnabled(Context context) {
        return isEnabled(context);
    }

    public static void setScreenSaverEnabled(Context context, boolean enabled, int source) {
        setEnabled(context, enabled, source);
    }

    public static boolean isChargingScreenEnabled(Context context) {
        return isEnabled(context);
    }

    public static boolean isBatteryLockEnabled(Context context) {
        return isEnabled(context);
    }

    public static boolean isLockerEnabled(Context context) {
        return isEnabled(context);
    }

    /**
     * Whether a notification offers the saver when power is connected while it is off. On unless
     * switched off.
     */
    public static boolean isPowerConnectNotifyEnabled(Context context) {
        // Unlike the other flags, this one defaults to true, so the notification is offered until
        // the user turns it off.
        return PrefUtils.getBoolean(context, KEY_POWER_CONNECT_NOTIFY, true);
    }

    public static void setPowerConnectNotifyEnabled(Context context, boolean enabled) {
        PrefUtils.putBoolean(context, KEY_POWER_CONNECT_NOTIFY, enabled);
    }

    public static void setChargingConnected(Context context, boolean connected) {
        PrefUtils.putBoolean(context, KEY_CHARGING_CONNECTED, connected);
    }

    public static void setBatteryLockShown(Context context, boolean shown) {
        PrefUtils.putBoolean(context, KEY_BATTERY_LOCK_SHOWN, shown);
    }

    /**
     * The charging tips show while power is connected.
     */
    public static boolean shouldShowTips(Context context) {
        // Reads the flag written by setChargingConnected, and gives false until that method has
        // stored true.
        return PrefUtils.getBoolean(context, KEY_CHARGING_CONNECTED);
    }
}
