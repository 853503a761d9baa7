// Stand-in for Facebook Audience Network: ads never fill. Every load answers later on the main
// thread through InterstitialAdListener.onError with AdError.NO_FILL.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;

    /**
     * Posted by loadAd; destroy takes it back so a destroyed ad answers nothing.
     */
    private final Runnable noFill = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(InterstitialAd.this, AdError.NO_FILL);
            }
        }
    };

    /**
     * Ignores both arguments, so no placement is ever requested.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always answers with a no-fill error, while the real ad requests one over the network and may
     * call onAdLoaded.
     */
    public void loadAd() {
        mainHandler.post(noFill);
    }

    /**
     * Shows the ad if one was loaded; none ever is, so nothing is shown.
     */
    public boolean show() {
        return false;
    }

    public void destroy() {
        mainHandler.removeCallbacks(noFill);
        listener = null;
    }
}
