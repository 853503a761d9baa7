// Stand-in for Google Analytics: analytics record nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    /**
     * Installs no crash reporter, unlike the real tracker, and no other setting here has any
     * effect.
     */
    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    /**
     * Sets the screen name later hits belong to.
     */
    public void setScreenName(String screenName) {
    }

    /**
     * Sends one hit, built by one of HitBuilders' builders.
     */
    public void send(Map<String, String> hit) {
    }
}
