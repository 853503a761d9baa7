/*
 * Wraps a MobVista native handler for one unit id. loadNative creates the handler and starts the
 * load, the SDK's answers go unchanged to the caller's listener, registerView binds a loaded
 * campaign to views, and release frees the handler. registerView and release need loadNative to
 * have run first, since the handler exists only from then on.
 */
package com.vellelix.cleanmyphone.ads;

import android.content.Context;
import android.view.View;

import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MvNativeHandler;

import java.util.List;

/**
 * Loads MobVista native ads of one unit and passes the SDK's answers on to a NativeAdListener.
 * One loader serves one load; release() ends it and silences any answer still to come.
 */
public class MobVistaAdLoader {
    private final Context context;
    private MvNativeHandler nativeHandler;

    public MobVistaAdLoader(Context context) {
        this.context = context;
    }

    public void loadNative(String unitId, final NativeAdListener listener) {
        // Each call makes a new handler, so a second loadNative replaces the one that registerView
        // and release act on.
        nativeHandler = new MvNativeHandler(MvNativeHandler.getNativeProperties(unitId), context);
        nativeHandler.setAdListener(new MvNativeHandler.NativeAdListener() {
            @Override
            public void onAdLoaded(List<Campaign> campaigns) {
                listener.onAdLoaded(campaigns);
            }

            @Override
            public void onAdLoadError(String message) {
                listener.onAdLoadError(message);
            }

            @Override
            public void onAdClick(Campaign campaign) {
                listener.onAdClick(campaign);
            }
        });
        nativeHandler.load();
    }

    /**
     * Makes the views show and click through the campaign that was loaded.
     */
    public void registerView(View view, List<View> clickViews, Campaign campaign) {
        nativeHandler.registerView(view, clickViews, campaign);
    }

    public void release() {
        nativeHandler.release();
    }

    /**
     * Implemented by the caller; each method gets the SDK's answer as it came.
     */
    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaignList);

        void onAdLoadError(String error);

        void onAdClick(Campaign campaign);
    }
}
