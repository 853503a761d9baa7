/*
 * Plain data holder for one side-drawer row: an icon resource and a title.
 */
package com.vellelix.cleanmyphone.model;

/**
 * One entry of the home screen's side drawer.
 */
public class DrawerItem {
    /**
     * Drawable shown left of the title; 0 shows no icon.
     */
    public int iconResId;
    public String title;
}
