/*
 * Drives the app lock end to end under Robolectric: setUp installs two launchable apps and allows
 * usage stats access, and each test sets a PIN or pattern on the set-up screen by tapping its
 * keypad or drawing on its pattern view, locks one app by its list switch and runs AppLockService.
 * The front app is faked with usage stats records, the main looper's clock is advanced past the
 * guard's one-second check, and the overlays it adds are read from the shadow WindowManager.
 * Preferences and the static AppLockService.lockedApps carry the state checked between steps.
 */
package com.evlavio.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlavio.applock.activity.AppLockMainActivity;
import com.evlavio.applock.carema.CameraController;
import com.evlavio.applock.mode.AppLockAppInfo;
import com.evlavio.applock.service.AppLockService;
import com.evlavio.applock.view.LockPatternView;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * App lock: the key and the locked apps are set on AppLockMainActivity as a user does it,
 * then AppLockService guards a locked app that comes to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    private static final String LOCKED = "com.example.chat";
    private static final String OPEN = "com.example.notes";
    /** Cells of the pattern "Z": 0,1,2 then 4 then 6,7,8. */
    private static final int[] PATTERN = {0, 1, 2, 4, 6, 7, 8};

    private Application app;
    private AppLockMainActivity activity;
    /**
     * Set by lockAppAndStartGuard; it stays null in tests that never start the service, which
     * tearDown checks.
     */
    private ServiceController<AppLockService> guard;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        install(LOCKED);
        install(OPEN);
        // Grants the usage stats app op to this app's uid, so reading usage stats is allowed in
        // every test.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // for the tests.
        activity = Robolectric.buildActivity(AppLockMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (guard != null) {
            // Runs the service's onDestroy after each test that started it.
            guard.destroy();
        }
    }

    @Test
    public void setsPinEnteredTwiceAndRefusesMismatch() {
        activity.findViewById(R.id.tv_method_pin).performClick();
        // Eight taps are the PIN and its confirmation; here the halves 1203 and 1204 differ, so
        // nothing is stored.
        tapKeys((AdapterView<?>) activity.findViewById(R.id.gv_setup_number), "12031204");
        assertEquals(activity.getString(R.string.applock_tips_pin_mismatch), tips());
        assertEquals("", PrefUtils.getString(app, "lock_key_number"));

        tapKeys((AdapterView<?>) activity.findViewById(R.id.gv_setup_number), "12031203");
        assertEquals("1203", PrefUtils.getString(app, "lock_key_number"));
        // lock_method is 1 after a PIN, and 0 after a pattern in the next test.
        assertEquals(1, PrefUtils.getInt(app, "lock_method"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_lock_apps).getVisibility());
        assertTrue(guardWasStarted());
    }

    @Test
    public void setsPatternDrawnTwiceAndRefusesMismatch() {
        LockPatternView view = (LockPatternView) activity.findViewById(R.id.lock_pattern_setup);
        draw(view, PATTERN);
        draw(view, 0, 1, 2, 5);
        assertEquals(activity.getString(R.string.applock_tips_pattern_mismatch), tips());
        assertEquals("", PrefUtils.getString(app, "lock_key"));

        // The mismatch sent set-up back to the first stroke, which is why the pattern is drawn
        // twice more.
        draw(view, PATTERN);
        draw(view, PATTERN);
        // The stored key is the cell indices joined in drawing order.
        assertEquals("0124678", PrefUtils.getString(app, "lock_key"));
        assertEquals(0, PrefUtils.getInt(app, "lock_method"));
        assertTrue(guardWasStarted());
    }

    @Test
    public void lockedAppGetsPinOverlayAndRightPinWithZeroRemovesIt() {
        setPinAndLock("1203");
        View overlay = bringToFront(LOCKED);
        assertNotNull(overlay.findViewById(R.id.gv_input_number));

        // 1203 includes the 0 key, which sits at keypad position 10, not 9.
        tapKeys((AdapterView<?>) overlay.findViewById(R.id.gv_input_number), "1203");
        idle(200);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void lockedAppGetsPatternOverlayAndRightPatternRemovesIt() {
        setPatternAndLock();
        View overlay = bringToFront(LOCKED);
        LockPatternView view = (LockPatternView) overlay.findViewById(R.id.lock_pattern);
        assertNotNull(view);

        draw(view, PATTERN);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void wrongPinShakesAndAtTheLimitTakesIntruderPhoto() {
        setPinAndLock("1203");
        turnOnIntruderPhoto();
        View overlay = bringToFront(LOCKED);
        AdapterView<?> keypad = (AdapterView<?>) overlay.findViewById(R.id.gv_input_number);

        tapKeys(keypad, "9999");
        // 130 ms in, the number row is mid-shake, so its translation is not zero; a second later
        // it has settled and the entered digits are cleared.
        idle(130);
        assertNotEquals(0f, overlay.findViewById(R.id.ll_input_show_numer).getTranslationX(), 0f);
        idle(1000);
        assertEquals(0, photos().length);
        assertEquals("", ((TextView) overlay.findViewById(R.id.iv_number1)).getText().toString());

        // A second wrong PIN reaches the limit: one photo is saved and the overlay stays up.
        tapKeys(keypad, "9999");
        idle(1000);
        assertEquals(1, photos().length);
        assertEquals(1, overlays().size());
    }

    @Test
    public void wrongPatternShowsErrorAndAtTheLimitTakesIntruderPhoto() {
        setPatternAndLock();
        turnOnIntruderPhoto();
        View overlay = bringToFront(LOCKED);
        LockPatternView view = (LockPatternView) overlay.findViewById(R.id.lock_pattern);

        // The first wrong stroke colours the tips with the error colour but takes no photo; the
        // second wrong stroke takes it.
        draw(view, 0, 1, 2, 5);
        assertEquals(activity.getResources().getColor(R.color.applock_erro_pw_tips_color),
                ((TextView) overlay.findViewById(R.id.tv_progress_setuptips)).getCurrentTextColor());
        assertEquals(0, photos().length);
        draw(view, 0, 1, 2, 5);
        assertEquals(1, photos().length);
        assertEquals(1, overlays().size());
    }

    @Test
    public void leavingTheOverlayUnansweredKeepsTheAppLockedUntilTheRightPin() {
        setPinAndLock("1203");
        bringToFront(LOCKED);
        front(OPEN);
        // After one guard check with the other app in front, the unanswered overlay is gone.
        idle(1100);
        assertTrue(overlays().isEmpty());

        // With no PIN entered before, the locked app gets an overlay again.
        View overlay = bringToFront(LOCKED);
        tapKeys((AdapterView<?>) overlay.findViewById(R.id.gv_input_number), "1203");
        idle(200);
        // Back within the lock's grace time after the right PIN: no overlay
        front(OPEN);
        idle(1100);
        front(LOCKED);
        idle(1100);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void adTapHidesTheOverlayButTheAppIsLockedAgain() throws Exception {
        setPinAndLock("1203");
        bringToFront(LOCKED);
        // Reflection reaches the service's private adLoader and that AdFactory's listener, then
        // reports a click through onAdClicked with an empty AdInfo.
        Field loader = AppLockService.class.getDeclaredField("adLoader");
        loader.setAccessible(true);
        Field listener = AdFactory.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((AdFactory.FactoryListener) listener.get(loader.get(guard.get()))).onAdClicked(new AdInfo());
        assertTrue(overlays().isEmpty());

        // bringToFront asserts a new overlay, so the app is still locked after the ad click.
        bringToFront(LOCKED);
    }

    @Test
    public void lockedAppInfoComesBackFromAParcel() {
        AppLockAppInfo info = new AppLockAppInfo();
        info.appName = "Chat";
        info.packageName = LOCKED;
        info.locked = true;
        Parcel parcel = Parcel.obtain();
        // writeParcelable also writes the class name, which readParcelable resolves with the class
        // loader; the position is rewound in between so reading starts at the front.
        parcel.writeParcelable(info, 0);
        parcel.setDataPosition(0);
        AppLockAppInfo back = parcel.readParcelable(AppLockAppInfo.class.getClassLoader());
        parcel.recycle();

        assertEquals("Chat", back.appName);
        assertEquals(LOCKED, back.packageName);
        assertTrue(back.locked);
    }

    @Test
    public void appNotLockedGetsNoOverlay() {
        setPinAndLock("1203");
        front(OPEN);
        // One guard check passes with only the unlocked app in front.
        idle(1100);
        assertTrue(overlays().isEmpty());
    }

    // --- the user's steps ---

    private void setPinAndLock(String pin) {
        activity.findViewById(R.id.tv_method_pin).performClick();
        // The PIN is typed twice in one run, as entry then confirmation.
        tapKeys((AdapterView<?>) activity.findViewById(R.id.gv_setup_number), pin + pin);
        lockAppAndStartGuard();
    }

    private void setPatternAndLock() {
        LockPatternView view = (LockPatternView) activity.findViewById(R.id.lock_pattern_setup);
        draw(view, PATTERN);
        draw(view, PATTERN);
        lockAppAndStartGuard();
    }

    /** Flips the locked app's switch in the list, then runs the service the screen started. */
    private void lockAppAndStartGuard() {
        ListView list = (ListView) activity.findViewById(R.id.lv_lock_apps);
        // The list may fill later, so this waits up to 100 rounds of a 20 ms sleep plus a main
        // looper idle, about 2 s, until both installed apps are in it.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            sleepAndIdle();
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter; the switch is clicked in the row whose name
            // text equals the package name.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_lock_app_name)).getText().toString().equals(LOCKED)) {
                row.findViewById(R.id.sw_app_lock).performClick();
            }
        }
        assertEquals(1, PrefUtils.getAppLockStatus(app, LOCKED, 0));
        assertTrue(guardWasStarted());
        // Robolectric only records the start the activity asked for, so the service is built and
        // started here by hand.
        guard = Robolectric.buildService(AppLockService.class).create().startCommand(0, 1);
        // lockedApps is static, so it is polled the same way until the service has loaded the
        // locked app.
        for (int i = 0; i < 100 && !AppLockService.lockedApps.containsKey(LOCKED); i++) {
            sleepAndIdle();
        }
        assertTrue(AppLockService.lockedApps.containsKey(LOCKED));
    }

    private void turnOnIntruderPhoto() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Along with the CAMERA permission, a front-facing camera is registered at index 0 for the
        // intruder photo.
        ShadowCamera.addCameraInfo(0, front);
        activity.findViewById(R.id.sw_intruder_photo).performClick();
        assertTrue(PrefUtils.getBoolean(app, "is_open_camara"));
    }

    /** The app comes to the front; the guard looks once a second. Returns the one overlay. */
    private View bringToFront(String pkg) {
        front(pkg);
        // 1100 ms covers one guard check made once a second.
        idle(1100);
        List<View> views = overlays();
        assertEquals(1, views.size());
        return views.get(0);
    }

    private void front(String pkg) {
        // The app is recorded in the shadow UsageStatsManager's daily stats as used over the last
        // second and last used now; this record is what makes the package count as the front app
        // in these tests.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
                        .setLastTimeUsed(now).build());
    }

    /** Taps keypad cells as laid out by KeypadItem: 1-9 at 0-8, "0" at 10. */
    private static void tapKeys(AdapterView<?> keypad, String digits) {
        for (char c : digits.toCharArray()) {
            // Example: "1203" taps positions 0, 1, 10 and 2, since c - '1' maps 1 to 0 through 9
            // to 8.
            int position = c == '0' ? 10 : c - '1';
            keypad.getAdapter().getView(position, null, keypad).performClick();
        }
    }

    /** One stroke through the cells (row * 3 + column), finger lifted at the end. */
    private static void draw(LockPatternView view, int... cells) {
        // A view never laid out has width 0, so it is given a 600 px square first, making each
        // cell 200 px.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 600, 600);
        }
        float cell = view.getWidth() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Each touch lands in a cell's centre, e.g. cell 4 at (300, 300) and cell 7 at (300,
            // 500) in the 600 px square.
            float x = (cells[i] % 3 + 0.5f) * cell;
            float y = (cells[i] / 3 + 0.5f) * cell;
            // The first point is the finger going down and the rest are moves, 1 ms apart, all
            // sharing the same down time.
            MotionEvent event = MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // The lift comes at (0, 0) right after the last move, ending the stroke.
        MotionEvent up = MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, 0, 0, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
    }

    // --- what the user sees ---

    private String tips() {
        return ((TextView) activity.findViewById(R.id.tv_setup_tips)).getText().toString();
    }

    /** The windows added through WindowManager other than the set-up screen's own. */
    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        // Removing the activity's own decor view leaves only the windows added by others.
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    private boolean guardWasStarted() {
        Intent started;
        // getNextStartedService takes each recorded start off Robolectric's queue, so a start is
        // found once and later calls see only newer starts.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, AppLockService.class).equals(started.getComponent())) {
                return true;
            }
        }
        return false;
    }

    private File[] photos() {
        File[] files = new File(app.getFilesDir(), CameraController.PHOTO_DIR).listFiles();
        // listFiles gives null when the directory does not exist yet, which counts as no photos.
        return files == null ? new File[0] : files;
    }

    private void install(String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // Each package gets a Main activity with a launcher intent filter, so it appears as a
        // launchable app.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private static void idle(long millis) {
        // Runs the main looper's tasks that fall due within the next millis of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void sleepAndIdle() {
        try {
            // A real 20 ms sleep gives work on other threads time to finish before the main looper
            // runs what was posted to it.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
