/*
 * Static helpers about apps. One checks that a package is launchable and is not this app; the
 * other removes a stopped package from both process lists held by the application object.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;

import com.vellelix.cleanmyphone.application.MyApplication;
import com.vellelix.cleanmyphone.model.ProcessInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helpers about the installed and running apps.
 */
public class AppUtils {

    /**
     * True for an app that can be launched and is not this one.
     */
    public static boolean isShowable(Context context, String packageName) {
        if (packageName == null || packageName.equals(context.getPackageName())) {
            return false;
        }
        // A null launch intent means the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Drops a stopped package from the application's lists of running processes.
     */
    public static void handleKilledPackage(Context context, String packageName) {
        // Both lists belong to the application object and are changed in place here.
        MyApplication app = MyApplication.getInstance();
        remove(app.getRunningProcesses(), packageName);
        remove(app.getBackgroundProcesses(), packageName);
    }

    private static void remove(ArrayList<ProcessInfo> processes, String packageName) {
        if (processes == null) {
            return;
        }
        // Removing through the iterator avoids a ConcurrentModificationException, and it drops
        // every entry of the package, not just the first.
        Iterator<ProcessInfo> it = processes.iterator();
        while (it.hasNext()) {
            if (packageName.equals(it.next().packageName)) {
                it.remove();
            }
        }
    }
}
