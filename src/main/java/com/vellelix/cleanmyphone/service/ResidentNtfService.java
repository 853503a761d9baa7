/*
 * Sticky started service that registers three receivers in onCreate and unregisters them in
 * onDestroy. While it runs, the receivers compare each broadcast with the last state kept in
 * fields and open a page only when that state changes. Battery broadcasts also pass the level and
 * charging flag to the screen saver created here. Each start command posts the ongoing
 * notification again, and onDestroy cancels it and releases the saver.
 */
package com.vellelix.cleanmyphone.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.evlavio.applock.utils.AppInfoUtils;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.activity.BatteryFullActivity;
import com.vellelix.cleanmyphone.activity.CallLogActivity;
import com.vellelix.cleanmyphone.activity.ClearApkFileActivity;
import com.vellelix.cleanmyphone.activity.ClearRemainFileActivity;
import com.vellelix.cleanmyphone.activity.ProcessManagerActivity;
import com.vellelix.cleanmyphone.activity.WifiFirstActivity;
import com.vellelix.cleanmyphone.battery.BatteryProtectorOld;
import com.vellelix.cleanmyphone.notification.NotificationHelper;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;
import com.vellelix.cleanmyphone.utils.Logger;
import com.vellelix.cleanmyphone.utils.PrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Long-running service of the app: keeps the resident notification that opens the memory boost,
 * owns the charging screen saver (BatteryProtectorOld) and feeds it the battery state, and starts
 * the pop-ups for system events (app installed or removed, battery full, Wi-Fi connected, call
 * ended).
 */
public class ResidentNtfService extends Service {

    private static final String TAG = "ResidentNtfService";

    /**
     * Id of the resident notification.
     */
    private static final int NOTIFY_ID = 1001;

    /**
     * Created in onCreate and set to null in onDestroy; the battery receiver checks for null
     * before using it.
     */
    private BatteryProtectorOld batteryProtector;

    /**
     * Last battery state seen, so the battery-full pop-up shows once per charge.
     */
    private boolean batteryFull;
    /**
     * Last Wi-Fi connected state, so the details page opens only on a change from disconnected to
     * connected.
     */
    private boolean wifiConnected;

    /**
     * The call under way (ringing or off-hook) and its number.
     */
    private boolean inCall;
    /**
     * Kept from the ringing or off-hook broadcast, because the idle broadcast may carry no number.
     */
    private String callNumber;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The level becomes a percent of the scale: 45 with a scale of 50 gives 90. A scale of
            // 0 or less leaves the raw level as it is.
            if (scale > 0) {
                level = level * 100 / scale;
            }
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Any nonzero plug type counts as plugged.
            boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            // A full battery still counts as charging for the screen saver.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            if (batteryProtector != null) {
                batteryProtector.setChargingLevel(level);
                batteryProtector.setChargingActive(charging);
            }

            // Full needs power plugged in and either the full status or a level of at least 100.
            // For example, plugged in at 100 with a charging status counts as full.
            boolean full = plugged && (status == BatteryManager.BATTERY_STATUS_FULL || level >= 100);
            // The state at registration (sticky broadcast) is only remembered, not announced
            if (full && !batteryFull && !isInitialStickyBroadcast()) {
                Intent fullIntent = new Intent(context, BatteryFullActivity.class);
                fullIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fullIntent);
            }
            // This is stored on every broadcast, including the sticky one, so unplugging resets it
            // and the next full charge opens the page again.
            batteryFull = full;
        }
    };

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data is a package URI, and its scheme-specific part is the package name. The
            // filter's package scheme means the data is always present here.
            String packageName = intent.getData().getSchemeSpecificPart();
            // An update removes and adds the same package: no pop-up for it
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                // The name is looked up after the install has finished, when the package can be
                // found.
                ClearApkFileActivity.start(context, packageName,
                        AppInfoUtils.getAppInfo(context, packageName).appName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                showRemainFiles(context, packageName);
            }
        }
    };

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(TAG, action);
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                boolean connected = info != null && info.isConnected();
                // The broadcast delivered at registration only sets the field, so a network that
                // was already connected at start opens no page.
                if (connected && !wifiConnected && !isInitialStickyBroadcast()) {
                    showWifiInfo(context);
                }
                wifiConnected = connected;
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                onCallState(context, intent.getStringExtra(TelephonyManager.EXTRA_STATE),
                        intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(TAG, "onCreate");

        // The saver is created before the battery receiver is registered, so the first battery
        // broadcast finds it.
        batteryProtector = new BatteryProtectorOld(this);
        batteryProtector.init();

        // ACTION_BATTERY_CHANGED is sticky: the current state arrives right after registering, and
        // the receiver takes it as the starting state.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package URI; without this scheme the filter would match none
        // of them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        eventFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(eventReceiver, eventFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showResidentNotification();
        // START_STICKY makes the system restart the service after it is killed, which posts the
        // notification again. The intent may then be null, but it is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        // The receivers are unregistered first, so no broadcast arrives while the saver is being
        // released.
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(packageReceiver);
        unregisterReceiver(eventReceiver);
        if (batteryProtector != null) {
            batteryProtector.onDestroy();
            batteryProtector = null;
        }
        // The ongoing notification is removed together with the service that owns it.
        NotificationHelper.cancelNotification(this, NOTIFY_ID);
        super.onDestroy();
    }

    /**
     * Posts the ongoing notification; tapping it opens the memory boost, which cleans at once.
     */
    private void showResidentNotification() {
        Intent intent = new Intent(this, ProcessManagerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extra marks this launch as coming from the notification.
        intent.putExtra("from_notify", true);
        // Using NOTIFY_ID as the request code with FLAG_UPDATE_CURRENT means each repost updates
        // the same pending intent rather than adding a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFY_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // No channel is set here; on Android 8 and later NotificationHelper moves the notification
        // to the default channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.clean_shortcut);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.resident_notify_content));
        builder.setContentIntent(pendingIntent);
        // Ongoing means the user cannot swipe it away; only the cancel in onDestroy removes it.
        builder.setOngoing(true);
        NotificationHelper.showNotification(this, builder.build(), NOTIFY_ID);
    }

    /**
     * Offers to delete what a removed package left on external storage (its data and obb
     * folders). Nothing left, no pop-up.
     */
    private void showRemainFiles(Context context, String packageName) {
        File root = Environment.getExternalStorageDirectory();
        ArrayList<String> files = new ArrayList<>();
        long size = 0;
        int count = 0;
        // Checks two folders under the external storage root, for example Android/data followed by
        // the package name.
        for (String dir : new String[]{"Android/data", "Android/obb"}) {
            File remain = new File(new File(root, dir), packageName);
            if (remain.exists()) {
                files.add(remain.getAbsolutePath());
                // Size and count add up every file that FileSizeUtils lists, while the paths list
                // holds only the two top folders.
                for (File each : FileSizeUtils.listFiles(remain)) {
                    size += each.length();
                    count++;
                }
            }
        }
        // Neither folder exists, so there is nothing to offer.
        if (files.isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, ClearRemainFileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putStringArrayListExtra("files", files);
        intent.putExtra("size", size);
        // This key holds the file count, not a size.
        intent.putExtra("flleSize", count);
        intent.putExtra("name", packageName);
        context.startActivity(intent);
    }

    /**
     * Shows the details of the Wi-Fi just connected unless the user trusts it (WifiFirstActivity
     * keeps the trust flag under the SSID).
     */
    private void showWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }
        String ssid = wifiInfo.getSSID();
        // An SSID can come wrapped in quotes, so "Home" becomes Home. The length check stops a
        // lone quote character from producing an invalid substring range.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // The SSID itself is the preference key of the trust flag, so an empty one is skipped.
        if (TextUtils.isEmpty(ssid) || PrefUtils.getBoolean(context, ssid, false)) {
            return;
        }
        int ip = wifiInfo.getIpAddress();
        Intent intent = new Intent(context, WifiFirstActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getIpAddress packs the address low byte first: 0x0101A8C0 gives 192.168.1.1.
        intent.putExtra("ip", (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff));
        intent.putExtra("bssid", wifiInfo.getBSSID());
        intent.putExtra("ssid", ssid);
        intent.putExtra("linkSpeed", wifiInfo.getLinkSpeed());
        intent.putExtra("rssi", wifiInfo.getRssi());
        context.startActivity(intent);
    }

    /**
     * Follows the call state; when a call (ringing or off-hook) ends, shows its number with the
     * time it ended.
     */
    private void onCallState(Context context, String state, String number) {
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            inCall = true;
            // A later broadcast without a number keeps the number seen earlier.
            if (!TextUtils.isEmpty(number)) {
                callNumber = number;
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // An idle state with no call before it, such as the first broadcast after registering,
            // opens nothing.
            if (inCall) {
                if (!TextUtils.isEmpty(number)) {
                    callNumber = number;
                }
                // The page acts on a number only, so a call whose number is unknown is not shown
                if (!TextUtils.isEmpty(callNumber)) {
                    Intent intent = new Intent(context, CallLogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("phone", callNumber);
                    intent.putExtra("time", DateFormat.getTimeFormat(context).format(new Date()));
                    context.startActivity(intent);
                }
            }
            // Both fields are reset on every idle state, so the next call starts without a number.
            inCall = false;
            callNumber = null;
        }
    }
}
