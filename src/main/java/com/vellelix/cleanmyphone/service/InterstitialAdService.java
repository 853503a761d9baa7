/*
 * On each call, checks ad eligibility and the time of the last ad pop-up, then loads one ad from
 * the interstitial slot through AdFactory. It shows the ad as soon as it loads and saves the time
 * in the shared preference. The factory is released when the ad closes, and the load-failed, shown
 * and clicked callbacks do nothing.
 */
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

    private InterstitialAdService() {
    }

    public static void showIfDue(final Context context) {
        // The gap is 2 × 3600 × 1000 = 7,200,000 ms. An ad shown 7,200,000 ms ago or less blocks
        // this one, and a missing time reads as an old one, assuming getLong defaults to 0.
        if (!AdEligibility.canShow(context)
                || System.currentTimeMillis() - PrefUtils.getLong(context, "last_show_ins_time") <= 2 * 3600 * 1000) {
            return;
        }
        // The factory is kept in a final local so the close callback can release it. A failed load
        // never releases it.
        final AdFactory factory = new AdFactory(context);
        factory.load(SLOT_INTERSTITIAL, 0, new AdFactory.FactoryListener() {
            @Override
            public void onLoadFailed(String error) {
            }

            @Override
            public void onAdLoaded(AdInfo adInfo) {
                // The slot holds interstitials only: Facebook (6) or AdMob (2).
                if (adInfo.adType == 6) {
                    ((com.facebook.ads.InterstitialAd) adInfo.extra).show();
                } else {
                    ((com.google.android.gms.ads.InterstitialAd) adInfo.extra).show();
                }
                // The time is saved when the ad is shown, not when it closes, so other pop-ups
                // that read this key see the gap from that moment.
                PrefUtils.putLong(context, "last_show_ins_time", System.currentTimeMillis());
            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
                // Release comes only after closing, because the shown interstitial still belongs
                // to this factory.
                factory.release();
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
            }
        });
    }
}
