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
import com.vellelix.cleanmyphone.db.WhiteListManager;
import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.model.WhiteProcess;
import com.vellelix.cleanmyphone.utils.AppUtils;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * A screen that lists running apps (lv_apps), stops them all on its button (bt_stop) and shows
 * the outcome (tv_result): the super boost and the CPU cooler.
 */
abstract class AppStopActivity extends BaseActivity {
    protected TextView resultText;
    private Button stopButton;
    private AppRowAdapter<ProcessInfo> adapter;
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
        stopButton.setEnabled(false);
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
     * Running user apps (not this app, not system apps, not whitelisted) with the memory their
     * processes hold, larger first.
     */
    static ArrayList<ProcessInfo> scanUserApps(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        HashSet<String> whitelist = new HashSet<String>();
        for (WhiteProcess wp : WhiteListManager.getInstance().getWhiteList(context)) {
            if (wp.whitelisted) {
                whitelist.add(wp.packageName);
            }
        }
        HashMap<String, ProcessInfo> byPackage = new HashMap<String, ProcessInfo>();
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        if (running != null) {
            for (ActivityManager.RunningAppProcessInfo process : running) {
                if (process.pkgList == null || process.pkgList.length == 0) {
                    continue;
                }
                String pkg = process.pkgList[0];
                if (pkg.equals(context.getPackageName()) || whitelist.contains(pkg)
                        || !AppUtils.isShowable(context, pkg)) {
                    continue;
                }
                ApplicationInfo info;
                try {
                    info = pm.getApplicationInfo(pkg, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                        && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    continue;
                }
                ProcessInfo p = byPackage.get(pkg);
                if (p == null) {
                    p = new ProcessInfo();
                    p.packageName = pkg;
                    p.name = info.loadLabel(pm).toString();
                    p.icon = info.loadIcon(pm);
                    p.userApp = true;
                    p.checked = true;
                    byPackage.put(pkg, p);
                }
                android.os.Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(new int[]{process.pid});
                // getTotalPss() is in kB.
                if (memory != null && memory.length > 0 && memory[0] != null) {
                    p.memorySize += memory[0].getTotalPss() * 1024L;
                }
                p.pids.add(process.pid);
                p.sizeText = FileSizeUtils.formatSize(p.memorySize);
            }
        }
        ArrayList<ProcessInfo> apps = new ArrayList<ProcessInfo>(byPackage.values());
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
            for (int pid : p.pids) {
                android.os.Process.killProcess(pid);
            }
            am.killBackgroundProcesses(p.packageName);
            AppUtils.handleKilledPackage(context, p.packageName);
            freed += p.memorySize;
        }
        return freed;
    }
}
