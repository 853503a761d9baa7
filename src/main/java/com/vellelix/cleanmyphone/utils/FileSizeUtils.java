package com.vellelix.cleanmyphone.utils;

import java.io.File;
import java.util.Locale;

/**
 * Sizes as text, in steps of 1024.
 */
public class FileSizeUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Bytes of a file, or of all the files in a folder and its subfolders.
     */
    public static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * E.g. 1572864 gives "1.5MB".
     */
    public static String formatSize(long size) {
        String[] parts = split(size);
        return parts[0] + parts[1];
    }

    /**
     * Number and unit joined by "##", e.g. 1572864 gives "1.5##MB".
     */
    public static String formatSizeParts(long size) {
        String[] parts = split(size);
        return parts[0] + "##" + parts[1];
    }

    private static String[] split(long size) {
        if (size < 1024) {
            return new String[]{String.valueOf(Math.max(0, size)), UNITS[0]};
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new String[]{String.format(Locale.US, "%.1f", value), UNITS[unit]};
    }
}
