/*
 * Pins a home screen shortcut to an intent, using the pin request of ShortcutManager on Android O
 * and later when the launcher supports it, and otherwise sending the launcher's install broadcast;
 * neither path reports whether the shortcut was actually added.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

/**
 * Home screen shortcuts.
 */
public class ShortcutUtils {

    /**
     * Asks the launcher to pin a shortcut that starts the intent: through ShortcutManager where
     * the launcher supports it, else through the launcher's INSTALL_SHORTCUT broadcast.
     */
    public static void createShortcut(Context context, Intent intent, int iconRes, int labelRes) {
        String label = context.getString(labelRes);
        // The caller's intent is changed in place, so it still carries ACTION_MAIN after this call
        // returns.
        if (intent.getAction() == null) {
            // A shortcut intent needs an action.
            intent.setAction(Intent.ACTION_MAIN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager != null && manager.isRequestPinShortcutSupported()) {
                // The shortcut ID is the target class name, or the label when there is no
                // component, so two intents to the same class ask for a shortcut with the same ID.
                String id = intent.getComponent() != null ? intent.getComponent().getClassName() : label;
                ShortcutInfo info = new ShortcutInfo.Builder(context, id)
                        .setIcon(Icon.createWithResource(context, iconRes))
                        .setShortLabel(label)
                        .setIntent(intent)
                        .build();
                // The callback is null, so nothing hears whether the user accepted; returning here
                // keeps the broadcast below from also being sent.
                manager.requestPinShortcut(info, null);
                return;
            }
        }
        Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconRes));
        install.putExtra("duplicate", false);
        context.sendBroadcast(install);
    }
}
