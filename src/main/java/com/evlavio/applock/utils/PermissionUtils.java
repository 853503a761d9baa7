/*
 * Checks through AppOpsManager whether the usage stats operation is allowed for this app's uid and
 * package.
 */
package com.evlavio.applock.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class PermissionUtils {

    /**
     * Whether this app may read usage statistics, which AppLockService needs to know the app in
     * front. Always true before Lollipop, where no such access exists.
     */
    public static boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        // Only MODE_ALLOWED counts; a default, ignored or errored mode reads as no access.
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
