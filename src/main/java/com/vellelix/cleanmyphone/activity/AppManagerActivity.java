/*
 * Builds the list of installed user apps on a background thread each time the screen resumes, then
 * hands it to an AppRowAdapter on the main thread together with a found-count summary. Each row
 * shows the icon, name, formatted size and an uninstall button that starts the system uninstall
 * flow. The next resume reloads the list, so a removed app disappears.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.model.AppInfo;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;
import com.vellelix.cleanmyphone.utils.TitleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the installed user apps with their size; a row's button asks the system to uninstall it.
 * The list is read again on every resume, so an uninstalled app drops out.
 */
public class AppManagerActivity extends BaseActivity {
    private ListView appListView;
    private TextView summaryText;
    private AppRowAdapter<AppInfo> adapter;
    /**
     * Set in onDestroy and checked before a background result is applied, so a load that finishes
     * after the screen is gone does not touch its views.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        TitleUtils.setTitle(activity, R.string.tab_app_manager_label);
    }

    @Override
    public void initContent() {
        appListView = (ListView) findViewById(R.id.lv_apps);
        summaryText = (TextView) findViewById(R.id.tv_result);
        adapter = new AppRowAdapter<AppInfo>(context) {
            @Override
            void bind(final AppInfo app, ImageView icon, TextView name, TextView detail, TextView action) {
                icon.setImageDrawable(app.icon);
                name.setText(app.name);
                detail.setText(FileSizeUtils.formatSize(app.size));
                // AppRowAdapter hides the action before every bind, so it must be shown here each
                // time.
                action.setVisibility(View.VISIBLE);
                action.setText(R.string.uninstall);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        uninstall(app);
                    }
                });
            }
        };
        appListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        summaryText.setText(R.string.scan_installed_apps);
        // A new loading thread starts on every resume. Package queries and label and icon loading
        // run off the main thread, and only the finished list is posted back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AppInfo> apps = loadUserApps(context);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        adapter.setItems(apps);
                        summaryText.setText(getString(R.string.apps_found_count, apps.size()));
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Installed apps that are not system apps (updated system apps count as user apps), other
     * than this one, larger first. The size is that of the installed package file.
     */
    static ArrayList<AppInfo> loadUserApps(Context context) {
        PackageManager pm = context.getPackageManager();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        List<ApplicationInfo> installed = pm.getInstalledApplications(0);
        for (ApplicationInfo info : installed) {
            // System apps are skipped unless they carry an update, and this app itself is left
            // out.
            if (((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
                    || info.packageName.equals(context.getPackageName())) {
                continue;
            }
            AppInfo app = new AppInfo();
            app.packageName = info.packageName;
            app.name = info.loadLabel(pm).toString();
            app.icon = info.loadIcon(pm);
            // Size is the length of the package file at sourceDir; without a sourceDir, size is
            // not assigned.
            if (info.sourceDir != null) {
                app.size = new File(info.sourceDir).length();
            }
            apps.add(app);
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // Sorts descending by size, comparing rather than subtracting so long sizes cannot
                // overflow an int: 30 MB sorts before 10 MB, and equal sizes return 0.
                return a.size > b.size ? -1 : (a.size == b.size ? 0 : 1);
            }
        });
        return apps;
    }

    private void uninstall(AppInfo app) {
        // ACTION_DELETE on a package: URI opens the system uninstall confirmation; nothing waits
        // for its outcome.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.packageName));
        startActivity(intent);
    }
}
