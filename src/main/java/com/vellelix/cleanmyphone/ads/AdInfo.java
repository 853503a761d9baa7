/*
 * Holds one loaded ad for display: the provider's object for binding and clicks, the provider
 * type, and the texts and image links a screen draws.
 */
package com.vellelix.cleanmyphone.ads;

/**
 * One loaded ad as AdFactory hands it to a screen.
 */
public class AdInfo {
    /**
     * The provider's own object: a Campaign (adType 0), AdView (1), AdMob InterstitialAd (2),
     * NativeExpressAdView (3), Facebook InterstitialAd (6) or NativeAd (7).
     */
    public Object extra;
    /**
     * The provider type of the placement it came from (PlacementItem.adType).
     */
    public int adType;
    /**
     * True for an ad that carries its own call to action (and the AdChoices mark).
     */
    public boolean isDownloaded;
    public String imageUrl;
    public String iconUrl;
    public String title;
    public String description;
    public String callToAction;
}
