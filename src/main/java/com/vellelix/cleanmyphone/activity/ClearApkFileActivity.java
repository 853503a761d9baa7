/*
 * Shows an in-app popup saying an installed app's package file still takes space, and offers to
 * clean it or close the popup. start() throttles and launches the popup. initContent() reads the
 * package file's size, fills the message and animates the dialog in once it has been laid out.
 * Closing, back and ad clicks all go through dismiss(true), which animates out and finishes. The
 * clean button goes through dismiss(false), which opens CleanResultActivity when its animation
 * ends. The resultShowing and finishing flags, together with handler messages 0 and 1, control
 * when back is ignored and when the in-place result panel from showCleanResult() closes itself.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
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
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;
import com.vellelix.cleanmyphone.utils.HighlightUtils;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.view.AdjustImageView2;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClearApkFileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Byte length of the installed package file, or 0 when the package lookup fails; it is shown
     * both in the prompt and in the clean result text.
     */
    private long apkSize;
    private String fileName;
    private View dialogView;
    private Button rightButton;
    private View closeButton;
    private View rootLayout;
    private AdjustImageView2 adImage;
    private ImageView adLight;
    private ImageView adIcon;
    private TextView adClickText;
    private TextView adTitle;
    private TextView adContent;
    private AdFactory adLoader;
    private RelativeLayout fbChoicesContainer;
    private RelativeLayout admobContainer;
    private RelativeLayout nativeContainer;
    /**
     * True for 250 ms after the result panel starts scaling in; while it is set, onKeyDown ignores
     * back.
     */
    private boolean resultShowing;
    /**
     * Set once dismiss(true) runs so that later back presses do not start the exit animation a
     * second time.
     */
    private boolean finishing;

    /**
     * Ad card inflated with no parent; it only joins the screen when loadAd() adds it to
     * adContainer2.
     */
    private View adView;

    private LinearLayout adContainer1;
    private LinearLayout adContainer2;

    private ImageView closePopupButton;
    private View resultView;
    private TextView clearResultText;

    /**
     * Launches the popup only when interstitials are enabled and more than 2 * 3600 * 1000 =
     * 7,200,000 ms have passed since the stored show time; otherwise the call does nothing.
     */
    public static void start(Context context, String packageName, String name) {
        // 两小时内最多显示一次
        if (AdConfig.isInsEnabled(context) &&
                System.currentTimeMillis() - PrefUtils.getLong(context, "last_show_ins_time") > 2 * 3600 * 1000) {
            Intent intent = new Intent(context, ClearApkFileActivity.class);
            // The caller's context need not be an Activity, and starting an activity from any
            // other context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("name", name);
            intent.putExtra("packageName", packageName);
            context.startActivity(intent);
            // The timestamp is written only after startActivity, so a skipped call leaves the
            // throttle window unchanged.
            PrefUtils.putLong(context, "last_show_ins_time", System.currentTimeMillis());
        }
    }

    /**
     * Message 0 lifts the back-key block, and message 1 dismisses and finishes. showCleanResult()
     * and loadAd() schedule and reschedule message 1 as the auto-close timer.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    resultShowing = false;
                    break;

                case 1:
                    dismiss(true);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(-1, -1);
        setContentView(R.layout.activity_apkfile_remain);
        EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_SHOW, "apk安装包提醒");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adLoader != null) {
            adLoader.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean preventDefault = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is ignored while the result panel is scaling in or an exit is already under
                // way.
                if (!resultShowing) {
                    if (!finishing) {
                        dismiss(true);
                    }
                }
                break;

            default:
                // Keys other than back fall through to the default handling; back itself always
                // returns true, so it never reaches the default finish.
                preventDefault = super.onKeyDown(keyCode, event);
                break;
        }
        return preventDefault;
    }

    /**
     * Finds the dialog views, fills the message, and prepares the popup and ad views that
     * showCleanResult() and loadAd() later rely on.
     */
    @Override
    public void initContent() {
        TextView message = findViewById(R.id.tv_message);
        closeButton = findViewById(R.id.iv_close_dialog);
        rightButton = (Button) findViewById(R.id.btn_right);
        closeButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        fileName = getIntent().getStringExtra("name");
        String packageName = getIntent().getStringExtra("packageName");
        apkSize = 0;
        // An unknown package throws NameNotFoundException, which leaves apkSize at 0, so the
        // message then shows a formatted zero size.
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
            apkSize = new File(info.sourceDir).length();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String msg = context.getString(R.string.apk_file_remind_message, fileName,
                FileSizeUtils.formatSize(apkSize));
        // Only the occurrences of fileName inside the formatted message are coloured blue.
        message.setText(HighlightUtils.highlight(context.getResources().getColor(R.color.blue_text), msg,
                fileName));
        rightButton.setText(R.string.dialog_btn_ok);
        dialogView = findViewById(R.id.ll_dialog);
        rootLayout = findViewById(R.id.root_layout);
        // The enter animations wait for the first layout pass so the dialog grows from its
        // measured size. The listener removes itself so they play only once.
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    // Older platforms before JELLY_BEAN only offer the deprecated
                    // removeGlobalOnLayoutListener name.
                    dialogView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                rootLayout.startAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.overflow_menu_fade_in));
                dialogView.setVisibility(View.VISIBLE);
                dialogView.startAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.grow_from_bottom));
            }
        });

        findPopupViews();
        bindAdViews();
    }

    /**
     * Animates out whichever panel is visible, the dialog first and otherwise the result panel.
     * DismissListener then finishes the activity or opens the result screen, depending on finish.
     * If neither panel is visible, nothing animates, and finishing may still be set without the
     * activity ending.
     */
    private void dismiss(boolean finish) {
        if (finish) {
            finishing = true;
        }
        if (dialogView.getVisibility() == View.VISIBLE) {
            // The view is hidden before the shrink starts, so it stays hidden once the animation
            // ends and a second dismiss() no longer matches this branch.
            dialogView.setVisibility(View.INVISIBLE);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottom);
            anim.setAnimationListener(new DismissListener(finish));
            dialogView.startAnimation(anim);
            rootLayout.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.overflow_menu_fade_out));
        } else if (resultView.getVisibility() == View.VISIBLE) {
            // The result panel shrinks about its centre to zero over 150 ms while the backdrop
            // fades out.
            resultView.setVisibility(View.GONE);
            Animation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setAnimationListener(new DismissListener(finish));
            anim.setFillAfter(true);
            anim.setDuration(150);
            resultView.startAnimation(anim);
            rootLayout.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.overflow_menu_fade_out));
        }
    }

    /**
     * Looks up the in-place result panel and its close button; the close button always dismisses
     * and finishes.
     */
    private void findPopupViews() {
        adContainer1 = (LinearLayout) findViewById(R.id.ll_ad_container_1);
        adContainer2 = (LinearLayout) findViewById(R.id.ll_ad_container_2);

        closePopupButton = (ImageView) findViewById(R.id.iv_pop_close);
        closePopupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });

        resultView = findViewById(R.id.rl_result);
        clearResultText = (TextView) findViewById(R.id.tv_clear_result);
    }

    /**
     * Shows the result panel in place, scaling it from 0 to full size about its centre in 200 ms.
     * It then asks for an ad.
     */
    private void showCleanResult() {
        resultShowing = true;
        // Clears resultShowing once most of the 200 ms scale-in has played, so back works again
        // afterwards.
        handler.sendEmptyMessageDelayed(0, 250);

        // 加载广告
        loadAd();

        clearResultText.setText(context.getString(R.string.apk_file_clean_result,
                FileSizeUtils.formatSize(apkSize)));
        resultView.setVisibility(View.VISIBLE);
        Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(true);
        anim.setDuration(200);
        resultView.startAnimation(anim);

        // Any earlier auto-close is dropped, so the panel closes 6000 ms after this call unless a
        // loaded ad changes the timer.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 6000);

    }

    /**
     * Binds the ad card's child views once; each loadAd() branch fills either the banner container
     * or the native container in this same card.
     */
    public void bindAdViews() {
        adView = LayoutInflater.from(context).inflate(R.layout.ad_dialog_layout, null);
        adImage = adView.findViewById(R.id.iv_image);
        adLight = adView.findViewById(R.id.iv_ad_light);
        adIcon = adView.findViewById(R.id.iv_icon);
        adClickText = adView.findViewById(R.id.tv_click);
        adTitle = adView.findViewById(R.id.tv_title);
        adContent = adView.findViewById(R.id.tv_content);
        fbChoicesContainer = adView.findViewById(R.id.rl_facebook_adchoicesview);
        admobContainer = adView.findViewById(R.id.admob_container);
        nativeContainer = adView.findViewById(R.id.native_container);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close_dialog:
                dismiss(true);
                EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_CLICK, "apk安装提醒-取消");
                break;

            case R.id.btn_right:
                EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_CLICK, "apk安装提醒-清理");
                dismiss(false);
                // Disabling the button blocks a second clean tap from starting another dismiss
                // animation.
                rightButton.setEnabled(false);
                break;

            default:
                break;
        }
    }

    /**
     * Runs at the end of an exit animation. With finish true it closes the popup; otherwise it
     * opens CleanResultActivity with flag "apk" and the same clean result text, then closes the
     * popup.
     */
    private class DismissListener implements Animation.AnimationListener {
        private boolean finishActivity;

        public DismissListener(boolean finish) {
            finishActivity = finish;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (finishActivity) {
                ClearApkFileActivity.this.finish();
                ClearApkFileActivity.this.overridePendingTransition(-1, -1);
            } else {
                Intent intent = new Intent(context, CleanResultActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("flag", "apk");
                intent.putExtra("result", context.getString(R.string.apk_file_clean_result,
                        FileSizeUtils.formatSize(apkSize)));
                context.startActivity(intent);
                ClearApkFileActivity.this.finish();
            }
        }
    }

    /**
     * The AdFactory is created once per activity and reused by later calls; onDestroy releases it.
     */
    public void loadAd() {
        if (adLoader == null) {
            adLoader = new AdFactory(context);
        }

        adLoader.load(10003, 20002, new AdFactory.FactoryListener() {
            @Override
            public void onAdLoaded(AdInfo ad) {
                final int adType = ad.adType;
                // Types 1 and 3 put a ready-made ad view into admobContainer, and types 7 and 0
                // fill the native layout. Any other type shows nothing, and the 6000 ms auto-close
                // stays in place.
                if (adType == 1) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_SHOW, "apk安装提醒广告");
                    nativeContainer.setVisibility(View.GONE);
                    AdView bannerView = (AdView) ad.extra;
                    admobContainer.setVisibility(View.VISIBLE);
                    // Old children are removed first so that a repeated load does not stack a
                    // second ad view in the same container.
                    admobContainer.removeAllViews();
                    admobContainer.addView(bannerView);

                    adContainer2.removeAllViews();
                    adContainer2.addView(adView);
                    // With popups enabled the auto-close is pushed back to 20000 ms to give the ad
                    // time on screen; otherwise the timer is cancelled and only a close tap or
                    // back ends the popup.
                    if (AdConfig.isPopEnabled(context)) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 20000);
                    } else {
                        handler.removeMessages(1);
                    }
                    closePopupButton.setVisibility(View.VISIBLE);

                    // The light sweep is sized to the banner's declared ad size rather than to the
                    // container.
                    LightSweepAnimator.startLightSweep(context, admobContainer, bannerView.getAdSize().getWidth(), bannerView.getAdSize().getHeight());
                } else if (adType == 3) {
                    EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_SHOW, "apk安装提醒广告");
                    nativeContainer.setVisibility(View.GONE);
                    // Same flow as the banner branch, but ad.extra holds a NativeExpressAdView.
                    NativeExpressAdView expressView = (NativeExpressAdView) ad.extra;
                    admobContainer.setVisibility(View.VISIBLE);
                    admobContainer.removeAllViews();
                    admobContainer.addView(expressView);

                    adContainer2.removeAllViews();
                    adContainer2.addView(adView);
                    if (AdConfig.isPopEnabled(context)) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 20000);
                    } else {
                        handler.removeMessages(1);
                    }
                    closePopupButton.setVisibility(View.VISIBLE);

                    LightSweepAnimator.startLightSweep(context, admobContainer, expressView.getAdSize().getWidth(), expressView.getAdSize().getHeight());
                } else if (adType == 7 || adType == 0) { // 普通广告
                    EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_SHOW, "apk安装提醒广告");
                    // Native ads use nativeContainer and hide admobContainer, the reverse of the
                    // banner branches.
                    nativeContainer.setVisibility(View.VISIBLE);
                    admobContainer.setVisibility(View.GONE);

                    // loadBitmap can return a bitmap at once; the callback also sets the image and
                    // starts the sweep when the bitmap arrives.
                    Bitmap image = ImageLoader.getInstance(context).loadBitmap(ad.imageUrl, new ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap image, String url) {
                            if (image != null) {
                                adImage.setImageBitmap(image);
                                animateAdLight();
                            }
                        }
                    });
                    boolean imageLoaded = false;
                    if (image != null) {
                        adImage.setImageBitmap(image);
                        imageLoaded = true;
                    }
                    if (imageLoaded) {
                        animateAdLight();
                    }
                    // The icon goes through a separate static helper and loads on its own, apart
                    // from the cover image.
                    ImageLoader.displayImage(context, adIcon, ad.iconUrl);

                    adTitle.setText(ad.title);
                    adContent.setText(ad.description);

                    // AdChoices is attached only when isDownloaded is true. Without it, the button
                    // always reads "get it now" and callToAction is not used.
                    if (ad.isDownloaded) {
                        if (TextUtils.isEmpty(ad.callToAction)) {
                            adClickText.setText(R.string.btn_learn_more);
                        } else {
                            adClickText.setText(ad.callToAction);
                        }
                        if (adType == 7) {
                            AdChoicesHelper.attachAdChoices(context, fbChoicesContainer, (NativeAd) ad.extra);
                        } else {
                            // Type 0 keeps its native ad inside a Campaign, while type 7 carries
                            // the NativeAd directly in ad.extra.
                            AdChoicesHelper.attachAdChoices(context, fbChoicesContainer, (NativeAd) ((Campaign) ad.extra).getNativead());
                        }
                    } else {
                        adClickText.setText(R.string.btn_get_it_now);
                    }

                    // Taps on the whole card, the icon or the button text all count as ad clicks.
                    List<View> clickViews = new ArrayList<>();
                    clickViews.add(adView);
                    clickViews.add(adIcon);
                    clickViews.add(adClickText);

                    adContainer2.removeAllViews();
                    adContainer2.addView(adView);
                    // Registration happens after the card is attached to adContainer2.
                    adLoader.registerView(adClickText, clickViews, ad);

                    if (AdConfig.isPopEnabled(context)) {
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 20000);
                    } else {
                        handler.removeMessages(1);
                    }
                    closePopupButton.setVisibility(View.VISIBLE);
                }
            }

            // On failure the popup keeps whatever auto-close showCleanResult() scheduled.
            @Override
            public void onLoadFailed(String error) {
            }

            @Override
            public void onAdClicked(final AdInfo ad) {
                EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_CLICK, "apk安装提醒广告");
                dismiss(true);
            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * Sweeps the light overlay across the cover image. The overlay takes the image's layout params
     * with the height from getImageHeight(), so it covers the same area. For example, width 600 gives
     * from = -300 - 120 = -420 and to = 120 + 480 - 300 = 300. Integer division applies to width /
     * 2 before the float conversion.
     */
    private void animateAdLight() {
        // lp is the image's own layout params object, so the height set here also applies to the
        // image view, and both views then share one object.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        int width = adImage.getImageWidth();
        lp.height = adImage.getImageHeight();
        adLight.setLayoutParams(lp);

        final float from = -width / 2 - 120;
        final float to = 120f + (width - 120) - width / 2;
        final TranslateAnimation anim = new TranslateAnimation(from, to, 0, 0);
        // The first pass waits 250 ms; setRepeatCount(3) gives four passes of 500 ms in total.
        anim.setStartOffset(250);
        anim.setDuration(500);
        anim.setRepeatCount(3);

        adLight.setVisibility(View.VISIBLE);
        adLight.startAnimation(anim);
        anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // From the first repeat on, the remaining passes use a 2500 ms start offset,
                // spacing out the sweeps.
                anim.setStartOffset(2500);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay is hidden after the last pass so it does not stay over the image.
                adLight.setVisibility(View.GONE);
            }
        });
    }
}
