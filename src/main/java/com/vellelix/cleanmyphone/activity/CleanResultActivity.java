/*
 * Shows the result text passed in the intent, then fills an ad panel from whichever ad AdFactory
 * delivers. initContent reads the "flag" extra, which picks both the ad type pair to load and the
 * logging category, then binds the views and starts the load. onAdLoaded picks a layout by
 * info.adType: types 1 and 3 put a ready-made view into admobContainer, while types 0 and 7 fill
 * the image, title, text and button and register clickable views with AdFactory. The back key is
 * swallowed until exitReady is set by a loaded ad, a failed load or a three-second timer, and
 * onDestroy releases the AdFactory.
 */
package com.vellelix.cleanmyphone.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.ads.AdChoicesHelper;
import com.vellelix.cleanmyphone.ads.AdConfig;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.utils.BitmapUtils;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.view.ShineTextView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

public class CleanResultActivity extends BaseActivity {

    /**
     * Created lazily in loadAd and released in onDestroy; registerView is called on the same
     * instance that delivered the ad.
     */
    private AdFactory adManager;

    private View adLayout;
    private ImageView adImage;
    private TextView adTitle;
    private TextView adContent;
    private ShineTextView adButton;
    private LinearLayout admobContainer;
    private View mvContainer;
    /**
     * Read from the "flag" intent extra in initContent; it must be non-null before logAdEvent or
     * the type selection runs, since both call equals on it.
     */
    private String flag;

    private int primaryAdType;
    private int secondaryAdType;
    /**
     * Gate for the back key: false until an ad loads, the load fails, or the 3000 ms timer in
     * initContent fires, whichever comes first; nothing sets it back to false.
     */
    private boolean exitReady;

    /**
     * Logs an ad show or click under the current flag. Any flag other than "boost" or "apk" is
     * also logged under CATEGORY_APK.
     */
    private void logAdEvent(boolean click) {
        if (flag.equals("boost")) {
            EventLogger.logEvent(context, EventLogger.CATEGORY_UNLOCK_BOOST, click ? EventLogger.ACTION_CLICK : EventLogger.ACTION_SHOW, "UNLOCK BOOST广告");
        } else if (flag.equals("apk")) {
            EventLogger.logEvent(context, EventLogger.CATEGORY_APK, click ? EventLogger.ACTION_CLICK : EventLogger.ACTION_SHOW, "apk安装提醒广告");
        } else {
            EventLogger.logEvent(context, EventLogger.CATEGORY_APK, click ? EventLogger.ACTION_CLICK : EventLogger.ACTION_SHOW, "app卸载提醒广告");
        }
    }

    /**
     * Must run before any AdFactory callback, because onAdLoaded writes to these fields without
     * null checks.
     */
    private void bindViews() {
        adLayout = findViewById(R.id.ll_ad);
        adImage = (ImageView) findViewById(R.id.iv_image);
        adTitle = (TextView) findViewById(R.id.tv_title);
        adContent = (TextView) findViewById(R.id.tv_content);
        adButton = (ShineTextView)findViewById(R.id.tv_click);
        admobContainer = (LinearLayout) findViewById(R.id.admob_container);
        mvContainer = findViewById(R.id.mv_container);
    }

    @Override
    public void initContent() {
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_clear_result)).setText(getIntent().getStringExtra("result"));
        flag = getIntent().getStringExtra("flag");
        // The primary and secondary ad type pair passed to AdFactory.load depends on the flag.
        // Keep these branches in step with logAdEvent.
        if (flag.equals("boost")) {
            primaryAdType = 10004;
            secondaryAdType = 20008;
        } else if (flag.equals("apk")) {
            primaryAdType = 10003;
            secondaryAdType = 20002;
        } else {
            primaryAdType = 10003;
            secondaryAdType = 20003;
        }

        // bindViews comes before loadAd so the view fields are set before the factory can call
        // back.
        bindViews();
        loadAd();

        // Fallback so the back key starts working after three seconds even if AdFactory never
        // calls back.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitReady = true;
            }
        }, 3000);
    }

    public void loadAd() {
        // A repeated loadAd call reuses the existing factory, so onDestroy has only one instance
        // to release.
        if (adManager == null) {
            adManager = new AdFactory(context);
        }

        adManager.load(primaryAdType, secondaryAdType, new AdFactory.FactoryListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked(AdInfo info) {
                // A click logs under the current flag and closes the screen.
                logAdEvent(true);
                finish();
            }

            @Override
            public void onAdLoaded(AdInfo info) {
                // An adType other than 0, 1, 3 or 7 matches no case and leaves the views
                // unchanged, but still sets exitReady below.
                switch (info.adType) {
                    case 1:
                        logAdEvent(false);
                        // The native layout container is hidden and admobContainer is cleared
                        // before adding, so a repeated load replaces the old view instead of
                        // stacking a second one.
                        mvContainer.setVisibility(View.GONE);
                        // 吞掉空白处的点击
                        adLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        // For type 1, info.extra must hold an AdView; any other object makes this
                        // cast throw.
                        AdView admobAdView = (AdView) info.extra;
                        admobContainer.removeAllViews();
                        admobContainer.addView(admobAdView);
                        admobContainer.setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        logAdEvent(false);
                        mvContainer.setVisibility(View.GONE);
                        // 吞掉空白处的点击
                        adLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        // Same steps as type 1, with info.extra cast to NativeExpressAdView
                        // instead.
                        NativeExpressAdView expressAdView = (NativeExpressAdView) info.extra;
                        admobContainer.removeAllViews();
                        admobContainer.addView(expressAdView);
                        admobContainer.setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                    case 0:
                        logAdEvent(false);
                        mvContainer.setVisibility(View.VISIBLE);
                        admobContainer.setVisibility(View.GONE);

                        // The shared ImageLoader instance loads the ad image by URL.
                        ImageLoader loader = ImageLoader.getInstance(context);
                        // A non-null return is shown at once, and the callback covers a bitmap
                        // delivered later. Both paths run scaleBitmap first.
                        Bitmap bitmap = loader.loadBitmap(info.imageUrl, new ImageLoader.BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, String url) {
                                if (bitmap != null) {
                                    bitmap = BitmapUtils.scaleBitmap(context, bitmap);
                                    adImage.setImageBitmap(bitmap);
                                }
                            }
                        });
                        if (bitmap != null) {
                            bitmap = BitmapUtils.scaleBitmap(context, bitmap);
                            adImage.setImageBitmap(bitmap);
                        }
                        adTitle.setText(info.title);
                        adContent.setText(info.description);
                        // isDownloaded picks both the button label and whether an AdChoices view
                        // is attached; when false the label is btn_get_it_now and no AdChoices
                        // view is attached.
                        if (info.isDownloaded) {
                            // callToAction is used as the button label. When it is empty, the label
                            // falls back to "learn more".
                            if (TextUtils.isEmpty(info.callToAction)) {
                                adButton.setText(R.string.btn_learn_more);
                            } else {
                                adButton.setText(info.callToAction);
                            }
                            // The AdChoices container is looked up here rather than in bindViews,
                            // so it is only fetched for downloaded ads.
                            RelativeLayout adChoices = (RelativeLayout) findViewById(R.id.rl_facebook_adchoicesview);
                            // 7 为 Facebook 原生广告, 否则为 Mobvista 广告
                            if (info.adType == 7) {
                                com.facebook.ads.NativeAd fbNativeAd = (com.facebook.ads.NativeAd) info.extra;
                                AdChoicesHelper.attachAdChoices(context, adChoices, fbNativeAd);
                            } else {
                                Campaign campaign = (Campaign) info.extra;
                                AdChoicesHelper.attachAdChoices(context, adChoices, (com.facebook.ads.NativeAd) campaign.getNativead());
                            }
                        } else {
                            adButton.setText(R.string.btn_get_it_now);
                        }

                        // The views handed to registerView as clickable. With isFtEnabled true the
                        // whole adLayout is clickable; otherwise only the image, content and title
                        // are, and adLayout gets an empty listener. adButton is added in both
                        // cases.
                        List<View> mvClickViews = new ArrayList<View>();
                        if (AdConfig.isFtEnabled(context)) {
                            mvClickViews.add(adLayout);
                        } else {
                            mvClickViews.add(adImage);
                            mvClickViews.add(adContent);
                            mvClickViews.add(adTitle);

                            // 吞掉空白处的点击
                            adLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        }

                        mvClickViews.add(adButton);

                        // The panel is made visible before registerView is called with the
                        // collected views.
                        adLayout.setVisibility(View.VISIBLE);
                        adManager.registerView(adButton, mvClickViews, info);
                        mvContainer.setVisibility(View.VISIBLE);
                        break;
                }

                // Set for every adType, including unmatched ones, so back works once any ad has
                // arrived.
                exitReady = true;
            }

            @Override
            public void onLoadFailed(String desc) {
                // A failed load also unlocks the back key, so the user does not wait for the
                // timer.
                exitReady = true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_result);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only when loadAd never ran.
        if (adManager != null) {
            adManager.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns true, so the system never handles it, and the activity finishes only
        // once exitReady is set; other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (exitReady) finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
