/*
 * Checks the home screen's visible behaviour under Robolectric, with a custom ActivityManager
 * shadow that makes up process memory. startHome builds a fully set-up activity, and runApps
 * installs fake packages and lists them as running processes. boost taps the memory circle and
 * waits through the result, and waitFor polls a condition while running the main looper, since
 * results arrive from other threads. Some steps depend on wall time as well as looper time.
 */
package com.vellelix.cleanmyphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.*;
import android.os.Debug;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelix.cleanmyphone.activity.*;
import com.vellelix.cleanmyphone.dialog.SmartLockDialog;
import com.vellelix.cleanmyphone.utils.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

/**
 * The home screen as a user meets it: RAM, one-tap boost, back keys, drawer, cards,
 * and the smart lock offer after a boost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.ProcessMemoryShadow.class)
public class HomeScreenTest {
    /**
     * JUnit makes a new instance for every test, so these fields always belong to the current
     * test's application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

    /** Robolectric knows no process memory: here each process holds as many kB as its pid. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = pids[0];
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    public void showsRamUsedInPercentAndMb() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Shifting by 20 gives 4000 MiB in bytes.
        memory.totalMem = 4000L << 20;
        shadowOf(am).setMemoryInfo(memory);
        // Expected figures come from MemoryUtils' total, so they match what the screen computes.
        long total = MemoryUtils.getTotalMemory();
        // With a quarter of the total free, three quarters is used: for 4000 MiB that is 3000 MiB
        // used and a percent of 3000 * 100 / 4000 = 75.
        memory.availMem = total / 4;
        MainCleanActivity home = startHome();
        long used = total - total / 4;
        String expected = FileSizeUtils.formatSize(used) + "/" + FileSizeUtils.formatSize(total);
        waitFor(() -> expected.equals(text(home, R.id.tv_memory_value)));
        assertEquals(String.valueOf(used * 100 / total), text(home, R.id.tv_parent_value));
    }

    @Test
    public void tapOnMemoryCircleStopsBackgroundAppsAndShowsFreedSize() throws Exception {
        // runApps gives the game pid 30721 and the system dialer pid 30722, and the process list
        // also includes this app.
        runApps("com.example.game", "android.dialer");
        MainCleanActivity home = startHome();
        View panel = boost(home);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Only the user app is stopped and counted: 30721 kB.
        assertEquals(FileSizeUtils.formatSize(30721L * 1024), text(home, R.id.tv_clean_result_1));
        // The shadow keeps the last package passed to killBackgroundProcesses, so the dialer and
        // this app were not stopped.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());
        // Back is ignored until the clean ends, then it hides the panel.
        back(home);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back is pressed again on each round until the clean has ended and the panel hides.
        waitFor(() -> {
            back(home);
            return panel.getVisibility() != View.VISIBLE;
        });
    }

    @Test
    public void boostWithNothingRunningSaysNoNeedToClean() throws Exception {
        // With no packages, only this app's own process is listed.
        runApps();
        MainCleanActivity home = startHome();
        boost(home);
        assertEquals(home.getString(R.string.no_need_clean), text(home, R.id.tv_clean_result_2));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_clean_result_1).getVisibility());
        assertNull(shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void secondBackWithinThreeSecondsExitsAfterOneRatePrompt() throws Exception {
        MainCleanActivity home = startHome();
        // The first back shows the rate prompt. The second shows no new prompt, only the exit
        // toast, and the activity keeps running.
        back(home);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.dismiss();
        back(home);
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(home.getString(R.string.exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The window is measured in wall time.
        Thread.sleep(3100);
        // After 3.1 s of real sleep the window has passed, so this back counts as a first press
        // again.
        back(home);
        assertFalse(home.isFinishing());
        // Two seconds of looper time is still inside the three-second wall-clock window, so the
        // next back exits.
        idle(Duration.ofSeconds(2));
        back(home);
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerEntriesDoTheirJobs() {
        PrefUtils.putBoolean(app, "create_shortcut", true);
        ActivityController<MainCleanActivity> controller = Robolectric.buildActivity(MainCleanActivity.class).setup();
        MainCleanActivity home = controller.get();
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // Entry 0 pins a shortcut whose intent opens CleanShortcutActivity.
        drawerEntry(home, 0);
        Intent shortcut = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertEquals(CleanShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(home.getString(R.string.shortcut_create), ShadowToast.getTextOfLatestToast());

        drawerEntry(home, 1);
        // The share intent is wrapped in a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(home.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
        // Back from sharing: the rate prompt, once.
        controller.pause().resume();
        AlertDialog afterShare = ShadowAlertDialog.getLatestAlertDialog();
        afterShare.dismiss();
        controller.pause().resume();
        assertSame(afterShare, ShadowAlertDialog.getLatestAlertDialog());

        // Entry 2 opens the rate dialog. Its positive button opens a link carrying this package's
        // id and marks the app as rated.
        drawerEntry(home, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("id=" + app.getPackageName()));
        assertTrue(RateUtils.hasRated(app));

        drawerEntry(home, 3);
        assertEquals(FeedBackActivity.class.getName(), started(home));
        drawerEntry(home, 4);
        assertEquals(SettingsMoreActivity.class.getName(), started(home));
    }

    @Test
    public void boostScreenReturningBoostOffersSmartLockOnce() {
        MainCleanActivity home = startHome();
        View tab = home.findViewById(R.id.tab_boost);
        // A tap is sent as a down and an up at the same point, as the tabs expect.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent request = shadowOf(home).getNextStartedActivity();
        assertEquals(ProcessManagerActivity.class.getName(), request.getComponent().getClassName());

        // A result whose "boost" extra is false shows no dialog. Only a true result offers the
        // smart lock, and after a cancel a later true result opens no new dialog.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("boost", false));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("boost", true));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof SmartLockDialog);
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.tv_dialog_cancel).performClick();
        assertFalse(BatterySaverUtils.isEnabled(app));
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("boost", true));
        assertSame(offer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cardsTurnOnChargingScreenSaverAndOpenRatePage() {
        MainCleanActivity home = startHome();
        View saver = home.findViewById(R.id.item_ad_saving_model);
        // The saver card is offered while the saver is off. Clicking it turns the saver on and
        // changes the button text.
        assertTrue(saver.isShown());
        saver.performClick();
        assertTrue(BatterySaverUtils.isEnabled(app));
        assertEquals(home.getString(R.string.ad_saving_model_btn_enable_succeed), text(home, R.id.tv_btn_enable));

        View rate = home.findViewById(R.id.item_ad_rate_us);
        assertTrue(rate.isShown());
        rate.performClick();
        assertEquals(CommentActivity.class.getName(), started(home));

        // The saver is on now: the next home screen no longer offers it.
        assertFalse(startHome().findViewById(R.id.item_ad_saving_model).isShown());
    }

    private MainCleanActivity startHome() {
        return Robolectric.buildActivity(MainCleanActivity.class).setup().get();
    }

    /** Taps the memory circle and waits until the result hint shows. */
    private View boost(MainCleanActivity home) throws Exception {
        // The ripple plays for about a second, then the clean hides the hint until its result is
        // known. Two more seconds let the result panel settle.
        home.findViewById(R.id.mRoundRippleView).performClick();
        final View hint = home.findViewById(R.id.tv_clean_result_2);
        // The ripple ends, the clean starts and hides the hint until its result is known.
        idle(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, hint.getVisibility());
        waitFor(() -> hint.getVisibility() == View.VISIBLE);
        idle(Duration.ofSeconds(2));
        return home.findViewById(R.id.ll_result);
    }

    private void drawerEntry(MainCleanActivity home, int position) {
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(Gravity.LEFT, false);
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        // The row view is passed so the click listener gets the same view a real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(Duration.ZERO);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void back(Activity activity) {
        // Calling onKeyDown directly skips key dispatch, so each call counts as exactly one back
        // press.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** This app runs with the given installed apps; a system app's name starts with "android". */
    private void runApps(String... packages) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        // This app's own process (pid 4096) always comes first. Each added package gets pid 30720
        // plus the list size at the time, so the first added gets 30721.
        list.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 4096, new String[]{app.getPackageName()}));
        for (String pkg : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            // The system flag is set only for names starting with "android", matching what the
            // helper's comment describes.
            info.applicationInfo.flags = pkg.startsWith("android") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(app.getPackageManager()).installPackage(info);
            list.add(new ActivityManager.RunningAppProcessInfo(pkg, 30720 + list.size(), new String[]{pkg}));
        }
        shadowOf(am).setProcesses(list);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper while background work goes on. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop polls for at most 200 rounds, each a 50 ms sleep and 300 ms of looper time. The
        // final assert fails if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle(Duration.ofMillis(300));
        }
        assertTrue(condition.call());
    }
}
