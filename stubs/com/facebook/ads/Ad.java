// Stand-in for Facebook Audience Network: ads never fill.
package com.facebook.ads;

/**
 * An ad that loads once and is destroyed when no longer needed.
 */
public interface Ad {
    void loadAd();

    void destroy();
}
