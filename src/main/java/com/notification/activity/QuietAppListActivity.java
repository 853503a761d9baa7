/*
 * Keeps a process-wide set of quiet package names, mirrored into one comma-joined preference
 * string, and shows a screen where tapping rows of launchable apps toggles membership. The static
 * loadQuietApps fills the set from preferences, isQuietApp answers lookups against it, and
 * setQuietApp changes it and writes it back at once. The screen re-reads on every resume whether
 * notification access is granted and how many notifications are held, and links to the held list.
 */
package com.notification.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlavio.applock.mode.AppLockAppInfo;
import com.evlavio.applock.utils.AppInfoUtils;
import com.notification.manager.NotificationCounter;
import com.notification.service.NotificationAccess;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.utils.TitleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user choose the quiet apps among the launchable apps. Their notifications are held by
 * QuietNotificationListener instead of being shown; the choice is kept in preferences.
 */
public class QuietAppListActivity extends BaseActivity {
    /**
     * Preference key whose value is the package names joined with commas, e.g. "com.a,com.b".
     */
    private static final String PREF_QUIET_APPS = "quiet_apps";

    /**
     * Packages of the quiet apps; loaded at start-up by {@link #loadQuietApps(Context)}.
     */
    private static final Set<String> quietApps = new HashSet<String>();

    private View accessLayout;
    private TextView heldText;
    private ListView listView;
    private AppAdapter adapter;
    private final List<AppLockAppInfo> apps = new ArrayList<AppLockAppInfo>();

    /**
     * Loads the stored choice of quiet apps; MyApplication calls this at start-up.
     */
    public static void loadQuietApps(Context context) {
        String stored = PrefUtils.getString(context, PREF_QUIET_APPS);
        // Clearing first makes a reload replace the old set rather than merge into it. A null or
        // empty stored string leaves the set empty, so "" never becomes a single empty package
        // name. Example: "com.a,com.b" gives {com.a, com.b}.
        quietApps.clear();
        if (!TextUtils.isEmpty(stored)) {
            quietApps.addAll(Arrays.asList(stored.split(",")));
        }
    }

    public static boolean isQuietApp(String packageName) {
        return quietApps.contains(packageName);
    }

    private static void setQuietApp(Context context, String packageName, boolean quiet) {
        if (quiet) {
            quietApps.add(packageName);
        } else {
            quietApps.remove(packageName);
        }
        // The whole set is rewritten on every change, in HashSet order; only membership matters,
        // so the order in the stored string carries no meaning.
        PrefUtils.putString(context, PREF_QUIET_APPS, TextUtils.join(",", quietApps));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiet_app_list);
        AppInfoUtils.loadLaunchableApps(this, apps, adapter);
    }

    @Override
    public void initContent() {
        TitleUtils.setTitle(activity, R.string.notif_quiet_apps_title);
        accessLayout = findViewById(R.id.ll_notify_access);
        findViewById(R.id.tv_notify_access_enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system screen outside this activity; when the user returns with access
                // granted, onResume hides the prompt.
                NotificationAccess.requestAccess(context);
            }
        });
        heldText = (TextView) findViewById(R.id.tv_held_notifications);
        heldText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, QuietNotifyListActivity.class));
            }
        });
        listView = (ListView) findViewById(R.id.lv_quiet_apps);
        adapter = new AppAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips membership and persists it immediately, then redraws so every checkbox is
                // re-read from the set. The listener checks the set as each notification is
                // posted, so the change affects notifications posted from then on.
                AppLockAppInfo item = apps.get(position);
                setQuietApp(context, item.packageName, !isQuietApp(item.packageName));
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Access may have been granted in the system settings meanwhile.
        accessLayout.setVisibility(NotificationAccess.isEnabled(context) ? View.GONE : View.VISIBLE);
        // The count is read fresh here so it reflects notifications held, opened or cleaned while
        // this screen was in the background.
        heldText.setText(getString(R.string.notif_held_count,
                NotificationCounter.getInstance().getUnreadCount(context)));
    }

    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_quiet_app, parent, false);
            }
            // Every view is rebound and the checkbox is taken from the quiet set, not kept on the
            // view, so a recycled row never shows the previous app's state.
            AppLockAppInfo item = apps.get(position);
            ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(item.icon);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.appName);
            ((CheckBox) convertView.findViewById(R.id.cb_quiet)).setChecked(isQuietApp(item.packageName));
            return convertView;
        }
    }
}
