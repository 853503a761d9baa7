/*
 * Process-wide holder that keeps shared scan results and settings, set up when the app process
 * starts. onCreate stores the static instance, starts the resident notification service, loads
 * quiet apps, initialises the ad and Facebook SDKs and seeds a reboot timestamp. Screens share
 * installed apps, cache lists, whitelist, trusted apps and process lists through paired setters
 * and getters, which hand over the stored references themselves. The analytics tracker and the ad
 * config are built lazily on first request.
 */
package com.vellelix.cleanmyphone.application;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.LruCache;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdConfig;
import com.vellelix.cleanmyphone.model.AppInfo;
import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.service.ResidentNtfService;
import com.vellelix.cleanmyphone.utils.Logger;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.notification.activity.QuietAppListActivity;
import com.evlavio.applock.mode.LockedApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

	/**
	 * Assigned in onCreate, so getInstance returns null only before the application object has
	 * been created.
	 */
	public static MyApplication instance;
	
	private Tracker appTracker;
	
	/**
	 * The running and background process lists start as null, unlike the other collections, which
	 * start empty.
	 */
	private ArrayList<ProcessInfo> processes;  
	private ArrayList<ProcessInfo> backgroundProcesses;
    
    /**
     * App cache lists, keyed by a string; setAppCaches replaces the whole map rather than merging
     * into it.
     */
    private HashMap<String, ArrayList<AppInfo>> appCaches = new HashMap<String, ArrayList<AppInfo>>();
    private HashMap<String, ArrayList<AppInfo>> appCacheBackup = new HashMap<String, ArrayList<AppInfo>>();
    private ArrayList<AppInfo> installedApps = new ArrayList<AppInfo>();
    private ArrayList<String> whitelist = new ArrayList<String>();
    private ArrayList<LockedApp> trustedApps = new ArrayList<LockedApp>();

	public static synchronized MyApplication getInstance() {
		return instance;
	}

	private AdConfig adConfig;

	public void setAdConfig(AdConfig adConfig) {
		this.adConfig = adConfig;
	}

	public void setInstalledApps(ArrayList<AppInfo> installedApps) {
		this.installedApps = installedApps;
	}

	public void setAppCaches(HashMap<String, ArrayList<AppInfo>> appCaches) {
		this.appCaches = appCaches;
	}

	public ArrayList<AppInfo> getInstalledApps() {
		return installedApps;
	}

	public void setWhitelist(ArrayList<String> whitelist) {
		this.whitelist = whitelist;
	}

	public void setAppCacheBackup(HashMap<String, ArrayList<AppInfo>> appCacheBackup) {
		this.appCacheBackup = appCacheBackup;
	}

	public ArrayList<String> getWhitelist() {
		return whitelist;
	}

	public void setTrustedApps(ArrayList<LockedApp> trustedApps) {
		this.trustedApps = trustedApps;
	}

	public HashMap<String, ArrayList<AppInfo>> getAppCaches() {
		return appCaches;
	}

	public void setRunningProcesses(ArrayList<ProcessInfo> processes) {
		this.processes = processes;
	}

	public HashMap<String, ArrayList<AppInfo>> getAppCacheBackup() {
		return appCacheBackup;
	}

	public void setBackgroundProcesses(ArrayList<ProcessInfo> backgroundProcesses) {
		this.backgroundProcesses = backgroundProcesses;
	}

	public ArrayList<LockedApp> getTrustedApps() {
		return trustedApps;
	}

	public ArrayList<ProcessInfo> getRunningProcesses() {
		return processes;
	}

	public ArrayList<ProcessInfo> getBackgroundProcesses() {
		return backgroundProcesses;
	}

	/**
	 * Static cache of up to six typefaces keyed by string; the least recently used entry is
	 * evicted first.
	 */
	public static LruCache<String, Typeface> typefaceCache = new LruCache<>(6);

	/**
	 * Synchronised so that only one tracker is built; it is configured before its first return and
	 * reused afterwards.
	 */
	public synchronized Tracker getAppTracker() {
		if (appTracker == null) {
			appTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.google_ua_id));
			appTracker.enableExceptionReporting(true);
			appTracker.enableAdvertisingIdCollection(true);
			appTracker.enableAutoActivityTracking(true);
		}
		return appTracker;
	}

	public synchronized AdConfig getAdConfig(){
		if(adConfig == null) {
			// Loaded once unless setAdConfig replaced it earlier.
			adConfig = AdConfig.loadAdConfig(this);
		}

		return adConfig;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The notification service is started from application start, before any screen opens.
		startService(new Intent(this, ResidentNtfService.class));
		QuietAppListActivity.loadQuietApps(this);
		MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
		Map<String, String> map = sdk.getMVConfigurationMap("YOUR_MOBVISTA_APP_ID",
				"YOUR_MOBVISTA_APP_KEY");
		sdk.init(map, this);
		// Only non-debug builds seed the reboot time: when the stored value is 0 it becomes now
		// minus 3,600,000 ms, that is one hour earlier.
		if (!Logger.isDebug) {
			if (PrefUtils.getLong(this, "reboot_time") == 0)
				PrefUtils.putLong(this, "reboot_time", System.currentTimeMillis() - (3600 * 1000));
		}

		// Facebook is set up with the application context before app events are activated.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
    }

}
