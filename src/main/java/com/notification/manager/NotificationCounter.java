/*
 * Process-wide holder of held notifications, kept newest first behind a lazily created singleton.
 * Every method locks the instance, and readers get copies of the list. Adding replaces any entry
 * with the same key, so keys stay unique.
 */
package com.notification.manager;

import android.content.Context;

import com.notification.model.NotificationInfo;

import java.util.ArrayList;

/**
 * Holds the notifications of quiet apps that QuietNotificationListener took off the status bar,
 * until they are opened or cleaned. Safe to use from any thread.
 */
public class NotificationCounter {
    private static NotificationCounter instance;

    private final ArrayList<NotificationInfo> notifications = new ArrayList<NotificationInfo>();

    private NotificationCounter() {
    }

    public static synchronized NotificationCounter getInstance() {
        if (instance == null) {
            instance = new NotificationCounter();
        }
        return instance;
    }

    /**
     * Number of held notifications not yet opened or cleaned.
     */
    public synchronized int getUnreadCount(Context context) {
        // The context is not used; the count is just the list size.
        return notifications.size();
    }

    /**
     * A copy of the held notifications, newest first; changing it leaves the held ones untouched.
     */
    public synchronized ArrayList<NotificationInfo> getNotifications(Context context) {
        return new ArrayList<NotificationInfo>(notifications);
    }

    /**
     * Holds a notification; an update of one already held (same key) replaces it.
     */
    public synchronized void addNotification(NotificationInfo info) {
        // Removing first keeps one entry per key and moves an updated notification to the front:
        // holding [B, A] and adding a new A gives [A, B].
        removeNotification(info.key);
        notifications.add(0, info);
    }

    public synchronized void removeNotification(String key) {
        // Walking backwards lets removals proceed without skipping the element that shifts into
        // the freed index. key must not be null, because key.equals is called on it.
        for (int i = notifications.size() - 1; i >= 0; i--) {
            if (key.equals(notifications.get(i).key)) {
                notifications.remove(i);
            }
        }
    }

    public synchronized void clear() {
        notifications.clear();
    }
}
