// Stand-in for AdMob: ads never fill. Every load answers later on the main thread through
// AdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL); the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * What AdView and NativeExpressAdView share: a view of a set size that loads one ad.
 */
public abstract class BaseAdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private AdListener listener;

    /**
     * Posted by loadAd; destroy() takes it back so a destroyed view answers nothing.
     */
    private final Runnable noFill = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }
    };

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Ignores the id, and loadAd never checks that an id or size was set, while the real view
     * throws if either is missing.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(noFill);
    }

    /**
     * Destroys the view: a pending answer is dropped and no event follows.
     */
    public void destroy() {
        mainHandler.removeCallbacks(noFill);
        listener = null;
    }
}
