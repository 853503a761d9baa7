package com.vellelix.cleanmyphone.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.vellelix.cleanmyphone.application.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * RAM and storage sizes, in bytes.
 */
public class MemoryUtils {

    private static final String MEMINFO = "/proc/meminfo";

    /**
     * Total RAM, from /proc/meminfo; from ActivityManager when that cannot be read.
     */
    public static long getTotalMemory() {
        long total = readMeminfo("MemTotal:");
        if (total <= 0 && MyApplication.getInstance() != null) {
            total = getMemoryInfo(MyApplication.getInstance()).totalMem;
        }
        return total;
    }

    /**
     * Available RAM, from ActivityManager; from /proc/meminfo when that reports none.
     */
    public static long getAvailableMemory(Context context) {
        long available = getMemoryInfo(context).availMem;
        if (available <= 0) {
            available = readMeminfo("MemAvailable:");
        }
        if (available <= 0) {
            available = readMeminfo("MemFree:");
        }
        return available;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info;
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
        return getTotalSize(getInternalPath());
    }

    public static long getSystemAvailable() {
        return getAvailableSize(getInternalPath());
    }

    /**
     * The data directory; the app's own files folder, on the same storage, where the data
     * directory cannot be measured.
     */
    private static String getInternalPath() {
        String path = Environment.getDataDirectory().getPath();
        if (getTotalSize(path) <= 0 && MyApplication.getInstance() != null) {
            path = MyApplication.getInstance().getFilesDir().getPath();
        }
        return path;
    }

    /**
     * Size of the primary external storage; 0 while it is not mounted.
     */
    public static long getSdcardTotal() {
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
            long blockSize;
            long count;
            long blocks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                count = stat.getBlockCountLong();
                blocks = available ? stat.getAvailableBlocksLong() : count;
            } else {
                blockSize = stat.getBlockSize();
                count = stat.getBlockCount();
                blocks = available ? stat.getAvailableBlocks() : count;
            }
            if (count > 0) {
                return blocks * blockSize;
            }
        } catch (IllegalArgumentException e) {
            Logger.log("MemoryUtils", "statfs " + path + ": " + e);
        }
        // StatFs reports no blocks where it cannot ask the file system; the file's own view of
        // its volume stands in.
        File file = new File(path);
        return available ? file.getUsableSpace() : file.getTotalSpace();
    }
}
