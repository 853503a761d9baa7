/*
 * Sorts every incoming notification except this app's own. Clearable ones from quiet apps are
 * cancelled and moved into NotificationCounter, and the rest are added to or updated in the static
 * activeNotifications list. Each change is announced with a broadcast limited to this package: a
 * count broadcast for held ones and a message broadcast for shown ones. A receiver registered for
 * the service's lifetime lets other screens cancel a shown notification, and on connect the
 * notifications already present go through the same path.
 */
package com.notification.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.evlavio.applock.utils.AppInfoUtils;
import com.notification.activity.QuietAppListActivity;
import com.notification.manager.NotificationCounter;
import com.notification.model.NotificationInfo;

import java.util.ArrayList;

/**
 * Takes the notifications of quiet apps off the status bar and holds them in NotificationCounter;
 * keeps the other notifications still shown in {@link #activeNotifications} for the charging
 * screen. Its callbacks run on the main thread.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class QuietNotificationListener extends NotificationListenerService {
    /**
     * Sent when the held count changes; QuietNotifyListActivity sends it too.
     */
    public static final String ACTION_UPDATE_COUNT = "ACTION_UPDATE_LOCKER_MESSAGE_COUNT_cleanmyphone";
    /**
     * Sent when activeNotifications gains, replaces or loses an entry.
     */
    public static final String ACTION_UPDATE_MESSAGE = "ACTION_UPDATE_LOCKER_MESSAGE_cleanmyphone";
    /**
     * Received by removeReceiver to cancel a shown notification.
     */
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
            // A missing id falls back to 0. The notification is cancelled in the system and
            // dropped from the shown list at once, without waiting for the removal callback.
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
        // The static list is emptied so entries from this listener do not outlive it.
        activeNotifications.clear();
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Notifications posted before the listener was bound are sorted the same way.
        for (StatusBarNotification sbn : getActiveNotifications()) {
            onNotificationPosted(sbn);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The app's own notifications are ignored, so they are neither held nor listed.
        if (getPackageName().equals(sbn.getPackageName())) {
            return;
        }
        NotificationInfo info = toInfo(sbn);
        // Ongoing notifications are never held, even from quiet apps; they stay in the shown list.
        // Cancelling a held one later triggers onNotificationRemoved, which drops it from the
        // shown list only if it was listed before its app turned quiet.
        if (sbn.isClearable() && QuietAppListActivity.isQuietApp(sbn.getPackageName())) {
            cancel(info.packageName, info.tag, info.id, info.key);
            NotificationCounter.getInstance().addNotification(info);
            sendBroadcast(new Intent(ACTION_UPDATE_COUNT).setPackage(getPackageName()));
        } else {
            // An update of a shown notification replaces it in place.
            int index = indexOfActive(info.key);
            if (index >= 0) {
                activeNotifications.set(index, info);
            } else {
                // New entries go first, so the list runs newest first.
                activeNotifications.add(0, info);
            }
            sendBroadcast(new Intent(ACTION_UPDATE_MESSAGE).setPackage(getPackageName()));
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        removeActive(keyOf(sbn));
    }

    private void cancel(String packageName, String tag, int id, String key) {
        // From Lollipop the key-based cancel is used; older versions cancel by package, tag and
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(key);
        } else {
            cancelNotification(packageName, tag, id);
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
        for (int i = 0; i < activeNotifications.size(); i++) {
            if (key.equals(activeNotifications.get(i).key)) {
                return i;
            }
        }
        return -1;
    }

    private static String keyOf(StatusBarNotification sbn) {
        // getKey exists from API 20. Before that a key is built so matching still works: package
        // com.x with no tag and id 5 gives "com.x|null|5", since a null tag concatenates as
        // "null".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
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
        // Extras exist only from KitKat; below it the title stays null and the text comes from
        // tickerText alone.
        Bundle extras = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? notification.extras : null;
        CharSequence title = extras != null ? extras.getCharSequence(Notification.EXTRA_TITLE) : null;
        CharSequence text = extras != null ? extras.getCharSequence(Notification.EXTRA_TEXT) : null;
        // When the extras carry no text, the ticker text is used instead; content can still end up
        // null.
        if (text == null) {
            text = notification.tickerText;
        }
        info.title = title != null ? title.toString() : null;
        info.content = text != null ? text.toString() : null;
        info.icon = AppInfoUtils.getAppInfo(this, info.packageName).icon;
        return info;
    }
}
