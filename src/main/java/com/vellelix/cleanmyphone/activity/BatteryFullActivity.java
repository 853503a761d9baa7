/*
 * Shows a full-screen page with a close control and one ad slot. onCreate sets the layout and logs
 * the page view, and initContent looks up the ad views and starts loadAd. The AdFactory listener
 * then fills whichever container matches the loaded ad type. Banner and express ads go into
 * admobContainer. Types 0 and 7 fill the image, icon, texts and button inside nativeContainer, and
 * the two containers are toggled so only one shows. A light strip is swept across the native image
 * by startLightAnimation once a bitmap is set, and an ad click or the close control ends the
 * activity.
 */
package com.vellelix.cleanmyphone.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdChoicesHelper;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.ads.LightSweepAnimator;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.view.AdjustImageView4;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

public class BatteryFullActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iconView;
    private AdjustImageView4 adImage;
    private TextView titleView;
    private TextView contentView;
    private TextView clickButton;
    private RelativeLayout adChoicesContainer;
    private RelativeLayout admobContainer;
    private RelativeLayout nativeContainer;

    /**
     * Overlay strip moved by startLightAnimation; it is made visible when a sweep starts and
     * hidden again when the sweep ends.
     */
    private ImageView adLightView;
    private View adLayout;
    /**
     * Created on the first loadAd call and reused afterwards; it also registers the native views
     * for click handling.
     */
    private AdFactory adLoader;
    private String emptyText = "";

    /**
     * Slides adLightView horizontally across the native image, 250 ms after the call and 500 ms
     * per pass, with setRepeatCount(3) giving four passes in all. The layout params object is the
     * image's own, so setting its height to the drawn image height changes the image's params too.
     * The light view then shares that same object and covers the same box.
     */
    private void startLightAnimation() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        int imageWidth = adImage.getImageWidth();
        lp.height = adImage.getImageHeight();
        adLightView.setLayoutParams(lp);
        // Offsets are relative to the strip's own position and use integer halving of the width.
        // For imageWidth 600 the strip runs from -300 - 120 = -420 to 120 + 480 - 300 = 300. For
        // 601 the half is still 300, so it runs from -420 to 301.
        int lightW = 120;
        float fromL = -imageWidth / 2 - lightW;
        float toL = lightW + (imageWidth - lightW) - imageWidth / 2;
        TranslateAnimation animation = new TranslateAnimation(fromL, toL, 0, 0);
        animation.setStartOffset(250);
        animation.setDuration(500);
        animation.setRepeatCount(3);
        adLightView.setVisibility(View.VISIBLE);
        adLightView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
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
                // Raises the start offset from the first pass's 250 ms to 2500 ms each time a pass
                // repeats.
                animation.setStartOffset(2500);
            }
        });
    }

    @Override
    public void initContent() {
        // These lookups need the activity_battery_full layout to be set already; otherwise
        // findViewById returns null and the casts and later calls fail.
        adLayout = findViewById(R.id.ll_ad);
        adImage = (AdjustImageView4) findViewById(R.id.iv_image);
        adLightView = (ImageView) findViewById(R.id.iv_ad_light);
        titleView = (TextView) findViewById(R.id.tv_title);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        contentView = (TextView) findViewById(R.id.tv_content);
        clickButton = (TextView) findViewById(R.id.tv_click);
        adChoicesContainer = (RelativeLayout) findViewById(R.id.rl_facebook_adchoicesview);
        admobContainer = (RelativeLayout) findViewById(R.id.admob_container);
        nativeContainer = (RelativeLayout) findViewById(R.id.native_container);
        // Started only after every view field is assigned, because the listener writes to all of
        // them.
        loadAd();
    }

    public void loadAd() {
        if (adLoader == null) {
            adLoader = new AdFactory(context);
        }
        // The two numeric arguments go to AdFactory unchanged; a failed load is ignored and leaves
        // the views as they are.
        adLoader.load(10009, 20015, new AdFactory.FactoryListener() {
            @Override
            public void onLoadFailed(String error) {

            }

            @Override
            public void onAdLoaded(final AdInfo adInfo) {
                // Any adType other than 1, 3, 0 or 7 falls through every branch, and nothing is
                // shown.
                int adtype = adInfo.adType;
                // 1: AdView, 3: NativeExpressAdView, 0 and 7: native ads
                if (adtype == 1) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "充电完成广告");
                    nativeContainer.setVisibility(View.GONE);
                    // extra holds the view to display; the cast throws ClassCastException if it is
                    // not an AdView.
                    final AdView adView = (AdView) adInfo.extra;
                    admobContainer.setVisibility(View.VISIBLE);
                    // Clearing the container first keeps a single ad view in it if onAdLoaded runs
                    // more than once.
                    admobContainer.removeAllViews();
                    admobContainer.addView(adView);
                    adLayout.setVisibility(View.VISIBLE);
                    //设置广告加载成功时的闪亮动画
                    LightSweepAnimator.startLightSweep(context, admobContainer,
                            adView.getAdSize().getWidth(), adView.getAdSize().getHeight());

                }else if (adtype == 3) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "充电完成广告");
                    nativeContainer.setVisibility(View.GONE);
                    final NativeExpressAdView adView = (NativeExpressAdView) adInfo.extra;
                    admobContainer.setVisibility(View.VISIBLE);
                    admobContainer.removeAllViews();
                    admobContainer.addView(adView);
                    adLayout.setVisibility(View.VISIBLE);
                    //设置广告加载成功时的闪亮动画
                    LightSweepAnimator.startLightSweep(context, admobContainer,
                            adView.getAdSize().getWidth(), adView.getAdSize().getHeight());

                }else if (adtype == 7 || adtype == 0) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "充电完成广告");
                    // Records whether a bitmap came straight from the cache, so the sweep at the
                    // end of this branch runs only in that case.
                    boolean hasImage = false;
                    // A non-null return is shown at once. The callback handles a bitmap delivered
                    // later and starts its own sweep.
                    Bitmap cacheBitmap = ImageLoader.getInstance(context).loadBitmap(adInfo.imageUrl, new ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, String url) {
                            if (null != bitmap) {
                                adImage.setImageBitmap(bitmap);
                                startLightAnimation();
                            }
                        }
                    });
                    if (null != cacheBitmap) {
                        adImage.setImageBitmap(cacheBitmap);
                        hasImage = true;
                    }
                    // set icon
                    ImageLoader.displayImage(context, iconView, adInfo.iconUrl);
                    titleView.setText(adInfo.title);
                    contentView.setText(adInfo.description);
                    // Only downloaded ads get the call-to-action text and the AdChoices badge; the
                    // others show the fixed get-it-now label.
                    if (adInfo.isDownloaded) {
                        if (TextUtils.isEmpty(adInfo.callToAction)) {
                            clickButton.setText(R.string.btn_learn_more);
                        } else {
                            clickButton.setText(adInfo.callToAction);
                        }
                        // For type 7 extra is the NativeAd itself; for type 0 it is a Campaign
                        // wrapping one, unwrapped with getNativead.
                        if (adtype == 7) {
                            AdChoicesHelper.attachAdChoices(context, adChoicesContainer,
                                    (NativeAd) adInfo.extra);
                        } else {
                            AdChoicesHelper.attachAdChoices(context, adChoicesContainer,
                                    (NativeAd) ((Campaign) adInfo.extra).getNativead());
                        }
                    } else {
                        clickButton.setText(R.string.btn_get_it_now);
                    }
                    // Both the whole ad layout and the button are registered as clickable areas
                    // for this ad.
                    List<View> viewList = new ArrayList<>();
                    viewList.add(adLayout);
                    viewList.add(clickButton);
                    adLoader.registerView(clickButton, viewList, adInfo);
                    adLayout.setVisibility(View.VISIBLE);
                    // Shows the native container and hides the banner one, the reverse of the type
                    // 1 and 3 branches.
                    nativeContainer.setVisibility(View.VISIBLE);
                    admobContainer.setVisibility(View.GONE);
                    // isShown also needs every ancestor visible and the view attached, so the fade
                    // plays only when the layout is actually on screen.
                    if (adLayout != null && adLayout.isShown()) {
                        //增加广告加载成功是的alpha动画
                        Animation alphaAni = AnimationUtils.loadAnimation(context, R.anim.alpha_anim);
                        adLayout.startAnimation(alphaAni);
                    }
                    if (hasImage) {
                        startLightAnimation();
                    }
                }
            }

            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                // An ad click ends the page; the event is still logged, since finish only
                // schedules the teardown.
                finish();
                EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_CLICK, "充电完成广告");
            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the battery_full_close view is wired to this listener, so any click here closes the
        // page.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_full);
        EventLogger.logEvent(context, "PAGE_BATTERY_FULL", EventLogger.ACTION_SHOW, "充电完成展示");
        // Must follow setContentView, which supplies the close view.
        findViewById(R.id.battery_full_close).setOnClickListener(this);
    }
}
