package com.vellelix.cleanmyphone.service;

import android.content.Context;

import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.eligibility.AdEligibility;
import com.vellelix.cleanmyphone.utils.PrefUtils;

/**
 * Shows a full-screen ad after the user unlocks the phone, at most once per two hours. The time
 * of the last one is shared with the other ad pop-ups ("last_show_ins_time").
 */
public class InterstitialAdService {
    /**
     * The slot type of the interstitial placements.
     */
    private static final int SLOT_INTERSTITIAL = 10005;
    private static final long INTERVAL_MS = 2 * 3600 * 1000;

    /**
     * The load in progress, so only one runs at a time. Must be used on the main thread.
     */
    private static AdFactory loading;

    private InterstitialAdService() {
    }

    public static void showIfDue(final Context context) {
        if (loading != null || !AdEligibility.canShow(context)
                || System.currentTimeMillis() - PrefUtils.getLong(context, "last_show_ins_time") <= INTERVAL_MS) {
            return;
        }
        final AdFactory factory = new AdFactory(context);
        loading = factory;
        factory.load(SLOT_INTERSTITIAL, 0, new AdFactory.FactoryListener() {
            @Override
            public void onLoadFailed(String error) {
                end(factory);
            }

            @Override
            public void onAdLoaded2(AdInfo adInfo) {
                if (adInfo.adType == 6) {
                    ((com.facebook.ads.InterstitialAd) adInfo.extra).show();
                } else if (adInfo.adType == 2) {
                    ((com.google.android.gms.ads.InterstitialAd) adInfo.extra).show();
                } else {
                    end(factory);
                    return;
                }
                PrefUtils.putLong(context, "last_show_ins_time", System.currentTimeMillis());
            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed2() {
                end(factory);
            }

            @Override
            public void onAdClicked2(AdInfo adInfo) {
            }
        });
    }

    private static void end(AdFactory factory) {
        factory.release();
        if (loading == factory) {
            loading = null;
        }
    }
}
