// Stand-in for Facebook Audience Network: ads never fill.
package com.facebook.ads;

/**
 * What the listeners are told about: one of the ads.
 */
public interface Ad {
}
