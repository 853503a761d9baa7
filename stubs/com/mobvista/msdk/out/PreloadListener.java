// Stand-in for the MobVista SDK: ads never fill, so a preload always fails.
package com.mobvista.msdk.out;

public interface PreloadListener {
    void onPreloadFaild(String message);

    void onPreloadSucceed();
}
