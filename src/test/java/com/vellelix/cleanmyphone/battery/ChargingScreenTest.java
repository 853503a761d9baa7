/*
 * Robolectric tests that drive ResidentNtfService with power and keyguard broadcasts and check the
 * charging screen it adds straight to the window manager instead of opening an activity. setUp
 * fixes the inputs every test reads: storage stats, a sticky battery state and a started service.
 * Each test sends a broadcast, runs the main looper with idle, then looks views up by id across
 * all window roots through windows and find, so a null from find means the screen is gone. With
 * the battery saver off, the service posts a notification instead of the screen.
 */
package com.vellelix.cleanmyphone.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.activity.NotificationClickActivity;
import com.vellelix.cleanmyphone.service.ResidentNtfService;
import com.vellelix.cleanmyphone.utils.BatterySaverUtils;
import com.vellelix.cleanmyphone.utils.Logger;
import com.vellelix.cleanmyphone.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The charging screen saver as ResidentNtfService runs it on the power broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargingScreenTest {

    private Application app;
    private ServiceController<ResidentNtfService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage 75% used
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        // Each volume registers 1000 blocks with 250 free and 250 available, so 750 of 1000 are
        // used, which the screen must show as 75%.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
        // Sticky, so this battery state (42 of scale 100, on AC, health good) outlives the
        // broadcast; it is sent before the service starts so the screen's battery texts read 42%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        // Flags 0 and start id 1; the idle after it runs whatever the service posted while
        // starting.
        service = Robolectric.buildService(ResidentNtfService.class).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void powerConnectedShowsThreePageScreenAndPageZeroHidesIt() throws Exception {
        // The saver has to be on before power connects, or no screen appears.
        BatterySaverUtils.setEnabled(app, true, BatterySaverUtils.SOURCE_MANUAL);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();

        View screen = find(R.id.viewpager);
        ViewPager pager = (ViewPager) screen;
        assertEquals(3, pager.getAdapter().getCount());
        // Three pages with the middle one current, so there is a page on each side.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("42%", text(R.id.tv_battery));
        // Only the shape of two digits, a colon and two digits is checked, since the clock value
        // depends on when the test runs.
        assertTrue(text(R.id.tv_time).matches("\\d\\d:\\d\\d"));
        // RAM and storage are measured on worker threads
        for (int i = 0; i < 100 && !"75%".equals(text(R.id.tv_rom)); i++) {
            // At most 100 rounds of 20 ms, about two seconds, running the looper each round so
            // results posted back to the main thread reach the views.
            Thread.sleep(20);
            idle();
        }
        assertEquals("75%", text(R.id.tv_rom));
        assertTrue(text(R.id.tv_ram).matches("\\d{1,3}%"));
        // Page 0: the battery details
        assertEquals("42%", text(R.id.tv_info_level));
        // The health text is the battery_health array entry indexed by the health constant from
        // the sticky broadcast.
        assertEquals(app.getResources().getStringArray(R.array.battery_health)[BatteryManager.BATTERY_HEALTH_GOOD],
                text(R.id.tv_info_health));

        // Moving to page 0 dismisses the screen; find returning null shows the view left every
        // window.
        pager.setCurrentItem(0);
        idle();
        assertNull(find(R.id.viewpager));
        // The unlock is counted once.
        assertEquals(1, PrefUtils.getInt(app, "USER_PRESENT_COUNT"));
    }

    @Test
    public void stoppingTheServiceTakesTheScreenDown() {
        BatterySaverUtils.setEnabled(app, true, BatterySaverUtils.SOURCE_MANUAL);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertTrue(find(R.id.viewpager).isShown());

        // No idle follows destroy, so the screen must be removed within destroy itself, not by
        // work posted for later.
        service.destroy();
        assertNull(find(R.id.viewpager));
    }

    @Test
    public void keyguardIsDisabledOnlyForSendersWithTheAppsPermission() {
        BatterySaverUtils.setEnabled(app, true, BatterySaverUtils.SOURCE_MANUAL);
        // The keyguard decision is only visible in the log, so debug logging is on for this test
        // and switched back off in finally so later tests do not inherit it.
        Logger.isDebug = true;
        try {
            // Clearing first keeps earlier log entries from counting as a disable.
            ShadowLog.clear();
            app.sendBroadcast(new Intent("com.vellelix.cleanmyphone.DisableKeyguard"));
            idle();
            assertFalse(keyguardDisabled());

            // A sender signed as the app may hold its permission.
            shadowOf(app).grantPermissions("com.vellelix.cleanmyphone.permission.KEYGUARD");
            app.sendBroadcast(new Intent("com.vellelix.cleanmyphone.DisableKeyguard"));
            idle();
            assertTrue(keyguardDisabled());
        } finally {
            Logger.isDebug = false;
        }
    }

    /**
     * True once any entry under the tag "BatteryProtectorOld" matches the disable message exactly.
     */
    private static boolean keyguardDisabled() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BatteryProtectorOld")) {
            if (item.msg.equals("--++disableKeyguard")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void menuCloseAsksThenTurnsSaverOff() {
        BatterySaverUtils.setEnabled(app, true, BatterySaverUtils.SOURCE_MANUAL);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        find(R.id.banner_left).performClick();
        idle();
        ArrayList<View> close = new ArrayList<>();
        for (View root : windows().getViews()) {
            // findViewsWithText appends to close, so the list gathers matches from every root and
            // the first one is clicked.
            root.findViewsWithText(close, app.getString(R.string.battery_saver_close), View.FIND_VIEWS_WITH_TEXT);
        }
        close.get(0).performClick();
        idle();

        // Closing asks first: the saver stays on while the dialog shows and goes off only on
        // confirm.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(BatterySaverUtils.isEnabled(app));
        dialog.findViewById(R.id.tv_dialog_confirm).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(BatterySaverUtils.isEnabled(app));
        ((ViewPager) find(R.id.viewpager)).setCurrentItem(0, false);
    }

    @Test
    public void saverOffPostsChargingNotificationWhoseTapTurnsItOn() {
        // The saver is not turned on here, so connecting power must leave no screen and post
        // notification id 3001.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertNull(find(R.id.viewpager));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(3001);
        // The tap is replayed by building NotificationClickActivity with the intent the
        // notification's pending intent wraps.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationClickActivity activity = Robolectric.buildActivity(NotificationClickActivity.class, tap)
                .setup().get();
        // The activity finishes at once after turning the saver on and cancelling notification
        // 3001.
        assertTrue(activity.isFinishing());
        assertTrue(BatterySaverUtils.isEnabled(app));
        assertNull(shadowOf(nm).getNotification(3001));
    }

    private static void idle() {
        // Advances the main looper clock by one second, running posted tasks and those delayed up
        // to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ShadowWindowManagerImpl windows() {
        return Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * The view with that id in any window shown, or null.
     */
    private View find(int id) {
        // Returns the first match; null when no window holds the id.
        for (View root : windows().getViews()) {
            if (root.findViewById(id) != null) {
                return root.findViewById(id);
            }
        }
        return null;
    }

    private String text(int id) {
        // A missing view fails here with a null dereference, so a text check also requires the
        // view to be up.
        return ((TextView) find(id)).getText().toString();
    }
}
