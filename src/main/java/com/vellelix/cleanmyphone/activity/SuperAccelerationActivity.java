/*
 * loadApps runs on AppStopActivity's worker thread and picks the handed-over list or a fresh scan.
 * onAppsLoaded keeps the base class's text and may start stopAll itself. onAppsStopped clears the
 * handed-over list and writes the freed size.
 */
package com.vellelix.cleanmyphone.activity;

import android.os.Bundle;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.application.MyApplication;
import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.utils.AppSettings;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;
import com.vellelix.cleanmyphone.utils.TitleUtils;

import java.util.ArrayList;

/**
 * Stops the apps handed over in MyApplication's running-process list (the memory boost's kill
 * list), or, when there is none, the running user apps it scans itself, and shows what was freed.
 * With AppSettings' autoBoost on, the clean starts as soon as the list shows.
 */
public class SuperAccelerationActivity extends AppStopActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_acceleration);
        TitleUtils.setTitle(activity, R.string.tab_super_boost_label);
    }

    @Override
    protected ArrayList<ProcessInfo> loadApps() {
        ArrayList<ProcessInfo> handed = MyApplication.getInstance().getRunningProcesses();
        // A null or empty handed-over list falls back to scanUserApps; a non-empty one is copied,
        // so the screen works on its own list.
        return handed != null && !handed.isEmpty()
                ? new ArrayList<ProcessInfo>(handed) : scanUserApps(context);
    }

    @Override
    protected void onAppsLoaded(ArrayList<ProcessInfo> apps) {
        super.onAppsLoaded(apps);
        // Runs after super, so the found-count text shows first; stopAll then turns off the button
        // the loader had just turned on.
        if (!apps.isEmpty() && AppSettings.getInstance().autoBoost) {
            stopAll();
        }
    }

    @Override
    protected void onAppsStopped(int count, long freed) {
        // The handed-over list is used up: a later visit scans again.
        MyApplication.getInstance().setRunningProcesses(null);
        // A freed size of zero, as when the stopped apps had no recorded memory, shows the
        // nothing-to-clean text instead.
        resultText.setText(freed > 0
                ? getString(R.string.clean_size, FileSizeUtils.formatSize(freed))
                : getString(R.string.no_need_clean));
    }
}
