/*
 * Shows a rating dialog and remembers whether the user accepted it. The positive button opens the
 * store page through a market intent and then sets the flag that hasRated reads. The later button
 * only closes the dialog.
 */
package com.vellelix.cleanmyphone.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.vellelix.cleanmyphone.R;

/**
 * The "rate us" prompt.
 */
public class RateUtils {

    private static final String KEY_RATED = "has_rated";

    public static boolean hasRated(Context context) {
        return PrefUtils.getBoolean(context, KEY_RATED);
    }

    /**
     * Asks for a rating; accepting opens the app's store page and marks the app as rated.
     */
    public static void showRateDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.utils_rate_title)
                .setMessage(R.string.utils_rate_message)
                .setPositiveButton(R.string.utils_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(context);
                        // The flag is set even when no store could open the page, since
                        // openStorePage only logs that failure.
                        PrefUtils.putBoolean(context, KEY_RATED, true);
                    }
                })
                .setNegativeButton(R.string.shared_dialog_later, null)
                .show();
    }

    private static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK starts the store in its own task rather than on top of this app's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.log("RateUtils", "no store: " + e);
        }
    }
}
