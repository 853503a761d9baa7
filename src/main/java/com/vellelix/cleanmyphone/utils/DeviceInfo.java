/*
 * Finds a secondary storage root by asking Android for the app's external files folders and
 * trimming off the app-specific suffix. Releases older than KitKat always get an empty string.
 */
package com.vellelix.cleanmyphone.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Facts about the device's storage.
 */
public class DeviceInfo {

    /**
     * Root of a removable SD card besides the primary external storage, or "" when there is none.
     */
    public static String getExternalSdPath(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return "";
        }
        File[] dirs = context.getExternalFilesDirs(null);
        // The first entry is the primary storage; later ones are the secondary volumes, null
        // while not mounted.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            // Only the first mounted secondary volume is used. For a folder such as
            // /storage/X/Android/data/pkg/files, the result is /storage/X.
            return index > 0 ? path.substring(0, index) : path;
        }
        return "";
    }
}
