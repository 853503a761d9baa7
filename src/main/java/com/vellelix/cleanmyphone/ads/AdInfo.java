package com.vellelix.cleanmyphone.ads;

/**
 * One loaded ad as AdFactory hands it to a screen. The text and url fields keep the names they
 * were given, but AdFactory fills them this way, and every reader follows it: title = large image
 * url, subtitle = icon url, body = app name, iconUrl = description, coverUrl = call to action.
 */
public class AdInfo {
    /**
     * The provider's own object: a Campaign (adType 0), AdView (1), AdMob InterstitialAd (2),
     * NativeExpressAdView (3), Facebook InterstitialAd (6) or NativeAd (7).
     */
    public Object extra;
    /**
     * The provider type of the placement it came from (PlacementItem.priority).
     */
    public int adType;
    /**
     * True for an ad that carries its own call to action (and the AdChoices mark).
     */
    public boolean isDownloaded;
    public String title;
    public String subtitle;
    public String body;
    public String iconUrl;
    public String coverUrl;
}
