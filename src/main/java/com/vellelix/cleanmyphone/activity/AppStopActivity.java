/*
 * Base for screens that list apps and stop them. initContent wires the views, then a worker thread
 * calls the subclass's loadApps and posts the result back to the main thread. There the list
 * fills, the button is enabled if anything is listed, and onAppsLoaded reports. A button tap, or a
 * subclass, calls stopAll, which hands a copy of the list to another worker running stopApps, then
 * empties the list on the main thread and calls onAppsStopped. The destroyed flag, set in
 * onDestroy and read only inside the main-thread callbacks, keeps either callback from touching
 * the views of a closed screen.
 */
package com.vellelix.cleanmyphone.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.utils.AdUtils;
import com.vellelix.cleanmyphone.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen that lists running apps (lv_apps), stops them all on its button (bt_stop) and shows
 * the outcome (tv_result): the super boost and the CPU cooler.
 */
abstract class AppStopActivity extends BaseActivity {
    /**
     * Protected so subclasses can write their own result over the default text, as in
     * onAppsStopped.
     */
    protected TextView resultText;
    private Button stopButton;
    private AppRowAdapter<ProcessInfo> adapter;
    /**
     * The worker threads are not cancelled and can finish after the screen is gone; both posted
     * callbacks check this and leave the views alone once it is true.
     */
    private boolean destroyed;

    /**
     * The apps to list, read on a worker thread.
     */
    protected abstract ArrayList<ProcessInfo> loadApps();

    /**
     * On the main thread once the apps stopped, with the memory they held.
     */
    protected abstract void onAppsStopped(int count, long freed);

    @Override
    public void initContent() {
        resultText = (TextView) findViewById(R.id.tv_result);
        stopButton = (Button) findViewById(R.id.bt_stop);
        adapter = new AppRowAdapter<ProcessInfo>(context) {
            @Override
            void bind(ProcessInfo item, ImageView icon, TextView name, TextView detail, TextView action) {
                if (item.icon != null) {
                    icon.setImageDrawable(item.icon);
                } else {
                    icon.setImageResource(android.R.drawable.sym_def_app_icon);
                }
                name.setText(item.name);
                detail.setText(item.sizeText);
            }
        };
        ((ListView) findViewById(R.id.lv_apps)).setAdapter(adapter);
        // Stays off until the loaded list arrives, so a tap can never run stopAll on an adapter
        // that has not been filled yet.
        stopButton.setEnabled(false);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAll();
            }
        });
        resultText.setText(R.string.scan_running_apps);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ProcessInfo> apps = loadApps();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            adapter.setItems(apps);
                            // The only place the button is turned on; an empty result keeps it
                            // off.
                            stopButton.setEnabled(!apps.isEmpty());
                            onAppsLoaded(apps);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * On the main thread once the list shows; by default tells how many apps run.
     */
    protected void onAppsLoaded(ArrayList<ProcessInfo> apps) {
        resultText.setText(apps.isEmpty() ? getString(R.string.no_need_clean)
                : getString(R.string.apps_found_count, apps.size()));
    }

    /**
     * Stops the listed apps on a worker thread, then empties the list and reports.
     */
    protected void stopAll() {
        // Turned off first so a second tap cannot start a second stop while the worker runs; it
        // stays off afterwards because the list is emptied.
        stopButton.setEnabled(false);
        // The worker iterates its own copy, independent of the adapter, whose items are replaced
        // on the main thread when the stop finishes.
        final ArrayList<ProcessInfo> apps = new ArrayList<ProcessInfo>(adapter.getItems());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long freed = stopApps(context, apps);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            adapter.setItems(new ArrayList<ProcessInfo>());
                            onAppsStopped(apps.size(), freed);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * The launchable ones of the apps the boost may stop (see AdUtils.scanCleanableApps), with
     * their labels and icons, larger memory first.
     */
    static ArrayList<ProcessInfo> scanUserApps(Context context) {
        PackageManager pm = context.getPackageManager();
        ArrayList<ProcessInfo> apps = new ArrayList<ProcessInfo>();
        for (ProcessInfo p : AdUtils.scanCleanableApps(context)) {
            // Packages AppUtils.isShowable rejects are dropped, and so are those
            // getApplicationInfo cannot find; the rest get their label and icon loaded here, on
            // the worker thread.
            if (!AppUtils.isShowable(context, p.packageName)) {
                continue;
            }
            ApplicationInfo info;
            try {
                info = pm.getApplicationInfo(p.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            p.name = info.loadLabel(pm).toString();
            p.icon = info.loadIcon(pm);
            apps.add(p);
        }
        Collections.sort(apps);
        return apps;
    }

    /**
     * Stops the apps' processes and drops them from the application's lists.
     *
     * @return the memory they held, in bytes
     */
    static long stopApps(Context context, List<ProcessInfo> apps) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long freed = 0;
        for (ProcessInfo p : apps) {
            // Each recorded process id is killed first. Then ActivityManager kills the package's
            // background processes, and AppUtils is told so its own lists drop the package.
            for (int pid : p.pids) {
                android.os.Process.killProcess(pid);
            }
            am.killBackgroundProcesses(p.packageName);
            AppUtils.handleKilledPackage(context, p.packageName);
            // Sums the memory recorded at scan time, not a measured drop: apps recorded at 30 MB
            // and 20 MB give 50 MB.
            freed += p.memorySize;
        }
        return freed;
    }
}
