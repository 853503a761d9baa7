/*
 * Plain data holder for one running package and its processes. Its compareTo orders entries by
 * memorySize, largest first.
 */
package com.vellelix.cleanmyphone.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A running app with the memory its processes hold. The natural order puts the larger memory
 * first.
 */
public class ProcessInfo implements Comparable<ProcessInfo> {
    public String packageName;
    public String name;
    public Drawable icon;
    /**
     * Memory held by all pids of the package, in bytes.
     */
    public long memorySize;
    /**
     * memorySize as shown, e.g. "1.5MB".
     */
    public String sizeText;
    /**
     * Starts empty and grows by one pid for each process of the package the scan finds.
     */
    public ArrayList<Integer> pids = new ArrayList<Integer>();
    /**
     * Selected for cleaning.
     */
    public boolean checked;
    public boolean userApp;
    public boolean whitelisted;

    @Override
    public int compareTo(ProcessInfo another) {
        // Reversed order: 20 MB against 5 MB returns -1, so sorting puts the 20 MB entry first.
        // Equal sizes return 0.
        return memorySize > another.memorySize ? -1 : (memorySize == another.memorySize ? 0 : 1);
    }
}
