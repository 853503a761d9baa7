/*
 * Reads the screen width in pixels from the display metrics of the context's resources.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;

/**
 * Facts about the device's screen.
 */
public class DeviceUtils {

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
