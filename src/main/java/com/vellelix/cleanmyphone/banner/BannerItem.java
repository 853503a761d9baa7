/*
 * Holds a menu entry's title and click listener. BannerController copies both onto the row it
 * makes when the item is added, so later changes here do not reach that row.
 */
package com.vellelix.cleanmyphone.banner;

import android.view.View;

/**
 * One entry of the menu that {@link BannerController} shows.
 */
public class BannerItem {
    private String title;
    private View.OnClickListener onClickListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
