/*
 * Shows the CPU temperature next to the list of running user apps and words the result for this
 * screen. The base activity drives the work: loadApps runs on a worker thread, stores the
 * temperature in a volatile field and returns the app scan, then onAppsLoaded shows both.
 * onAppsStopped reports how many apps were stopped. readTemperature tries a thermal zone whose
 * type mentions the CPU, then the first zone with a positive reading, then the battery
 * temperature, and returns 0 when none is known.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.utils.TitleUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * CPU cooler: shows the temperature, lists the running apps that heat the CPU and stops them on
 * "cool down".
 */
public class TemptureActivity extends AppStopActivity {
    /**
     * Each thermal_zoneN directory under here holds a "temp" file and a "type" file, read one line
     * each.
     */
    private static final String THERMAL_DIR = "/sys/class/thermal";

    private TextView temperatureText;
    /**
     * Read with the app list, on the worker thread.
     */
    private volatile float temperature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tempture);
        TitleUtils.setTitle(activity, R.string.tab_cpu_cooler_label);
    }

    @Override
    public void initContent() {
        temperatureText = (TextView) findViewById(R.id.tv_temperature);
        super.initContent();
    }

    @Override
    protected ArrayList<ProcessInfo> loadApps() {
        // Stored in the field because only the app list is returned; onAppsLoaded picks the value
        // up from there.
        temperature = readTemperature(context);
        return scanUserApps(context);
    }

    @Override
    protected void onAppsLoaded(ArrayList<ProcessInfo> apps) {
        showTemperature(temperature);
        // For example, three apps fill cpu_apps_heating with 3, and an empty list shows the
        // no-need text instead.
        resultText.setText(apps.isEmpty() ? getString(R.string.cpu_cool_no_need)
                : getString(R.string.cpu_apps_heating, apps.size()));
    }

    @Override
    protected void onAppsStopped(int count, long freed) {
        resultText.setText(getString(R.string.cpu_cooled, count));
    }

    private void showTemperature(float temperature) {
        // 0 is readTemperature's "unknown" result, so it and anything lower show the unknown text
        // rather than "0 degrees".
        if (temperature > 0) {
            temperatureText.setText(getString(R.string.cpu_temperature, temperature));
        } else {
            temperatureText.setText(R.string.cpu_temperature_unknown);
        }
    }

    /**
     * The CPU temperature in degrees Celsius from the thermal zones (a zone whose type names the
     * CPU first, else the first readable one), else the battery's; 0 when neither is known.
     */
    static float readTemperature(Context context) {
        float first = 0;
        // listFiles returns null when the directory is missing or unreadable, which goes straight
        // to the battery fallback. Zones are visited in the order it lists them, and that order
        // decides which zone counts as first.
        File[] zones = new File(THERMAL_DIR).listFiles();
        if (zones != null) {
            for (File zone : zones) {
                if (!zone.getName().startsWith("thermal_zone")) {
                    continue;
                }
                float value = toCelsius(readLine(new File(zone, "temp")));
                // A missing, unparsable or non-positive reading is skipped, so such a zone is
                // never chosen.
                if (value <= 0) {
                    continue;
                }
                String type = readLine(new File(zone, "type"));
                // Example: thermal_zone0 typed "battery" reads 38000 and is kept as first (38);
                // thermal_zone1 typed "cpu-0" reads 52000 and is returned at once as 52.
                if (type != null && type.toLowerCase().contains("cpu")) {
                    return value;
                }
                // Only the first usable zone is kept; later non-CPU zones do not replace it.
                if (first == 0) {
                    first = value;
                }
            }
        }
        if (first > 0) {
            return first;
        }
        // A null receiver registers nothing and just returns the last sticky battery broadcast, or
        // null if there is none.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // An EXTRA_TEMPERATURE of 315 gives 31.5; a missing extra gives 0, which reads as unknown.
        if (battery != null) {
            // Tenths of a degree.
            return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
        }
        return 0;
    }

    /**
     * Zones report degrees or millidegrees: 45 and 45000 both mean 45 degrees.
     */
    private static float toCelsius(String raw) {
        if (raw == null) {
            return 0;
        }
        try {
            float value = Float.parseFloat(raw.trim());
            // The 1000 cut decides the unit: 45000 becomes 45, while 45, and 1000 itself, are
            // taken as degrees already.
            return value > 1000 ? value / 1000f : value;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the file's first line, or null if it cannot be opened or read; a reader that was
     * opened is always closed.
     */
    private static String readLine(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return reader.readLine();
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
