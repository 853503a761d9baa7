/*
 * Exercises the junk cleaner, CPU cooler and app manager on data built here. file writes
 * zero-filled files of exact sizes, installApp registers launchable packages with the shadow
 * package manager, and process supplies running processes to the shadow ActivityManager. Each
 * screen scans in the background after setup, so waitFor idles the main looper until the result
 * text or list shows the scan has ended. The test then clicks and waits again for the clean or
 * stop to finish, reading rows through text on adapter-built views.
 */
package com.vellelix.cleanmyphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.vellelix.cleanmyphone.HomeScreenTest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Junk clean, CPU cooler and app manager, on files and apps the test creates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.ProcessMemoryShadow.class)
public class JunkCpuAppsTest {

    @Test
    public void junkCleanFindsEachKindDeletesCheckedGroupsAndReturnsClean() throws Exception {
        // This package is installed, so its cache counts as app cache. com.example.gone is never
        // installed, so its data and obb folders count as leftovers.
        installApp("com.example.cached", "Cached", null, 0);
        File root = Environment.getExternalStorageDirectory();
        // The sizes make each group format to a round figure: 1536 bytes is 1.5KB, and the two
        // 1024-byte leftovers make 2.0KB.
        File cache = file(root, "Android/data/com.example.cached/cache/c.bin", 1536);
        File keep = file(root, "Android/data/com.example.cached/files/keep.dat", 700);
        File left1 = file(root, "Android/data/com.example.gone/files/a.dat", 1024);
        File left2 = file(root, "Android/obb/com.example.gone/main.obb", 1024);
        File apk = file(root, "Download/old.apk", 3072);
        File tmp = file(root, "x.tmp", 512);
        File log = file(root, "logs/run.log", 512);
        File song = file(root, "Music/song.mp3", 4000);

        final Activity junk = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        final TextView result = (TextView) junk.findViewById(R.id.tv_result);
        // The result text ends with "found" once the scan is done.
        waitFor(() -> result.getText().toString().endsWith("found"));
        ExpandableListView list = (ExpandableListView) junk.findViewById(R.id.lv_junk);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        String[] sizes = new String[adapter.getGroupCount()];
        for (int i = 0; i < sizes.length; i++) {
            // getGroupView with no convertView builds each group header fresh, so sizes are read
            // without laying the list out.
            sizes[i] = text(adapter.getGroupView(i, true, null, list), R.id.tv_size);
        }
        // cache, leftovers (data + obb), .apk, temp/log; the kept data file and the song are no junk
        assertEquals(Arrays.asList("1.5KB", "2.0KB", "3.0KB", "1.0KB"), Arrays.asList(sizes));
        // Group 0, the cache group, names its app by the label passed to installApp.
        assertEquals("Cached", text(adapter.getChildView(0, 0, false, null, list), R.id.tv_name));
        // Total found: 1.5 + 2.0 + 3.0 + 1.0 = 7.5KB.
        assertEquals(junk.getString(R.string.junk_found_size, "7.5KB"), result.getText().toString());

        // Clear the .apk group's box, then clean.
        adapter.getGroupView(2, true, null, list).findViewById(R.id.cb_check).performClick();
        // The clean covers only the groups still checked.
        junk.findViewById(R.id.bt_clean).performClick();
        waitFor(() -> result.getText().toString().endsWith("cleaned"));
        // With the 3.0KB .apk group unchecked, 7.5 - 3.0 = 4.5KB is cleaned.
        assertEquals(junk.getString(R.string.junk_cleaned_size, "4.5KB"), result.getText().toString());
        for (File gone : new File[]{cache, left1, left2, tmp, log}) {
            assertFalse(gone.getPath(), gone.exists());
        }
        // The unchecked .apk, the installed app's own files and the song all survive.
        assertTrue(apk.exists() && keep.exists() && song.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(junk).getResultCode());
        assertTrue(shadowOf(junk).getResultIntent().getBooleanExtra("clean", false));
    }

    @Test
    public void junkCleanOnEmptyStorageHasNothingToClean() throws Exception {
        Activity junk = Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
        final TextView result = (TextView) junk.findViewById(R.id.tv_result);
        final String none = junk.getString(R.string.no_need_clean);
        waitFor(() -> result.getText().toString().equals(none));
        assertFalse(junk.findViewById(R.id.bt_clean).isEnabled());
    }

    @Test
    public void coolerShowsTemperatureAndStopsListedApps() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        installApp("com.example.game", "Game", null, 0);
        installApp("com.example.chat", "Chat", null, 0);
        ActivityManager.RunningAppProcessInfo game = process("com.example.game", 5001);
        ActivityManager.RunningAppProcessInfo chat = process("com.example.chat", 5002);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(game, chat));
        // Without thermal zones the battery's temperature (tenths of a degree) is shown.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 385));

        // The battery intent was sent sticky, so the screen still reads 385 when it registers
        // afterwards. The result turns into the heating message with count 2 once both running
        // apps are listed.
        final Activity cooler = Robolectric.buildActivity(TemptureActivity.class).setup().get();
        final TextView result = (TextView) cooler.findViewById(R.id.tv_result);
        final String heating = cooler.getString(R.string.cpu_apps_heating, 2);
        waitFor(() -> result.getText().toString().equals(heating));
        String temperature = ((TextView) cooler.findViewById(R.id.tv_temperature)).getText().toString();
        // Only the format is checked, one decimal and °C; 385 tenths would read 38.5°C.
        assertTrue(temperature, temperature.matches("\\d+\\.\\d°C"));
        assertEquals(2, ((ListView) cooler.findViewById(R.id.lv_apps)).getAdapter().getCount());

        // Stop kills each listed pid. Then the text becomes the cooled message with count 2 and
        // the list empties.
        cooler.findViewById(R.id.bt_stop).performClick();
        final String cooled = cooler.getString(R.string.cpu_cooled, 2);
        waitFor(() -> result.getText().toString().equals(cooled));
        assertTrue(ShadowProcess.wasKilled(5001) && ShadowProcess.wasKilled(5002));
        assertEquals(0, ((ListView) cooler.findViewById(R.id.lv_apps)).getAdapter().getCount());
    }

    @Test
    public void appManagerListsUserAppsAndUninstallsTappedOne() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Each apk file's length is the app's size: 1024 bytes shows as 1.0KB and 2048 as 2.0KB.
        installApp("com.example.small", "Small", file(dir, "small.apk", 1024), 0);
        installApp("com.example.big", "Big", file(dir, "big.apk", 2048), 0);
        // FLAG_SYSTEM keeps this app out of the list even though it is the largest.
        installApp("com.example.system", "System", file(dir, "sys.apk", 4096), ApplicationInfo.FLAG_SYSTEM);

        Activity manager = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        final ListView list = (ListView) manager.findViewById(R.id.lv_apps);
        // Waits for the background load to fill the list.
        waitFor(() -> list.getAdapter().getCount() > 0);
        // User apps only, larger first, with their size.
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds fresh row views to read and click.
        View big = list.getAdapter().getView(0, null, list);
        View small = list.getAdapter().getView(1, null, list);
        assertEquals("Big", text(big, R.id.tv_name));
        assertEquals("2.0KB", text(big, R.id.tv_size));
        assertEquals("Small", text(small, R.id.tv_name));

        // Uninstall goes through the platform's ACTION_DELETE with a package: URI naming the app.
        small.findViewById(R.id.bt_action).performClick();
        Intent delete = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.small", delete.getDataString());
    }

    /** Installs a launchable user (or system) app whose package file is apk. */
    private static void installApp(String pkg, String label, File apk, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // A set nonLocalizedLabel is what loadLabel returns, so the screens show this text as the
        // app's name.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // With no file, sourceDir stays unset; the junk and cooler tests pass null.
        if (apk != null) {
            info.applicationInfo.sourceDir = apk.getAbsolutePath();
        }
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The MAIN/LAUNCHER filter makes the package appear among launchable apps.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    private static ActivityManager.RunningAppProcessInfo process(String pkg, int pid) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, pid, null);
        // pkgList is set after construction because the constructor was given null.
        process.pkgList = new String[]{pkg};
        return process;
    }

    private static File file(File root, String path, int size) throws IOException {
        File file = new File(root, path);
        // Creates missing folders first, since paths such as Android/data/... do not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Writes size zero bytes, so the file's length is exactly size.
        out.write(new byte[size]);
        out.close();
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the worker threads' result shows (at most about 10 s). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds, 20 ms apart. idle() runs only tasks that are due now and never moves
        // the looper's clock.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }
}
