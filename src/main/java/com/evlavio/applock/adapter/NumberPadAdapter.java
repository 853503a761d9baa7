/*
 * Builds the keypad cells from a list of KeypadItem: a cell with an icon resource shows the icon,
 * and any other cell shows its label. Colours depend on whether the pad is on the lock screen or
 * the set-up screen. Each cell reports its position, not a digit, to the LockInputListener, which
 * maps positions to keys.
 */
package com.evlavio.applock.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlavio.applock.mode.KeypadItem;
import com.evlavio.applock.service.LockInputListener;
import com.vellelix.cleanmyphone.R;

import java.util.ArrayList;

/**
 * The PIN keypad for a GridView of three columns: one cell per KeypadItem; a tap on a cell passes
 * its position to the LockInputListener.
 */
public class NumberPadAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<KeypadItem> items;
    private final boolean isUnLock;
    private final LockInputListener listener;

    /**
     * @param isUnLock true on the lock screen (light keys over a dark background), false on the
     *                 set-up screen
     */
    public NumberPadAdapter(Context context, ArrayList<KeypadItem> items, boolean isUnLock,
                            LockInputListener listener) {
        this.context = context;
        this.items = items;
        this.isUnLock = isUnLock;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public KeypadItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.applock_item_keypad, parent, false);
        }
        TextView numberView = (TextView) convertView.findViewById(R.id.tv_keypad_number);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.iv_keypad_icon);
        KeypadItem item = getItem(position);
        // One colour serves both the labels and, on the set-up screen, the icon tint.
        int color = context.getResources().getColor(isUnLock
                ? R.color.applock_keypad_text_unlock : R.color.applock_keypad_text_setup);
        if (item.iconResId != 0) {
            numberView.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(item.iconResId);
            // Only the set-up screen tints icons; the lock screen shows them in their own colours.
            if (isUnLock) {
                iconView.clearColorFilter();
            } else {
                iconView.setColorFilter(color);
            }
        } else {
            iconView.setVisibility(View.GONE);
            numberView.setVisibility(View.VISIBLE);
            numberView.setText(item.label);
            numberView.setTextColor(color);
        }
        // The listener is set on every bind, so a recycled cell reports its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDigitPressed(position);
            }
        });
        return convertView;
    }
}
