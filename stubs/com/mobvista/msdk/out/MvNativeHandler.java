// Stand-in for the MobVista SDK: ads never fill. Every load answers later on the main thread
// through NativeAdListener.onAdLoadError.
package com.mobvista.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the native ads of one unit.
 */
public class MvNativeHandler {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NativeAdListener listener;

    /**
     * Posted by load; release takes it back so a released handler answers nothing.
     */
    private final Runnable noFill = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onAdLoadError("no fill");
            }
        }
    };

    public MvNativeHandler(Map<String, Object> properties, Context context) {
    }

    /**
     * The properties of the native ads of one unit.
     */
    public static Map<String, Object> getNativeProperties(String unitId) {
        return new HashMap<String, Object>();
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        mainHandler.post(noFill);
    }

    public void registerView(View view, List<View> clickableViews, Campaign campaign) {
    }

    public void release() {
        mainHandler.removeCallbacks(noFill);
        listener = null;
    }

    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns);

        void onAdLoadError(String message);

        void onAdClick(Campaign campaign);
    }
}
