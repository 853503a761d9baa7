/*
 * Drives the boost screens end to end under Robolectric. runApps installs launchable packages and
 * gives them to the shadow ActivityManager as running processes. Each test then builds
 * ProcessManagerActivity or SuperAccelerationActivity, waits in waitFor for the background scan to
 * end, clicks views, and checks which pids ShadowProcess recorded as killed. The list helpers idle
 * the main looper before every read, so adapter updates posted by the scan or by clicks are
 * visible. Whitelist choices outlive one screen instance through WhiteListManager, and the super
 * clean entry hands its apps to the super boost through MyApplication's running-process list.
 */
package com.vellelix.cleanmyphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelix.cleanmyphone.HomeScreenTest;
import com.vellelix.cleanmyphone.MainCleanActivity;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.application.MyApplication;
import com.vellelix.cleanmyphone.db.WhiteListManager;
import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.model.WhiteProcess;
import com.vellelix.cleanmyphone.service.ResidentNtfService;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * The memory boost with its whitelist, the notification's boost and the super boost,
 * on running apps set up here (pid n holds n kB: HomeScreenTest's shadow).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.ProcessMemoryShadow.class)
public class BoostScreensTest {

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Empties the kill record, so wasKilled reports only the pids killed during the current
        // test.
        ShadowProcess.clearKilledProcesses();
    }

    /** Installs and runs launchable apps; the i-th gets pid 1000 * (i + 2), system apps when flagged. */
    static void runApps(Context app, int systemFlags, String... pkgs) {
        ArrayList<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        for (int i = 0; i < pkgs.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkgs[i];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkgs[i];
            // Bit i of systemFlags marks the i-th package as a system app; for example, 0b100 with
            // three packages flags only the third.
            info.applicationInfo.flags = (systemFlags >> i & 1) != 0 ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName main = new ComponentName(pkgs[i], pkgs[i] + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The MAIN/LAUNCHER filter on a Main activity is what lets queries for launchable apps
            // find the package.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
            // Pids run 2000, 3000 and 4000 for the first three packages. Under the memory shadow
            // these pids also set each app's size, so later packages count as larger.
            running.add(new ActivityManager.RunningAppProcessInfo(pkgs[i], 1000 * (i + 2), new String[]{pkgs[i]}));
        }
        // setProcesses replaces the shadow's whole running list, so one call must describe every
        // running app.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
    }

    /**
     * Polls up to 300 times. Each round sleeps 20 ms of real time so worker threads can progress,
     * then moves the main looper's clock 200 ms so posted and delayed tasks run. That allows about
     * 6 s of wall time and 60 s of looper time before the final assertion fails the test.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(condition.call());
    }

    private static ActivityController<ProcessManagerActivity> boostScreen() {
        return Robolectric.buildActivity(ProcessManagerActivity.class);
    }

    private static ProcessManagerActivity scanned(ActivityController<ProcessManagerActivity> c, int count) throws Exception {
        // setup() runs create, start and resume, which begins the scan. The select-all box is
        // enabled once the scan ends, so waiting on it marks a finished scan before the row count
        // is checked.
        final ProcessManagerActivity boost = c.setup().get();
        waitFor(() -> boost.findViewById(R.id.cb_all_enable).isEnabled());
        assertEquals(count, list(boost).getAdapter().getCount());
        return boost;
    }

    private static ListView list(ProcessManagerActivity boost) {
        ListView list = (ListView) boost.findViewById(R.id.lv_process_manager);
        // Running pending main-thread tasks first makes adapter changes visible before the caller
        // reads any rows.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static ProcessInfo item(ProcessManagerActivity boost, int row) {
        return (ProcessInfo) list(boost).getAdapter().getItem(row);
    }

    private static void clickRow(ProcessManagerActivity boost, int row, int viewId) {
        // getChildAt counts laid-out child views, so the row must be on screen. A viewId of 0
        // clicks the whole row instead of a view inside it.
        View view = list(boost).getChildAt(row);
        (viewId == 0 ? view : view.findViewById(viewId)).performClick();
    }

    @Test
    public void boostListsAppsSelectsAndCleansTheCheckedOnes() throws Exception {
        runApps(app, 0, "com.example.alpha", "com.example.beta", "com.example.gamma");
        // Trace: gamma has pid 4000, beta 3000 and alpha 2000, so the rows read gamma, beta,
        // alpha.
        ProcessManagerActivity boost = scanned(boostScreen(), 3);
        // Larger first, with its size shown.
        assertEquals("com.example.gamma", item(boost, 0).packageName);
        assertEquals(FileSizeUtils.formatSize(4000 * 1000L),
                ((TextView) list(boost).getChildAt(0).findViewById(R.id.tv_size)).getText().toString());
        assertEquals(View.VISIBLE, boost.findViewById(R.id.fl_clear_process_bt).getVisibility());

        // A click on select-all leaves every row unchecked, which the loop below asserts.
        boost.findViewById(R.id.cb_all_enable).performClick();
        for (int i = 0; i < 3; i++) {
            assertFalse(item(boost, i).checked);
        }
        // Row 1 is beta at pid 3000, so after the clean only pid 3000 may be killed.
        clickRow(boost, 1, R.id.cb_enable);
        assertTrue(item(boost, 1).checked);

        boost.findViewById(R.id.fl_clear_process_bt).performClick();
        // The screen sets result code 2000 when the clean ends; waiting for it lets the clean
        // finish before the kill record is read.
        waitFor(() -> shadowOf(boost).getResultCode() == 2000);
        assertTrue(shadowOf(boost).getResultIntent().getBooleanExtra("boost", false));
        assertTrue(ShadowProcess.wasKilled(3000));
        assertFalse(ShadowProcess.wasKilled(2000) || ShadowProcess.wasKilled(4000));
    }

    @Test
    public void whitelistedByCheckboxStaysUncheckedAfterRestart() throws Exception {
        runApps(app, 0, "com.example.one", "com.example.two");
        ActivityController<ProcessManagerActivity> first = boostScreen();
        // Unchecking row 0 (two, pid 3000, the larger) whitelists it. Destroying this first screen
        // lets a second instance show whether the choice outlived it.
        clickRow(scanned(first, 2), 0, R.id.cb_enable);
        first.pause().stop().destroy();
        // The timer that cycles the super clean icons stops with the screen: it takes no more tasks.
        Field iconTimer = ProcessManagerActivity.class.getDeclaredField("refreshTimer");
        iconTimer.setAccessible(true);
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // the throw below proves that destroy cancelled it.
        Timer timer = (Timer) iconTimer.get(first.get());
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));

        // Although two is larger, it now sits in row 1, below one, unchecked and marked
        // whitelisted. Whitelisted apps therefore sort after the rest.
        ProcessInfo kept = item(scanned(boostScreen(), 2), 1);
        assertEquals("com.example.two", kept.packageName);
        assertFalse(kept.checked);
        assertTrue(kept.whitelisted);
    }

    @Test
    public void rowDialogWhitelistsAndWhitelistScreenRemoves() throws Exception {
        runApps(app, 0, "com.example.red", "com.example.blue");
        ProcessManagerActivity boost = scanned(boostScreen(), 2);
        // A click on the whole row 0 (blue, pid 3000) opens the row dialog instead of toggling its
        // box.
        clickRow(boost, 0, 0);
        ViewGroup actions = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialog_actions);
        // The dialog's first action whitelists blue, which then moves to row 1 unchecked.
        actions.getChildAt(0).performClick();
        assertEquals("com.example.blue", item(boost, 1).packageName);
        assertFalse(item(boost, 1).checked);

        boost.findViewById(R.id.banner_more).performClick();
        // The banner starts the whitelist screen. Passing its intent to buildActivity runs that
        // screen inside this test.
        Intent open = shadowOf(boost).getNextStartedActivity();
        assertEquals(ProcessWhiteListActivity.class.getName(), open.getComponent().getClassName());
        ProcessWhiteListActivity screen = Robolectric.buildActivity(ProcessWhiteListActivity.class, open).setup().get();
        ListView whiteList = (ListView) screen.findViewById(R.id.lv_white_list);
        int row = rowOf(whiteList, "com.example.blue");
        assertTrue(row >= 0);
        // getView with a null convertView builds a fresh row for the entry, so its button can be
        // clicked without the list being laid out.
        whiteList.getAdapter().getView(row, null, whiteList).findViewById(R.id.bt_action).performClick();
        assertEquals(-1, rowOf(whiteList, "com.example.blue"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("com.example.blue"));
        // A fresh scan after the removal shows both apps checked again, so the removal reached
        // what the boost screen reads.
        boost = scanned(boostScreen(), 2);
        assertTrue(item(boost, 0).checked && item(boost, 1).checked);
    }

    private static int rowOf(ListView list, String pkg) {
        // Linear search by package name. It returns -1 when the name is absent, which the removal
        // check relies on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (pkg.equals(((WhiteProcess) list.getAdapter().getItem(i)).packageName)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void notificationBoostCleansAtOnceThenOpensHome() throws Exception {
        runApps(app, 0, "com.example.quick");
        // create plus startCommand posts the resident notification. The saved intent of its
        // content PendingIntent is what a tap would open.
        Robolectric.buildService(ResidentNtfService.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification resident = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(resident.contentIntent).getSavedIntent();

        // Opened this way, the screen cleans without any click: the only app, pid 2000, is killed.
        ProcessManagerActivity boost = Robolectric.buildActivity(ProcessManagerActivity.class, open).setup().get();
        waitFor(() -> shadowOf(boost).getResultCode() == 2000);
        assertTrue(ShadowProcess.wasKilled(2000));
        // finish() then starts MainCleanActivity, so a notification boost ends on the home screen.
        boost.finish();
        assertEquals(MainCleanActivity.class.getName(),
                shadowOf(boost).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void superCleanEntryHandsItsAppsToSuperBoostWhichStopsThem() throws Exception {
        runApps(app, 0, "com.example.big", "com.example.small");
        ProcessManagerActivity boost = scanned(boostScreen(), 2);
        // Super clean leaves the two scanned apps in MyApplication's running-process list and
        // starts the super boost screen.
        boost.findViewById(R.id.ll_super_clean).performClick();
        Intent open = shadowOf(boost).getNextStartedActivity();
        assertEquals(2, MyApplication.getInstance().getRunningProcesses().size());

        SuperAccelerationActivity superBoost = Robolectric.buildActivity(SuperAccelerationActivity.class, open).setup().get();
        // bt_stop being enabled marks the end of the super boost's loading.
        waitFor(() -> superBoost.findViewById(R.id.bt_stop).isEnabled());
        assertEquals(2, ((ListView) superBoost.findViewById(R.id.lv_apps)).getAdapter().getCount());
        // Under the memory shadow the freed size is the sum of the pids, 2000 + 3000 = 5000, times
        // 1000 bytes.
        stopAll(superBoost, 5000 * 1000L);
        assertTrue(ShadowProcess.wasKilled(2000) && ShadowProcess.wasKilled(3000));
        // The hand-off list is set back to null once the super boost has used it.
        assertNull(MyApplication.getInstance().getRunningProcesses());
    }

    @Test
    public void superBoostFromHomeScansOnlyUserAppsOffTheWhitelist() throws Exception {
        // 0b100 makes the third package, pid 4000, a system app.
        runApps(app, 0b100, "com.example.user", "com.example.kept", "com.example.system");
        ProcessInfo kept = new ProcessInfo();
        kept.packageName = "com.example.kept";
        // Whitelists kept (pid 3000) before the super boost starts, so its scan has to skip it.
        WhiteListManager.getInstance().update(app, kept, 1);

        // Built with no handed-off list, the screen scans by itself. It drops the system app and
        // the whitelisted one, leaving only user at pid 2000.
        SuperAccelerationActivity superBoost = Robolectric.buildActivity(SuperAccelerationActivity.class).setup().get();
        ListView apps = (ListView) superBoost.findViewById(R.id.lv_apps);
        waitFor(() -> superBoost.findViewById(R.id.bt_stop).isEnabled());
        assertEquals(1, apps.getAdapter().getCount());
        assertEquals("com.example.user", ((ProcessInfo) apps.getAdapter().getItem(0)).packageName);
        // Only pid 2000 is stopped, so the freed text formats 2000 * 1024 bytes.
        stopAll(superBoost, 2000 * 1024L);
        assertEquals(0, apps.getAdapter().getCount());
        assertTrue(ShadowProcess.wasKilled(2000));
        assertFalse(ShadowProcess.wasKilled(3000) || ShadowProcess.wasKilled(4000));
    }

    private static void stopAll(SuperAccelerationActivity superBoost, long bytes) throws Exception {
        // The expected text is clean_size filled with the formatted byte count, and the wait ends
        // only when tv_result shows exactly that.
        superBoost.findViewById(R.id.bt_stop).performClick();
        TextView result = (TextView) superBoost.findViewById(R.id.tv_result);
        String freed = superBoost.getString(R.string.clean_size, FileSizeUtils.formatSize(bytes));
        waitFor(() -> freed.equals(result.getText().toString()));
    }
}
