// Stand-in for Google Analytics: analytics record nothing.
package com.google.android.gms.analytics;

public class Tracker extends g {
    Tracker() {
    }

    /**
     * Turns exception reporting on or off.
     */
    public void a(boolean enabled) {
    }

    /**
     * Turns advertising id collection on or off.
     */
    public void b(boolean enabled) {
    }

    /**
     * Turns automatic activity tracking on or off.
     */
    public void e(boolean enabled) {
    }
}
