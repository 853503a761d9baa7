// Stand-in for Google Analytics: analytics record nothing.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * What a tracker takes: the current screen's name and hits to send.
 */
public class g {
    /**
     * Sets the screen name later hits belong to.
     */
    public void b(String screenName) {
    }

    /**
     * Sends one hit, built by one of d_2's builders.
     */
    public void a(Map<String, String> hit) {
    }
}
