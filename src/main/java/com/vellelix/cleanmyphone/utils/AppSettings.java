/*
 * Keeps flags in memory in one lazily created instance. Nothing here is saved, so the flags reset
 * to false when the process ends.
 */
package com.vellelix.cleanmyphone.utils;

/**
 * Switches the screens share while the app runs.
 */
public class AppSettings {

    private static AppSettings instance;

    /**
     * Hides the "super clean" entry of the screens that show it.
     */
    public boolean hideSuperClean;

    /**
     * SuperAccelerationActivity starts its clean at once when true.
     */
    public boolean autoBoost;

    private AppSettings() {
    }

    /**
     * Synchronized so that two threads calling it for the first time cannot create two instances.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}
