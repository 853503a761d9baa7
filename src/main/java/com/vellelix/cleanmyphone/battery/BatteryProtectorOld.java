/*
 * Shows a full-screen, three-page overlay above the lock screen (battery info, charging screen and
 * notifications) and manages the keyguard around it. init registers one receiver for power,
 * screen, user-present, alarm and two custom keyguard actions, and creates the page objects once;
 * it must run before showView. Screen-on and power-connect events call showView depending on the
 * saved settings and AdConfig's state, which builds a new view tree each time and adds it through
 * WindowManager. hideView removes it and, when the device is unlocked, starts the follow-up
 * actions. disableKeyguard and enableKeyguard share one KeyguardLock.
 */
package com.vellelix.cleanmyphone.battery;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdConfig;
import com.vellelix.cleanmyphone.activity.NotificationClickActivity;
import com.vellelix.cleanmyphone.activity.UnlockBoostActivity;
import com.vellelix.cleanmyphone.notification.NotificationHelper;
import com.vellelix.cleanmyphone.service.InterstitialAdService;
import com.vellelix.cleanmyphone.utils.BatterySaverUtils;
import com.vellelix.cleanmyphone.utils.BlurUtils;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.utils.Logger;
import com.vellelix.cleanmyphone.utils.PrefUtils;

import java.util.ArrayList;

public class BatteryProtectorOld {

	private static final String TAG = "BatteryProtectorOld";
	
    /**
     * Message codes for the handler below.
     */
    private static final int MSG_HIDE_VIEW = 2001;
    
	private static final int MSG_CHECK_KEYGUARD = 2002;
	
	
	private static final int CHECK_DELAY = 10000;
	
	/**
	 * Static, so every instance shares this monitor while replacing keyguardLock.
	 */
	private static final Object KEYGUARD_LOCK = new Object();

	/**
	 * Signature permission a sender of the keyguard actions must hold, so no other app can
	 * disable the lock screen.
	 */
	private static final String KEYGUARD_PERMISSION = "com.vellelix.cleanmyphone.permission.KEYGUARD";
	
	private Context context;
	private WindowManager windowManager = null;
	private WindowManager.LayoutParams layoutParams;

	/**
	 * Non-null only while an overlay is attached; hideView and onDestroy reset it after removal.
	 */
	private View rootView; // page container
	private ViewPager viewPager;
	
	/**
	 * Rebuilt by every createView in pager order: 0 battery info, 1 charging, 2 notifications (API
	 * 18 and up only).
	 */
	private ArrayList<View> pageViews;
	/**
	 * Stops a second init from registering the receiver twice; onDestroy clears it.
	 */
	private boolean initialized;
	
	/**
	 * At most one lock is held; disableKeyguard releases any previous lock before taking a new
	 * one.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Logger.log(TAG, action);
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// With state 0, screen-on shows the overlay only when battery lock and charging
				// screen are both enabled. With any other state, battery lock plus charging
				// screen, or the screen saver alone when battery lock is off, is enough. Example:
				// battery lock off and screen saver on shows it at state 1 but not at state 0.
				if (AdConfig.getSlConfigState(BatteryProtectorOld.this.context) == 0) {
					if (BatterySaverUtils.isBatteryLockEnabled(context) &&
							BatterySaverUtils.isChargingScreenEnabled(context)) {
						showView();
						cancelLowBatteryNotify(BatteryProtectorOld.this.context);
					}
				} else {
					if (BatterySaverUtils.isBatteryLockEnabled(context)) {
						if (BatterySaverUtils.isChargingScreenEnabled(context)) {
							showView();
							cancelLowBatteryNotify(BatteryProtectorOld.this.context);
						}
					} else if (BatterySaverUtils.isScreenSaverEnabled(context)) {
						showView();
						cancelLowBatteryNotify(BatteryProtectorOld.this.context);
					}
				}
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				// Power connect first records charging and removes the low-battery notification,
				// then either shows the overlay with the keyguard disabled or, if the charging
				// screen is off, posts the charging notification.
				BatterySaverUtils.setChargingConnected(BatteryProtectorOld.this.context, true);
				cancelLowBatteryNotify(BatteryProtectorOld.this.context);
				if (BatterySaverUtils.isChargingScreenEnabled(context)) {					
					showView();
					disableKeyguard();
				} else if (BatterySaverUtils.isPowerConnectNotifyEnabled(context)) {
					showChargingNotify(BatteryProtectorOld.this.context);
				}
				if (chargingPage != null) {
					chargingPage.showTips();
				}
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				BatterySaverUtils.setChargingConnected(BatteryProtectorOld.this.context, false);
				// The keyguard is re-enabled on unplug only when the charging screen is on and
				// either the state is 0 or the screen saver is off; with a nonzero state and the
				// screen saver on, it stays disabled.
				if (BatterySaverUtils.isChargingScreenEnabled(BatteryProtectorOld.this.context) &&
						(AdConfig.getSlConfigState(BatteryProtectorOld.this.context) == 0 ||
						!BatterySaverUtils.isScreenSaverEnabled(BatteryProtectorOld.this.context))) {
					enableKeyguard();
				}

				if (chargingPage != null) {
					chargingPage.hideTips();
				}
			} else if ("com.vellelix.cleanmyphone.DisableKeyguard".equals(action)) {
				// These custom actions are only in the filter registered with KEYGUARD_PERMISSION.
				// With state 0 they also require battery lock to be enabled.
				if (AdConfig.getSlConfigState(BatteryProtectorOld.this.context) == 0) {
					if (BatterySaverUtils.isBatteryLockEnabled(BatteryProtectorOld.this.context)) {
						disableKeyguard();
					}
				} else {
					disableKeyguard();
				}
			} else if ("com.vellelix.cleanmyphone.EnableKeyguard".equals(action)) {
				if (AdConfig.getSlConfigState(BatteryProtectorOld.this.context) == 0) {
					if (BatterySaverUtils.isBatteryLockEnabled(BatteryProtectorOld.this.context)) {
						enableKeyguard();
					}
				} else {
					enableKeyguard();
				}
			} else if ("com.android.deskclock.ALARM_ALERT".equals(action) || "com.android.deskclock.ALARM_DONE".equals(action) ||
					"com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT".equals(action) || "com.htc.worldclock.ALARM_ALERT".equals(action) ||
					"com.android.alarmclock.ALARM_ALERT".equals(action) || "com.nubia.deskclock.ALARM_ALERT".equals(action) ||
					"com.cn.google.AlertClock.ALARM_ALERT".equals(action) || "com.sonyericsson.alarm.ALARM_ALERT".equals(action) ||
					"com.oppo.alarmclock.alarmclock.ALARM_ALERT".equals(action)) {

				// Any listed clock app's alarm action removes the overlay.
				hideView();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				if (AdConfig.getSlConfigState(BatteryProtectorOld.this.context) == 0) {
					if (BatterySaverUtils.isBatteryLockEnabled(BatteryProtectorOld.this.context) &&
							BatterySaverUtils.isChargingScreenEnabled(BatteryProtectorOld.this.context)) {
						// Rechecks the keyguard 600 ms after unlock and disables it only if it is
						// no longer locked.
						handler.sendEmptyMessageDelayed(MSG_CHECK_KEYGUARD, 600); // check keyguard shortly after
					}
				} else {
					if (BatterySaverUtils.isChargingScreenEnabled(BatteryProtectorOld.this.context) ||
							BatterySaverUtils.isScreenSaverEnabled(BatteryProtectorOld.this.context)) {
						handler.sendEmptyMessageDelayed(MSG_CHECK_KEYGUARD, 600); // check keyguard shortly after
					}
				}
			}
		}
	};

	private BatteryInfoPage batteryInfoPage;

	private BatteryScreenView chargingPage;

	private NotificationScreen notificationPage;

	private View batteryInfoView;

	private View chargingView;

	private View notificationView;

	/**
	 * Starts on 1, the charging page, matching the pager's initial item.
	 */
	private int currentPage = 1;
	
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this object,
	 * which must have a Looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_HIDE_VIEW:
				hideView();
				break;
			case MSG_CHECK_KEYGUARD:
				// Only disables the keyguard when it is not currently shown.
				if (!isKeyguardLocked()) {
					disableKeyguard();
				}
				break;
			}
		}
	};


	public BatteryProtectorOld(Context context) {
		this.context = context;
	}
	
		
	/**
	 * 弹出充电保护的通知栏
	 */
	private void showChargingNotify(Context context) {

	    Logger.log(TAG, "showChargingNotify");

		Intent notifyIntent = new Intent(context, NotificationClickActivity.class);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.putExtra("id", 3001);
		notifyIntent.putExtra("from_notify", true);
		
		Intent deleteIntent = new Intent(context, NotificationClickActivity.class);
		deleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		deleteIntent.putExtra("id", 3001);
		deleteIntent.putExtra("delete", true);
		deleteIntent.putExtra("from_notify", true);

		// Both intents target the same activity and differ only in extras, which do not count when
		// PendingIntents are matched, so the request codes 0 and 1 keep FLAG_UPDATE_CURRENT from
		// merging them.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		PendingIntent deletePendingIntent = PendingIntent.getActivity(context, 1,
				deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(pendingIntent);
		builder.setDeleteIntent(deletePendingIntent);
		builder.setSmallIcon(R.drawable.icon_charging_bar);
		builder.setAutoCancel(true);
		
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.notify_charging);

		views.setImageViewBitmap(R.id.iv_battery_icon,
				BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_charging)); 
		views.setInt(R.id.notify_bg, "setBackgroundResource", R.color.white);

		views.setTextViewText(R.id.tv_title, context.getString(R.string.notify_charging_title));
		views.setTextViewText(R.id.tv_content, context.getString(R.string.notify_charging_content));
		builder.setContent(views);
		Notification notification = builder.build();
		// Assigning replaces whatever flags the builder produced with FLAG_AUTO_CANCEL alone.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		cancelLowBatteryNotify(context);
		// Uses id 3001; the event is logged only when the helper reports that it showed the
		// notification.
		if (NotificationHelper.showNotification(context, notification, 3001)) {
		    EventLogger.logEvent(context, EventLogger.CATEGORY_NOTIFY, EventLogger.ACTION_SHOW, "开启充电保护提醒");
		}
	}
	
	/**
	 * Sets the blurred background, cached after the first use, on the page container.
	 */
	private void applyBlurBackground(View container) {

		View root = container.findViewById(R.id.root_layout);

		// The first call decodes screen_bg and blurs it with radius 25, then caches it under
		// "battery_lock"; later overlays reuse the cached bitmap. The container must contain
		// root_layout.
		Bitmap bitmap = ImageLoader.getInstance(context).get("battery_lock");
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.screen_bg);
			bitmap = BlurUtils.blur(bitmap, context, 25);
			// cache the bitmap
			ImageLoader.getInstance(this.context).put("battery_lock", bitmap);
		}

		root.setBackground(new BitmapDrawable(bitmap));
	}
	
	private void cancelLowBatteryNotify(Context context) {

	    Logger.log(TAG, "cancelLowBatteryNotify");

	    try {
            // Id 2000 is the low-battery notification; any exception from cancelling it is printed
            // and ignored.
            NotificationHelper.cancelNotification(context, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private View createView() {
		
	    Logger.log(TAG, "createView");

		pageViews = new ArrayList<View>();
		// Uses the page objects made in init, so calling this before init fails on null.
		batteryInfoView = batteryInfoPage.createView();
		chargingView = chargingPage.createView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			notificationView = notificationPage.createView();
		}
		pageViews.add(batteryInfoView);
		pageViews.add(chargingView);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			pageViews.add(notificationView);
		}

		View rootView = LayoutInflater.from(context).inflate(R.layout.layout_battery_protector_old, null, false);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

		applyBlurBackground(rootView);
		viewPager.setAdapter(new MyPagerAdapter());
		// Opens on the charging page without animation, so the user can swipe left to page 0,
		// which hides the overlay, or right to notifications.
		viewPager.setCurrentItem(1, false);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		currentPage = 1;
		
		return rootView;
	}
	
	public void init() {

	    Logger.log(TAG, "init");

		// Repeated calls do nothing until onDestroy resets the flag.
		if (!initialized) {

			initialized = true;

			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_POWER_CONNECTED);// 充电
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);// 拔电
			filter.addAction(Intent.ACTION_SCREEN_ON);// 亮屏
			filter.addAction("ACTION_UPDATE_BATTERY_PROTECTOR_cleanmyphone");
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction("com.android.deskclock.ALARM_ALERT");
			filter.addAction("com.android.deskclock.ALARM_DONE");
			filter.addAction("com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT");
			filter.addAction("com.htc.worldclock.ALARM_ALERT");
			filter.addAction("com.android.alarmclock.ALARM_ALERT");
			filter.addAction("com.nubia.deskclock.ALARM_ALERT");
			filter.addAction("com.cn.google.AlertClock.ALARM_ALERT");
			filter.addAction("com.sonyericsson.alarm.ALARM_ALERT");
			filter.addAction("com.oppo.alarmclock.alarmclock.ALARM_ALERT");
			context.registerReceiver(screenReceiver, filter);
			IntentFilter keyguardFilter = new IntentFilter();
			keyguardFilter.addAction("com.vellelix.cleanmyphone.DisableKeyguard");
			keyguardFilter.addAction("com.vellelix.cleanmyphone.EnableKeyguard");
			// Same receiver, second filter: only senders holding KEYGUARD_PERMISSION can deliver
			// the custom enable and disable actions.
			context.registerReceiver(screenReceiver, keyguardFilter, KEYGUARD_PERMISSION, null);

			chargingPage = new BatteryScreenView(this.context);
			// The charging and notification pages get this object so they can call back into it.
			chargingPage.setBatteryProtector(this);
			chargingPage.registerReceiver();
			batteryInfoPage = new BatteryInfoPage(this.context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				notificationPage = new NotificationScreen(this.context);
				notificationPage.setBatteryProtector(this);
			}
		}
	}
	
	public void setChargingLevel(int level) {
		
		// Ignored before init, when no charging page exists.
		if (chargingPage != null) {
			chargingPage.setBatteryLevel(level);
		}
	}
	
	public void setChargingActive(boolean active) {
	
		if (active) {
			if (chargingPage != null) {
				chargingPage.showTips();
			}
		} else {
			if (chargingPage != null) {
				chargingPage.hideTips();
			}
		}
	}
	
//
//	show and hide view
//
	/**
	 * 显示view为全屏
	 */
	public void showView() {

	    // Marks the lock as shown and restarts the clock on every call, even when the overlay is
	    // already visible.
	    BatterySaverUtils.setBatteryLockShown(context, true);

		if (chargingPage != null) {
			chargingPage.startClock();
		}

		// A new view tree is built only when none is attached or the current one is not shown.
		if (rootView == null || !rootView.isShown()) {

	        EventLogger.logEvent(context, EventLogger.CATEGORY_BATTERY_SCREEN, EventLogger.ACTION_SHOW, "充电屏保");
			Logger.log(TAG, "showView");

			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

			rootView = createView();
	
			layoutParams = new WindowManager.LayoutParams();
			// A system-level window that appears over the lock screen, does not take focus, covers
			// the full screen including the status area, and asks the system to dismiss a
			// non-secure keyguard.
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                 layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			// FLAG_SECURE keeps the overlay out of screenshots and non-secure displays.
			layoutParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;

			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
	
			try {
				windowManager.addView(rootView, layoutParams);
			} catch (Exception e) {
				e.printStackTrace();
				// If adding the window fails, rootView is cleared and timers stopped, so the next
				// trigger tries again from scratch.
				rootView = null;
				chargingPage.stopTimers();
			}
			
			// init event logger
			EventLogger.init(context.getApplicationContext());
		}
	}
	
	public void setPage(int index) {
		// viewPager exists only after the first showView.
		viewPager.setCurrentItem(index);
	}
	/**
	 * 隐藏充电保护界面
	 */
	public void hideView() {

	    Logger.log(TAG, "hideView");
	    
	    // show ad after user unlocks screen
	    
		if (rootView != null && rootView.isShown()) {
			// Removal happens only if the overlay is showing; timers are stopped right after it.
			windowManager.removeViewImmediate(rootView);
			rootView = null;
			
			if (chargingPage != null) {
				chargingPage.stopTimers();
			}
			
			// The boost activity, the interstitial check and the USER_PRESENT_COUNT increment (for
			// example 4 becomes 5) run only when the keyguard is not locked.
			if (!isKeyguardLocked()) {
				// launch boost activity
				UnlockBoostActivity.launchIfEligible(context);
	 			// show interstitial ad if due
				InterstitialAdService.showIfDue(context);
	 			PrefUtils.putInt(context, "USER_PRESENT_COUNT", PrefUtils.getInt(context, "USER_PRESENT_COUNT") + 1);
			}
		}
	}

	public int getCurrentPage() {
		return currentPage;
	}
	
	public void onDestroy() {

	    Logger.log(TAG, "onDestroy");

		// Undoes init: removes the overlay, stops and unregisters the pages, restores the keyguard
		// and unregisters the receiver.
		initialized = false;

		if (rootView != null && rootView.isShown()) {
			windowManager.removeViewImmediate(rootView);
			rootView = null;
		}

		if (chargingPage != null) {
			chargingPage.stopTimers();
			chargingPage.unregister();
		}
		
		if (notificationPage != null) {
			notificationPage.destroy();
		}

		enableKeyguard();

		// One call removes both registrations; calling onDestroy without a prior init throws,
		// because the receiver was never registered.
		context.unregisterReceiver(screenReceiver);
	}

    public void disableKeyguard() {

        Logger.log(TAG, "--++disableKeyguard");

        synchronized (KEYGUARD_LOCK) {
            // Releasing the old lock first means repeated disables never leave an earlier lock
            // holding the keyguard off.
            if (keyguardLock != null) {
                keyguardLock.reenableKeyguard();
                keyguardLock = null;
            }
            KeyguardManager kg = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (kg != null) {
                try {
                    // Any exception from creating or applying the lock is printed and ignored.
                    keyguardLock = kg.newKeyguardLock(getClass().toString());
                    keyguardLock.disableKeyguard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void enableKeyguard() {

        Logger.log(TAG, "--++enableKeyguard");

        synchronized (KEYGUARD_LOCK) {
            if (keyguardLock != null) {
                keyguardLock.reenableKeyguard();
                keyguardLock = null;
            }
        }
    }
    
    /**
     * Return keyguard state.
     *
     * @return true if in keyguard state.
     */
    public boolean isKeyguardLocked() {

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is true while the keyguard is showing.
        return km != null && km.inKeyguardRestrictedInputMode();
    }

	/**
	 * Uses the older View-based PagerAdapter overloads; the pages come from pageViews.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		public MyPagerAdapter() {
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);			
			// Returns the page view itself, so isViewFromObject can compare by identity.
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View container, Object object) {
			return container == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public MyOnPageChangeListener() {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Selecting page 0 hides the overlay. Page 2 exists only when notificationPage was
		 * created, so loadAds is never reached with a null page.
		 */
		@Override
		public void onPageSelected(int position) {

			currentPage = position;
			if (position == 0) {
				// hideView launches the boost activity and counts the unlock
				hideView();
			}
			
			if (position == 2) {
				notificationPage.loadAds();
			}
		}
	}
}
