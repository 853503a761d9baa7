/*
 * initContent wires the list, the clean button and the result text, then runs scan on a worker
 * thread and posts the four groups back to the main thread, where they replace the groups field
 * and are expanded. groups is the shared state: the adapter, the click listeners, refresh and
 * clean all read it, and it is only changed on the main thread. Toggling an item or a group box
 * flips the items' checked flags and calls refresh, which redraws and recomputes the text and
 * button. clean deletes the checked paths on a worker thread, then drops those items and reports
 * the size. The destroyed flag stops either posted callback once the screen is closed.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.base.PinnedHeaderExpandableAdapter;
import com.vellelix.cleanmyphone.utils.AssetUtils;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;
import com.vellelix.cleanmyphone.utils.TitleUtils;
import com.vellelix.cleanmyphone.view.PinnedHeaderExpandableListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Scans the external storage for junk (app cache folders, folders left by uninstalled apps, .apk
 * files, temp and log files), lists it by kind with sizes and deletes what is checked. Once
 * something is cleaned the caller gets "clean" = true.
 */
public class JunkCleanActivity extends BaseActivity {
    /**
     * How deep below the storage root the walk looks for .apk and temp files.
     */
    private static final int MAX_DEPTH = 6;

    private PinnedHeaderExpandableListView junkListView;
    private TextView resultText;
    private Button cleanButton;
    private JunkAdapter adapter;
    /**
     * Starts empty so the adapter shows no groups until the scan result arrives; it is replaced as
     * a whole, not filled, by the scan callback.
     */
    private ArrayList<JunkGroup> groups = new ArrayList<JunkGroup>();
    private boolean destroyed;

    /**
     * One file or folder found as junk.
     */
    static class JunkItem {
        String name;
        String path;
        long size;
        /**
         * Every item found starts checked, so one tap on clean removes everything listed.
         */
        boolean checked = true;
    }

    /**
     * One kind of junk with its items.
     */
    static class JunkGroup {
        final int titleRes;
        final ArrayList<JunkItem> items = new ArrayList<JunkItem>();

        JunkGroup(int titleRes) {
            this.titleRes = titleRes;
        }

        /**
         * With checkedOnly true only checked items count, with false all of them: items of 4 MB
         * checked and 6 MB unchecked give 4 MB and 10 MB.
         */
        long size(boolean checkedOnly) {
            long size = 0;
            for (JunkItem item : items) {
                if (item.checked || !checkedOnly) {
                    size += item.size;
                }
            }
            return size;
        }

        boolean allChecked() {
            for (JunkItem item : items) {
                if (!item.checked) {
                    return false;
                }
            }
            // An empty group reports false, so its group box shows unchecked.
            return !items.isEmpty();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junk_clean);
        TitleUtils.setTitle(activity, R.string.tab_junkclean_label);
    }

    @Override
    public void initContent() {
        junkListView = (PinnedHeaderExpandableListView) findViewById(R.id.lv_junk);
        resultText = (TextView) findViewById(R.id.tv_result);
        cleanButton = (Button) findViewById(R.id.bt_clean);
        adapter = new JunkAdapter(context, junkListView);
        junkListView.setAdapter(adapter);
        junkListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Positions index groups directly, which matches the rows because the adapter
                // serves the same list in the same order.
                JunkItem item = groups.get(groupPosition).items.get(childPosition);
                item.checked = !item.checked;
                refresh();
                // Returning true marks the click as handled.
                return true;
            }
        });
        // Stays off until the scan result arrives and refresh finds something checked.
        cleanButton.setEnabled(false);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clean();
            }
        });
        resultText.setText(R.string.junk_scanning);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // scan is static and reads no activity state, so it can run off the main thread;
                // it starts at the shared external storage root.
                final ArrayList<JunkGroup> found = scan(context, Environment.getExternalStorageDirectory());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        // Assigned only on the main thread, the same thread the adapter reads it
                        // on, and before refresh so the redraw sees the new groups.
                        groups = found;
                        refresh();
                        // Every group is expanded, empty ones included, since scan always returns
                        // all four.
                        for (int i = 0; i < groups.size(); i++) {
                            junkListView.expandGroup(i);
                        }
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
     * Sums only checked items; clean reads it before deleting, while the checked flags still
     * describe what goes.
     */
    private long checkedSize() {
        long size = 0;
        for (JunkGroup group : groups) {
            size += group.size(true);
        }
        return size;
    }

    /**
     * Shows the found size (or that there is nothing to clean) and enables the clean button while
     * something is checked.
     */
    private void refresh() {
        adapter.notifyDataSetChanged();
        long total = 0;
        for (JunkGroup group : groups) {
            // The text counts all found junk, checked or not, while the button below depends only
            // on what is checked.
            total += group.size(false);
        }
        resultText.setText(total == 0 ? getString(R.string.no_need_clean)
                : getString(R.string.junk_found_size, FileSizeUtils.formatSize(total)));
        boolean anyChecked = false;
        for (JunkGroup group : groups) {
            for (JunkItem item : group.items) {
                anyChecked |= item.checked;
            }
        }
        cleanButton.setEnabled(anyChecked);
    }

    /**
     * Deletes the checked items on a worker thread, then shows the size freed and sets the
     * result the home screen reads.
     */
    private void clean() {
        cleanButton.setEnabled(false);
        // Taken at the tap, before the worker starts; the deletion itself reports no size back, so
        // this is the number shown as freed.
        final long freed = checkedSize();
        // Only the paths go to the worker, so it never reads the groups list the main thread owns.
        final ArrayList<String> paths = new ArrayList<String>();
        for (JunkGroup group : groups) {
            for (JunkItem item : group.items) {
                if (item.checked) {
                    paths.add(item.path);
                }
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AssetUtils.deleteFiles(paths);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        for (JunkGroup group : groups) {
                            // Walks backwards so removing index i does not shift the items still
                            // to be looked at.
                            for (int i = group.items.size() - 1; i >= 0; i--) {
                                if (group.items.get(i).checked) {
                                    group.items.remove(i);
                                }
                            }
                        }
                        // refresh writes its found-size text first; the cleaned-size text is set
                        // right after, so it is the one left showing.
                        refresh();
                        resultText.setText(getString(R.string.junk_cleaned_size, FileSizeUtils.formatSize(freed)));
                        Intent data = new Intent();
                        // setResult only records the result; the caller receives it when this
                        // screen finishes.
                        data.putExtra("clean", true);
                        setResult(RESULT_OK, data);
                    }
                });
            }
        }).start();
    }

    /**
     * Finds the junk below root, in four groups: app caches, leftovers, .apk files, temp files.
     */
    static ArrayList<JunkGroup> scan(Context context, File root) {
        // The four groups are always returned in this order, even when empty.
        JunkGroup caches = new JunkGroup(R.string.junk_group_cache);
        JunkGroup leftovers = new JunkGroup(R.string.junk_group_leftover);
        JunkGroup apks = new JunkGroup(R.string.junk_group_apk);
        JunkGroup temps = new JunkGroup(R.string.junk_group_temp);
        PackageManager pm = context.getPackageManager();

        // Android/data/<package> holds each app's folder: the cache folder of an installed app,
        // the whole folder of one that is gone. Android/obb/<package> likewise for the latter.
        File android = new File(root, "Android");
        // Leftovers come from both data and obb, caches only from data, so an uninstalled app with
        // both folders gives two leftover items with the same name.
        for (String kind : new String[]{"data", "obb"}) {
            File[] packageDirs = new File(android, kind).listFiles();
            // listFiles returns null when the folder is missing or cannot be read; that kind is
            // then skipped.
            if (packageDirs == null) {
                continue;
            }
            for (File dir : packageDirs) {
                if (!dir.isDirectory()) {
                    continue;
                }
                ApplicationInfo info = null;
                try {
                    // The folder name is taken as a package name; NameNotFoundException leaves
                    // info null, which marks the folder as a leftover.
                    info = pm.getApplicationInfo(dir.getName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed: a leftover
                }
                if (info == null) {
                    addItem(leftovers, dir.getName(), dir);
                } else if (kind.equals("data")) {
                    File cache = new File(dir, "cache");
                    // An installed app's cache folder is listed only when it exists and holds more
                    // than zero bytes, so empty caches never show.
                    if (cache.isDirectory() && FileSizeUtils.sizeOf(cache) > 0) {
                        addItem(caches, info.loadLabel(pm).toString(), cache);
                    }
                }
            }
        }
        // Android is passed as the folder to skip, so the app folders handled above are not walked
        // again for .apk or temp files; root itself is depth 0.
        walk(root, android, 0, apks, temps);

        ArrayList<JunkGroup> groups = new ArrayList<JunkGroup>();
        groups.add(caches);
        groups.add(leftovers);
        groups.add(apks);
        groups.add(temps);
        return groups;
    }

    private static void walk(File dir, File skip, int depth, JunkGroup apks, JunkGroup temps) {
        File[] files = dir.listFiles();
        // With MAX_DEPTH 6, a folder six levels below root is still listed, and one seven levels
        // below returns at once; an unreadable folder also returns here.
        if (files == null || depth > MAX_DEPTH) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // File.equals compares paths, so only that one folder is skipped; a folder named
                // Android deeper down is walked.
                if (!file.equals(skip)) {
                    walk(file, skip, depth + 1, apks, temps);
                }
                continue;
            }
            // Lower-cased only for the match, so FOO.APK counts, while the item keeps the name as
            // found.
            String name = file.getName().toLowerCase();
            if (name.endsWith(".apk")) {
                addItem(apks, file.getName(), file);
            } else if (name.endsWith(".tmp") || name.endsWith(".temp") || name.endsWith(".log")) {
                addItem(temps, file.getName(), file);
            }
        }
    }

    /**
     * The size is measured once here; every later total reads this stored value, not the disk.
     */
    private static void addItem(JunkGroup group, String name, File file) {
        JunkItem item = new JunkItem();
        item.name = name;
        item.path = file.getAbsolutePath();
        item.size = FileSizeUtils.sizeOf(file);
        group.items.add(item);
    }

    /**
     * Groups with their size and a box that checks or clears the whole group; items with their
     * size and own box.
     */
    private class JunkAdapter extends PinnedHeaderExpandableAdapter {
        private LayoutInflater inflater;

        JunkAdapter(Context context, PinnedHeaderExpandableListView listView) {
            super(context, listView);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).items.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).items.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are positions, so they shift when items are deleted, which is why hasStableIds
            // is false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_junk_group, parent, false);
            }
            // The box listener is set again on every call, so it always acts on the group this row
            // shows now, even when the row view is reused.
            final JunkGroup group = groups.get(groupPosition);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(group.titleRes);
            ((TextView) convertView.findViewById(R.id.tv_size)).setText(FileSizeUtils.formatSize(group.size(false)));
            CheckBox box = (CheckBox) convertView.findViewById(R.id.cb_check);
            box.setChecked(group.allChecked());
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box has already toggled itself when onClick runs; its new state goes to
                    // every item of the group, then refresh redraws the rows and the button.
                    boolean checked = ((CheckBox) v).isChecked();
                    for (JunkItem item : group.items) {
                        item.checked = checked;
                    }
                    refresh();
                }
            });
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_junk_child, parent, false);
            }
            // The child box only mirrors item.checked; taps toggle it through the list's child
            // click listener set in initContent.
            JunkItem item = groups.get(groupPosition).items.get(childPosition);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.name);
            ((TextView) convertView.findViewById(R.id.tv_size)).setText(FileSizeUtils.formatSize(item.size));
            ((CheckBox) convertView.findViewById(R.id.cb_check)).setChecked(item.checked);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // ExpandableListView delivers child clicks to OnChildClickListener only for selectable
            // children, so this must stay true for the checkboxes to toggle.
            return true;
        }
    }
}
