/*
 * Builds AppLockAppInfo entries from the package manager and the stored lock states.
 * loadLaunchableApps runs the slow query on a new thread and hands the result to the main thread.
 * There the caller's list is replaced and the adapter refreshed. getLaunchableApps and getAppInfo
 * do the work for each package.
 */
package com.evlavio.applock.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.BaseAdapter;

import com.evlavio.applock.mode.AppLockAppInfo;
import com.vellelix.cleanmyphone.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppInfoUtils {

    /**
     * Name, icon and lock state of an installed app. A package that is not installed gets its
     * package name and the default icon.
     */
    public static AppLockAppInfo getAppInfo(Context context, String packageName) {
        AppLockAppInfo info = new AppLockAppInfo();
        info.packageName = packageName;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            CharSequence label = appInfo.loadLabel(pm);
            info.appName = label != null ? label.toString() : packageName;
            info.icon = appInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            info.appName = packageName;
            info.icon = pm.getDefaultActivityIcon();
        }
        // A stored state of 1 means locked; anything else, including the default 0 for a package
        // never set, means unlocked.
        info.locked = PrefUtils.getAppLockStatus(context, packageName, 0) == 1;
        return info;
    }

    /**
     * Reads the launchable apps other than this one off the main thread, then puts them into the
     * list and refreshes the adapter on the main thread.
     */
    public static void loadLaunchableApps(final Activity activity, final List<AppLockAppInfo> into,
                                          final BaseAdapter adapter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AppLockAppInfo> loaded = getLaunchableApps(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is only replaced on the main thread, so the adapter never sees
                        // it half filled.
                        into.clear();
                        into.addAll(loaded);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * The launchable apps other than this one, one per package, sorted by name.
     */
    private static List<AppLockAppInfo> getLaunchableApps(Context context) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        Set<String> seen = new HashSet<>();
        List<AppLockAppInfo> apps = new ArrayList<>();
        for (ResolveInfo resolveInfo : list) {
            String pkg = resolveInfo.activityInfo.packageName;
            // An app with several launcher activities appears once, because seen.add returns false
            // for a repeat; this app itself is left out.
            if (pkg.equals(context.getPackageName()) || !seen.add(pkg)) {
                continue;
            }
            apps.add(getAppInfo(context, pkg));
        }
        Collections.sort(apps);
        return apps;
    }
}
