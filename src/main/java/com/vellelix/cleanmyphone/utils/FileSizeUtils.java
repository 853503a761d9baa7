/*
 * Measures files and folder trees and turns byte counts into short text. sizeOf adds up the
 * lengths of every file that listFiles finds. Both formatters share split, which divides by 1024
 * until the value fits a unit.
 */
package com.vellelix.cleanmyphone.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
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
        long size = 0;
        for (File each : listFiles(file)) {
            size += each.length();
        }
        return size;
    }

    /**
     * The file itself, or all the files in a folder and its subfolders.
     */
    public static List<File> listFiles(File file) {
        List<File> files = new ArrayList<File>();
        // listFiles gives null for plain files and for folders that cannot be read, so an
        // unreadable folder adds nothing.
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) {
                files.add(file);
            }
            return files;
        }
        for (File child : children) {
            files.addAll(listFiles(child));
        }
        return files;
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
        // Below 1024 the count prints as a whole number, and a negative count shows as 0B.
        if (size < 1024) {
            return new String[]{String.valueOf(Math.max(0, size)), UNITS[0]};
        }
        double value = size;
        int unit = 0;
        // Division stops at TB, so 2048 TB prints as 2048.0TB. The US locale keeps a dot as the
        // decimal mark.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new String[]{String.format(Locale.US, "%.1f", value), UNITS[unit]};
    }
}
