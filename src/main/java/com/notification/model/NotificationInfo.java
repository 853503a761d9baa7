/*
 * Plain data record with public fields, filled one by one from a StatusBarNotification and read by
 * the lists.
 */
package com.notification.model;

import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;

/**
 * One notification as the notification cleaner keeps it: what the lists show and what is needed
 * to open or cancel it again.
 */
public class NotificationInfo {
    public String packageName;
    public String title;
    public String content;
    /**
     * The posting app's icon.
     */
    public Drawable icon;
    /**
     * False for ongoing notifications, which cannot be cancelled.
     */
    public boolean clearable;
    public StatusBarNotification statusBarNotification;
    public String tag;
    /**
     * Together with package and tag, identifies the notification for cancellation below Lollipop.
     */
    public int id;
    public String key;
    /**
     * Milliseconds, as returned by StatusBarNotification.getPostTime.
     */
    public long postTime;
    /**
     * Post time formatted for display; filled by whoever shows the list.
     */
    public String timeText;
}
