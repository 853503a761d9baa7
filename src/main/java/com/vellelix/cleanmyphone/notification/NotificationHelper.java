/*
 * Posts notifications through the system NotificationManager, which also cancels them by id.
 * Before posting, it creates the app's default channel on demand and rebuilds any channel-less
 * notification onto that channel.
 */
package com.vellelix.cleanmyphone.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.vellelix.cleanmyphone.R;

/**
 * Posts and cancels the app's notifications. From Android 8 on, a notification built without a
 * channel is moved to the app's default channel, since it would not be shown otherwise.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "cleanmyphone_default";

    /**
     * @return true when the notification was posted, false when notifications are off
     */
    public static boolean showNotification(Context context, Notification notification, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The system's "notifications enabled" flag can only be checked from Android 7 on; on
        // older versions the notification is always posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) {
            return false;
        }
        // A notification built with a channel is posted unchanged. Creating a channel that already
        // exists leaves it as it is, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notification.getChannelId() == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            // The builder is recovered from the finished notification so that only the channel id
            // changes and the other fields stay.
            notification = Notification.Builder.recoverBuilder(context, notification)
                    .setChannelId(CHANNEL_ID).build();
        }
        manager.notify(id, notification);
        return true;
    }

    /**
     * Cancelling an id that is not showing has no effect.
     */
    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
