// Stand-in for Facebook Audience Network: ads never fill. Every load answers later on the main
// thread through AdListener.onError with AdError.NO_FILL.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    /**
     * Posted by loadAd; destroy takes it back so a destroyed ad answers nothing.
     */
    private final Runnable noFill = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onError(NativeAd.this, AdError.NO_FILL);
            }
        }
    };

    /**
     * Ignores both arguments, so no placement is ever requested.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Always answers with a no-fill error, while the real ad requests one over the network and may
     * call onAdLoaded.
     */
    public void loadAd() {
        mainHandler.post(noFill);
    }

    public void destroy() {
        mainHandler.removeCallbacks(noFill);
        listener = null;
    }

    /**
     * Registers nothing, so clicks and impressions reach no listener, unlike the real ad.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    /**
     * The texts and images below belong to a loaded ad; an ad that never filled has none.
     */
    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /**
     * An image of the ad, named by its address.
     */
    public static class Image {
        public String getUrl() {
            return null;
        }
    }
}
