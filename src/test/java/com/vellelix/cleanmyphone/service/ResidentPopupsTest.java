/*
 * Robolectric tests that start ResidentNtfService, send it system broadcasts and check which popup
 * activity it starts. Each started intent is taken off the application's queue with nextStarted.
 * The activity is then built from that same intent and its buttons are clicked as a user would,
 * and the test checks the next activity started, the files on disk or the call log. Files are made
 * with touch, and the call log is the in-memory CallLogProvider registered under the real
 * authority. idle runs two seconds of the main looper after each step that posts work.
 */
package com.vellelix.cleanmyphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.activity.BatteryFullActivity;
import com.vellelix.cleanmyphone.activity.CallLogActivity;
import com.vellelix.cleanmyphone.activity.CleanResultActivity;
import com.vellelix.cleanmyphone.activity.ClearApkFileActivity;
import com.vellelix.cleanmyphone.activity.ClearRemainFileActivity;
import com.vellelix.cleanmyphone.activity.WifiFirstActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The pop-ups ResidentNtfService opens on system broadcasts, each used as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ResidentPopupsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ResidentNtfService.class).create().startCommand(0, 1);
        idle();
        // Drops anything the service started while starting, so each test's queue holds only the
        // popups its own broadcasts cause.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void packageAddedOpensApkPopupOnceInTwoHoursAndItsButtonOpensResult() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Space Game";
        // sourceDir points at a real 2048-byte file in the cache directory.
        info.applicationInfo.sourceDir = touch(new File(app.getCacheDir(), "base.apk"), 2048).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        idle();
        Intent popup = nextStarted(ClearApkFileActivity.class);
        // A second added package right after the first must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity activity = Robolectric.buildActivity(ClearApkFileActivity.class, popup).setup().get();
        idle();
        // The popup names the app by the label set on its ApplicationInfo.
        assertTrue(text(activity, R.id.tv_message).contains("Space Game"));
        activity.findViewById(R.id.btn_right).performClick();
        idle();
        // The right button hands over to the result screen with flag "apk".
        assertEquals("apk", nextStarted(CleanResultActivity.class).getStringExtra("flag"));
    }

    @Test
    public void packageRemovedWithLeftoversOpensPopupWhoseButtonDeletesExactlyThem() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The removed package's leftovers are 300 bytes in its Android/data folder and 700 in its
        // Android/obb folder; data and obb are those two package folders.
        File data = touch(new File(root, "Android/data/com.example.gone/cache/a.tmp"), 300).getParentFile().getParentFile();
        File obb = touch(new File(root, "Android/obb/com.example.gone/main.obb"), 700).getParentFile();
        // A file of another package, which must survive the cleanup.
        File other = touch(new File(root, "Android/data/com.example.kept/b.dat"), 100);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        idle();
        Intent popup = nextStarted(ClearRemainFileActivity.class);
        // 300 + 700 = 1000 bytes across the two leftovers, with a count of 2 under "flleSize".
        assertEquals(1000, popup.getLongExtra("size", 0));
        assertEquals(2, popup.getIntExtra("flleSize", 0));

        Activity activity = Robolectric.buildActivity(ClearRemainFileActivity.class, popup).setup().get();
        idle();
        activity.findViewById(R.id.btn_right).performClick();
        idle();
        // Both package folders are gone with their content, while the other package's file stays.
        assertFalse(data.exists());
        assertFalse(obb.exists());
        assertTrue(other.exists());
        assertEquals("junk", nextStarted(CleanResultActivity.class).getStringExtra("flag"));
    }

    @Test
    public void callEndedOpensCallLogWhoseDeleteRemovesThatNumbersLatestEntry() {
        // Registers the fake call log under CallLog.AUTHORITY so call log queries and deletes
        // reach its table.
        CallLogProvider provider = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // The number comes with the ringing state and the idle state ends the call; the popup has
        // to carry that number through.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        Intent popup = nextStarted(CallLogActivity.class);

        Activity activity = Robolectric.buildActivity(CallLogActivity.class, popup).setup().get();
        assertEquals("5551234", text(activity, R.id.tv_call_log_phone));
        activity.findViewById(R.id.ll_call_log_delte).performClick();
        // 5551234 has rows dated 1000 and 2000; deleting its latest removes 2000 and leaves
        // 5559999's row, giving "1000,3000".
        assertEquals("1000,3000", provider.dates());
        assertEquals(app.getString(R.string.call_log_delete_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiConnectedOpensPopupWithDetailsUnlessTrusted() {
        // SSID, link speed 72 and RSSI -45 are the values the popup must format into its texts.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setLinkSpeed(72);
        shadowOf(wifi).setRssi(-45);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(wifi);
        sendWifi(true);
        Intent popup = nextStarted(WifiFirstActivity.class);

        Activity activity = Robolectric.buildActivity(WifiFirstActivity.class, popup).setup().get();
        assertEquals("HomeNet", text(activity, R.id.tv_wifi_name));
        assertEquals(app.getString(R.string.wifi_speed_value, "72"), text(activity, R.id.tv_speed));
        assertEquals(app.getString(R.string.wifi_strong, "-45"), text(activity, R.id.tv_signal_strength));
        activity.findViewById(R.id.cb_wifi_trust).performClick();

        // After trust is ticked, a disconnect and reconnect must start nothing.
        sendWifi(false);
        sendWifi(true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void batteryFullWhileChargingOpensPopup() {
        // Full and on AC power, so the popup opens.
        sendBattery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
        nextStarted(BatteryFullActivity.class);
        // Still full: once per charge
        sendBattery(100, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Full but unplugged: nothing
        sendBattery(50, 0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The 50% unplugged step ends the charge first, so the missing popup at 100% unplugged
        // comes from the plug state, not from the earlier popup.
        sendBattery(100, 0, BatteryManager.BATTERY_STATUS_FULL);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void sendBattery(int level, int plugged, int status) {
        // Scale 100 makes the level read as a percentage.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    private void sendWifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                1 /* TYPE_WIFI */, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    private Intent nextStarted(Class<?> activity) {
        // Takes the oldest started intent off the queue, so each call consumes one start and later
        // checks see only what came after.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static File touch(File file, int bytes) throws Exception {
        // Creates missing parent folders and fills the file with that many zero bytes; the file is
        // returned so callers can step to its parents.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Two seconds of main looper time, running posted tasks and those delayed up to that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The system call log: an in-memory table.
     */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Created in onCreate; dates and the overrides all use it directly.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database. The columns follow the call log's names,
            // and the rows hold two calls from 5551234 and one from 5559999.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, type INTEGER,"
                    + " date INTEGER, duration INTEGER)");
            db.execSQL("INSERT INTO calls (number, date) VALUES ('5551234', 1000), ('5551234', 2000), ('5559999', 3000)");
            return true;
        }

        String dates() {
            // All dates joined with commas by SQLite's group_concat, so one string shows which
            // rows survive.
            return DatabaseUtils.stringForQuery(db, "SELECT group_concat(date) FROM calls", null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored; the projection, selection, arguments and order pass straight to
            // the one table.
            return db.query("calls", projection, selection, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("calls", selection, args);
        }

        /**
         * insert returns null, update 0 and getType null; only query and delete reach the table.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public String getType(Uri uri) { return null; }
    }
}
