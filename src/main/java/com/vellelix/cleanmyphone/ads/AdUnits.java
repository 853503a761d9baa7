/*
 * Creates AdMob banner and native express views with a unit id and the medium rectangle size,
 * ready for AdFactory to load.
 */
package com.vellelix.cleanmyphone.ads;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Builds the AdMob views AdFactory loads. adSize is the size code a screen passes to
 * AdFactory.load (20000-20015); every one of those ad cards has room for the 300 x 250 dp
 * rectangle, so all codes get that size.
 */
public class AdUnits {
    private AdUnits() {
    }

    public static AdView createBannerAd(Context context, String unitId, int adSize) {
        return setUp(new AdView(context), unitId);
    }

    public static NativeExpressAdView createNativeExpressAd(Context context, String unitId, int adSize) {
        return setUp(new NativeExpressAdView(context), unitId);
    }

    /**
     * Both view kinds extend BaseAdView, so one helper sets their unit id and size, both of which
     * AdMob needs before the view loads. It returns the same view it was given.
     */
    private static <T extends BaseAdView> T setUp(T view, String unitId) {
        view.setAdUnitId(unitId);
        view.setAdSize(AdSize.MEDIUM_RECTANGLE);
        return view;
    }
}
