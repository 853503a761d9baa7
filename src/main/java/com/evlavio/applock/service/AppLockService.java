/*
 * Runs a background service that polls every second for the app in the foreground and, when that
 * app is marked as locked, covers the screen with a full-screen overlay asking for a four-digit
 * PIN or a pattern. The looping handler drives the polling. It reads the foreground package,
 * compares it with currentPackage so each app is judged only once per visit, and then calls
 * showLock or hideLockView. Locked-app flags and per-app unlock times are loaded from preferences
 * into shared maps. A correct entry records the unlock time, which with lockTimeout decides
 * whether the next visit needs the key again. Wrong entries count toward an intruder-photo
 * trigger, and an ad is loaded into each lock view as it is built.
 */
package com.evlavio.applock.service;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.ads.AdChoicesHelper;
import com.vellelix.cleanmyphone.ads.LightSweepAnimator;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.view.AdjustImageViewAppLock;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;
import com.evlavio.applock.adapter.NumberPadAdapter;
import com.evlavio.applock.carema.CameraController;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.utils.DeviceUtils;
import com.evlavio.applock.utils.PermissionUtils;
import com.evlavio.applock.utils.AppInfoUtils;
import com.vellelix.cleanmyphone.utils.BitmapUtils;
import com.vellelix.cleanmyphone.utils.BlurUtils;
import com.evlavio.applock.mode.AppLockAppInfo;
import com.evlavio.applock.mode.KeypadItem;
import com.evlavio.applock.view.LockPatternView;
import com.evlavio.applock.view.LockPatternView.Cell;
import com.evlavio.applock.view.LockPatternView.DisplayMode;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the PIN keypad's LockInputListener and the pattern view's OnPatternListener, so both
 * kinds of lock view report input back here.
 */
public class AppLockService extends Service implements LockInputListener, LockPatternView.OnPatternListener {

    private static final String TAG = "AppLockService";

    private String defaultPackage = "com.tencent.mm";

    private ScreenReceiver screenReceiver;

    private WindowManager windowManager;
    /**
     * Static, so the overlay last built by showLock can be reached outside this instance;
     * hideLockView detaches it but keeps the reference, while removeLockView also sets it to null.
     */
    public static View lockView;
    private ImageView appIconView;
    private TextView appNameView;
    private LinearLayout appInfoLayout;
    private LockPatternView patternView;
    private TextView patternTipsView;
    /**
     * Stored pattern string, reread in every onStartCommand; the PIN is not cached here and is
     * read from preferences at check time.
     */
    public static String lockKey;
    /**
     * Milliseconds an unlocked app stays open to re-entry without the key, defaulting to 3 * 60 *
     * 1000 = 180000 when the preference is unset.
     */
    public static long lockTimeout;
    public static boolean leftTimeEnabled = true;
    /**
     * Package name to lock status, holding only non-zero statuses, and only status 1 is treated as
     * locked. It is concurrent because it is filled on a worker thread while the handler reads it
     * on the main thread.
     */
    public static ConcurrentHashMap<String, Integer> lockedApps = new ConcurrentHashMap<>();

    private GridView numberGrid;
    /**
     * The four PIN slots, filled left to right as inputStep moves from 1 to 4.
     */
    private TextView pinDigit1, pinDigit2, pinDigit3, pinDigit4;// pin码
    private LinearLayout numberInputLayout;
    private ImageView blurBackground;
    private ObjectAnimator shakeAnimator;
    private TextView setupTipsView;

    private View adLayout;
    private ImageView adIconView;
    private TextView adNameView;
    private AdjustImageViewAppLock adImageView;
    private TextView adTitleView;
    private TextView adContentView;
    private ImageView adLightView;
    private View adUseLayout;
    private TextView adClickView;
    private RelativeLayout fbAdChoicesContainer;
    private RelativeLayout admobContainer;
    private RelativeLayout nativeContainer;

    private Context context;

    private LayoutParams windowParams;

    /**
     * Last foreground package the handler acted on; the lock decision runs only when the
     * foreground package differs from it, and resetting it to "" forces the next poll to decide
     * again.
     */
    private String currentPackage = "";


    /**
     * Set by ScreenReceiver; while true the handler drops its pending polls and does not
     * reschedule.
     */
    boolean screenOff = false;
    /**
     * Unlock times keyed by "package_show_time_" plus the package name, mirroring the preference
     * of the same key so the one-second poll never has to touch preferences for it.
     */
    private ConcurrentHashMap<String, Long> showTimes = new ConcurrentHashMap<>();

    private AdFactory adLoader;

    /**
     * Looks up the ad views inside whichever lock layout was just inflated; loadAd's callbacks
     * write to these fields, so this must run before the ad loads.
     */
    private void bindAdViews(View rootView) {
        adUseLayout = rootView.findViewById(R.id.ll_ad_use);
        adLayout = rootView.findViewById(R.id.ll_ad);
        adImageView = (AdjustImageViewAppLock) rootView.findViewById(R.id.iv_image);
        adLightView = (ImageView) rootView.findViewById(R.id.iv_ad_light);
        adTitleView = (TextView) rootView.findViewById(R.id.tv_title);
        adContentView = (TextView) rootView.findViewById(R.id.tv_content);
        adClickView = (TextView) rootView.findViewById(R.id.tv_click);
        fbAdChoicesContainer = (RelativeLayout) rootView.findViewById(R.id.rl_facebook_adchoicesview);
        admobContainer = (RelativeLayout) rootView.findViewById(R.id.admob_container);
        nativeContainer = (RelativeLayout) rootView.findViewById(R.id.native_container);
    }

    /**
     * Fills the large background image with a blurred copy of the app icon, built once per key and
     * then taken from the ImageLoader cache on later locks.
     */
    private void setBlurredBackground(String key, Bitmap bitmap) {
        Bitmap blurred = ImageLoader.getInstance(context).get(key);
        if (blurred == null) {
            // Draws the icon onto a fresh bitmap of the same size and config, so the blur passes
            // below work on a copy.
            blurred = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(blurred);
            canvas.drawBitmap(bitmap, new Matrix(), new Paint());
            // Two scale-then-blur passes, each with radius 25, give the wide soft blur; the result
            // is cached under the package name.
            blurred = BlurUtils.blur(BitmapUtils.scale(blurred, context, blurred.getWidth(), blurred.getWidth(), 80), context, 25);
            blurred = BlurUtils.blur(BitmapUtils.scale(blurred, context, blurred.getWidth(), blurred.getWidth(), 280), context, 25);
            ImageLoader.getInstance(context).put(key, blurred);
        }
        // A square 90% of the screen width, computed in integer order: a 1080 px screen gives 1080
        // / 10 * 9 = 972, and 1085 px also gives 108 * 9 = 972.
        int width = DeviceUtils.getScreenWidth(context) / 10 * 9;
        ViewGroup.LayoutParams layoutParams = blurBackground.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        blurBackground.setLayoutParams(layoutParams);
        blurBackground.setImageBitmap(blurred);
    }

    /**
     * Binds the ad views and starts the ad request for the new lock view; the ad arrives
     * asynchronously through loadAd's listener.
     */
    private void setupLockView(View lockView) {
        bindAdViews(lockView);
        loadAd();
    }

    /**
     * Usage access is needed only from Lollipop on, because earlier releases read the top task
     * through ActivityManager.
     */
    private boolean canRunLock() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || PermissionUtils.hasUsageAccess(context);
    }

    /**
     * Calls stopSelf when the service cannot work (no usage access, neither a pattern nor a PIN
     * saved, or the "all_app_not_checked" flag set). It still goes on to load the locked-app list,
     * because stopSelf does not return early.
     */
    private void checkServiceNeeded() {
        if (!canRunLock()) {
            stopSelf();
        }
        String key = PrefUtils.getString(context, "lock_key");
        String numberKey = PrefUtils.getString(context, "lock_key_number");
        if (TextUtils.isEmpty(key) && TextUtils.isEmpty(numberKey)) {
            stopSelf();
        }
        if (PrefUtils.getBoolean(context, "all_app_not_checked", false)) {
            stopSelf();
        }
        loadLockedApps();
    }

    /**
     * Rebuilds the locked-app and unlock-time maps from preferences on a worker thread, but only
     * when lockedApps is empty, so a later start does not reload a populated map.
     */
    private void loadLockedApps() {
        if (lockedApps == null || lockedApps.size() == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (lockedApps != null) {
                        lockedApps.clear();
                    } else {
                        lockedApps = new ConcurrentHashMap<>();
                    }
                    // Every launcher activity is scanned, so only apps with a launcher entry can
                    // be locked; a package with several launcher activities is simply written
                    // again.
                    PackageManager pManager = context.getPackageManager();
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> list = pManager.queryIntentActivities(mainIntent, 0);
                    for (int i = 0; i < list.size(); i++) {
                        ResolveInfo reInfo = list.get(i);
                        String pkgName = reInfo.activityInfo.packageName;
                        // The service's own package is skipped so its settings screens are never
                        // locked.
                        if (pkgName.equals(getPackageName())) {
                            continue;
                        }
                        // 0 means not locked and is left out of the map, so containsKey in the
                        // handler doubles as a "has a lock status" test.
                        int lockStatus = PrefUtils.getAppLockStatus(context, pkgName, 0);
                        if (lockStatus != 0) {
                            lockedApps.put(pkgName, lockStatus);
                        }
                        // Only non-zero times are copied; a package with no saved time is absent
                        // from showTimes, which makes the handler lock it on every entry.
                        long time = PrefUtils.getLong(context, "package_show_time_" + pkgName);// 获取对应的记录
                        if (time != 0) {
                            showTimes.put("package_show_time_" + pkgName, time);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Returns the package seen most recently, or "" when usage access is missing or no stats come
     * back, in which case the handler does nothing for that poll.
     */
    private String getForegroundPackage() {
        String currentapp = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!hasUsageStatsPermission()) {
                return currentapp;
            }
            long ts = System.currentTimeMillis();
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            // Queries the last 1000 * 1000 ms, about 16.7 minutes, so an app last used before that
            // window cannot be reported.
            List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, ts - 1000 * 1000, ts);
            if (queryUsageStats == null || queryUsageStats.size() <= 0) {
                return currentapp;
            }
            // Keys by last-used time so lastKey is the newest entry; two packages with the same
            // time keep only the one put last.
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
            for (UsageStats usageStats: queryUsageStats) {
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!mySortedMap.isEmpty()) {
                currentapp = mySortedMap.get(mySortedMap.lastKey())
                        .getPackageName();
            }
        } else {
            // Before Lollipop the top task's activity gives the package, with the first running
            // process name as a fallback when it is empty.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            currentapp = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            if (TextUtils.isEmpty(currentapp)) {
                List<ActivityManager.RunningAppProcessInfo> pis = am.getRunningAppProcesses();
                currentapp = pis.get(0).processName;
            }
        }
        return currentapp;
    }

    /**
     * Reads the usage-stats app op for this package's own uid; anything but MODE_ALLOWED, and
     * every release before Lollipop, gives false.
     */
    private boolean hasUsageStatsPermission() {
        boolean granted = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appOps = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.getPackageName());
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }
        return granted;
    }

    /**
     * Inflates the PIN layout and binds the digit slots, app info and ad header views into the
     * shared fields that showLock and the input handlers use afterwards.
     */
    private View createNumberLockView() {
        View numberLayout = LayoutInflater.from(context).inflate(R.layout.applock_layout_unlock_number, null);
        numberGrid = (GridView) numberLayout.findViewById(R.id.gv_input_number);
        pinDigit1 = (TextView) numberLayout.findViewById(R.id.iv_number1); // PIN digits
        pinDigit2 = (TextView) numberLayout.findViewById(R.id.iv_number2);
        pinDigit3 = (TextView) numberLayout.findViewById(R.id.iv_number3);
        numberInputLayout = (LinearLayout) numberLayout.findViewById(R.id.ll_input_show_numer); // PIN to be entered
        pinDigit4 = (TextView) numberLayout.findViewById(R.id.iv_number4);
        appIconView = (ImageView) numberLayout.findViewById(R.id.iv_lock_appicon);
        appNameView = (TextView) numberLayout.findViewById(R.id.tv_lock_appname);

        adIconView = (ImageView) numberLayout.findViewById(R.id.iv_app_icon_ad);
        adNameView = (TextView) numberLayout.findViewById(R.id.tv_app_name_ad);

        numberLayout.findViewById(R.id.banner_layout).setVisibility(View.INVISIBLE); //ads not at the number lock
        blurBackground = (ImageView) numberLayout.findViewById(R.id.iv_app_icon_bluer_big); //background
        appInfoLayout = (LinearLayout) numberLayout.findViewById(R.id.ll_app_info);
        setupTipsView = (TextView)numberLayout.findViewById(R.id.tv_progress_setuptips);
        //Build the keypad
        ArrayList<KeypadItem> keypad = new KeypadItem().buildKeypad();
        NumberPadAdapter adapter = new NumberPadAdapter(context, keypad, true, this);
        numberGrid.setAdapter(adapter);
        numberLayout.setFitsSystemWindows(true);
        return numberLayout;
    }

    /**
     * Pattern variant of createNumberLockView; it leaves the PIN fields untouched, so they still
     * point at views from an earlier PIN layout if one was built.
     */
    private View createPatternLockView() {
        View patternLayout = LayoutInflater.from(context).inflate(R.layout.applock_layout_unlock_img, null);
        patternView = (LockPatternView) patternLayout.findViewById(R.id.lock_pattern);
        // Puts the pattern view in unlock mode, and onPatternComplete then receives every finished
        // pattern to compare with lockKey.
        patternView.setIsUnLock(true);
        patternTipsView = (TextView) patternLayout.findViewById(R.id.tv_progress_setuptips);
        patternLayout.findViewById(R.id.banner_layout).setVisibility(View.INVISIBLE);
        patternView.setOnPatternListener(this);
        appIconView = (ImageView) patternLayout.findViewById(R.id.iv_lock_appicon);
        appNameView = (TextView) patternLayout.findViewById(R.id.tv_lock_appname);
        adIconView = (ImageView) patternLayout.findViewById(R.id.iv_app_icon_ad);
        adNameView = (TextView) patternLayout.findViewById(R.id.tv_app_name_ad);
        blurBackground = (ImageView) patternLayout.findViewById(R.id.iv_app_icon_bluer_big);
        patternLayout.setFitsSystemWindows(true);
        appInfoLayout = (LinearLayout) patternLayout.findViewById(R.id.ll_app_info);
        return patternLayout;
    }

    /**
     * Sweeps a light strip across the ad image: it sizes the strip to the image height, then moves
     * it from off the left to the right edge, once and then three repeats.
     */
    private void playAdShineAnimation() {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) adImageView.getLayoutParams();
        int imageWidth = adImageView.getImageWidth();
        int imageHeight = adImageView.getImageHeight();
        layoutParams.height = imageHeight;
        int lightWidth = 120;
        adLightView.setLayoutParams(layoutParams);
        // Integer arithmetic: for a 600 px wide image and the 120 px strip, fromXDelta = -300 -
        // 120 = -420.
        float fromXDelta = -1 * imageWidth / 2 - lightWidth;
        // The 120s cancel, so for a 600 px image this is 600 - 300 = 300, half the image width.
        float toXDelta = (imageWidth) - lightWidth + lightWidth + (-1 * imageWidth / 2);
        TranslateAnimation lightAnimation = new TranslateAnimation(fromXDelta, toXDelta,
                0, 0);
        lightAnimation.setStartOffset(250L);
        lightAnimation.setDuration(500L);
        // One run plus three repeats; the listener below stretches the start offset from 250 ms to
        // 2500 ms once repeating begins.
        lightAnimation.setRepeatCount(3);
        adLightView.setVisibility(View.VISIBLE);
        adLightView.startAnimation(lightAnimation);
        lightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                animation.setStartOffset(2500L);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                adLightView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 隐藏密码框
     */
    private void hideLockView() {
        // isShown guards against removing a view that was never added or is already detached,
        // which WindowManager would reject.
        if (lockView != null && lockView.isShown()) {
            windowManager.removeViewImmediate(lockView);
            // Resets the ad area to its hidden state and empties the banner container, so the next
            // ad starts with the app info showing and no leftover banner.
            if (adLayout != null && adUseLayout != null  && appInfoLayout != null) {
                appInfoLayout.setVisibility(View.VISIBLE);
                adUseLayout.setVisibility(View.GONE);
                adLayout.setVisibility(View.GONE);
                admobContainer.setVisibility(View.GONE);
                admobContainer.removeAllViews();
            }
        }
    }

    /**
     * Used on destroy, where the reference is also dropped, unlike hideLockView.
     */
    private void removeLockView() {// 锁屏页面移除
        if (lockView != null && lockView.isShown()) {
            windowManager.removeViewImmediate(lockView);
            lockView = null;
        }
    }

    /**
     * Lock type read by the last showLock, 1 for PIN and anything else for pattern.
     */
    private int lockMethod = 0;
    /**
     * Wrong attempts since the last reset; it is zeroed on each showLock and whenever it reaches
     * the limit.
     */
    private int errorCount = 0;
    private String inputText = "";

    /**
     * Checked before the PIN is compared; every path that changes it sets it back to 1, so the
     * comparison is always scheduled.
     */
    private int numberCheckEnabled = 1;
    /**
     * Next slot to fill, 1 to 4; after the fourth digit it wraps back to 1.
     */
    private int inputStep = 1;

    /**
     * Joins the four trimmed slot texts, so a partly filled PIN yields a shorter string that
     * cannot match a four-digit key.
     */
    private String getEnteredPin() {
        return pinDigit1.getText().toString().trim() + pinDigit2.getText().toString().trim() + pinDigit3.getText().toString().trim() + pinDigit4.getText().toString().trim();
    }

    /**
     * The null check covers pattern mode, where the PIN views may never have been inflated;
     * inputStep is reset in either case.
     */
    private void clearPinInput() {
        if (pinDigit1 != null && pinDigit2 != null && pinDigit3 != null && pinDigit4 != null) {
            pinDigit1.setText("");
            pinDigit2.setText("");
            pinDigit3.setText("");
            pinDigit4.setText("");
            pinDigit1.setBackgroundResource(R.drawable.applock_icon_pwd_default_white);
            pinDigit2.setBackgroundResource(R.drawable.applock_icon_pwd_default_white);
            pinDigit3.setBackgroundResource(R.drawable.applock_icon_pwd_default_white);
            pinDigit4.setBackgroundResource(R.drawable.applock_icon_pwd_default_white);
        }
        inputStep = 1;// Reset back to entering pin 1
    }

    /**
     * Counts the failure, and when the count equals the limit (default 2, so every second wrong
     * PIN) resets it and, if the photo option is on, asks CameraController to start.
     */
    private void onWrongPin() {
        errorCount++;
        int errorCountLimit = PrefUtils.getInt(context, "input_psw_erro_count", 2);
        // The test is equality, so raising the limit below the current count in preferences would
        // not fire until the count wraps, which only happens here.
        if (errorCount == errorCountLimit) {// Error limit reached
            errorCount = 0;// Reset error count
            boolean isIntruderPhotoOn = PrefUtils.getBoolean(context, "is_open_camara");// Is shooting function enabled
            if (isIntruderPhotoOn) {
                CameraController.startIfEnabled(context);
            }
        }

        numberCheckEnabled = 1;
        clearPinInput();
    }

    /**
     * Marks the four slots red, shakes the input row and runs onWrongPin when the shake ends;
     * without the row it goes straight to onWrongPin.
     */
    private void shakePin() {
        if (numberInputLayout == null) {
            onWrongPin();
        } else {
            pinDigit1.setBackgroundResource(R.drawable.applock_icon_pwd_cover_red);
            pinDigit2.setBackgroundResource(R.drawable.applock_icon_pwd_cover_red);
            pinDigit3.setBackgroundResource(R.drawable.applock_icon_pwd_cover_red);
            pinDigit4.setBackgroundResource(R.drawable.applock_icon_pwd_cover_red);
            if (shakeAnimator != null) {
                shakeAnimator.cancel();
            }
            // The row moves through -5, 10 and -10 px in 80 ms steps, repeated twice, about 240 ms
            // in all; onDigitPressed ignores taps while it runs.
            shakeAnimator = ObjectAnimator.ofFloat(numberInputLayout, "translationX", -5, 10, -10);
            shakeAnimator.setDuration(80);
            shakeAnimator.setRepeatCount(2);
            shakeAnimator.setRepeatMode(0);
            shakeAnimator.start();
            shakeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The wrong-PIN handling and the slot clearing wait until the shake ends so
                    // the red slots stay visible during it.
                    onWrongPin();

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

        }
    }

    /**
     * Stores when the front app was last unlocked, 0 while it waits for its key.
     */
    private void saveShowTime(long time) {
        // Written both to preferences, so the time survives a restart through loadLockedApps, and
        // to showTimes, which the handler reads.
        PrefUtils.putLong(context, "package_show_time_" + currentPackage, time);
        showTimes.put("package_show_time_" + currentPackage, time);
    }

    /**
     * Show password frame
     */
    public void showLock() {
        // Detaches any earlier overlay before a new one is built, so only one lock window is ever
        // added.
        hideLockView();
        // 0 until the key is entered, so leaving the lock unanswered keeps the app locked
        saveShowTime(0);

        clearPinInput();
        // Fetched on each show, because hideLockView and removeLockView use this field and need a
        // manager before any view exists.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        errorCount = 0;// Reset error count

        // 1 builds the PIN view; any other value, including an unset one, builds the pattern view.
        int lockType = PrefUtils.getInt(context, "lock_method");
        if (lockType == 1) {// Input PIN
            lockView = createNumberLockView();
        } else {// Input pattern
            lockView = createPatternLockView();
        }

        lockMethod = lockType;

        setupLockView(lockView);

        AppLockAppInfo info = AppInfoUtils.getAppInfo(context, currentPackage);
        Bitmap icon = BitmapUtils.getAppIcon(context, info.icon);
        appIconView.setImageBitmap(icon);
        appNameView.setText(info.appName);

        adIconView.setImageBitmap(icon);
        adNameView.setText(info.appName);

        // The package name is the cache key, so each app's blurred icon is computed once.
        setBlurredBackground(currentPackage, icon);

        // TYPE_SYSTEM_ALERT lets the overlay sit above other apps' activities, which needs the
        // overlay permission on releases that enforce it.
        windowParams = new LayoutParams();
        windowParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        // Not focusable, so key events are not taken from the app underneath; touches inside the
        // full-screen view still reach the keypad or pattern.
        windowParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.flags |= LayoutParams.FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            windowParams.flags |= LayoutParams.FLAG_TRANSLUCENT_STATUS;
            windowParams.flags |= LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        // FLAG_SECURE keeps the overlay out of screenshots and the recent-apps thumbnail.
        windowParams.flags |= LayoutParams.FLAG_SECURE;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.width = LayoutParams.MATCH_PARENT;
        windowParams.height = LayoutParams.MATCH_PARENT;
        windowParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowManager.addView(lockView, windowParams);

    }

    /**
     * Handle key presses on the number lock view
     */
    @Override
    public void onDigitPressed(int number) {//算点击事件的计算逻辑
        // Taps are ignored while the wrong-PIN shake runs, so the red slots cannot be overwritten
        // before onWrongPin clears them.
        if (shakeAnimator == null || !shakeAnimator.isRunning()) {
            // Keypad numbering: 0 to 8 are the digits 1 to 9, 10 is 0, 11 is delete, and 9 is
            // handled by neither branch.
            if (number < 9 || number == 10) {//点击的是数字按钮
                // For example number 4 enters "5" and number 10 enters "0".
                String str = number == 10 ? "0" : String.valueOf(number + 1);
                if (inputStep == 1) {//第一次输入
                    pinDigit1.setText(str);
                    pinDigit1.setBackgroundResource(R.drawable.applock_icon_pwd_cover_white);
                    inputStep = 2;//第二次输入
                } else if (inputStep == 2) {//第二次输入
                    pinDigit2.setText(str);
                    inputStep = 3;//第三次输入
                    pinDigit2.setBackgroundResource(R.drawable.applock_icon_pwd_cover_white);
                } else if (inputStep == 3) {//第三次输入
                    inputStep = 4;//第四次输入
                    pinDigit3.setBackgroundResource(R.drawable.applock_icon_pwd_cover_white);
                    pinDigit3.setText(str);
                } else if (inputStep == 4) {//第四次输入
                    // Wraps to 1 before the check runs, so the delete branch sees step 1 after a
                    // full entry and clears nothing.
                    inputStep = 1;
                    pinDigit4.setBackgroundResource(R.drawable.applock_icon_pwd_cover_white);
                    pinDigit4.setText(str);
                    if (numberCheckEnabled == 1) {
                        // The 100 ms delay lets the fourth slot draw as filled before the overlay
                        // is removed or the shake starts.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Compares against the saved PIN at check time, so a PIN changed
                                // while the overlay is open takes effect at once.
                                if (getEnteredPin().equals(PrefUtils.getString(context, "lock_key_number"))) {
                                    saveShowTime(System.currentTimeMillis());// 记录解锁的时间
                                    hideLockView();
                                    numberCheckEnabled = 1;
                                    clearPinInput();
                                } else {
                                    shakePin();
                                }
                            }
                        }, 100);//检查密码
                    }
                }
            }
            // Delete steps back one slot from the current inputStep and empties that slot.
            if (number == 11) {//点击的是del
                if (inputStep == 5) {
                    inputStep = 4;
                    pinDigit4.setText("");
                    pinDigit4.setBackgroundResource(R.drawable.applock_icon_pwd_default_white);
                } else if (inputStep == 4) {
                    pinDigit3.setText("");
                    inputStep = 3;
                    pinDigit3.setBackgroundResource(R.drawable.applock_icon_pwd_default_white);
                } else if (inputStep == 3) {
                    inputStep = 2;
                    pinDigit2.setText("");
                    pinDigit2.setBackgroundResource(R.drawable.applock_icon_pwd_default_white);
                } else if (inputStep == 2) {
                    inputStep = 1;
                    pinDigit1.setBackgroundResource(R.drawable.applock_icon_pwd_default_white);
                    pinDigit1.setText("");
                }
            }
        }
    }

    @Override
    public void onPatternStart(List<Cell> pattern) {

    }

    @Override
    public void onPatternCleared() {

    }

    // Main unlock logic
    @Override
    public void onPatternComplete(List<Cell> input) {
        // The saved pattern string is turned into cells and compared as a list, so both the cells
        // and their order must match.
        if (input.equals(LockPatternView.stringToPattern(lockKey))) {// Unlock succeeded
            saveShowTime(System.currentTimeMillis());// 记录解锁的时间
            patternView.clearPattern();
            patternView.resetPattern();
            hideLockView();
        } else {// Unlock failed
            // Same limit and camera trigger as onWrongPin, kept separate for the pattern view.
            errorCount++;
            int errorCountLimit = PrefUtils.getInt(context, "input_psw_erro_count", 2);
            if (errorCount == errorCountLimit) {// Error limit reached
                errorCount = 0;// Reset error count
                boolean isIntruderPhotoOn = PrefUtils.getBoolean(context, "is_open_camara");// Is shooting function enabled
                if (isIntruderPhotoOn) {
                    CameraController.startIfEnabled(context);
                }
            }

            // The wrong pattern stays drawn in error mode for 500 ms, then the delayed task clears
            // it for a new try.
            patternView.setDisplayMode(DisplayMode.Wrong);// Display mode
            patternTipsView.setTextColor(context.getResources().getColor(R.color.applock_erro_pw_tips_color));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    patternView.clearPattern();
                    patternView.resetPattern();
                }
            }, 500);
        }
    }

    @Override
    public void onPatternReset() {

    }

    /**
     * Requests an ad once per lock view and, depending on the returned type, fills the native card
     * or puts a banner view into the container, replacing the app-info block with the ad.
     */
    public void loadAd() {
        if (adLoader == null) {
            adLoader = new AdFactory(context);
        }
        // One AdFactory is kept for the service's life, so registered views and the final release
        // go through the same loader.
        adLoader.load(10008, 20014, new AdFactory.FactoryListener() {
            @Override
            public void onAdLoaded(AdInfo info) {
                // Types 7 and 0 take the native-card path; 1 and 3 put the returned view into the
                // banner container; other types leave the lock view unchanged.
                if (info.adType == 7
                        || info.adType == 0) {
                    nativeContainer.setVisibility(View.VISIBLE);
                    admobContainer.setVisibility(View.GONE);
                    String type;
                    int value = PrefUtils.getInt(context, "lock_method");
                    if (value == 0) {
                        type = "IMG";
                    } else {
                        type = "NUM";
                    }

                    EventLogger.logEvent(context, EventLogger.CATEGORY_LOCK, EventLogger.ACTION_SHOW,
                            "\u5e94\u7528\u9501\u5e7f\u544a_" + type);

                    // loadBitmap may return a cached bitmap at once and also calls back when
                    // loading finishes; the shine animation plays after either route once an image
                    // is set.
                    Bitmap bitmap = ImageLoader.getInstance(context)
                            .loadBitmap(info.imageUrl, new ImageLoader.BitmapCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, String key) {
                                    if (bitmap != null) {
                                        adImageView.setImageBitmap(bitmap);
                                        playAdShineAnimation();
                                    }
                                }
                            });
                    if (bitmap != null) {
                        adImageView.setImageBitmap(bitmap);
                    }

                    adTitleView.setText(info.title);
                    adContentView.setText(info.description);
                    if (info.isDownloaded) {
                        if (TextUtils.isEmpty(info.callToAction)) {
                            adClickView.setText(R.string.btn_learn_more);
                        } else {
                            adClickView.setText(info.callToAction);
                        }
                        // 显示adchoice
                        if (info.adType == 7) {
                            // Type 7 carries a NativeAd directly, while the other native type
                            // carries a Campaign from which a NativeAd is taken for the choices
                            // overlay.
                            AdChoicesHelper.attachAdChoices(context, fbAdChoicesContainer,
                                            (NativeAd) info.extra);
                        } else {
                            NativeAd nativeAd = (NativeAd) ((Campaign) info.extra).getNativead();
                            AdChoicesHelper.attachAdChoices(context, fbAdChoicesContainer,
                                            nativeAd);
                        }
                    } else {
                        adClickView.setText(R.string.btn_get_it_now);
                    }
                    // 注册点击事件
                    List<View> clickView = new ArrayList<>();
                    clickView.add(adUseLayout);
                    clickView.add(adClickView);
                    // Both the card and its button are registered, so a tap on either counts as an
                    // ad click and reaches onAdClicked.
                    adLoader.registerView(adClickView, clickView, info);

                    // INVISIBLE rather than GONE keeps the app-info block's space so the layout
                    // does not shift when the ad appears.
                    appInfoLayout.setVisibility(View.INVISIBLE);
                    adUseLayout.setVisibility(View.VISIBLE);
                    adLayout.setVisibility(View.VISIBLE);
                    nativeContainer.setVisibility(View.VISIBLE);

                    // The fade is started only if the card is actually on screen, which needs the
                    // overlay still attached.
                    if (adUseLayout != null && adUseLayout.isShown()) {
                        Animation alphaAnim = AnimationUtils.loadAnimation(context, R.anim.alpha_anim);
                        adUseLayout.startAnimation(alphaAnim);
                    }
                    if (bitmap != null) {
                        playAdShineAnimation();
                    }

                } else if (info.adType == 1) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "\u5e7f\u544a");
                    nativeContainer.setVisibility(View.GONE);
                    AdView adView = (AdView) info.extra;
                    admobContainer.setVisibility(View.VISIBLE);
                    admobContainer.removeAllViews();
                    admobContainer.addView(adView);

                    appInfoLayout.setVisibility(View.INVISIBLE);
                    adUseLayout.setVisibility(View.VISIBLE);
                    adLayout.setVisibility(View.VISIBLE);
                    LightSweepAnimator.startLightSweep(context, admobContainer, adView.getAdSize().getWidth(), adView.getAdSize().getHeight());

                } else if (info.adType == 3) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "\u5e7f\u544a");
                    nativeContainer.setVisibility(View.GONE);
                    NativeExpressAdView adView = (NativeExpressAdView) info.extra;
                    admobContainer.setVisibility(View.VISIBLE);
                    admobContainer.removeAllViews();
                    admobContainer.addView(adView);
                    appInfoLayout.setVisibility(View.INVISIBLE);
                    adUseLayout.setVisibility(View.VISIBLE);
                    adLayout.setVisibility(View.VISIBLE);
                    LightSweepAnimator.startLightSweep(context, admobContainer, adView.getAdSize().getWidth(), adView.getAdSize().getHeight());
                }

            }

            @Override
            public void onLoadFailed(String error) {

            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked(AdInfo info) {
                // The overlay is hidden without saving an unlock time, so the stored time stays 0
                // from showLock.
                hideLockView();
                // The app is checked again on the next poll, so it is locked again unless the ad
                // took the front.
                currentPackage = "";

                String type;
                int value = PrefUtils.getInt(context, "lock_method");
                if (value == 0) {
                    type = "IMG";
                } else {
                    type = "NUM";
                }
                EventLogger.logEvent(context, EventLogger.CATEGORY_LOCK,
                        EventLogger.ACTION_CLICK,
                        "\u5e94\u7528\u9501\u5e7f\u544a_" + type);

            }
        });

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; a bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The screen receiver is registered first; context is assigned after it, before any broadcast
     * can be delivered to it on the main thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, filter);
        context = this;
    }

    /**
     * Stops polling, unregisters the receiver, drops the overlay and releases the ad loader;
     * clearing lockedApps makes the next start reload it from preferences.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeMessages(0);
        unregisterReceiver(screenReceiver);
        removeLockView();
        if (adLoader != null) {
            adLoader.release();
        }
        if (lockedApps != null) {
            lockedApps.clear();
        }
    }

    /**
     * Each start rechecks whether the service is needed, refreshes the shared settings and
     * restarts the poll, so changed settings apply after the service is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkServiceNeeded();
        lockKey = PrefUtils.getString(context, "lock_key");
        lockTimeout = PrefUtils.getLong(context, "app_lock_left_time", 3 * 60 * 1000);
        leftTimeEnabled = PrefUtils.getBoolean(context, "app_lock_left_time_is_open", true);
        // Removing before sending keeps a single poll chain even when the service is started many
        // times.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
        // Uses Service's default return, which asks the system to restart the service after it is
        // killed.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Pauses polling while the screen is off and restarts it on screen on, so no lock checks run
     * in the dark.
     */
    class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                handler.removeMessages(0);
                screenOff = true;

            } else {
                screenOff = false;
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
            }
            // With "screen_locked" true (the default), both screen events reset currentPackage, so
            // the app still open after the screen comes back is judged again.
            boolean isResetApps = PrefUtils.getBoolean(AppLockService.this.context, "screen_locked", true);// Whether the phone is locked back
            if (isResetApps) {// Reset apps
                currentPackage = "";
            }
        }
    }

    /**
     * One message, what 0, drives the whole service: each run checks the foreground app and queues
     * the next run after 1000 ms.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ends the chain; ScreenReceiver starts a new one when the screen turns on.
            if (screenOff) {
                handler.removeMessages(0);
                return;
            }

            super.handleMessage(msg);
            switch (msg.what) {
                case 0:

                    String appPackage = getForegroundPackage();
                    // Empty results and this app's own screens are ignored, which leaves
                    // currentPackage and any open overlay unchanged.
                    if (!TextUtils.isEmpty(appPackage) && !appPackage.equals(context.getPackageName())) {
                        if (!appPackage.equals(currentPackage)) {
                            currentPackage = appPackage;
                            // Locks only when some key is saved and the package has status 1;
                            // every other newly opened app hides any overlay still shown.
                            if ((!TextUtils.isEmpty(lockKey) || !TextUtils.isEmpty(PrefUtils.getString(context, "lock_key_number"))) && lockedApps != null && lockedApps.containsKey(appPackage) && lockedApps.get(appPackage) == 1) {
                                /***是否开启以时间计算的离开再进入需要再次验证机制**/
                                if (leftTimeEnabled && lockTimeout > 0 && showTimes != null && showTimes.containsKey("package_show_time_" + appPackage)) {
                                    long showTime = showTimes.get("package_show_time_" + appPackage);
                                    // A time of 0 means the last lock was not answered. For
                                    // example, unlocked at t with the 180000 ms default, a return
                                    // at t + 200000 locks again, while a return at t + 60000 does
                                    // not.
                                    if (showTime == 0 || System.currentTimeMillis() - showTime >= lockTimeout) {
                                        showLock();
                                    }
                                } else {
                                    /***每次都锁**/
                                    showLock();
                                }
                            } else {
                                // A newly opened unlocked app, such as the home screen, takes down
                                // any overlay still shown.
                                hideLockView();
                            }
                        }
                    }
                    // The next poll is queued whether or not anything changed, giving the
                    // one-second polling interval.
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 1000);
                    break;
                default:
                    break;
            }
        }
    };

}
