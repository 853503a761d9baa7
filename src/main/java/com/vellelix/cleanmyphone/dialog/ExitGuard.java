/*
 * Shows the rate prompt at most once when leaving the home screen, and not at all once the app is
 * rated. A stored flag records that it has been shown, and only this class reads or sets that
 * flag.
 */
package com.vellelix.cleanmyphone.dialog;

import android.content.Context;

import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.utils.RateUtils;

/**
 * Decides whether leaving the home screen shows the rate prompt first.
 */
public class ExitGuard {
    private static final String KEY_EXIT_RATE_SHOWN = "exit_rate_shown";

    /**
     * Shows the rate prompt on the first exit while the app is not rated, and never again.
     *
     * @return true when the prompt was shown, so the exit waits for the next back press
     */
    public static boolean tryShow(Context context) {
        if (RateUtils.hasRated(context) || PrefUtils.getBoolean(context, KEY_EXIT_RATE_SHOWN)) {
            return false;
        }
        // The flag is saved before the dialog opens, so once this point is reached the prompt
        // counts as shown even if the dialog never appears.
        PrefUtils.putBoolean(context, KEY_EXIT_RATE_SHOWN, true);
        RateUtils.showRateDialog(context);
        return true;
    }
}
