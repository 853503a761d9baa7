// Stand-in for AdMob: ads never fill, so listeners only ever hear onAdFailedToLoad.
package com.google.android.gms.ads;

/**
 * Events of one AdMob ad; each does nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
