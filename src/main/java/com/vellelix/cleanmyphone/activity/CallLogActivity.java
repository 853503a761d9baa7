/*
 * Shows a page about one phone number passed in the launching Intent, with one ad slot and actions
 * to delete that number's newest call-log entry, call it back or text it. onCreate reads the phone
 * and time extras and fills the header. It wires the three actions only when a number is present;
 * the close control is always wired. initContent looks up the ad views and calls loadAd, whose
 * AdFactory listener fills either the banner container or the native layout depending on the ad
 * type. Every action ends the activity, as does a click on the ad.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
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
import com.vellelix.cleanmyphone.utils.ToastUtils;
import com.vellelix.cleanmyphone.view.AdjustImageView4;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

public class CallLogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Replaced in onCreate by the phone extra, which getStringExtra returns as null when absent.
     * The delete, call and SMS handlers read it, and they are only wired when it is non-empty.
     */
    private String phone = "";
    private ImageView iconView;
    private AdjustImageView4 adImage;
    private TextView titleView;
    private TextView contentView;
    private TextView clickButton;
    private RelativeLayout adChoicesContainer;
    private RelativeLayout admobContainer;
    private RelativeLayout nativeContainer;

    private ImageView adLightView;
    private View adLayout;
    private AdFactory adLoader;

    /**
     * Finds the newest call-log row whose number column equals phone exactly and deletes that one
     * row by _id. Returns true only when the delete removes exactly one row; no match, a null
     * cursor or any other count gives false. Querying and deleting call-log rows needs the
     * call-log read and write permissions.
     */
    private boolean deleteLatestCallLog(Context context, ContentResolver resolver) {
        String where = "number=?";
        String[] params = new String[]{phone + ""};
        // Sorting newest first makes the first row the latest call with this number.
        String orderBy = "date DESC";
        int deleteCount = 0;
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{"name", "number", "type", "date", "duration", "_id"}, where, params, orderBy);
        // A cursor that is null or empty skips to the close below and returns false.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            int rowId;
            try {
                // Column 5 is _id, the sixth entry of the projection above. A non-numeric value
                // throws NumberFormatException out of the method after finally has closed the
                // cursor.
                rowId = Integer.parseInt(cursor.getString(5));
            } finally {
                // Closed before deleting; this path returns before the close at the bottom, so the
                // cursor is never closed twice.
                cursor.close();
            }
            // Deleting by row id rather than by number removes a single entry even when the number
            // appears in many calls.
            deleteCount = resolver.delete(
                    CallLog.Calls.CONTENT_URI,
                    "_id=?",
                    new String[]{rowId + ""});
            if (deleteCount == 1) {
                return true;
            } else {
                return false;
            }
        }
        // Reached only when no row was read; it closes a cursor that exists but is empty.
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Sweeps the light strip across the native image in four 500 ms passes, the first after 250
     * ms. The strip reuses the image's own layout params object, with its height set to the drawn
     * image height, so both views share the same box.
     */
    private void startLightAnimation() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        int imageWidth = adImage.getImageWidth();
        lp.height = adImage.getImageHeight();
        adLightView.setLayoutParams(lp);
        // For imageWidth 400 the strip moves from -200 - 120 = -320 to 120 + 280 - 200 = 200,
        // relative to where it is laid out.
        int lightW = 120;
        float fromL = -imageWidth / 2 - lightW;
        float toL = lightW + (imageWidth - lightW) - imageWidth / 2;
        final TranslateAnimation animation = new TranslateAnimation(fromL, toL, 0, 0);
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
                // Hides the strip once the last pass finishes.
                adLightView.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Later passes wait 2500 ms instead of 250 ms before moving.
                animation.setStartOffset(2500);
            }
        });
    }

    @Override
    public void initContent() {
        // Needs the activity_calllog layout from onCreate; otherwise these lookups return null.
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
        // Called last, because the ad listener uses every view assigned above.
        loadAd();
    }

    public void loadAd() {
        // One AdFactory per activity, created on first use and reused by later loadAd calls.
        if (adLoader == null) {
            adLoader = new AdFactory(context);
        }
        // Load failures are ignored, so the views keep their current state.
        adLoader.load(10009, 20015, new AdFactory.FactoryListener() {

            @Override
            public void onLoadFailed(String error) {
            }

            @Override
            public void onAdLoaded(final AdInfo adInfo) {
                // Types other than 1, 3, 0 and 7 match no branch and show nothing.
                int adType = adInfo.adType;
                // 1: AdView, 3: NativeExpressAdView, 0 and 7: native ads
                if (adType == 1) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "通话记录广告");
                    nativeContainer.setVisibility(View.GONE);
                    // The cast throws ClassCastException if extra is not an AdView for type 1.
                    final AdView adView = (AdView) adInfo.extra;
                    admobContainer.setVisibility(View.VISIBLE);
                    // Removing old children first keeps only this ad view in the container on
                    // repeated loads.
                    admobContainer.removeAllViews();
                    admobContainer.addView(adView);
                    adLayout.setVisibility(View.VISIBLE);
                    //设置广告加载成功时的闪亮动画
                    LightSweepAnimator.startLightSweep(context, admobContainer,
                            adView.getAdSize().getWidth(), adView.getAdSize().getHeight());
                }else if (adType == 3) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW,"通话记录广告");
                    nativeContainer.setVisibility(View.GONE);
                    final NativeExpressAdView adView = (NativeExpressAdView) adInfo.extra;
                    admobContainer.setVisibility(View.VISIBLE);
                    admobContainer.removeAllViews();
                    admobContainer.addView(adView);
                    adLayout.setVisibility(View.VISIBLE);
                    //设置广告加载成功时的闪亮动画
                    LightSweepAnimator.startLightSweep(context, admobContainer,
                            adView.getAdSize().getWidth(), adView.getAdSize().getHeight());

                } else if (adType == 7 || adType == 0) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "通话记录广告");
                    // True only when the image came from the cache at once; it decides whether
                    // this branch starts the sweep itself.
                    boolean hasImage = false;
                    // A non-null return is a cached bitmap shown straight away. A bitmap fetched
                    // later arrives in the callback, which sets it and starts its own sweep.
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
                    // Downloaded ads show their own call-to-action, or the learn-more label when
                    // it is empty, plus an AdChoices badge. Others get the get-it-now label and no
                    // badge.
                    if (adInfo.isDownloaded) {
                        if (TextUtils.isEmpty(adInfo.callToAction)) {
                            clickButton.setText(R.string.btn_learn_more);
                        } else {
                            clickButton.setText(adInfo.callToAction);
                        }
                        // Type 7 carries the NativeAd directly in extra; type 0 carries a
                        // Campaign, and getNativead supplies the ad for the badge.
                        if (adType == 7) {
                            AdChoicesHelper.attachAdChoices(context, adChoicesContainer,
                                    (NativeAd) adInfo.extra);
                        } else {
                            AdChoicesHelper.attachAdChoices(context, adChoicesContainer,
                                    (NativeAd) ((Campaign) adInfo.extra).getNativead());
                        }
                    } else {
                        clickButton.setText(R.string.btn_get_it_now);
                    }
                    // Registers the full layout and the button, so a tap on either counts as an ad
                    // click.
                    List<View> viewList = new ArrayList<>();
                    viewList.add(adLayout);
                    viewList.add(clickButton);
                    adLoader.registerView(clickButton, viewList, adInfo);
                    adLayout.setVisibility(View.VISIBLE);
                    // Native ads use nativeContainer and hide admobContainer, the opposite of the
                    // banner branches.
                    nativeContainer.setVisibility(View.VISIBLE);
                    admobContainer.setVisibility(View.GONE);
                    // The fade runs only if the layout and all its ancestors are visible and
                    // attached.
                    if (adLayout != null && adLayout.isShown()) {
                        //增加广告加载成功是的alpha动画
                        Animation alphaAni = AnimationUtils.loadAnimation(context, R.anim.alpha_anim);
                        adLayout.startAnimation(alphaAni);
                    }
                    // A bitmap that arrives later starts its sweep from the callback instead.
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
                // An ad click closes the page, then logs the click.
                finish();
                EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_CLICK, "通话记录广告");
            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with other ids fall through every case and do nothing.
        switch (v.getId()) {
            case R.id.iv_call_log_close:
                finish();
                break;
            // Deletes only the newest matching entry, logs the tap, reports the outcome in a toast
            // and closes the page.
            case R.id.ll_call_log_delte:
                boolean success = deleteLatestCallLog(null, getContentResolver());
                EventLogger.logEvent(context, "PAGE_CALL_LOG", EventLogger.ACTION_CLICK, "Delete");
                if (success) {
                    ToastUtils.show(context, R.string.call_log_delete_success);
                } else {
                    ToastUtils.show(context, R.string.call_log_delete_fail);
                }
                finish();
                break;
            case R.id.ll_call_log_callback:
                // ACTION_CALL places the call directly without showing the dialer; this needs the
                // CALL_PHONE permission, and without it startActivity throws SecurityException.
                Intent intent = new Intent();
                intent.setData(Uri.parse("tel:" + phone));
                intent.setAction(Intent.ACTION_CALL);
                startActivity(intent);
                EventLogger.logEvent(context, "PAGE_CALL_LOG", EventLogger.ACTION_CLICK, "Call back");
                finish();
                break;
            case R.id.ll_call_log_sms:
                // smsto: with ACTION_SENDTO opens a messaging app addressed to the number.
                Uri uri = Uri.parse("smsto:" + phone);
                Intent toSms = new Intent(Intent.ACTION_SENDTO, uri);
                EventLogger.logEvent(context, "PAGE_CALL_LOG", EventLogger.ACTION_CLICK, "Sms");
                startActivity(toSms);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any lookup below.
        setContentView(R.layout.activity_calllog);
        EventLogger.logEvent(context, "PAGE_CALL_LOG", EventLogger.ACTION_SHOW, "通话记录展示");
        // The close control is wired whatever the extras hold.
        findViewById(R.id.iv_call_log_close).setOnClickListener(this);
        Intent intent = getIntent();
        // The delete, call-back and SMS actions stay unwired without an Intent.
        if (intent != null) {
            TextView phoneTV = (TextView) findViewById(R.id.tv_call_log_phone);
            TextView timeTV = (TextView) findViewById(R.id.tv_call_log_time);
            // Overwrites the default empty string, and becomes null when the extra is missing.
            phone = intent.getStringExtra("phone");
            String time = intent.getStringExtra("time");
            // Without a number the delete, SMS and call-back rows get no listener, so tapping them
            // does nothing.
            if (!TextUtils.isEmpty(phone)) {
                phoneTV.setText(phone);
                findViewById(R.id.ll_call_log_delte).setOnClickListener(this);
                findViewById(R.id.ll_call_log_sms).setOnClickListener(this);
                findViewById(R.id.ll_call_log_callback).setOnClickListener(this);
            }
            if (!TextUtils.isEmpty(time)) {
                // time is inserted into the call_log_time format string as its argument; an empty
                // time leaves the field as the layout defines it.
                timeTV.setText(getString(R.string.call_log_time, time));
            }
        }
    }
}
