/*
 * initContent builds an AppRowAdapter whose bind shows each entry's icon, label, package name and
 * a remove button, then fills it from loadWhiteList. remove writes the change through
 * WhiteListManager and reloads the whole list from there, so the rows always mirror what is
 * stored. When the adapter is empty the ListView shows tv_empty in its place.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.db.WhiteListManager;
import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.model.WhiteProcess;
import com.vellelix.cleanmyphone.utils.TitleUtils;
import com.vellelix.cleanmyphone.utils.ToastUtils;

import java.util.ArrayList;

/**
 * Lists the packages the memory boost keeps out of cleaning; each row's button takes its package
 * off the whitelist.
 */
public class ProcessWhiteListActivity extends BaseActivity {
    private ListView whiteListView;
    private TextView emptyText;
    private AppRowAdapter<WhiteProcess> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_white_list);
        TitleUtils.setTitle(activity, R.string.title_white_list);
    }

    @Override
    public void initContent() {
        whiteListView = (ListView) findViewById(R.id.lv_white_list);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        adapter = new AppRowAdapter<WhiteProcess>(context) {
            @Override
            void bind(final WhiteProcess wp, ImageView icon, TextView name, TextView detail, TextView action) {
                try {
                    // The icon comes from the installed package; a package that is no longer
                    // installed gets the system's default app icon.
                    icon.setImageDrawable(getPackageManager().getApplicationIcon(wp.packageName));
                } catch (PackageManager.NameNotFoundException e) {
                    icon.setImageResource(android.R.drawable.sym_def_app_icon);
                }
                // Entries stored without a name show their package name instead.
                name.setText(wp.name != null ? wp.name : wp.packageName);
                detail.setText(wp.packageName);
                // The action view is shown and given the remove text here, on every bind; its
                // listener captures this row's entry, which is why wp is final.
                action.setVisibility(View.VISIBLE);
                action.setText(R.string.process_remove_white);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remove(wp);
                    }
                });
            }
        };
        whiteListView.setAdapter(adapter);
        whiteListView.setEmptyView(emptyText);
        adapter.setItems(loadWhiteList());
    }

    /**
     * The stored entries that are whitelisted now; entries stored as not whitelisted are left out.
     */
    private ArrayList<WhiteProcess> loadWhiteList() {
        ArrayList<WhiteProcess> entries = new ArrayList<WhiteProcess>();
        for (WhiteProcess wp : WhiteListManager.getInstance().getWhiteList(context)) {
            if (wp.whitelisted) {
                entries.add(wp);
            }
        }
        return entries;
    }

    private void remove(WhiteProcess wp) {
        // The label is taken for the toast with the same name fallback as the row.
        String label = wp.name != null ? wp.name : wp.packageName;
        // update takes a ProcessInfo, so one is built with only the package and name filled.
        ProcessInfo info = new ProcessInfo();
        info.packageName = wp.packageName;
        info.name = wp.name;
        WhiteListManager.getInstance().update(context, info, 0);
        // Reloaded from WhiteListManager rather than dropping the row locally, so only what is
        // stored now is shown.
        adapter.setItems(loadWhiteList());
        ToastUtils.show(context, getString(R.string.white_list_removed, label));
    }
}
