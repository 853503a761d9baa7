/*
 * Generic list adapter that inflates or reuses one row layout, finds its four views and passes
 * them with the item to the subclass's bind. Items arrive whole through setItems, which redraws
 * the list.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import com.vellelix.cleanmyphone.R;

/**
 * Rows of item_app_row (icon, name, detail line, action button hidden unless bind shows it) for
 * the app lists of the whitelist, super boost, CPU cooler and app manager screens.
 */
abstract class AppRowAdapter<T> extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Starts empty so getCount is 0 before the first setItems.
     */
    private ArrayList<T> items = new ArrayList<T>();

    AppRowAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    void setItems(ArrayList<T> items) {
        // The given list is kept, not copied, so caller and adapter share it; getItems returns
        // that same list.
        this.items = items;
        notifyDataSetChanged();
    }

    ArrayList<T> getItems() {
        return items;
    }

    /**
     * Fills one row; action starts hidden.
     */
    abstract void bind(T item, ImageView icon, TextView name, TextView detail, TextView action);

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_app_row, parent, false);
        }
        TextView action = (TextView) convertView.findViewById(R.id.bt_action);
        // Rows are recycled across items, so the action is hidden before every bind; a row that
        // showed a button for one item won't show it for the next unless bind does.
        action.setVisibility(View.GONE);
        bind(items.get(position), (ImageView) convertView.findViewById(R.id.iv_icon),
                (TextView) convertView.findViewById(R.id.tv_name),
                (TextView) convertView.findViewById(R.id.tv_size), action);
        return convertView;
    }
}
