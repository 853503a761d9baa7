/*
 * Shows a centered dialog after a clean that pairs a result message with one advertisement.
 * createContentView inflates the outer layout and then the separate ad layout, so setResultText
 * and bindAd must run after it to have views to fill. bindAd picks a layout by adInfo.adType:
 * native ads (7 or 0) fill the image, icon, title, text and action button and register them with
 * the factory for clicks, while AdMob types 1 and 3 place the ad's own view in admobContainer.
 * onShow arms a timed auto-dismiss through timeoutHandler, and onHide cancels it.
 */
package com.notification.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdChoicesHelper;
import com.vellelix.cleanmyphone.ads.AdConfig;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.ads.LightSweepAnimator;
import com.vellelix.cleanmyphone.dialog.BaseDialog;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.view.AdjustImageView2;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

/*
 * 清理结果广告弹窗
 */
public class CleanResultAdDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * Overlay image swept across the ad picture by startLightAnimation, and hidden again when the
	 * last sweep ends.
	 */
	private ImageView lightView;
	/**
	 * 父容器
	 */
	private LinearLayout adContainer1;
	/**
	 * 子容器
	 */
	private LinearLayout adContainer2;
	/**
	 * 清理的结果文字
	 */
	private TextView resultText;
	/**
	 * 关闭弹窗
	 */
	private ImageView closeButton;
	/**
	 * 广告数据工厂
	 */
	private AdFactory adFactory;
	/**
	 * 广告数据
	 */
	private AdInfo adInfo;
	/**
	 * 存放广告视图
	 */
	private View adLayout;
	private AdjustImageView2 adImageView;
	private ImageView iconView;
	private TextView titleView;
	private TextView contentView;
	private TextView actionButton;
	/**
	 * Last view passed to onClick; onHide clears it.
	 */
	private View clickedView;
	private RelativeLayout fbAdChoicesContainer;
	private RelativeLayout admobContainer;
	private RelativeLayout nativeContainer;
	/**
	 * Message 1 closes the dialog. onShow posts it delayed and onHide removes it, so a dialog
	 * hidden early is not dismissed again by a stale message.
	 */
	Handler timeoutHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				CleanResultAdDialog.this.dismiss();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * On Lollipop and later, the window is also set to draw under a transparent status bar.
	 */
	public CleanResultAdDialog(Context con) {
		super(con, android.R.style.Theme_Light_NoTitleBar,
				Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1,
				false, R.color.translucent);

		/** 全屏模式适配：状态栏透明，内容延伸到状态栏下 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(context.getResources().getColor(R.color.transparent));
			// If the root view is found, it stops padding itself for the system bars, so the
			// content really starts under the status bar.
			View mContentView = findViewById(R.id.root_layout);
			if (mContentView != null) {
				mContentView.setFitsSystemWindows(false);
			}
		}
	}

	/**
	 * Inflates the ad layout with no parent and caches its child views; bindAd attaches the layout
	 * to adContainer2 later.
	 */
	private void initViews() {
		adLayout = LayoutInflater.from(context).inflate(R.layout.ad_dialog_layout, null);
		adImageView = (AdjustImageView2) adLayout.findViewById(R.id.iv_image);
		lightView = (ImageView) adLayout.findViewById(R.id.iv_ad_light);
		iconView = (ImageView) adLayout.findViewById(R.id.iv_icon);
		actionButton = (TextView) adLayout.findViewById(R.id.tv_click);
		titleView = (TextView) adLayout.findViewById(R.id.tv_title);
		contentView = (TextView) adLayout.findViewById(R.id.tv_content);
		fbAdChoicesContainer = (RelativeLayout) adLayout.findViewById(R.id.rl_facebook_adchoicesview);
		admobContainer = (RelativeLayout) adLayout.findViewById(R.id.admob_container);
		nativeContainer = (RelativeLayout) adLayout.findViewById(R.id.native_container);
	}

	//开启背景灯光循环动画
	private void startLightAnimation(){

		// The light overlay gets the image's own layout params object with the height of the
		// loaded image, so the sweep covers the picture's height.
		RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams)adImageView.getLayoutParams();
		params.height=adImageView.getImageHeight();
		lightView.setLayoutParams(params);

		int imageWidth = this.adImageView.getImageWidth();
		// Integer division applies: for imageWidth 600, fromX = -300 - 120 = -420 and toX = 600 -
		// 120 + 120 - 300 = 300.
		float fromX=-imageWidth/2-120;//灯光一次动画开始的X位置
		float toX=imageWidth-120+120-imageWidth/2;//灯光一次动画结果的X位置
        TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, 0, 0);
		translateAnimation.setStartOffset(250); //灯光起始延迟
        translateAnimation.setDuration(500);    //灯光实际刷新时长
        // Three repeats give four sweeps in total; the first waits 250 ms before moving.
        translateAnimation.setRepeatCount(3);
        lightView.setVisibility(View.VISIBLE);
        lightView.startAnimation(translateAnimation);
		 
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            // Hides the overlay after the last sweep so it does not stay over the image.
            @Override
            public void onAnimationEnd(Animation animation) {
                //在动画循环结束位置(隐藏)
                lightView.setVisibility(View.GONE);
            }
            // Raising the offset on each repeat makes the later sweeps pause 2500 ms instead of
            // 250 ms.
            @Override
            public void onAnimationRepeat(Animation animation) {
            	//重复时的停留时间
                animation.setStartOffset(2500);
            }
        });
	}
	/**
	 * Sets the fields that setResultText and bindAd write to; the close button dismisses the
	 * dialog directly.
	 */
	@Override
	protected View createContentView() {
		LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.dialog_notify_clean_ad, null);
		adContainer1 = (LinearLayout) contentView
				.findViewById(R.id.ll_ad_container_1);
		adContainer2 = (LinearLayout) contentView
				.findViewById(R.id.ll_ad_container_2);
		resultText = (TextView) contentView.findViewById(R.id.tv_clear_result);
		closeButton = (ImageView) contentView.findViewById(R.id.iv_pop_close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		initViews();

		return contentView;
	}

	/**
	 * 设置结果文本
	 * @param resId
	 */
	public void setResultText(int resId) {
		// resultText exists only after createContentView has run.
		resultText.setText(resId);
	}

	public void setResultText(SpannableString spannableString) {
		resultText.setText(spannableString);
	}

	/**
	 * Stores the factory and ad, then fills the view branch for the ad type. Types other than 7,
	 * 0, 1 and 3 leave the containers and the close button unchanged.
	 */
	public void bindAd(AdFactory af, AdInfo info) {
		adFactory = af;
		adInfo = info;
		int adType = adInfo.adType;
		// 7：Facebook原生广告，0：Mobvista原生广告
		if (adType == 7 || adType == 0) {
			nativeContainer.setVisibility(View.VISIBLE);
			admobContainer.setVisibility(View.GONE);
			boolean isDisplayLight = true;
			// loadBitmap may hand back a bitmap at once. The callback covers one that arrives
			// later and starts the light then. With no immediate bitmap, the image stays empty and
			// no sweep starts until the callback.
			Bitmap bitmap= ImageLoader.getInstance(context).loadBitmap(adInfo.imageUrl, new ImageLoader.BitmapCallback() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, String url) {
					if (bitmap != null) {
						adImageView.setImageBitmap(bitmap);
						startLightAnimation();
					}
				}
			});
			if(bitmap!=null){
				adImageView.setImageBitmap(bitmap);
			}else {
				isDisplayLight = false;
			}
			if(isDisplayLight){
				startLightAnimation();
			}
			ImageLoader.displayImage(context, iconView, adInfo.iconUrl);
			titleView.setText(adInfo.title);
			contentView.setText(adInfo.description);
			// isDownloaded selects the label source: true uses callToAction and attaches the
			// AdChoices view, while false shows the "get it now" label.
			if (adInfo.isDownloaded) {
				// A non-empty callToAction becomes the button label, and "learn more" is the fallback.
				if (TextUtils.isEmpty(adInfo.callToAction)) {
					actionButton.setText(R.string.btn_learn_more);
				} else {
					actionButton.setText(adInfo.callToAction);
				}
				if (adType == 7) {
					AdChoicesHelper.attachAdChoices(context, fbAdChoicesContainer, (NativeAd) adInfo.extra);
				} else if (adType == 0) {
					// For type 0, the extra is a Campaign, and its native ad is cast to NativeAd
					// for the AdChoices view.
					AdChoicesHelper.attachAdChoices(context, fbAdChoicesContainer, (NativeAd) ((Campaign) adInfo.extra).getNativead() );
				}
			} else {
				actionButton.setText(R.string.btn_get_it_now);
			}

			// The image area, icon and button become the clickable views registered with the
			// factory, with actionButton also passed on its own.
			List<View> list = new ArrayList<View>();
			list.add(adLayout);
			list.add(iconView);
			list.add(actionButton);
			// Clearing first keeps a second bindAd from adding adLayout twice, since a view can
			// have only one parent.
			adContainer2.removeAllViews();
			adContainer2.addView(adLayout);
			af.registerView(actionButton, list, adInfo);
			closeButton.setVisibility(View.VISIBLE);
		} else if (adType == 1) { // 1：AdMob横幅广告
			nativeContainer.setVisibility(View.GONE);
			// Here the extra holds the ready AdView; it replaces any earlier child of
			// admobContainer.
			AdView view = (AdView) info.extra;
			admobContainer.setVisibility(View.VISIBLE);
			admobContainer.removeAllViews();
			admobContainer.addView(view);
			adContainer2.removeAllViews();
			adContainer2.addView(adLayout);
			closeButton.setVisibility(View.VISIBLE);
			// The sweep is sized from the width and height the ad's AdSize reports.
			LightSweepAnimator.startLightSweep(context, admobContainer,
					view.getAdSize().getWidth(), view.getAdSize().getHeight());
		} else if (adType == 3) { // 3：AdMob原生模板广告
			nativeContainer.setVisibility(View.GONE);
			// Same steps as type 1, with a NativeExpressAdView as the extra.
			NativeExpressAdView view = (NativeExpressAdView) info.extra;
			admobContainer.setVisibility(View.VISIBLE);
			admobContainer.removeAllViews();
			admobContainer.addView(view);
			adContainer2.removeAllViews();
			adContainer2.addView(adLayout);
			closeButton.setVisibility(View.VISIBLE);
			LightSweepAnimator.startLightSweep(context, admobContainer,
					view.getAdSize().getWidth(), view.getAdSize().getHeight());
		}
	}

	public void setResultText(String result) {
		resultText.setText(result);

	};

	@Override
	protected void onHide() {
		super.onHide();
		if (clickedView != null) {
			clickedView = null;
		}
		// Cancels the pending auto-dismiss so the next show starts a fresh timer.
		timeoutHandler.removeMessages(1);
	}

	@Override
	protected void onShow() {
		super.onShow();
		// With an ad, the 20 s timeout runs only when AdConfig.isPopEnabled allows it; otherwise
		// the dialog stays until closed. Without an ad, it closes after 6 s. Calling
		// removeMessages first keeps at most one timer pending.
		if (adInfo != null) {
			if (AdConfig.isPopEnabled(context)) {
				timeoutHandler.removeMessages(1);
				timeoutHandler.sendEmptyMessageDelayed(1, 1000 * 20);
			}
		} else {
			timeoutHandler.removeMessages(1);
			timeoutHandler.sendEmptyMessageDelayed(1, 1000 * 6);
		}
	}

	@Override
	public void onClick(View view) {
		// Records which view was clicked before dismissing.
		clickedView = view;
		dismiss();
	}

}
