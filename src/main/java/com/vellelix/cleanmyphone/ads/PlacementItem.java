/*
 * Pairs a placement id with the provider type code AdFactory loads it by; AdConfig builds these
 * from the settings file.
 */
package com.vellelix.cleanmyphone.ads;

/**
 * One placement of an ad slot. adType names the provider and kind AdFactory loads it with:
 * 0 MobVista native, 1 AdMob banner, 2 AdMob interstitial, 3 AdMob native express,
 * 6 Facebook interstitial, 7 Facebook native.
 */
public class PlacementItem {
    public String placementId;
    public int adType;

    public PlacementItem(String placementId, int adType) {
        this.placementId = placementId;
        this.adType = adType;
    }
}
