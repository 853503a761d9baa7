package com.notification.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.notification.activity.QuietAppListActivity;
import com.notification.manager.NotificationCounter;
import com.notification.model.NotificationInfo;

import java.util.ArrayList;

/**
 * Takes the notifications of quiet apps off the status bar and holds them in NotificationCounter;
 * keeps the other notifications still shown in {@link #activeNotifications} for the charging
 * screen. Its callbacks run on the main thread.
 */
@TargetApi(18)
public class QuietNotificationListener extends NotificationListenerService {
    public static final String ACTION_UPDATE_COUNT = "ACTION_UPDATE_LOCKER_MESSAGE_COUNT_cleanmyphone";
    public static final String ACTION_UPDATE_MESSAGE = "ACTION_UPDATE_LOCKER_MESSAGE_cleanmyphone";
    public static final String ACTION_REMOVE_ACTIVE = "REMOVE_ACTIVE_NOTIFY_cleanmyphone";

    /**
     * Notifications still shown on the status bar, other than quiet apps' and this app's own.
     * Read and changed on the main thread only.
     */
    public static final ArrayList<NotificationInfo> activeNotifications = new ArrayList<NotificationInfo>();

    /**
     * Answers REMOVE_ACTIVE_NOTIFY (extras "package", "tag", "id", "key") by cancelling that
     * notification.
     */
    private final BroadcastReceiver removeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("package");
            String tag = intent.getStringExtra("tag");
            int id = intent.getIntExtra("id", 0);
            String key = intent.getStringExtra("key");
            cancel(packageName, tag, id, key);
            removeActive(key);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(removeReceiver, new IntentFilter(ACTION_REMOVE_ACTIVE));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(removeReceiver);
        activeNotifications.clear();
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Notifications posted before access was granted are sorted the same way.
        StatusBarNotification[] shown = null;
        try {
            shown = getActiveNotifications();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (shown != null) {
            for (StatusBarNotification sbn : shown) {
                onNotificationPosted(sbn);
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        activeNotifications.clear();
        sendBroadcast(new Intent(ACTION_UPDATE_MESSAGE).setPackage(getPackageName()));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || getPackageName().equals(sbn.getPackageName())) {
            return;
        }
        NotificationInfo info = toInfo(sbn);
        if (sbn.isClearable() && QuietAppListActivity.isQuietApp(sbn.getPackageName())) {
            cancel(info.packageName, info.tag, info.id, info.key);
            NotificationCounter.getInstance().addNotification(info);
            removeActive(info.key);
            sendBroadcast(new Intent(ACTION_UPDATE_COUNT).setPackage(getPackageName()));
        } else {
            // An update of a shown notification replaces it in place.
            int index = indexOfActive(info.key);
            if (index >= 0) {
                activeNotifications.set(index, info);
            } else {
                activeNotifications.add(0, info);
            }
            sendBroadcast(new Intent(ACTION_UPDATE_MESSAGE).setPackage(getPackageName()));
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn != null) {
            removeActive(keyOf(sbn));
        }
    }

    private void cancel(String packageName, String tag, int id, String key) {
        try {
            if (Build.VERSION.SDK_INT >= 21 && key != null) {
                cancelNotification(key);
            } else {
                cancelNotification(packageName, tag, id);
            }
        } catch (RuntimeException e) {
            // Not bound (access withdrawn): the notification stays on the status bar.
            e.printStackTrace();
        }
    }

    /**
     * Drops a notification from the shown list and tells the charging screen when it was there.
     */
    private void removeActive(String key) {
        int index = indexOfActive(key);
        if (index >= 0) {
            activeNotifications.remove(index);
            sendBroadcast(new Intent(ACTION_UPDATE_MESSAGE).setPackage(getPackageName()));
        }
    }

    private static int indexOfActive(String key) {
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < activeNotifications.size(); i++) {
            if (key.equals(activeNotifications.get(i).key)) {
                return i;
            }
        }
        return -1;
    }

    private static String keyOf(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT >= 20) {
            return sbn.getKey();
        }
        return sbn.getPackageName() + "|" + sbn.getTag() + "|" + sbn.getId();
    }

    private NotificationInfo toInfo(StatusBarNotification sbn) {
        NotificationInfo info = new NotificationInfo();
        info.packageName = sbn.getPackageName();
        info.tag = sbn.getTag();
        info.id = sbn.getId();
        info.key = keyOf(sbn);
        info.postTime = sbn.getPostTime();
        info.clearable = sbn.isClearable();
        info.statusBarNotification = sbn;
        Notification notification = sbn.getNotification();
        if (notification != null) {
            Bundle extras = Build.VERSION.SDK_INT >= 19 ? notification.extras : null;
            CharSequence title = extras != null ? extras.getCharSequence(Notification.EXTRA_TITLE) : null;
            CharSequence text = extras != null ? extras.getCharSequence(Notification.EXTRA_TEXT) : null;
            if (text == null) {
                text = notification.tickerText;
            }
            info.title = title != null ? title.toString() : null;
            info.content = text != null ? text.toString() : null;
        }
        PackageManager pm = getPackageManager();
        try {
            info.icon = pm.getApplicationInfo(info.packageName, 0).loadIcon(pm);
            if (info.title == null) {
                info.title = pm.getApplicationInfo(info.packageName, 0).loadLabel(pm).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            info.icon = pm.getDefaultActivityIcon();
        }
        return info;
    }
}
