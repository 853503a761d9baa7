/*
 * Builds and runs a battery-saver screen that shows battery, RAM and storage usage arcs, a clock,
 * an unread-notification badge, a two-item menu banner and an ad slot. createView inflates the
 * layout, binds every view, starts the clock and requests an ad. Worker threads and a Timer post
 * numbered messages to uiHandler, which writes the results into the views on the thread that
 * created this object. registerReceiver and unregister pair the broadcast receiver and release the
 * ad loader, and stopTimers cancels the clock. User actions call back into the BatteryProtectorOld
 * given to setBatteryProtector to hide the screen or change its page.
 */
package com.vellelix.cleanmyphone.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelix.cleanmyphone.MainCleanActivity;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdChoicesHelper;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.ads.LightSweepAnimator;
import com.vellelix.cleanmyphone.dialog.ConfirmDialog;
import com.vellelix.cleanmyphone.banner.BannerController;
import com.vellelix.cleanmyphone.banner.BannerItem;
import com.vellelix.cleanmyphone.utils.BatterySaverUtils;
import com.vellelix.cleanmyphone.utils.DeviceInfo;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.utils.Logger;
import com.vellelix.cleanmyphone.utils.MemoryUtils;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.view.AdjustImageView4;
import com.vellelix.cleanmyphone.view.ArcProgressView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;
import com.notification.manager.NotificationCounter;
import com.notification.service.NotificationAccess;
import com.notification.service.QuietNotificationListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BatteryScreenView {

    private static final String LOG_TAG = "ScreenOld1";
    private BannerController bannerController;
    private ArcProgressView batteryArc, ramArc, romArc;
    private TextView batteryText, romText, ramText, tipsText, timeText, ampmText, dateText;
    /**
     * Cached level, so a value set before createView is shown once the views are bound.
     */
    private int batteryLevel;
    /**
     * Last percentages delivered through uiHandler; a refresh shows them at once while a new
     * measurement runs.
     */
    private int ramProgress, romProgress;
    /**
     * Created by startClock and cancelled and nulled by stopTimers.
     */
    private TimerTask clockTask;
    private Timer clockTimer;
    private Context context;
    private BatteryProtectorOld batteryProtector;
    private View adContainer;

    private AdjustImageView4 adImage;

    private ImageView adIcon;
    private TextView adTitle, adContent, adClickButton;
    private RelativeLayout admobContainer, nativeContainer, facebookAdChoices;
    private boolean adLoaded;
    /**
     * Created lazily by loadAd, reused by later loads and released in unregister.
     */
    private AdFactory adLoader;
    /**
     * Root of the latest inflated layout; it is checked for visibility before the ad fades in.
     */
    private View screenView;
    private TextView messageCountText;
    private View messageBanner;
    private ImageView adLightView;
    /**
     * Kept in a field so its listener can change the start offset between repeats.
     */
    private TranslateAnimation lightAnimation;
    private TextView bannerLeft;

    public BatteryScreenView(Context context) {
        this.context = context;
    }

    /**
     * Logs every action it receives, but only the custom message-count action changes the UI, by
     * refreshing the badge.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(LOG_TAG, action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (BatterySaverUtils.isScreenSaverEnabled(context)) {
                }
            } else if ("ACTION_UPDATE_LOCKER_MESSAGE_COUNT_cleanmyphone".equals(action)) {
                updateMessageCount();
            }
        }
    };
    /**
     * Prevents a second registration of screenReceiver; unregister clears it.
     */
    private boolean receiverRegistered;

    /**
     * The arcs and percentage texts are bound before the refresh calls and setBatteryLevel because
     * those methods write to the views at once. setBatteryLevel replays the cached level here.
     */
    private void bindViews(View view) {
        batteryText = (TextView) view.findViewById(R.id.tv_battery);
        romText = (TextView) view.findViewById(R.id.tv_rom);
        ramText = (TextView) view.findViewById(R.id.tv_ram);
        tipsText = (TextView) view.findViewById(R.id.tips);

        batteryArc = (ArcProgressView) view.findViewById(R.id.apv_battery);
        ramArc = (ArcProgressView) view.findViewById(R.id.apv_ram);
        romArc = (ArcProgressView) view.findViewById(R.id.apv_rom);

        refreshRamProgress();
        refreshRomProgress();

        setBatteryLevel(batteryLevel);

        timeText = (TextView) view.findViewById(R.id.tv_time);
        ampmText = (TextView) view.findViewById(R.id.tv_time_ampm);
        dateText = (TextView) view.findViewById(R.id.tv_date);
        // The first tick has zero delay, so the time and date views are bound before the clock
        // starts.
        startClock();

        bannerLeft = (TextView) view.findViewById(R.id.banner_left);
        bannerLeft.setVisibility(View.VISIBLE);
        // BannerController is anchored on bannerLeft, so this call must come after bannerLeft is
        // bound.
        setupBannerButtons();
        bannerLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bannerController already exists here because setupBannerButtons ran above.
                bannerController.show();
            }
        });
        messageCountText = (TextView) view.findViewById(R.id.tv_message_count);
        messageBanner = view.findViewById(R.id.banner_message);
        // messageBanner must already be bound and shown here, because on API levels below 18
        // updateMessageCount hides it.
        messageBanner.setVisibility(View.VISIBLE);
        updateMessageCount();
        messageBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent(context, EventLogger.CATEGORY_BATTERY_SCREEN, EventLogger.ACTION_CLICK, "通知消息");

                if (batteryProtector != null) {
                    // Asks the owner to switch to page 2; without a protector the click is only
                    // logged.
                    batteryProtector.setPage(2);
                }
            }
        });
    }

    /**
     * Must run before loadAd, because the ad callbacks write into these fields.
     */
    private void bindAdViews(View view) {
        adContainer = view.findViewById(R.id.ll_ad);

        adImage = (AdjustImageView4) view.findViewById(R.id.iv_image);
        adLightView = (ImageView) view.findViewById(R.id.iv_ad_light);
        adIcon = (ImageView) view.findViewById(R.id.iv_icon);
        adTitle = (TextView) view.findViewById(R.id.tv_title);
        adContent = (TextView) view.findViewById(R.id.tv_content);
        adClickButton = (TextView) view.findViewById(R.id.tv_click);
        facebookAdChoices = (RelativeLayout) view.findViewById(R.id.rl_facebook_adchoicesview);
        admobContainer = (RelativeLayout) view.findViewById(R.id.admob_container);
        nativeContainer = (RelativeLayout) view.findViewById(R.id.native_container);
    }


    /**
     * Needs API 18 or higher for the notification listener. With access granted, the badge shows
     * the folded unread count plus the active notifications and is hidden at zero. Without access
     * it shows "1". Below API 18 the whole banner is hidden.
     */
    private void updateMessageCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (messageCountText != null) {
                if (NotificationAccess.isEnabled(context)) {
                    int unreadCount = NotificationCounter.getInstance().getUnreadCount(context);
                    // Any positive unread count becomes 1, and zero or negative values pass
                    // through. Example: 5 unread and 3 active notifications give 1 + 3 = 4.
                    int barCount = (unreadCount > 0 ? 1 : unreadCount);
                    int totalCount = barCount + QuietNotificationListener.activeNotifications.size();

                    if (totalCount > 0) {
                        messageCountText.setVisibility(View.VISIBLE);
                        messageCountText.setText("" + totalCount);
                    } else {
                        // Hide message count
                        messageCountText.setVisibility(View.GONE);
                    }
                } else {
                    messageCountText.setVisibility(View.VISIBLE);
                    // hint that we need to enable notification access
                    messageCountText.setText("1");
                }
            }
        } else {
            messageBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the last known storage percentage at once, then measures on a new thread and posts
     * message 2 with the result.
     */
    private void refreshRomProgress() {
        romArc.setProgress(romProgress);
        romText.setText(romProgress + "%");

        new Thread(new Runnable() {
            @Override
            public void run() {
                long systemTotal = MemoryUtils.getSystemTotal();
                long systemAvail = MemoryUtils.getSystemAvailable();
                long sdcardTotal = MemoryUtils.getSdcardTotal();
                long sdcardAvail = MemoryUtils.getSdcardAvailable();
                long rom_total_num = 0;
                long rom_avail_num = 0;
                // Matching totals and free space are taken as one volume and counted once.
                // Example: system 16 GB with 4 free and sdcard 16 with 4 give 16/4, while an
                // sdcard of 32 with 8 gives 48/12.
                if (systemTotal == sdcardTotal && systemAvail == sdcardAvail) {
                    rom_total_num = systemTotal;
                    rom_avail_num = systemAvail;
                } else {
                    rom_total_num = systemTotal + sdcardTotal;
                    rom_avail_num = systemAvail + sdcardAvail;
                }

                String externalSdPath = DeviceInfo.getExternalSdPath(context);
                if (!TextUtils.isEmpty(externalSdPath)) {
                    long sdTotal = MemoryUtils.getTotalSize(externalSdPath);
                    long sdAvail = MemoryUtils.getAvailableSize(externalSdPath);
                    // The external card is added only when it reports a nonzero size that differs
                    // from the system total. An equal total is treated as the same volume.
                    if (sdTotal > 0 && sdTotal != systemTotal) {
                        rom_total_num += sdTotal;
                        rom_avail_num += sdAvail;
                    }
                }
                // Integer math truncates the used percentage. Example: total 48 and available 13
                // give 35 * 100 / 48 = 72.
                int progress = (int) ((rom_total_num - rom_avail_num) * 100 / rom_total_num);
                Message message = new Message();
                message.what = 2;
                message.arg1 = progress;
                uiHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Same pattern as the storage refresh, but it posts message 3. Example: total 4096 and
     * available 1024 give 3072 * 100 / 4096 = 75.
     */
    private void refreshRamProgress() {
        ramArc.setProgress(ramProgress);
        ramText.setText(ramProgress + "%");

        new Thread(new Runnable() {
            @Override
            public void run() {
                long total = MemoryUtils.getTotalMemory();
                int progress = (int) ((total - MemoryUtils.getAvailableMemory(context)) * 100 / total);
                Message message = new Message();
                message.what = 3;
                message.arg1 = progress;
                uiHandler.sendMessage(message);
            }
        }).start();
    }

    private void playLightAnimation() {
        // The light overlay gets the image's own LayoutParams object, with its height set to the
        // image height. That height change also applies to adImage.
        RelativeLayout.LayoutParams adImageParam = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        int imageWidth = adImage.getImageWidth();
        adImageParam.height = adImage.getImageHeight();
        final int lightWidth = 120;
        adLightView.setLayoutParams(adImageParam);
        // Integer division halves the width before the float conversion. Example: imageWidth 600
        // gives startX -120 - 300 = -420 and endX 120 + 480 - 300 = 300.
        float startX = -lightWidth + imageWidth * -1 / 2;
        float endX = (float) lightWidth + (imageWidth - lightWidth) + imageWidth * -1 / 2;
        lightAnimation = new TranslateAnimation(startX, endX, 0, 0);
        // The first pass waits 250 ms and lasts 500 ms. A repeat count of 3 gives four passes in
        // all.
        lightAnimation.setStartOffset(250);
        lightAnimation.setDuration(500);
        lightAnimation.setRepeatCount(3);
        adLightView.setVisibility(View.VISIBLE);
        adLightView.startAnimation(lightAnimation);
        lightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay is hidden after the last pass, so it does not cover the ad.
                adLightView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // From the first repeat on, the start offset is 2500 ms instead of 250.
                lightAnimation.setStartOffset(2500);
            }
        });
    }

    private void showCloseDialog() {
        // Confirming turns the screen saver off. It passes 1 when the saver was enabled manually
        // and 2 otherwise; cancelling does nothing.
        ConfirmDialog mExitDialog = new ConfirmDialog(context, new ConfirmDialog.Callback() {
            @Override
            public void onConfirm() {
                if (BatterySaverUtils.isEnabledManually(context)) {
                    BatterySaverUtils.setScreenSaverEnabled(context, false, 1);
                } else {
                    BatterySaverUtils.setScreenSaverEnabled(context, false, 2);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        mExitDialog.setTitle(R.string.close_battersaver_exit_tipe);
        mExitDialog.setConfirmText(R.string.dialog_batterysaver_close_bt);
        mExitDialog.setCancelText(R.string.dialog_batterysaver_cancle_bt);
        mExitDialog.setMessage(context.getString(R.string.dialog_batterysaver_tips_content));
        mExitDialog.setCloseable(false);
        // A system-level window type lets the dialog show from a non-activity context on top of
        // other windows. Android requires the overlay permission for this type.
        mExitDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        mExitDialog.show();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so that
     * thread must be the main thread for view updates to be legal.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1 is a clock tick, 2 a storage percentage and 3 a RAM percentage. Each percentage is
            // also stored, so the next refresh shows it at once. Other codes are ignored.
            switch (msg.what) {
                case 1:
                    updateTime();
                    break;
                case 2:
                    int newRomProgress = msg.arg1;
                    romArc.setProgress(newRomProgress);
                    romText.setText(newRomProgress + "%");
                    romProgress = newRomProgress;
                    break;
                case 3:
                    int newRamProgress = msg.arg1;
                    ramArc.setProgress(newRamProgress);
                    ramText.setText(newRamProgress + "%");
                    ramProgress = newRamProgress;
                    break;
            }
        }
    };

    /**
     * Builds a two-item menu that shows from bannerLeft. Each item dismisses the menu before
     * acting.
     */
    private void setupBannerButtons() {
        bannerController = new BannerController(bannerLeft);
        BannerItem aboutItem = new BannerItem();
        aboutItem.setTitle(context.getString(R.string.battery_saver_about));
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bannerController.dismiss();

                if (batteryProtector != null) {
                    // The overlay is hidden before the main activity opens. FLAG_ACTIVITY_NEW_TASK
                    // is needed because the context may not be an activity.
                    batteryProtector.hideView();
                }

                Intent intent = new Intent(context, MainCleanActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from_lock", true);
                context.startActivity(intent);
            }
        });
        bannerController.addItem(aboutItem);
        BannerItem closeItem = new BannerItem();
        closeItem.setTitle(context.getString(R.string.battery_saver_close));
        closeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bannerController.dismiss();

                showCloseDialog();
            }
        });
        bannerController.addItem(closeItem);
    }

    /**
     * Does nothing until createView has bound tipsText. It shows the tips only while the
     * preference asks for them.
     */
    public void showTips() {
        if (tipsText != null && BatterySaverUtils.shouldShowTips(context)) {
            tipsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zero is shown as 1, so 0 displays "1%". Before createView the value is only cached.
     */
    public void setBatteryLevel(int batteryLevel) {
        if (batteryLevel == 0) {
            batteryLevel = 1;
        }
        this.batteryLevel = batteryLevel;
        if (batteryText != null) {
            batteryText.setText(batteryLevel + "%");
        }
        if (batteryText != null) {
            batteryArc.setProgress(batteryLevel);
        }
    }

    public void setBatteryProtector(BatteryProtectorOld batteryProtector) {
        this.batteryProtector = batteryProtector;
    }


    /**
     * Hides the tips only when the preference no longer asks for them, so it pairs with showTips.
     */
    public void hideTips() {
        if (tipsText != null && !BatterySaverUtils.shouldShowTips(context)) {
            tipsText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Repeated calls register only once, because of receiverRegistered.
     */
    public void registerReceiver() {
        Logger.log(LOG_TAG, "init");
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction("ACTION_UPDATE_LOCKER_MESSAGE_COUNT_cleanmyphone");
            context.registerReceiver(screenReceiver, filter);
        }
    }

    public void isViewShown() {
        if (screenView != null && screenView.isShown()) {

        }
    }

    /**
     * Nulling both fields turns later calls into no-ops. startClock calls this before it creates a
     * new timer.
     */
    public void stopTimers() {
        Logger.log(LOG_TAG, "hideView");
        if (clockTask != null) {
            clockTask.cancel();
            clockTask = null;
        }
        if (clockTimer != null) {
            clockTimer.cancel();
            clockTimer = null;
        }

    }

    /**
     * Each call inflates a new layout and rebinds every field to it. The ad views are bound before
     * loadAd so the callbacks find them.
     */
    public View createView() {
        Logger.log(LOG_TAG, "createView");
        View view = LayoutInflater.from(context).inflate(R.layout.layout_battery_screen_old_1, null, false);
        screenView = view;
        bindViews(view);
        bindAdViews(view);
        loadAd();
        return view;
    }


    public void loadAd() {
        // One AdFactory is kept across loads, so unregister can release it.
        if (adLoader == null) {
            adLoader = new AdFactory(context);
        }
        adLoader.load(10000, 20009, new AdFactory.FactoryListener() {
            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdLoaded(AdInfo info) {
                int adType = info.adType;
                // Types 0 and 7 use the native-layout path. Type 1 embeds an AdView and type 3 a
                // NativeExpressAdView. Any other type leaves the slot unchanged.
                if (adType != 7 && adType != 0) {
                    if (adType == 1) {
                        EventLogger.logEvent(context, EventLogger.CATEGORY_BATTERY_SCREEN, EventLogger.ACTION_SHOW, "广告");
                        nativeContainer.setVisibility(View.GONE);
                        AdView adView = (AdView) info.extra;
                        admobContainer.setVisibility(View.VISIBLE);
                        // Clearing first makes a reload replace the earlier ad view instead of
                        // stacking it.
                        admobContainer.removeAllViews();
                        admobContainer.addView(adView);

                        adContainer.setVisibility(View.VISIBLE);

                        LightSweepAnimator.startLightSweep(context, admobContainer,
                                adView.getAdSize().getWidth(),
                                adView.getAdSize().getHeight());

                    } else if (adType == 3) {
                        EventLogger.logEvent(context, EventLogger.CATEGORY_BATTERY_SCREEN, EventLogger.ACTION_SHOW, "广告");
                        nativeContainer.setVisibility(View.GONE);
                        NativeExpressAdView adView = (NativeExpressAdView) info.extra;
                        admobContainer.setVisibility(View.VISIBLE);
                        admobContainer.removeAllViews();
                        admobContainer.addView(adView);

                        adContainer.setVisibility(View.VISIBLE);

                        LightSweepAnimator.startLightSweep(context, admobContainer,
                                adView.getAdSize().getWidth(),
                                adView.getAdSize().getHeight());
                    }
                } else {
                    nativeContainer.setVisibility(View.VISIBLE);
                    admobContainer.setVisibility(View.GONE);
                    EventLogger.logEvent(context, EventLogger.CATEGORY_BATTERY_SCREEN, EventLogger.ACTION_SHOW, "广告");
                    boolean playAnim = false;
                    // A cached bitmap may come back at once. Otherwise the callback sets the image
                    // later and starts the sweep by itself.
                    Bitmap bitmap = ImageLoader.getInstance(context).loadBitmap(info.imageUrl, new ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, String url) {
                            if (bitmap != null) {
                                adImage.setImageBitmap(bitmap);
                                playLightAnimation();
                            }
                        }
                    });
                    // With an immediate bitmap the sweep is deferred until after the container is
                    // made visible.
                    if (bitmap != null) {
                        adImage.setImageBitmap(bitmap);
                        playAnim = true;
                    }
                    // The icon is loaded only for this case. When isDownloaded is true it is
                    // hidden instead.
                    if (!info.isDownloaded) {
                        ImageLoader.displayImage(context, adIcon, info.iconUrl);
                    }

                    adTitle.setText(info.title);
                    adContent.setText(info.description);
                    if (info.isDownloaded) {
                        adIcon.setVisibility(View.GONE);

                        // An empty call-to-action falls back to the learn-more label.
                        if (TextUtils.isEmpty(info.callToAction)) {
                            adClickButton.setText(R.string.btn_learn_more);
                        } else {
                            adClickButton.setText(info.callToAction);
                        }
                        // For type 7 the extra is a NativeAd. Otherwise the extra is a Campaign
                        // and its wrapped native ad is used for the choices view.
                        if (adType == 7) {
                            AdChoicesHelper.attachAdChoices(context, facebookAdChoices, (NativeAd) info.extra);
                        } else {
                            AdChoicesHelper.attachAdChoices(context, facebookAdChoices, (NativeAd) ((Campaign) info.extra).getNativead());
                        }
                    } else {
                        adClickButton.setText(R.string.btn_install_now);
                    }
                    List<View> clickViews = new ArrayList<>();
                    clickViews.add(adContainer);
                    clickViews.add(adClickButton);
                    // The whole container and the button are both registered as click targets.
                    adLoader.registerView(adClickButton, clickViews, info);

                    adContainer.setVisibility(View.VISIBLE);
                    // The fade-in runs only when the screen is attached and visible.
                    if (screenView != null && screenView.isShown()) {
                        Animation animation = AnimationUtils.loadAnimation(context, R.anim.alpha_anim);
                        adContainer.startAnimation(animation);
                    }

                    if (playAnim) {
                        playLightAnimation();
                    }
                }
            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdClicked(AdInfo info) {
                // A click hides the overlay first, then logs the event.
                if (batteryProtector != null) {
                    batteryProtector.hideView();
                }
                EventLogger.logEvent(context, EventLogger.CATEGORY_BATTERY_SCREEN, EventLogger.ACTION_CLICK, "广告");
            }

            @Override
            public void onLoadFailed(String reason) {
                // A failure is only logged, and the ad container keeps its current visibility.
                Logger.log(LOG_TAG, "onAdLoadError:" + reason);
            }
        });
    }

    /**
     * The clock keeps running here; stopTimers must be called separately.
     */
    public void unregister() {
        Logger.log(LOG_TAG, "onDestroy");
        receiverRegistered = false;
        context.unregisterReceiver(screenReceiver);
        if (adLoader != null) {
            adLoader.release();
        }
    }

    public void startClock() {
        // Stop a running clock, then make new task and new timer
        stopTimers();
        // The task runs on the Timer's background thread, so it only posts message 1 and leaves
        // the views to uiHandler.
        clockTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;

                uiHandler.sendMessage(msg);
            }
        };

        clockTimer = new Timer();

        // Launch to task is each 5 s
        clockTimer.scheduleAtFixedRate(clockTask, 0, 5000);
    }

    // Update time when receive message from timer
    public void updateTime() {
        // Does nothing until createView has bound the views. Example output is "Tue\n03/05": a US
        // weekday abbreviation, then month and day.
        if (dateText != null) {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat formatter_month = new SimpleDateFormat("MM", Locale.ENGLISH);
            SimpleDateFormat formatter_week = new SimpleDateFormat("E", Locale.US);
            SimpleDateFormat formatter_date = new SimpleDateFormat("dd");

            String month = formatter_month.format(date);
            String weekday = formatter_week.format(date);
            String day = formatter_date.format(date);

            dateText.setText(weekday + "\n" + month + "/" + day);

            // Do switch between 12/24 time mode
            if (PrefUtils.getString(context, "time_ampm").equals("24")) {
                // Only the exact value "24" selects 24-hour mode; any other value shows a 12-hour
                // time with an AM or PM label.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                String show_time = formatter.format(date);
                timeText.setText(show_time);
                // The label text is reset but hidden, so switching back to 12-hour mode only needs
                // the visibility and text updated.
                ampmText.setText("AM");
                ampmText.setVisibility(View.INVISIBLE);
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("hh:mm");
                String show_time = formatter.format(date);
                timeText.setText(show_time);
                ampmText.setVisibility(View.VISIBLE);

                // AM_PM comes from a fresh calendar for the current time. Example: 14:30 shows
                // "02:30" with "PM".
                GregorianCalendar gc = new GregorianCalendar();
                if (gc.get(Calendar.AM_PM) == 0) {
                    ampmText.setText("AM");
                } else {
                    ampmText.setText("PM");
                }
            }
        }
    }


}
