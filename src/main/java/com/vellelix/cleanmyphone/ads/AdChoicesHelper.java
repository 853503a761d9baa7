/*
 * Fills a container with the AdChoices view of a Facebook native ad, or leaves it empty when there
 * is no such ad.
 */
package com.vellelix.cleanmyphone.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

/**
 * Puts the AdChoices mark of a Facebook native ad into its corner container.
 */
public class AdChoicesHelper {
    private AdChoicesHelper() {
    }

    /**
     * Replaces the container's content with the ad's AdChoices mark. A MobVista campaign that
     * wraps no Facebook ad passes null and leaves the container empty.
     */
    public static void attachAdChoices(Context context, ViewGroup container, NativeAd nativeAd) {
        // Cleared first so that binding a new ad into the same container replaces the old mark
        // rather than adding a second one.
        container.removeAllViews();
        if (nativeAd != null) {
            container.addView(new AdChoicesView(context, nativeAd));
        }
    }
}
