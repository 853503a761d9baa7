// Stand-in for the MobVista SDK: ads never fill. Every preload answers later on the main thread
// through PreloadListener.onPreloadFaild.
package com.mobvista.msdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobvista.msdk.out.PreloadListener;

import java.util.HashMap;
import java.util.Map;

public class MobVistaSDK {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The settings init takes, from the app's id and key.
     */
    public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
        return new HashMap<String, String>();
    }

    public void init(Map<String, String> configuration, Context context) {
    }

    /**
     * Preloads the ads that the properties name; the answer goes to the PreloadListener held
     * under "preload_result_listener".
     */
    public void preload(Map<String, Object> properties) {
        final Object listener = properties.get("preload_result_listener");
        if (listener instanceof PreloadListener) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((PreloadListener) listener).onPreloadFaild("no fill");
                }
            });
        }
    }
}
