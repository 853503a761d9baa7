/*
 * Deletes files and whole folder trees: deleteFiles hands each path to delete, which empties a
 * folder depth-first before it removes the folder itself.
 */
package com.vellelix.cleanmyphone.utils;

import java.io.File;
import java.util.List;

/**
 * File helpers.
 */
public class AssetUtils {

    /**
     * Deletes the files and folders (with all they hold) at the given paths.
     */
    public static void deleteFiles(List<String> paths) {
        for (String path : paths) {
            delete(new File(path));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A failed delete of something that is already gone is not logged; only entries that still
        // exist afterwards are logged.
        if (!file.delete() && file.exists()) {
            Logger.log("AssetUtils", "cannot delete " + file);
        }
    }
}
