// Stand-in for Google Analytics: analytics record nothing.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits a tracker sends.
 */
public class HitBuilders {
    /**
     * Builds a screen-view hit; the stand-in's is empty.
     */
    public static class ScreenViewBuilder {
        /**
         * The real builder's map holds the hit's type, while this one holds nothing.
         */
        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }
}
