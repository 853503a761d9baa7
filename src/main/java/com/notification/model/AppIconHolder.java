/*
 * A single mutable Drawable field, set and read directly by its users.
 */
package com.notification.model;

import android.graphics.drawable.Drawable;

/**
 * One app's icon among those drawn together into the held-notifications folder icon.
 */
public class AppIconHolder {
    public Drawable icon;
}
