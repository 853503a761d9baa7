/*
 * Tells ad pages whether they may open, using the ad configuration together with the static
 * showing flag of the unlock boost page.
 */
package com.vellelix.cleanmyphone.eligibility;

import android.content.Context;

import com.vellelix.cleanmyphone.activity.UnlockBoostActivity;
import com.vellelix.cleanmyphone.ads.AdConfig;

/**
 * Whether a page that exists to show an ad may open now.
 */
public class AdEligibility {
    /**
     * Has only static members, so the constructor is private and the class is never instantiated.
     */
    private AdEligibility() {
    }

    /**
     * True when the ad settings allow ad pop-ups and no such page (the boost after unlocking) is
     * already up.
     */
    public static boolean canShow(Context context) {
        return AdConfig.isInsEnabled(context) && !UnlockBoostActivity.sShowing;
    }
}
