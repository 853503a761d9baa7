package com.evlavio.applock.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evlavio.applock.mode.AppLockAppInfo;
import com.vellelix.cleanmyphone.utils.PrefUtils;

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
            info.enabled = appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            info.appName = packageName;
            info.icon = pm.getDefaultActivityIcon();
        }
        info.locked = PrefUtils.getAppLockStatus(context, packageName, 0) == 1;
        return info;
    }
}
