// Stand-in for Google Analytics: analytics record nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits a tracker sends.
 */
public class d_2 {
    /**
     * Builds a screen-view hit.
     */
    public static class a_2 {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
