/*
 * Converts dp to pixels with the display density; for example, 48 dp at density 2.75 gives 132.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;

/**
 * Unit conversions.
 */
public class DimenUtils {

    /**
     * dp to pixels, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
