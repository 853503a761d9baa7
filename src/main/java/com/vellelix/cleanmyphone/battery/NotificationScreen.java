/*
 * Shows a page listing the device's notifications and a single ad inside a battery protector
 * screen. The constructor registers a broadcast receiver, createView inflates the layout and binds
 * the notification and ad views, and loadAds fills the ad area once per created view. The receiver
 * and bindNotificationViews either rebuild the list from the listener's active notifications or
 * start a NotificationLoader thread. That thread counts unread notifications, builds a folder
 * bitmap from their app icons and posts message 1 to the handler, which updates the summary row on
 * the UI thread. destroy must be called once per instance to unregister the receiver and release
 * the ad manager.
 */
package com.vellelix.cleanmyphone.battery;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdChoicesHelper;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.ads.LightSweepAnimator;
import com.vellelix.cleanmyphone.utils.BatterySaverUtils;
import com.vellelix.cleanmyphone.utils.BitmapUtils;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.utils.Logger;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.utils.TimeFormatUtil;
import com.vellelix.cleanmyphone.view.AdjustImageView4;
import com.facebook.ads.NativeAd;
import com.mobvista.msdk.out.Campaign;
import com.notification.activity.QuietAppListActivity;
import com.notification.activity.QuietNotifyListActivity;
import com.notification.manager.NotificationCounter;
import com.notification.model.AppIconHolder;
import com.notification.model.NotificationInfo;
import com.notification.service.NotificationAccess;
import com.notification.service.QuietNotificationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * View fields stay null until createView runs; the receiver and handler can fire before that, so
 * each path checks the views or the shown state first.
 */
@TargetApi(18)
public class NotificationScreen {
    private static final String TAG = "ScreenNew2";
    private View rootView;

    private View notificationsLayout;
    private TextView messageText;
    private ImageView folderIcon;
    private Context context;
    private ListView listView;
    /**
     * This one list is also the adapter's backing list, so the receiver's clear/addAll and the
     * adapter's row removals all change the same data.
     */
    private ArrayList<NotificationInfo> notifications = new ArrayList<>();
    private NotificationAdapter adapter;
    /**
     * Guards against overlapping NotificationLoader threads: it is set true before a thread starts
     * and cleared only in the handler's case 1.
     */
    private boolean loading;
    /**
     * Written on the loader thread and read by the handler after the loader posts message 1.
     */
    private int messageCount;
    /**
     * Kept from the previous load when the count drops to zero; it is not shown then because the
     * summary row is hidden.
     */
    private Bitmap folderBitmap;
    /**
     * Held in a field so the repeat listener can change its start offset.
     */
    private TranslateAnimation slideAnimation;
    /**
     * Reset by createView and set by loadAds, so each created view issues at most one ad request.
     */
    private boolean adRequested;

    private View adLayout;
    private AdFactory adManager;
    private RelativeLayout admobContainer;
    private RelativeLayout nativeContainer;
    private AdjustImageView4 adImage;
    private ImageView adIcon;
    private ImageView adLightView;
    private TextView adTitleText;
    private TextView adContentText;
    private TextView adClickText;

    private RelativeLayout fbChoicesContainer;

    /**
     * Optional; every use is null-checked, and most clicks that leave this page call hideView on
     * it.
     */
    private BatteryProtectorOld batteryProtector;
    private View enableLayout;

    /**
     * Registered in the constructor for the screen-off action and the two update actions below.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log(TAG, action);

            // A count update only starts a loader when access is enabled, the views are bound, the
            // page is on screen and no loader is running.
            if ("ACTION_UPDATE_LOCKER_MESSAGE_COUNT_cleanmyphone".equals(action)) {
                if (NotificationAccess.isEnabled(NotificationScreen.this.context)) {
                    if (notificationsLayout != null && rootView != null && rootView.isShown() && !loading) {
                        loading = true;
                        new NotificationLoader().start();
                    }
                }
            } else if ("ACTION_UPDATE_LOCKER_MESSAGE_cleanmyphone".equals(action)) {
                // A message update replaces the list contents with the listener's current active
                // notifications and hides the list when there are none.
                if (listView != null && rootView != null && rootView.isShown()) {
                    notifications.clear();
                    notifications.addAll(QuietNotificationListener.activeNotifications);
                    Logger.log(TAG, "notificationChilds size:" + notifications.size());
                    if (notifications.size() > 0) {
                        // A new adapter is built over the same list each time, so row positions
                        // restart from the fresh contents.
                        adapter = new NotificationAdapter(NotificationScreen.this.context, notifications);
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.GONE);
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if(BatterySaverUtils.isLockerEnabled(context)) {
                }
            }
        }
    };
    /**
     * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
     * created this instance.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent by NotificationLoader when it finishes; clearing loading here lets the next
                // count update start another loader.
                case 1:
                    loading = false;
                    if (messageCount > 0) {
                        notificationsLayout.setVisibility(View.VISIBLE);
                        if (folderBitmap != null) {
                            folderIcon.setImageBitmap(folderBitmap);
                        }
                        // For a count of 3, the message string is formatted with the text "3".
                        messageText.setText(context.getString(R.string.lock_message_content, "" + messageCount));
                    } else {
                        notificationsLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Registers the receiver immediately, before any view exists; each instance must later call
     * destroy to unregister it.
     */
    public NotificationScreen(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("ACTION_UPDATE_LOCKER_MESSAGE_COUNT_cleanmyphone");
        filter.addAction("ACTION_UPDATE_LOCKER_MESSAGE_cleanmyphone");
        context.registerReceiver(receiver, filter);
    }

    /**
     * Binds the notification views and, depending on notification access, either fills the list or
     * shows the prompt to enable access.
     */
    private void bindNotificationViews(View rootView) {
        enableLayout = rootView.findViewById(R.id.ll_notification_enable);
        notificationsLayout = rootView.findViewById(R.id.ll_notifications);
        listView = (ListView) rootView.findViewById(R.id.lv_notifications);
        messageText = (TextView) rootView.findViewById(R.id.tv_message_content);
        folderIcon = (ImageView) rootView.findViewById(R.id.iv_folder);

        // Tapping the summary row hides the protector screen and opens the notification list
        // activity.
        notificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(batteryProtector != null) {
                    batteryProtector.hideView();
                    EventLogger.logEvent(context, EventLogger.CATEGORY_NOTIFICATION, EventLogger.ACTION_CLICK, "通知清理");
                }
                Intent intent = new Intent(NotificationScreen.this.context, QuietNotifyListActivity.class);
                // The context need not be an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from_lock", true);
                context.startActivity(intent);
            }
        });
        // With access granted, the list shows the listener's current snapshot at once, and a
        // loader is started to compute the summary count and icon.
        if (NotificationAccess.isEnabled(context)) {
            notifications.clear();
            notifications.addAll(QuietNotificationListener.activeNotifications);
            if (notifications.size() > 0) {
                adapter = new NotificationAdapter(context, notifications);
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
            }
            if (!loading) {
                loading = true;
                new NotificationLoader().start();
            }
        } else {
            // Without access, only the enable prompt is made visible; its click stores the
            // preference before requesting access.
            enableLayout.setVisibility(View.VISIBLE);
            enableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefUtils.putBoolean(context, "quiet_notification_on", true);
                    NotificationAccess.requestAccess(context);
                    if(batteryProtector != null) {
                        batteryProtector.hideView();
                        EventLogger.logEvent(context, EventLogger.CATEGORY_NOTIFICATION, EventLogger.ACTION_CLICK, "开启通知清理");
                    }
                }
            });
        }
    }

    /**
     * Only looks up the ad views; they are filled when loadAds delivers an ad.
     */
    private void bindAdViews(View rootView) {
        adLayout = rootView.findViewById(R.id.ll_ad);
        adImage = (AdjustImageView4) rootView.findViewById(R.id.iv_image);
        adIcon = (ImageView) rootView.findViewById(R.id.iv_icon);
        adLightView = (ImageView) rootView.findViewById(R.id.iv_ad_light);
        adTitleText = (TextView) rootView.findViewById(R.id.tv_title);
        adContentText = (TextView) rootView.findViewById(R.id.tv_content);
        adClickText = (TextView) rootView.findViewById(R.id.tv_click);
        fbChoicesContainer = (RelativeLayout) rootView.findViewById(R.id.rl_facebook_adchoicesview);
        admobContainer = (RelativeLayout) rootView.findViewById(R.id.admob_container);
        nativeContainer = (RelativeLayout) rootView.findViewById(R.id.native_container);

    }

    /**
     * Sweeps the light strip across the ad image four times, first after 250 ms, each pass taking
     * 500 ms, then hides the strip.
     */
    private void startAdAnimation() {
        // These params are the image's own object, so setting the height also applies to the image
        // before the light view is given the same params.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        final int bitmapWidth = adImage.getImageWidth();
        layoutParams.height = adImage.getImageHeight();
        adLightView.setLayoutParams(layoutParams);
        // sweep the light strip horizontally across the ad image
        float fromXDelta = bitmapWidth * -1 / 2 - 120;
        float toXDelta = (float) 120 + (bitmapWidth - 120) + bitmapWidth * -1 / 2;
        slideAnimation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
        slideAnimation.setStartOffset(250);
        slideAnimation.setDuration(500);
        // A repeat count of 3 means four passes in total.
        slideAnimation.setRepeatCount(3);
        adLightView.setVisibility(View.VISIBLE);
        adLightView.startAnimation(slideAnimation);
        // The listener is attached after startAnimation, which still works because its callbacks
        // fire during later animation frames.
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the strip after the last pass so it does not stay over the image.
                adLightView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Every repeat callback sets the start offset to 2500 ms.
                slideAnimation.setStartOffset(2500);
            }
        });
    }

    /**
     * Inflates with a null parent, so layout params are not taken from a container. It must run
     * before loadAds, whose callback uses the views bound here.
     */
    public View createView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_battery_screen_new_2, null, false);
        TextView titleView = (TextView) rootView.findViewById(R.id.banner_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.activity_title_messages);
        // Back asks the protector to switch to page 1 instead of leaving the screen.
        rootView.findViewById(R.id.banner_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(batteryProtector != null) {
                    batteryProtector.setPage(1);
                }
            }
        });

        // The settings button opens the per-app list in a new task and then hides the protector
        // screen.
        rootView.findViewById(R.id.banner_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationScreen.this.context, QuietAppListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("from_lock", true);
                context.startActivity(intent);
                if(batteryProtector != null) {
                    batteryProtector.hideView();
                }
            }
        });
        bindNotificationViews(rootView);
        bindAdViews(rootView);
        // Reset so that the new view gets its own ad request.
        adRequested = false;
        return rootView;
    }

    public void setBatteryProtector(BatteryProtectorOld batteryProtector) {
        this.batteryProtector = batteryProtector;
    }

    /**
     * The AdFactory is created once and reused on later calls. Repeated calls do nothing until
     * createView resets adRequested.
     */
    public void loadAds() {
        if (!adRequested) {
            adRequested = true;
            if (adManager == null) {
                adManager = new AdFactory(context);
            }
            adManager.load(10001, 20009, new AdFactory.FactoryListener() {
                @Override
                public void onAdLoaded(AdInfo adInfo) {
                    // Types 0 and 7 fill the native layout, type 1 embeds an AdView and type 3
                    // embeds a NativeExpressAdView; any other type leaves the ad area unchanged.
                    switch (adInfo.adType) {

                        case 0:
                        case 7: {
                            nativeContainer.setVisibility(View.VISIBLE);
                            admobContainer.setVisibility(View.GONE);

                            EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "通知广告");
                            // The image may be returned directly or delivered later to the
                            // callback; each path sets the image, and the direct path starts the
                            // sweep only after the layout is shown.
                            Bitmap adImageBitmap = ImageLoader.getInstance(context).loadBitmap(adInfo.imageUrl, new ImageLoader.BitmapCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, String url) {
                                    if (bitmap != null) {
                                        adImage.setImageBitmap(bitmap);
                                        startAdAnimation();
                                    }
                                }
                            });
                            boolean imageLoaded = false;
                            if (adImageBitmap != null) {
                                adImage.setImageBitmap(adImageBitmap);
                                imageLoaded = true;
                            }
                            // When isDownloaded is false the icon is loaded and the button reads
                            // install now; when it is true the icon is hidden, the ad's own call
                            // to action is used and an AdChoices view is attached.
                            if (!adInfo.isDownloaded) {
                                ImageLoader.displayImage(context, adIcon, adInfo.iconUrl);
                            }
                            adTitleText.setText(adInfo.title);
                            adContentText.setText(adInfo.description);
                            if (adInfo.isDownloaded) {
                                adIcon.setVisibility(View.GONE);
                                // An empty or null call to action falls back to the learn-more
                                // text.
                                if(TextUtils.isEmpty(adInfo.callToAction)) {
                                    adClickText.setText(R.string.btn_learn_more);
                                } else {
                                    adClickText.setText(adInfo.callToAction);
                                }
                                // Type 7 carries a NativeAd in extra, while type 0 carries a
                                // Campaign whose wrapped native ad is used instead.
                                if(adInfo.adType == 7) {
                                    AdChoicesHelper.attachAdChoices(context, fbChoicesContainer, (NativeAd) adInfo.extra);
                                } else {
                                    AdChoicesHelper.attachAdChoices(context, fbChoicesContainer, (NativeAd) ((Campaign) adInfo.extra).getNativead());
                                }
                            } else {
                                adClickText.setText(R.string.btn_install_now);
                            }
                            // Both the whole ad area and the button are registered, so a tap on
                            // either counts as an ad click.
                            List<View> clickableViews = new ArrayList<>();
                            clickableViews.add(adLayout);
                            clickableViews.add(adClickText);
                            adManager.registerView(adClickText, clickableViews, adInfo);
                            adLayout.setVisibility(View.VISIBLE);
                            // The fade-in runs only while the page is visible, since an animation
                            // on a hidden view would not be seen.
                            if(rootView != null && rootView.isShown()) {
                                Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.alpha_anim);
                                adLayout.startAnimation(fadeIn);
                            }
                            if (imageLoaded) {
                                startAdAnimation();
                            }
                        }
                        break;

                        case 1: {
                            EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "通知广告");
                            nativeContainer.setVisibility(View.GONE);
                            // extra holds a ready AdView; removeAllViews keeps only one ad in the
                            // container, and the sweep is sized to the ad's size.
                            com.google.android.gms.ads.AdView adView = (com.google.android.gms.ads.AdView) adInfo.extra;
                            admobContainer.setVisibility(View.VISIBLE);
                            admobContainer.removeAllViews();
                            admobContainer.addView(adView);
                            adLayout.setVisibility(View.VISIBLE);
                            LightSweepAnimator.startLightSweep(context, admobContainer, adView.getAdSize().getWidth(), adView.getAdSize().getHeight());
                        }
                        break;
                        case 3:
                            // Handled like type 1, but extra holds a NativeExpressAdView.
                            EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "通知广告");
                            nativeContainer.setVisibility(View.GONE);
                            com.google.android.gms.ads.NativeExpressAdView adView = (com.google.android.gms.ads.NativeExpressAdView) adInfo.extra;
                            admobContainer.setVisibility(View.VISIBLE);
                            admobContainer.removeAllViews();
                            admobContainer.addView(adView);
                            adLayout.setVisibility(View.VISIBLE);
                            LightSweepAnimator.startLightSweep(context, admobContainer, adView.getAdSize().getWidth(), adView.getAdSize().getHeight());
                            break;
                    }
                }

                // A failed load changes nothing, so the ad area keeps whatever visibility it had.
                @Override
                public void onLoadFailed(String error) {

                }

                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdClicked(AdInfo adInfo) {
                    if(batteryProtector != null) {
                        batteryProtector.hideView();
                    }
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_CLICK, "通知广告");
                }

                @Override
                public void onAdShown() {
                }
            });
        }
    }

    /**
     * Unregisters the receiver added in the constructor; a second call would throw
     * IllegalArgumentException because the receiver is no longer registered.
     */
    public void destroy() {
        Logger.log(TAG, "onDestroy");
        context.unregisterReceiver(receiver);
        if (adManager != null) {
            adManager.release();
        }
    }

    // Counts unread notifications and builds the folder icon from their app icons off the UI thread
    class NotificationLoader extends Thread {
        /**
         * Runs on its own thread, so the package manager lookups and bitmap building stay off the
         * UI thread, and ends by posting message 1 in every case.
         */
        @Override
        public void run() {
            super.run();
            // Only the value "24" selects 24-hour times; any other value, including null, gives
            // 12-hour times.
            String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
            boolean isTwentyFourHour = "24".equals(timeFormat);
            messageCount = NotificationCounter.getInstance().getUnreadCount(context);
            if (messageCount > 0) {
                ArrayList<AppIconHolder> icons = new ArrayList<AppIconHolder>();
                // Each notification gets a time text in the chosen format before the icons are
                // collected.
                ArrayList<NotificationInfo> notifications = NotificationCounter.getInstance().getNotifications(context);
                HashMap<String, AppIconHolder> holdersByPackage = new HashMap<String, AppIconHolder>();
                for (int i = 0; i < notifications.size(); i++) {
                    NotificationInfo notification = notifications.get(i);
                    if (isTwentyFourHour) {
                        notification.timeText = TimeFormatUtil.format24Hour(notification.postTime);
                    } else {
                        notification.timeText = TimeFormatUtil.format12Hour(notification.postTime);
                    }
                    String key = notification.packageName;
                    // One holder per package: for packages A, B, A, the icons list ends as [A, B],
                    // kept in order of first appearance.
                    AppIconHolder holder = holdersByPackage.get(key);
                    if (holder == null) {
                        holder = new AppIconHolder();
                        try {
                            holder.icon = context.getPackageManager()
                                    .getApplicationInfo(key, 0)
                                    .loadIcon(context.getPackageManager());
                            holdersByPackage.put(key, holder);
                            icons.add(holder);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                notifications.clear();
                holdersByPackage.clear();
                // The folder bitmap is built only when the count is positive; otherwise the
                // previous bitmap stays.
                folderBitmap = BitmapUtils.createIconsBitmap(context, icons);
            }
            // Sent even when the count is zero, so the handler hides the summary row and clears
            // loading.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Backed by the list passed in, which here is the screen's shared notifications list.
     */
    class NotificationAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<NotificationInfo> notifications;

        public NotificationAdapter(Context context, ArrayList<NotificationInfo> notifications) {
            this.context = context;
            this.notifications = notifications;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public Object getItem(int position) {
            return notifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever a row is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the ViewHolder stored in their tag instead of calling
            // findViewById again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_notification_info, null);
                viewHolder = new ViewHolder();
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.closeButton = (ImageView) convertView.findViewById(R.id.iv_close);
                viewHolder.appIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final NotificationInfo info = (NotificationInfo) getItem(position);
            viewHolder.contentText.setText(info.content);
            viewHolder.titleText.setText(info.title);
            viewHolder.appIcon.setImageDrawable(info.icon);
            // INVISIBLE keeps the button's space, so clearable and non-clearable rows stay
            // aligned.
            if (info.clearable) {
                viewHolder.closeButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.closeButton.setVisibility(View.INVISIBLE);
            }
            // Removes the row at the position captured when it was bound, then broadcasts the
            // notification's package, tag, id and key to this app's own package only.
            viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifications.remove(position);
                    // notifyDataSetChanged rebinds the visible rows, so each listener captures the
                    // position after the shift.
                    NotificationAdapter.this.notifyDataSetChanged();
                    Intent intent = new Intent("REMOVE_ACTIVE_NOTIFY_cleanmyphone");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("package", info.packageName);
                    intent.putExtra("tag", info.tag);
                    intent.putExtra("id", info.id);
                    intent.putExtra("key", info.key);
                    context.sendBroadcast(intent);
                }
            });
            // Tapping a row removes it if it is clearable, opens the notification's content intent
            // or else the app's launch intent, broadcasts the removal for clearable ones, and
            // hides the protector screen.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.clearable) {
                        notifications.remove(position);
                        NotificationAdapter.this.notifyDataSetChanged();
                    }
                    boolean started = false;
                    // Without a status bar notification, the code goes straight to the launch
                    // intent.
                    if (info.statusBarNotification != null) {
                        //try start content intent first
                        Notification notification = info.statusBarNotification.getNotification();
                        if (notification != null && notification.contentIntent != null) {
                            try {
                                notification.contentIntent.send();
                                started = true;
                            } catch (PendingIntent.CanceledException exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                    if (!started) {
                        // The launch intent is null for a package with no launcher activity, and
                        // then nothing is opened.
                        Intent tryIntent = context.getPackageManager().getLaunchIntentForPackage(info.packageName);
                        if (tryIntent != null) {
                            context.startActivity(tryIntent);
                        }
                    }
                    if (info.clearable) {
                        Intent intent = new Intent("REMOVE_ACTIVE_NOTIFY_cleanmyphone");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("package", info.packageName);
                        intent.putExtra("tag", info.tag);
                        intent.putExtra("id", info.id);
                        intent.putExtra("key", info.key);
                        context.sendBroadcast(intent);
                    }
                    if(batteryProtector != null) {
                        batteryProtector.hideView();
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches a row's view lookups so that recycled rows only need their contents set.
         */
        private class ViewHolder {
            private TextView contentText;
            private TextView titleText;
            private ImageView closeButton;
            private ImageView appIcon;
        }
    }
}
