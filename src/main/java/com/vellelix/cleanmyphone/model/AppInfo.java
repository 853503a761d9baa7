/*
 * Plain data holder for an installed app; every field is public and set by whoever builds the
 * list.
 */
package com.vellelix.cleanmyphone.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app, as the application object keeps it in its app lists.
 */
public class AppInfo {
    public String packageName;
    public String name;
    public Drawable icon;
    /**
     * Size in bytes.
     */
    public long size;
}
