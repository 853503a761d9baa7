/*
 * Requests an ad for the notification-clean result as soon as the service is created, and either
 * shows the ad in a CleanResultAdDialog or falls back to a toast. The factory listener decides the
 * outcome: a failed load or a non-native ad posts the toast and stops the service at once. When
 * the dialog is shown, its dismissal releases the factory and stops the service.
 */
package com.notification.service;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.utils.ToastUtils;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.notification.dialog.CleanResultAdDialog;

/**
 *
 * 通知清理返回服务
 */
public class NotificationCleanService extends Service {
	/**
	 * 广告数据工厂
	 */
	private AdFactory adLoader;
	/**
	 * 清理结果广告弹窗
	 */
	private CleanResultAdDialog cleanDialog;
	/**
	 * The service itself, kept for the dialog and toast calls inside the listeners.
	 */
	private Context context;

	public NotificationCleanService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		loadCleanAd();
	}

	/**
	 * 加载通知清理完成后的广告
	 */
	public void loadCleanAd() {
		//开始请求广告
		if (adLoader == null) {
			// Created lazily so repeated calls reuse one factory.
			adLoader = new AdFactory(context);
		}
		adLoader.load(10003, 20001, new AdFactory.FactoryListener() {
			@Override
			public void onLoadFailed(String errMsg) {
				// The toast is posted to the Looper of the thread running the callback, then the
				// service stops.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(context, R.string.all_notify_clean);
					}
				});
				stopSelf();
			}

			@Override
			public void onAdShown() {
			}

			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdClicked(AdInfo info) {
				// Dismissing here fires the dialog's dismiss listener, which releases the factory
				// and stops the service.
				if (cleanDialog != null) {
					cleanDialog.dismiss();
				}
				EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_CLICK,
						"清理完成弹窗广告");

			}

			@Override
			public void onAdLoaded(AdInfo info) {
				// 只有原生广告（7：Facebook，0：Mobvista）才弹窗展示
				if (info.adType== 7 | info.adType== 0) {
					EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW,
							"清理完成弹窗广告");
					cleanDialog = new CleanResultAdDialog(context);
					// A service has no activity window, so the dialog needs the system alert
					// window type to appear.
					cleanDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);//设置为系统悬浮窗类型
					cleanDialog.setResultText(R.string.all_notify_clean);
					cleanDialog.setOutsideCancelable(false);
					cleanDialog.setTitle(R.string.lock_message_title);

					if (info != null && adLoader != null) {
						cleanDialog.bindAd(adLoader, info);
					}
					cleanDialog
							.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									if (adLoader != null) {
										adLoader.release();
									}
									stopSelf();
								}
							});
					cleanDialog.show();
				}else {
					// Ad types other than 7 and 0 are not shown; the user still gets the toast.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							ToastUtils.show(context, R.string.all_notify_clean);
						}
					});
					stopSelf();

				}
			}
		});
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the factory on every stop, including stops that never went through the dialog.
		if (adLoader != null) {
			adLoader.release();
		}
	}
}
