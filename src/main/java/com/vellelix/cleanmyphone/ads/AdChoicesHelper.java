package com.vellelix.cleanmyphone.ads;

import android.content.Context;
import android.view.View;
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
     * wraps no Facebook ad passes null; the container is then emptied and hidden.
     */
    public static void attachAdChoices(Context context, ViewGroup container, NativeAd nativeAd) {
        container.removeAllViews();
        if (nativeAd == null) {
            container.setVisibility(View.GONE);
            return;
        }
        container.addView(new AdChoicesView(context, nativeAd));
        container.setVisibility(View.VISIBLE);
    }
}
