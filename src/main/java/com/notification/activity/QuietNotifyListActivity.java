/*
 * Shows the notifications held for quiet apps and lets the user open one or drop them all. Each
 * resume copies the held list from NotificationCounter into notifications, stamps every entry with
 * a display time and redraws. Opening one removes it from the counter and refreshes, while clean
 * all empties the counter and leaves. After either change a count broadcast goes out so other
 * screens re-read the held count.
 */
package com.notification.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.notification.manager.NotificationCounter;
import com.notification.model.NotificationInfo;
import com.notification.service.NotificationCleanService;
import com.notification.service.QuietNotificationListener;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.utils.TimeFormatUtil;
import com.vellelix.cleanmyphone.utils.TitleUtils;

import java.util.ArrayList;

/**
 * Lists the notifications held from quiet apps. Tapping one opens it; "clean all" drops them all
 * and NotificationCleanService shows the result.
 */
public class QuietNotifyListActivity extends BaseActivity {
    private ListView listView;
    private TextView emptyText;
    private TextView cleanButton;
    /**
     * Snapshot of the held notifications, replaced on every refresh; the adapter and the click
     * handler both index into it, so a tapped position matches what was last drawn.
     */
    private final ArrayList<NotificationInfo> notifications = new ArrayList<NotificationInfo>();
    private NotifyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiet_notify_list);
    }

    @Override
    public void initContent() {
        TitleUtils.setTitle(activity, R.string.notif_held_title);
        emptyText = (TextView) findViewById(R.id.tv_notify_empty);
        listView = (ListView) findViewById(R.id.lv_quiet_notifications);
        adapter = new NotifyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(notifications.get(position));
            }
        });
        cleanButton = (TextView) findViewById(R.id.tv_clean_all);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is emptied before the broadcast so receivers that re-read the count
                // see zero. The activity then closes, since nothing is left to list.
                NotificationCounter.getInstance().clear();
                notifyCountChanged();
                startService(new Intent(context, NotificationCleanService.class));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Follows the system clock setting as it is at each refresh.
        boolean is24Hour = DateFormat.is24HourFormat(context);
        notifications.clear();
        // The returned list is a copy, but its entries are the held objects themselves, so the
        // timeText written below is also set on the objects NotificationCounter holds.
        notifications.addAll(NotificationCounter.getInstance().getNotifications(context));
        for (NotificationInfo info : notifications) {
            info.timeText = is24Hour ? TimeFormatUtil.format24Hour(info.postTime)
                    : TimeFormatUtil.format12Hour(info.postTime);
        }
        adapter.notifyDataSetChanged();
        // With nothing held, the list is swapped for the empty message and clean all is disabled.
        boolean empty = notifications.isEmpty();
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        cleanButton.setEnabled(!empty);
    }

    /**
     * Opens a held notification through its content intent, else the app's launch intent, and
     * stops holding it.
     */
    private void open(NotificationInfo info) {
        // The notification's own content intent is tried first. If it is absent or throws
        // CanceledException, the package's launch intent is used instead, and if the package has
        // none, nothing opens. Either way the entry is removed from the held list by key, so one
        // that could not be opened is still dropped.
        boolean started = false;
        Notification notification = info.statusBarNotification != null
                ? info.statusBarNotification.getNotification() : null;
        if (notification != null && notification.contentIntent != null) {
            try {
                notification.contentIntent.send();
                started = true;
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        if (!started) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(info.packageName);
            if (launch != null) {
                startActivity(launch);
            }
        }
        NotificationCounter.getInstance().removeNotification(info.key);
        notifyCountChanged();
        refresh();
    }

    /**
     * Lets the charging screen recount the held notifications.
     */
    private void notifyCountChanged() {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(new Intent(QuietNotificationListener.ACTION_UPDATE_COUNT).setPackage(getPackageName()));
    }

    private class NotifyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public Object getItem(int position) {
            return notifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_quiet_notify, parent, false);
            }
            // refresh fills timeText before the adapter is notified, so every row drawn already
            // has it.
            NotificationInfo info = notifications.get(position);
            ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(info.icon);
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(info.title);
            ((TextView) convertView.findViewById(R.id.tv_content)).setText(info.content);
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(info.timeText);
            return convertView;
        }
    }
}
