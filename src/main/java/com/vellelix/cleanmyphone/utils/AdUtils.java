/*
 * Scans the running processes into one ProcessInfo per package, leaving out this app, whitelisted
 * packages and system apps. The boost then stops each of those packages, drops it from the
 * application's process lists through AppUtils, and turns the summed memory into a result text.
 * Every kill runs a fresh scan. The version-code suffix is separate and only builds preference
 * keys.
 */
package com.vellelix.cleanmyphone.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.db.WhiteListManager;
import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.model.WhiteProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the boost entries and of the once-per-version flags.
 */
public class AdUtils {

    /**
     * The app's version code as text: appended to a flag's key, it makes the flag hold once per
     * app version.
     */
    public static String getKeySuffix(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info gives the suffix 0, so such flags share one key across
            // versions.
            return "0";
        }
    }

    /**
     * The running user apps that are not whitelisted (never this app nor system apps), each with
     * its pids and the memory they hold, in no set order. Only packageName, pids, memorySize and
     * sizeText are filled.
     */
    public static ArrayList<ProcessInfo> scanCleanableApps(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        HashSet<String> whitelist = new HashSet<String>();
        // Only entries marked as whitelisted go into the set; a stored entry with the flag off can
        // still be cleaned.
        for (WhiteProcess wp : WhiteListManager.getInstance().getWhiteList(context)) {
            if (wp.whitelisted) {
                whitelist.add(wp.packageName);
            }
        }
        // One entry per package, summed over its processes.
        Map<String, ProcessInfo> byPackage = new HashMap<String, ProcessInfo>();
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        if (running != null) {
            for (ActivityManager.RunningAppProcessInfo process : running) {
                // A process with no packages cannot be matched to an app, so it is skipped.
                if (process.pkgList == null || process.pkgList.length == 0) {
                    continue;
                }
                // The first package stands for the whole process, so a process shared by several
                // packages counts only toward that one.
                String pkg = process.pkgList[0];
                if (pkg.equals(context.getPackageName()) || whitelist.contains(pkg)
                        || isSystemApp(pm, pkg)) {
                    continue;
                }
                ProcessInfo p = byPackage.get(pkg);
                if (p == null) {
                    p = new ProcessInfo();
                    p.packageName = pkg;
                    byPackage.put(pkg, p);
                }
                // Memory is queried with one call per pid.
                Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(new int[]{process.pid});
                // getTotalPss() is in kB.
                p.memorySize += memory[0].getTotalPss() * 1024L;
                p.pids.add(process.pid);
                // The text is reformatted after each process, so it always matches the running
                // sum.
                p.sizeText = FileSizeUtils.formatSize(p.memorySize);
            }
        }
        // The map's values become the list, so the order follows the HashMap rather than memory
        // size; sorting gives largest first.
        return new ArrayList<ProcessInfo>(byPackage.values());
    }

    /**
     * Stops the background processes of the apps {@link #scanCleanableApps} finds.
     *
     * @return the memory they held, in bytes
     */
    public static long killCleanableApps(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long freed = 0;
        for (ProcessInfo p : scanCleanableApps(context)) {
            // The sum adds each package's memory as measured by the scan before the kill.
            am.killBackgroundProcesses(p.packageName);
            AppUtils.handleKilledPackage(context, p.packageName);
            freed += p.memorySize;
        }
        return freed;
    }

    /**
     * True for a system app that no update has replaced, and for a package that is not
     * installed.
     */
    private static boolean isSystemApp(PackageManager pm, String pkg) {
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            // An updated system app has both flags, so it counts as a user app and can be cleaned.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            // The manager cannot find the package, so it is treated as a system app and the scan
            // skips it.
            return true;
        }
    }

    /**
     * Boosts as {@link #killCleanableApps} does.
     *
     * @return the result text: the memory freed, or that no clean was needed
     */
    public static String boostMemory(Context context) {
        long size = killCleanableApps(context);
        // A positive total is formatted by FileSizeUtils into the clean_size text; zero means no
        // package matched.
        if (size > 0) {
            return context.getString(R.string.clean_size, FileSizeUtils.formatSize(size));
        }
        return context.getString(R.string.no_need_clean);
    }
}
