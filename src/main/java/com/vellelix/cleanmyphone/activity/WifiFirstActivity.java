/*
 * Shows details of the current Wi-Fi connection, passed in through the launching intent, together
 * with a single advertisement. onCreate fills the SSID, IP, link speed and signal text from the
 * extras and wires the three click targets to onClick. initContent looks up the ad views and calls
 * loadAd, whose callback chooses a layout by ad type and may start a light sweep over the ad
 * image. The SSID read in onCreate is later used by onClick as the preference key for the trust
 * checkbox.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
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
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.view.AdjustImageView4;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for one Wi-Fi connection; it also serves as the click listener for its own on/off, trust
 * and close controls.
 */
public class WifiFirstActivity extends BaseActivity implements View.OnClickListener {

    private CheckBox checkBox;
    /**
     * Set from the "ssid" intent extra in onCreate; onClick uses it as the preference key when the
     * trust box changes.
     */
    private String ssid="";
    private CheckBox trustCb;

    /**
     * Flips the adapter to the opposite state and returns the state it asked for: true if Wi-Fi
     * was off and was asked to turn on, false if it was on and was asked to turn off.
     */
    public static boolean toggleWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
            return false;
        } else {
            wifiManager.setWifiEnabled(true);
            return true;
        }
    }

    /**
     * Reports the adapter's current state directly, without changing it.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();

    }

    /**
     * Outer ad view; it is faded in on native ads and registered as a click target.
     */
    private View adlayout;
    private AdjustImageView4 iv_ad_image;
    private ImageView iv_ad_light;
    private TextView tv_title;
    private ImageView icon;
    private TextView tv_content;
    private TextView tv_click;
    /**
     * Created on the first loadAd call and reused afterwards, so later loads and registerView go
     * through the same factory.
     */
    private AdFactory adFactory;
    private RelativeLayout adChoicesContainer;
    /**
     * Holds the banner or native express view for ad types 1 and 3.
     */
    private RelativeLayout ll_admob_container;
    /**
     * Holds the image, icon, title and button layout used for ad types 0 and 7.
     */
    private RelativeLayout ll_native_container;

    /**
     * Sweeps the light overlay across the ad image.
     */
    private void playLightSweep() {
        // The light overlay takes the ad image's layout params but the bitmap's height, so the bar
        // covers the drawn image only.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_ad_image.getLayoutParams();
        int width = iv_ad_image.getImageWidth();
        layoutParams.height = iv_ad_image.getImageHeight();
        iv_ad_light.setLayoutParams(layoutParams);
        int barWidth = 120;
        // With a 600 px image, startX = -300 - 120 = -420 and endX = 600 - 120 - 300 + 120 = 300,
        // so the bar moves from -420 to 300.
        float startX = width * -1 / 2 - barWidth;
        float endX = width - barWidth + width * -1 / 2 + barWidth;
        final TranslateAnimation translateAnimation = new TranslateAnimation(startX, endX, 0, 0);
        translateAnimation.setStartOffset(250);
        translateAnimation.setDuration(500);
        // A repeat count of 3 gives four passes in all.
        translateAnimation.setRepeatCount(3);
        iv_ad_light.setVisibility(View.VISIBLE);
        iv_ad_light.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay is hidden again once every pass has finished.
                iv_ad_light.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Each repeat raises the start offset from the first 250 ms to 2500 ms.
                translateAnimation.setStartOffset(2500);
            }
        });
    }

    @Override
    public void initContent() {
        adlayout = findViewById(R.id.ll_ad);
        iv_ad_image = (AdjustImageView4) findViewById(R.id.iv_image);
        iv_ad_light = (ImageView) findViewById(R.id.iv_ad_light);
        tv_title = (TextView) findViewById(R.id.tv_title);
        icon = (ImageView) findViewById(R.id.iv_icon);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_click = (TextView) findViewById(R.id.tv_click);
        adChoicesContainer = (RelativeLayout) findViewById(R.id.rl_facebook_adchoicesview);
        ll_admob_container = (RelativeLayout) findViewById(R.id.admob_container);
        ll_native_container = (RelativeLayout)findViewById(R.id.native_container);
        // Loading starts only after every view field is assigned, because the ad callback writes
        // to those fields.
        loadAd();


    }

    public void loadAd(){
        if (adFactory == null) {
            adFactory = new AdFactory(context);
        }
        // The two numeric arguments are passed to the factory unchanged; every result comes back
        // through the listener below.
        adFactory.load(10009, 20015, new AdFactory.FactoryListener() {
            @Override
            public void onLoadFailed(String msg) {

            }

            @Override
            public void onAdLoaded(AdInfo ad) {
                Bitmap bitmap;
                boolean animate = false;
                int adType = ad.adType;
                // Types 0 and 7 use the custom native layout; types 1 and 3 place the SDK's own
                // view in the admob container; any other type changes nothing.
                if (adType == 7 || adType == 0){//facebook or mobvista native
                    ll_native_container.setVisibility(View.VISIBLE);
                    ll_admob_container.setVisibility(View.GONE);
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "wifi\u8fde\u63a5\u5e7f\u544a");
                    // A bitmap returned at once is shown now; otherwise the callback shows it and
                    // starts the sweep itself.
                    bitmap = ImageLoader.getInstance(context).loadBitmap(ad.imageUrl,
                            new ImageLoader.BitmapCallback() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, String tag) {
                                    if (bitmap != null) {
                                        iv_ad_image.setImageBitmap(bitmap);
                                        playLightSweep();
                                    }
                                }
                            });
                    if (bitmap != null) {
                        iv_ad_image.setImageBitmap(bitmap);
                        animate = true;
                    }
                    ImageLoader.displayImage(context, icon, ad.iconUrl);
                    tv_title.setText(ad.title);
                    tv_content.setText(ad.description);
                    // Only this branch sets an action label from the ad and attaches an AdChoices
                    // view; otherwise the fixed "get it now" label is shown.
                    if (ad.isDownloaded) {
                        // An empty callToAction falls back to the fixed "learn more" label.
                        if (TextUtils.isEmpty(ad.callToAction)) {
                            tv_click.setText(R.string.btn_learn_more);
                        } else {
                            tv_click.setText(ad.callToAction);
                        }
                        // For type 7 the extra is the NativeAd itself; for type 0 it is a Campaign
                        // that supplies the NativeAd.
                        if (adType == 7) {
                            AdChoicesHelper.attachAdChoices(context, adChoicesContainer, (NativeAd)ad.extra);
                        } else {
                            NativeAd nativeAd = (NativeAd)((Campaign)ad.extra).getNativead();
                            AdChoicesHelper.attachAdChoices(context, adChoicesContainer, nativeAd);
                        }
                    } else {
                        tv_click.setText(R.string.btn_get_it_now);
                    }
                    // The whole ad area and the button both go to the factory as click targets.
                    List<View> clickView = new ArrayList<View>();
                    clickView.add(adlayout);
                    clickView.add(tv_click);
                    adFactory.registerView(tv_click, clickView, ad);
                    adlayout.setVisibility(View.VISIBLE);
                    // The fade runs only when the ad area is actually on screen.
                    if (adlayout != null && adlayout.isShown()) {
                        Animation alphaAnim = AnimationUtils.loadAnimation(
                                context,
                                R.anim.alpha_anim);
                        adlayout.startAnimation(alphaAnim);
                    }
                    // Running the sweep after the fade means a cached bitmap is swept straight
                    // away, while a late one is swept from the image callback.
                    if (animate) {
                        playLightSweep();
                    }

                }else if (adType == 1){//admob
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "wifi\u8fde\u63a5\u5e7f\u544a");
                    ll_native_container.setVisibility(View.GONE);
                    AdView adView = (AdView)ad.extra;
                    ll_admob_container.setVisibility(View.VISIBLE);
                    // Earlier children are removed first, so the container holds only one ad view
                    // at a time.
                    ll_admob_container.removeAllViews();
                    ll_admob_container.addView(adView);
                    adlayout.setVisibility(View.VISIBLE);
                    // The sweep is sized from the banner's declared ad size, not from the
                    // container's measured size.
                    LightSweepAnimator.startLightSweep(context, ll_admob_container, adView.getAdSize().getWidth(),
                            adView.getAdSize().getHeight());
                }else if(adType == 3){//native express
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "wifi\u8fde\u63a5\u5e7f\u544a");
                    ll_native_container.setVisibility(View.GONE);
                    NativeExpressAdView expressAdView = (NativeExpressAdView)ad.extra;
                    ll_admob_container.setVisibility(View.VISIBLE);
                    ll_admob_container.removeAllViews();
                    ll_admob_container.addView(expressAdView);
                    adlayout.setVisibility(View.VISIBLE);
                    // As for the banner, the sweep is sized from the express ad's declared size.
                    LightSweepAnimator.startLightSweep(context, ll_admob_container, expressAdView.getAdSize().getWidth(),
                            expressAdView.getAdSize().getHeight());
                }
            }

            @Override
            public void onAdClicked(AdInfo ad) {
                // Clicking an ad closes this screen; the click is logged after finish is called.
                finish();
                EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_CLICK, "wifi\u8fde\u63a5\u5e7f\u544a");
            }

            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each case matches a view that onCreate registered with this listener.
        switch (v.getId()) {
            case R.id.cb_wifi_offon:
                EventLogger.logEvent(context, EventLogger.CATEGORY_WIFI, EventLogger.ACTION_CLICK, "\u5173\u95edwifi");
                // The new state returned by toggleWifi is not used here, so the checkbox keeps
                // whatever state the tap gave it.
                toggleWifi(WifiFirstActivity.this);
                break;
            case R.id.iv_wifi_close:
                finish();
                break;
            case R.id.cb_wifi_trust:
                EventLogger.logEvent(context, EventLogger.CATEGORY_WIFI, EventLogger.ACTION_CLICK, "\u4fe1\u4efbwifi"+trustCb.isChecked());
                // Stores whether this network is trusted, keyed by its SSID.
                PrefUtils.putBoolean(WifiFirstActivity.this,ssid,trustCb.isChecked());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call; initContent is assumed to run from
        // the base class once the content exists.
        setContentView(R.layout.activity_wififirst);
        EventLogger.logEvent(context, EventLogger.CATEGORY_WIFI, EventLogger.ACTION_SHOW, "wifi\u5c55\u793a");
        checkBox = (CheckBox) findViewById(R.id.cb_wifi_offon);
        trustCb = (CheckBox) findViewById(R.id.cb_wifi_trust);
        checkBox.setOnClickListener(this);
        trustCb.setOnClickListener(this);
        findViewById(R.id.iv_wifi_close).setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            String ip = intent.getStringExtra("ip");
            // The BSSID extra is read but its value is never kept.
            intent.getStringExtra("bssid");
            ssid = intent.getStringExtra("ssid");
            // A missing speed or RSSI extra defaults to 0.
            int linkSpeed = intent.getIntExtra("linkSpeed", 0);
            int signalStrength = intent.getIntExtra("rssi", 0);
            TextView tv_ip = (TextView) findViewById(R.id.tv_ip);
            TextView tv_signal_strength = (TextView) findViewById(R.id.tv_signal_strength);
            TextView tv_speed = (TextView) findViewById(R.id.tv_speed);
            TextView tv_wifi_name = (TextView) findViewById(R.id.tv_wifi_name);

            // An empty or missing SSID or IP leaves the layout's default text in place.
            if (!TextUtils.isEmpty(ssid)) {
                tv_wifi_name.setText(ssid);
            }
            if (!TextUtils.isEmpty(ip)) {
                tv_ip.setText(ip);
            }
            tv_speed.setText(getString(R.string.wifi_speed_value, linkSpeed + ""));
            // The band is chosen from the absolute RSSI, so -45 gives strong, -65 normal and -80
            // the weak text, while a missing value of 0 also counts as strong.
            int abs = Math.abs(signalStrength);
            if (abs < 50) {
                tv_signal_strength.setText(getString(R.string.wifi_strong, signalStrength + ""));
            } else if (abs < 70) {
                tv_signal_strength.setText(getString(R.string.wifi_normal, signalStrength + ""));
            } else {
                tv_signal_strength.setText(getString(R.string.wifi_erro, signalStrength + ""));
            }
        }

    }
}
