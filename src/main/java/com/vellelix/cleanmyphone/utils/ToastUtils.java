/*
 * Shows short toasts from a string resource or text, always through the application context so the
 * toast holds no reference to the caller's activity.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts.
 */
public class ToastUtils {

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    public static void show(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
