/*
 * Builds the battery info page view and fills it once from the sticky battery broadcast; nothing
 * updates it afterwards. When there is no broadcast, the layout's own texts stay.
 */
package com.vellelix.cleanmyphone.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;

/**
 * Page 0 of the charging screen saver: battery level, temperature, voltage and health, read from
 * the last battery broadcast when the page is built. Swiping to it unlocks.
 */
public class BatteryInfoPage {

    private Context context;

    public BatteryInfoPage(Context context) {
        this.context = context;
    }

    public View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_battery_info_page, null, false);
        // A null receiver only reads the sticky ACTION_BATTERY_CHANGED
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // A zero scale would divide by zero, so the raw level is shown then. Example: level 45
            // on scale 50 gives 90%, and the integer division drops any fraction.
            if (scale > 0) {
                level = level * 100 / scale;
            }
            // Temperature comes in tenths of a degree Celsius, voltage in millivolts
            int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            int voltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
            String[] healthNames = context.getResources().getStringArray(R.array.battery_health);
            // Health codes index the battery_health string array directly; a code outside the
            // array shows the unknown entry instead.
            if (health < 0 || health >= healthNames.length) {
                health = BatteryManager.BATTERY_HEALTH_UNKNOWN;
            }

            ((TextView) view.findViewById(R.id.tv_info_level)).setText(level + "%");
            ((TextView) view.findViewById(R.id.tv_info_temperature)).setText(
                    context.getString(R.string.battery_info_temperature_value, temperature / 10f));
            ((TextView) view.findViewById(R.id.tv_info_voltage)).setText(
                    context.getString(R.string.battery_info_voltage_value, voltage / 1000f));
            ((TextView) view.findViewById(R.id.tv_info_health)).setText(healthNames[health]);
        }
        return view;
    }
}
