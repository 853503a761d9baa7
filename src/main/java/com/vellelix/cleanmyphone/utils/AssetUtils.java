package com.vellelix.cleanmyphone.utils;

import java.io.File;
import java.io.IOException;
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
        // A linked folder is removed as a link: what it points to is left alone.
        File[] children = file.isDirectory() && !isLink(file) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete() && file.exists()) {
            Logger.log("AssetUtils", "cannot delete " + file);
        }
    }

    private static boolean isLink(File file) {
        try {
            File parent = file.getParentFile();
            File inParent = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !inParent.getCanonicalFile().equals(inParent.getAbsoluteFile());
        } catch (IOException e) {
            return true;
        }
    }
}
