/*
 * Reports RAM and storage sizes in bytes. Total RAM is parsed from /proc/meminfo, and available
 * RAM comes from ActivityManager. Storage figures go through statFs, which multiplies the block
 * size by a block count and uses the long-returning StatFs methods where they exist. The meminfo
 * and StatFs readers return 0 instead of throwing when their source cannot be read.
 */
package com.vellelix.cleanmyphone.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * RAM and storage sizes, in bytes.
 */
public class MemoryUtils {

    private static final String MEMINFO = "/proc/meminfo";

    /**
     * Total RAM, from /proc/meminfo.
     */
    public static long getTotalMemory() {
        return readMeminfo("MemTotal:");
    }

    /**
     * Available RAM, from ActivityManager.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // availMem is already in bytes.
        return info.availMem;
    }

    /**
     * The value of one /proc/meminfo line (given in kB) in bytes, or 0 when it is missing.
     */
    private static long readMeminfo(String name) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(MEMINFO));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(name)) {
                    // Example: the line "MemTotal:        3809472 kB" gives fields[0] = 3809472,
                    // which is returned as 3900899328 bytes.
                    String[] fields = line.substring(name.length()).trim().split("\\s+");
                    return Long.parseLong(fields[0]) * 1024L;
                }
            }
        } catch (IOException | NumberFormatException e) {
            Logger.log("MemoryUtils", "meminfo: " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return 0;
    }

    /**
     * Size of the internal storage.
     */
    public static long getSystemTotal() {
        // Measures the data partition.
        return getTotalSize(Environment.getDataDirectory().getPath());
    }

    public static long getSystemAvailable() {
        return getAvailableSize(Environment.getDataDirectory().getPath());
    }

    /**
     * Size of the primary external storage; 0 while it is not mounted.
     */
    public static long getSdcardTotal() {
        // Any state other than mounted, read-only included, gives 0.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return getTotalSize(Environment.getExternalStorageDirectory().getPath());
    }

    public static long getSdcardAvailable() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return getAvailableSize(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Size of the volume holding the path; 0 when it cannot be read.
     */
    public static long getTotalSize(String path) {
        return statFs(path, false);
    }

    /**
     * Space the app can use on the volume holding the path; 0 when it cannot be read.
     */
    public static long getAvailableSize(String path) {
        return statFs(path, true);
    }

    private static long statFs(String path, boolean available) {
        try {
            StatFs stat = new StatFs(path);
            // The long getters arrived in API 18. Older releases use the int getters, and the cast
            // to long before multiplying keeps large volumes from overflowing int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return stat.getBlockSizeLong()
                        * (available ? stat.getAvailableBlocksLong() : stat.getBlockCountLong());
            }
            return (long) stat.getBlockSize()
                    * (available ? stat.getAvailableBlocks() : stat.getBlockCount());
        } catch (IllegalArgumentException e) {
            Logger.log("MemoryUtils", "statfs " + path + ": " + e);
            return 0;
        }
    }
}
