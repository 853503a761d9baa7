package com.vellelix.cleanmyphone.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.db.WhiteListManager;
import com.vellelix.cleanmyphone.model.WhiteProcess;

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
            return "0";
        }
    }

    /**
     * Stops the background processes of the running user apps that are not whitelisted (never
     * this app nor system apps).
     *
     * @return the memory they held, in bytes
     */
    public static long getCleanableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        HashSet<String> whitelist = new HashSet<String>();
        for (WhiteProcess wp : WhiteListManager.getInstance().getWhiteList(context)) {
            if (wp.whitelisted) {
                whitelist.add(wp.packageName);
            }
        }
        // Memory held per package, summed over its processes.
        Map<String, Long> held = new HashMap<String, Long>();
        List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
        if (running != null) {
            for (ActivityManager.RunningAppProcessInfo process : running) {
                if (process.pkgList == null || process.pkgList.length == 0) {
                    continue;
                }
                String pkg = process.pkgList[0];
                if (pkg.equals(context.getPackageName()) || whitelist.contains(pkg)
                        || isSystemApp(pm, pkg)) {
                    continue;
                }
                Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(new int[]{process.pid});
                // getTotalPss() is in kB.
                long pss = memory != null && memory.length > 0 && memory[0] != null
                        ? memory[0].getTotalPss() * 1024L : 0;
                Long sum = held.get(pkg);
                held.put(pkg, (sum == null ? 0 : sum) + pss);
            }
        }
        long freed = 0;
        for (Map.Entry<String, Long> entry : held.entrySet()) {
            am.killBackgroundProcesses(entry.getKey());
            AppUtils.handleKilledPackage(context, entry.getKey());
            freed += entry.getValue();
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
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * Boosts as {@link #getCleanableMemory} does.
     *
     * @return the result text: the memory freed, or that no clean was needed
     */
    public static String boostMemory(Context context) {
        long size = getCleanableMemory(context);
        if (size > 0) {
            return context.getString(R.string.clean_size, FileSizeUtils.formatSize(size));
        }
        return context.getString(R.string.no_need_clean);
    }
}
