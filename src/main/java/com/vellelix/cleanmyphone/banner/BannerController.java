/*
 * Builds a popup that holds a vertical menu inflated once, adds one text row per BannerItem, and
 * shows it as a drop-down under the anchor view. The popup is focusable and outside-touchable, so
 * back or a tap outside closes it. show and dismiss check the current state, so repeated calls do
 * nothing.
 */
package com.vellelix.cleanmyphone.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;

/**
 * A small drop-down menu anchored below a banner button. Items run their own click listener;
 * they call {@link #dismiss()} themselves.
 */
public class BannerController {
    private View anchor;
    private LinearLayout menuLayout;
    private PopupWindow popupWindow;

    public BannerController(View anchor) {
        this.anchor = anchor;
        Context context = anchor.getContext();
        // Inflated without a parent because the popup window hosts it, not a view tree.
        menuLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_banner_menu, null);
        popupWindow = new PopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets an outside tap or back close the menu.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    public void addItem(BannerItem item) {
        TextView row = (TextView) LayoutInflater.from(anchor.getContext())
                .inflate(R.layout.view_banner_menu_item, menuLayout, false);
        row.setText(item.getTitle());
        row.setOnClickListener(item.getOnClickListener());
        menuLayout.addView(row);
    }

    public void show() {
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchor);
        }
    }

    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
