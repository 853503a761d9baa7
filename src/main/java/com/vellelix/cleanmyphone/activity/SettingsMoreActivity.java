/*
 * Each switch reads and writes one stored setting. The power-connect and clock switches are set
 * from storage before their listeners are attached, so loading them writes nothing back. The
 * screen saver switch is set in onResume instead, and its listener compares with
 * BatterySaverUtils.isEnabled before writing, so syncing the switch never calls setEnabled again.
 */
package com.vellelix.cleanmyphone.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.utils.BatterySaverUtils;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.utils.TitleUtils;

/**
 * More settings: the charging screen saver, the notification offering it on power connect, and
 * its clock's 12/24 hour mode.
 */
public class SettingsMoreActivity extends BaseActivity {
    /**
     * The clock mode BatteryScreenView reads: "24" shows 24 hours, anything else 12 with AM/PM.
     */
    private static final String KEY_TIME_AMPM = "time_ampm";

    private Switch screenSaverSwitch;
    private Switch powerNotifySwitch;
    private Switch clock24Switch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_more);
        TitleUtils.setTitle(activity, R.string.title_settings_more);
    }

    @Override
    public void initContent() {
        screenSaverSwitch = (Switch) findViewById(R.id.sw_screen_saver);
        powerNotifySwitch = (Switch) findViewById(R.id.sw_power_notify);
        clock24Switch = (Switch) findViewById(R.id.sw_clock_24);

        // Set before the listener below is attached, so loading the stored value does not call
        // setPowerConnectNotifyEnabled.
        powerNotifySwitch.setChecked(BatterySaverUtils.isPowerConnectNotifyEnabled(context));
        powerNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BatterySaverUtils.setPowerConnectNotifyEnabled(context, isChecked);
            }
        });

        // Only the exact string "24" checks the switch; the listener below writes either "24" or
        // "12".
        clock24Switch.setChecked(PrefUtils.getString(context, KEY_TIME_AMPM).equals("24"));
        clock24Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.putString(context, KEY_TIME_AMPM, isChecked ? "24" : "12");
            }
        });
        screenSaverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in onResume fires this listener too; the comparison skips the write
                // when the switch only catches up with the stored state, so only a real toggle
                // reaches setEnabled, marked as SOURCE_MANUAL.
                if (isChecked != BatterySaverUtils.isEnabled(context)) {
                    BatterySaverUtils.setEnabled(context, isChecked, BatterySaverUtils.SOURCE_MANUAL);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen saver can be turned off from its own menu while this page is in the back.
        screenSaverSwitch.setChecked(BatterySaverUtils.isEnabled(context));
    }
}
