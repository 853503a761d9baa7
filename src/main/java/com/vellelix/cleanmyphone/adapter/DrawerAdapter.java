/*
 * Feeds the drawer list from a list of DrawerItem objects, one inflated row per item showing its
 * icon resource and title. The list is kept by reference, so changes to it show once the adapter
 * is told its data changed, and row views are reused as the list scrolls.
 */
package com.vellelix.cleanmyphone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.model.DrawerItem;

import java.util.ArrayList;

/**
 * Rows of the home screen's side drawer: an icon and a title.
 */
public class DrawerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<DrawerItem> items;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay tied to an item only while the list order
        // does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both views are set again below, so no icon or title
        // from an earlier item survives.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_drawer_item, parent, false);
        }
        DrawerItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_drawer_icon)).setImageResource(item.iconResId);
        ((TextView) convertView.findViewById(R.id.tv_drawer_title)).setText(item.title);
        return convertView;
    }
}
