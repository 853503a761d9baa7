// Stand-in for AdMob: ads never fill. Every load answers later on the main thread through
// AdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Fails every load with no fill and needs no ad unit id, while the real ad throws if none was
     * set.
     */
    public void loadAd(AdRequest request) {
        final AdListener target = listener;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * Shows the ad if one was loaded; none ever is, so nothing is shown.
     */
    public void show() {
    }
}
