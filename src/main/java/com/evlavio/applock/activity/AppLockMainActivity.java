/*
 * Runs the app lock set-up and the locked-app list on one screen, switching between two layouts.
 * initContent wires the views, then opens the list when a key is already saved, or else the
 * pattern set-up. Each key is entered twice. The first entry waits in firstPattern or firstPin,
 * and a matching second entry is stored in the preferences together with "lock_method". Then the
 * list shows and AppLockService is started. Delayed pattern clears run on the shared handler, and
 * each new stroke, screen switch or destroy removes them first. Lock switches write each app's
 * state to the preferences and make the service reload it.
 */
package com.evlavio.applock.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.evlavio.applock.adapter.NumberPadAdapter;
import com.evlavio.applock.mode.AppLockAppInfo;
import com.evlavio.applock.mode.KeypadItem;
import com.evlavio.applock.service.AppLockService;
import com.evlavio.applock.service.LockInputListener;
import com.evlavio.applock.utils.AppInfoUtils;
import com.evlavio.applock.utils.PermissionUtils;
import com.evlavio.applock.view.LockPatternView;
import com.evlavio.applock.view.LockPatternView.Cell;
import com.evlavio.applock.view.LockPatternView.DisplayMode;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * App lock set-up: a pattern or a 4-digit PIN (entered twice), then the launchable apps with a
 * lock switch each and the intruder photo switch. AppLockService guards the locked apps.
 */
public class AppLockMainActivity extends BaseActivity implements LockInputListener,
        LockPatternView.OnPatternListener {

    /**
     * The values stored under "lock_method"; hasLockKey reads that value to pick which key
     * preference to check.
     */
    private static final int METHOD_PATTERN = 0;
    private static final int METHOD_PIN = 1;
    private static final int PIN_LENGTH = 4;
    /**
     * Request code that onRequestPermissionsResult matches in order to turn the intruder switch
     * back off.
     */
    private static final int REQUEST_CAMERA = 1;

    private View setupLayout;
    private View appsLayout;
    private TextView patternTab;
    private TextView pinTab;
    private TextView setupTipsView;
    private LockPatternView patternView;
    private View pinLayout;
    private TextView pinDotsView;
    private View usageAccessLayout;
    private Switch intruderSwitch;
    private ListView appListView;

    private final Handler handler = new Handler();
    /**
     * Launchable apps shown by AppListAdapter; filled once by AppInfoUtils.loadLaunchableApps and
     * only changed on the main thread.
     */
    private final List<AppLockAppInfo> apps = new ArrayList<>();
    private AppListAdapter appListAdapter;

    private int setupMethod = METHOD_PATTERN;
    /** The first entry of the new key; null until the user has entered it once. */
    private List<Cell> firstPattern;
    /**
     * First PIN entry, null until four digits have been entered once; reset on a mismatch or a tab
     * switch.
     */
    private String firstPin;
    /**
     * Digits of the entry in progress, never more than PIN_LENGTH; emptied as soon as it reaches
     * that length.
     */
    private final StringBuilder pinInput = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_activity_main);
    }

    /**
     * Binds views and listeners, then chooses the first screen; the list adapter must be set
     * before showApps, which fills the list through appListAdapter.
     */
    @Override
    public void initContent() {
        setupLayout = findViewById(R.id.ll_lock_setup);
        appsLayout = findViewById(R.id.ll_lock_apps);
        patternTab = (TextView) findViewById(R.id.tv_method_pattern);
        pinTab = (TextView) findViewById(R.id.tv_method_pin);
        setupTipsView = (TextView) findViewById(R.id.tv_setup_tips);
        patternView = (LockPatternView) findViewById(R.id.lock_pattern_setup);
        pinLayout = findViewById(R.id.ll_pin_setup);
        pinDotsView = (TextView) findViewById(R.id.tv_pin_dots);
        GridView numberGrid = (GridView) findViewById(R.id.gv_setup_number);
        usageAccessLayout = findViewById(R.id.ll_usage_access);
        intruderSwitch = (Switch) findViewById(R.id.sw_intruder_photo);
        appListView = (ListView) findViewById(R.id.lv_lock_apps);

        // false selects the set-up colours of the pattern view.
        patternView.setIsUnLock(false);
        patternView.setOnPatternListener(this);
        // false gives the set-up key colours; taps come back to onDigitPressed.
        numberGrid.setAdapter(new NumberPadAdapter(context, new KeypadItem().buildKeypad(), false, this));

        patternTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetup(METHOD_PATTERN);
            }
        });
        pinTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetup(METHOD_PIN);
            }
        });
        findViewById(R.id.btn_usage_access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsageAccessSettings();
            }
        });

        // The switch takes the stored setting, default off, before its listener is attached, so
        // this setChecked neither writes back nor asks for the camera.
        intruderSwitch.setChecked(PrefUtils.getBoolean(context, "is_open_camara", false));
        intruderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is saved at once; if the camera permission is then refused,
                // onRequestPermissionsResult turns the switch off, which runs this listener again
                // and stores false.
                PrefUtils.putBoolean(context, "is_open_camara", isChecked);
                if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
            }
        });

        appListAdapter = new AppListAdapter();
        appListView.setAdapter(appListAdapter);

        // A saved key skips the set-up; with none, the pattern tab is shown first.
        if (hasLockKey()) {
            showApps();
        } else {
            showSetup(METHOD_PATTERN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appsLayout.getVisibility() == View.VISIBLE) {
            // The user may come back from the usage access settings.
            usageAccessLayout.setVisibility(PermissionUtils.hasUsageAccess(context) ? View.GONE : View.VISIBLE);
            // Starting the service again lets it pick up changes made while away; startLockService
            // does nothing without a key.
            startLockService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending pattern clears so that none runs on the view after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // Without the camera no photo can be taken: the switch goes back off.
            intruderSwitch.setChecked(false);
        }
    }

    /**
     * Checks the key of the stored method: "lock_key_number" for a PIN, "lock_key" for any other
     * value; an empty or missing string counts as no key.
     */
    private boolean hasLockKey() {
        String key = PrefUtils.getInt(context, "lock_method") == METHOD_PIN ? "lock_key_number" : "lock_key";
        return !TextUtils.isEmpty(PrefUtils.getString(context, key));
    }

    /** Shows the key set-up for the method, at its first entry. */
    private void showSetup(int method) {
        // Both first entries and the typed digits are dropped, so a first pattern never pairs with
        // a second PIN or the other way round.
        setupMethod = method;
        firstPattern = null;
        firstPin = null;
        pinInput.setLength(0);
        // A delayed clear from an earlier stroke must not fire later on the fresh grid.
        handler.removeCallbacksAndMessages(null);
        appsLayout.setVisibility(View.GONE);
        setupLayout.setVisibility(View.VISIBLE);
        patternTab.setTextColor(getResources().getColor(method == METHOD_PATTERN
                ? R.color.applock_main_tab_selected : R.color.applock_main_tab_normal));
        pinTab.setTextColor(getResources().getColor(method == METHOD_PIN
                ? R.color.applock_main_tab_selected : R.color.applock_main_tab_normal));
        if (method == METHOD_PIN) {
            patternView.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);
            showTips(R.string.applock_tips_pin_first, false);
            updatePinDots();
        } else {
            pinLayout.setVisibility(View.GONE);
            patternView.setVisibility(View.VISIBLE);
            // clearPattern empties the cells; resetPattern brings back the normal colour after a
            // Wrong display.
            patternView.clearPattern();
            patternView.resetPattern();
            showTips(R.string.applock_tips_pattern_first, false);
        }
    }

    /** Shows the locked-app list with the intruder photo switch. */
    private void showApps() {
        // Pending pattern clears are dropped because the pattern view is hidden.
        handler.removeCallbacksAndMessages(null);
        setupLayout.setVisibility(View.GONE);
        appsLayout.setVisibility(View.VISIBLE);
        usageAccessLayout.setVisibility(PermissionUtils.hasUsageAccess(context) ? View.GONE : View.VISIBLE);
        // The list is loaded once per activity and later calls keep it; an empty result leads to
        // another load on the next call.
        if (apps.isEmpty()) {
            AppInfoUtils.loadLaunchableApps(this, apps, appListAdapter);
        }
    }

    private void showTips(int resId, boolean error) {
        setupTipsView.setText(resId);
        setupTipsView.setTextColor(getResources().getColor(error
                ? R.color.applock_erro_pw_tips_color : R.color.applock_main_tips));
    }

    @Override
    public void onPatternStart(List<Cell> pattern) {
        // A new stroke cancels a pending delayed clear, so that clear cannot erase the stroke
        // being drawn.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternComplete(List<Cell> pattern) {
        // The first complete stroke is kept; the list is the view's copy, so later clears of the
        // view leave it intact. Example: drawing (0,0), (1,0), (2,0), (2,1) twice stores "0367"
        // under "lock_key".
        if (firstPattern == null) {
            firstPattern = pattern;
            showTips(R.string.applock_tips_pattern_again, false);
            clearPatternLater(300);
        } else if (pattern.equals(firstPattern)) {
            PrefUtils.putString(context, "lock_key", LockPatternView.patternToString(pattern));
            PrefUtils.putInt(context, "lock_method", METHOD_PATTERN);
            onKeySaved();
        } else {
            // A mismatch restarts at the first entry; the wrong stroke stays in the error colour
            // for 500 ms before the clear.
            firstPattern = null;
            showTips(R.string.applock_tips_pattern_mismatch, true);
            patternView.setDisplayMode(DisplayMode.Wrong);
            clearPatternLater(500);
        }
    }

    @Override
    public void onPatternReset() {
    }

    /**
     * Clears the grid after delay ms, so the user briefly sees the finished stroke first.
     */
    private void clearPatternLater(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                patternView.clearPattern();
                patternView.resetPattern();
            }
        }, delay);
    }

    /** Keypad taps of the PIN set-up; positions as in KeypadItem.buildKeypad. */
    @Override
    public void onDigitPressed(int number) {
        // Position 9 adds nothing. Example: tapping positions 0, 10, 4 and 8 gives "1059", and a
        // tap on 11 after the first two leaves "1".
        if (number == 11) {
            if (pinInput.length() > 0) {
                pinInput.setLength(pinInput.length() - 1);
            }
        } else if ((number < 9 || number == 10) && pinInput.length() < PIN_LENGTH) {
            pinInput.append(number == 10 ? 0 : number + 1);
        }
        updatePinDots();
        // Below four digits only the dots change.
        if (pinInput.length() < PIN_LENGTH) {
            return;
        }
        String pin = pinInput.toString();
        // The entry is emptied before the comparison, so the dots show blank for the next entry.
        pinInput.setLength(0);
        if (firstPin == null) {
            firstPin = pin;
            showTips(R.string.applock_tips_pin_again, false);
        } else if (pin.equals(firstPin)) {
            PrefUtils.putString(context, "lock_key_number", pin);
            PrefUtils.putInt(context, "lock_method", METHOD_PIN);
            onKeySaved();
            // Returns before the final updatePinDots, since the set-up is hidden once the key is
            // saved.
            return;
        } else {
            firstPin = null;
            showTips(R.string.applock_tips_pin_mismatch, true);
        }
        updatePinDots();
    }

    /** One filled dot per entered digit, an open dot for each one still to enter. */
    private void updatePinDots() {
        StringBuilder dots = new StringBuilder();
        // Example: two digits typed give filled, filled, open, open, with a space between each.
        for (int i = 0; i < PIN_LENGTH; i++) {
            if (i > 0) {
                dots.append(' ');
            }
            dots.append(i < pinInput.length() ? '\u25CF' : '\u25CB');
        }
        pinDotsView.setText(dots);
    }

    /**
     * Shared end of both set-ups, called after the key and method are stored, so startLockService
     * finds the key.
     */
    private void onKeySaved() {
        ToastUtils.show(context, R.string.applock_password_saved);
        showApps();
        startLockService();
    }

    /**
     * If no activity handles the usage access action, a toast is shown instead.
     */
    private void openUsageAccessSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(context, R.string.applock_usage_access_tips);
        }
    }

    /** (Re)starts the guard, which reads the key and the locked apps again. */
    private void startLockService() {
        if (hasLockKey()) {
            startService(new Intent(context, AppLockService.class));
        }
    }

    /**
     * Saves the app's state as 1 or 0 and recomputes "all_app_not_checked" over the whole list,
     * true when no app is locked; for example, unlocking the last locked app sets it true.
     */
    private void setLocked(AppLockAppInfo info, boolean locked) {
        info.locked = locked;
        PrefUtils.setAppLockStatus(context, info.packageName, locked ? 1 : 0);
        boolean anyLocked = false;
        for (AppLockAppInfo app : apps) {
            anyLocked |= app.locked;
        }
        PrefUtils.putBoolean(context, "all_app_not_checked", !anyLocked);
        // An empty list makes the service load the locked apps from the preferences again.
        AppLockService.lockedApps.clear();
        startLockService();
    }

    /**
     * Rows of apps; each row's switch edits the lock state of its own app.
     */
    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AppLockAppInfo getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.applock_item_app, parent, false);
            }
            final AppLockAppInfo info = getItem(position);
            ((ImageView) convertView.findViewById(R.id.iv_lock_app_icon)).setImageDrawable(info.icon);
            ((TextView) convertView.findViewById(R.id.tv_lock_app_name)).setText(info.appName);
            Switch lockSwitch = (Switch) convertView.findViewById(R.id.sw_app_lock);
            // The recycled row's old listener is removed first; otherwise setChecked would fire it
            // and change the app that row showed before.
            lockSwitch.setOnCheckedChangeListener(null);
            lockSwitch.setChecked(info.locked);
            lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setLocked(info, isChecked);
                }
            });
            return convertView;
        }
    }
}
