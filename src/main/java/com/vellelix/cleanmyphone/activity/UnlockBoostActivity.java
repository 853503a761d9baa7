/*
 * Shows a full-screen boost screen: a launcher icon spins while a background thread runs a memory
 * boost and, when the launch intent asks for ads, waits for an ad to load. launchIfEligible starts
 * the screen only when the stored day-of-month differs from today's, more than two hours have
 * passed since the stored reboot time, AdEligibility allows it, and a one-in-five random draw
 * succeeds. Once the spin stops, playRevealAnimation chains a reverse spin and a shrink. It then
 * either hands the boost text to CleanResultActivity or shows an in-place result panel that
 * closeWithAnimation dismisses. loadAd fills a separate ad dialog view for each ad type and
 * adjusts the timeout messages on handler; when a timeout fires, the screen closes.
 */
package com.vellelix.cleanmyphone.activity;

import android.content.Context;
import android.content.Intent;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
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
import com.vellelix.cleanmyphone.eligibility.AdEligibility;
import com.vellelix.cleanmyphone.utils.AdUtils;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.view.AdjustImageView2;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Most state here is touched by animation listeners and ad callbacks on the main thread.
 * resultText is the exception: the worker thread started in onCreate writes it, and the shrink
 * animation's end callback reads it later.
 */
public class UnlockBoostActivity extends BaseActivity {
    /**
     * Set true by launchIfEligible right after it starts this activity, and reset in onDestroy.
     */
    public static boolean sShowing = false;

    private FrameLayout launcherLayout;
    private ImageView launcherImage;
    private ImageView closePopButton;
    private RelativeLayout cleanButton;
    private ImageView adLightImage;
    private ImageView adIconImage;
    private TextView adTitleText;
    private TextView adContentText;
    private TextView clearResultText;
    private TextView clickText;
    private LinearLayout adContainer1;
    private LinearLayout adContainer2;
    private RelativeLayout adChoicesContainer;
    private RelativeLayout admobContainer;
    private RelativeLayout nativeContainer;

    private RotateAnimation spinAnimation;
    private RotateAnimation reverseSpinAnimation;
    private ScaleAnimation shrinkAnimation;
    private ScaleAnimation growAnimation;

    private View adDialogView;
    private View resultView;
    private AdjustImageView2 adImage;
    private String resultText;
    private AdFactory adLoader;

    /**
     * Set as soon as closeWithAnimation begins; onKeyDown checks it so a second back press does
     * not start another close.
     */
    private boolean exiting;
    /**
     * Means the ad request has finished, not that it succeeded: every branch of onAdLoaded and
     * onLoadFailed sets it, and the worker thread in onCreate stops polling when it turns true.
     */
    private boolean adLoaded;
    private boolean adFailed;
    /**
     * Becomes true only after the in-place result panel appears, which happens on the non-ad path;
     * back presses close the screen only from then on.
     */
    private boolean resultShown;
    /**
     * Read from the show_ad intent extra in onCreate, false when the extra is absent; decides
     * whether ad views are built and which branch ends the reveal chain.
     */
    private boolean showAd;
    /**
     * Set when the first layout pass runs; it stays zero until then, and the elapsed-time checks
     * treat zero as not started.
     */
    private long startTime = 0L;

    /**
     * Message 1 is the only one handled: an auto-close timeout. It is queued 6000 ms after the
     * result panel appears, and loadAd reschedules it to 20000 ms or removes it when an ad arrives
     * while that panel is visible.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // timeout, close
                    closeWithAnimation();
                    break;
            }
        }
    };

    /**
     * 2*60*60*1000 is 7,200,000 ms, two hours. The conditions short-circuit in order, so the
     * random draw, nextInt(5) == 0 (one chance in five), happens only after the day, reboot and
     * AdEligibility checks pass. FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity
     * start the screen.
     */
    public static void launchIfEligible(Context context) {
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Only the day-of-month number is stored and compared; month and year play no part.
        int lastDay = PrefUtils.getInt(context, "last_unlock_boost_day");
        long lastRebootTime = PrefUtils.getLong(context, "reboot_time");
        if (currentDay != lastDay && System.currentTimeMillis() - lastRebootTime > 2*60*60*1000
                && AdEligibility.canShow(context)
                && new Random().nextInt(5) == 0) {
            Intent intent = new Intent(context, UnlockBoostActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Always true from this entry point, so screens opened here take the ad branch.
            intent.putExtra("show_ad", true);
            context.startActivity(intent);
            // Storing today's day-of-month makes any later call with the same day number fail the
            // first check.
            PrefUtils.putInt(context, "last_unlock_boost_day", currentDay);
            sShowing = true;
        }
    }

    /**
     * Only registers a listener on spinAnimation; nothing moves until onCreate starts the spin.
     * Each stage starts from the previous stage's end callback, strictly in order. The sequence is
     * a 100 ms pause, then a 2000 ms reverse spin of -18000 degrees (50 turns, the same 25 turns
     * per second as the forward spin), then a 200 ms shrink of launcherLayout to nothing, then the
     * ad or result branch.
     */
    private void playRevealAnimation() {
        spinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Animation callbacks run on the main thread, so this Handler binds to the main
                // looper and the delayed Runnable also touches views there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reverseSpinAnimation = new RotateAnimation(0f, -18000f,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                        reverseSpinAnimation.setInterpolator(new LinearInterpolator());
                        reverseSpinAnimation.setFillAfter(true);
                        reverseSpinAnimation.setDuration(2000);
                        launcherImage.startAnimation(reverseSpinAnimation);
                        reverseSpinAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                shrinkAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                shrinkAnimation.setInterpolator(new LinearInterpolator());
                                shrinkAnimation.setFillAfter(true);
                                shrinkAnimation.setDuration(200);
                                launcherLayout.startAnimation(shrinkAnimation);
                                shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // With ads, the boost text travels to CleanResultActivity
                                        // under the flag "boost" and this screen finishes, so the
                                        // in-place result panel is not shown on this path.
                                        if (showAd) {
                                            Intent intent = new Intent(context, CleanResultActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("flag", "boost");
                                            intent.putExtra("result", resultText);
                                            context.startActivity(intent);
                                            finish();
                                        } else {
                                            // Without ads, the launcher area is removed and the
                                            // result panel, holding the text from the worker
                                            // thread, grows from its centre over 200 ms.
                                            clearResultText.setText(resultText);
                                            launcherLayout.setVisibility(View.GONE);
                                            resultView.setVisibility(View.VISIBLE);
                                            growAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                                                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                                            growAnimation.setInterpolator(new LinearInterpolator());
                                            growAnimation.setFillAfter(true);
                                            growAnimation.setDuration(200);
                                            resultView.startAnimation(growAnimation);
                                            // Any pending timeout is dropped before a new one is
                                            // queued, so at most one message 1 waits; if the user
                                            // does nothing, the screen closes itself 6000 ms
                                            // later.
                                            handler.removeMessages(1);
                                            handler.sendEmptyMessageDelayed(1, 6000);
                                            // The clean button gets its click listener only here,
                                            // once the result is visible, so it cannot close the
                                            // screen while the reveal is still animating.
                                            cleanButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    closeWithAnimation();
                                                }
                                            });
                                            // Enables the back-key close in onKeyDown.
                                            resultShown = true;
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                }, 100);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Called from the timeout message, the clean and close buttons, an ad click and the back key.
     * Sets exiting first so later back presses are ignored. The result panel shrinks to its centre
     * over 200 ms, then cleanButton fades out over 100 ms, then the activity finishes, about 300
     * ms in all.
     */
    private void closeWithAnimation() {
        exiting = true;
        ScaleAnimation closeAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        closeAnimation.setInterpolator(new LinearInterpolator());
        closeAnimation.setFillAfter(true);
        closeAnimation.setDuration(200);
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeAnimation.setInterpolator(new LinearInterpolator());
                fadeAnimation.setFillAfter(true);
                fadeAnimation.setDuration(100);
                cleanButton.startAnimation(fadeAnimation);
                fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        resultView.startAnimation(closeAnimation);
    }

    /**
     * Called from the worker thread; posting a zero-delay Runnable to handler moves clearAnimation
     * onto the main thread, where views must be touched. The spin is cleared only if layout has
     * set startTime and more than 2000 ms have passed. The worker calls this at or after the 3000
     * ms mark unless one of its sleeps is interrupted.
     */
    private void clearSpinnerAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                if (startTime != 0L && currentTime - startTime > 2000L) {
                    launcherImage.clearAnimation();
                }
            }
        }, 0L);
    }

    /**
     * Sizes the light overlay to the cover image height through adImage's layout params object,
     * then sweeps the overlay sideways. With integer division and an image width of 600, the sweep
     * runs from -300-120 = -420 to 120+480-300 = 300 pixels from the overlay's laid-out position.
     */
    private void playLightSweep() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        int w = adImage.getImageWidth();
        params.height = adImage.getImageHeight();
        adLightImage.setLayoutParams(params);
        float startX = -w/2 - 120;
        float endX = 120 + (w - 120) - w/2;
        final TranslateAnimation animation = new TranslateAnimation(startX, endX, 0f, 0f);
        // The first pass waits 250 ms and runs 500 ms. Three repeats make four passes; the repeat
        // callback raises the offset to 2500 ms for the later passes, and the end callback hides
        // the overlay.
        animation.setStartOffset(250);
        animation.setDuration(500);
        animation.setRepeatCount(3);
        adLightImage.setVisibility(View.VISIBLE);
        adLightImage.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                adLightImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                animation.setStartOffset(2500);
            }
        });
    }

    /**
     * Hook from BaseActivity; the reveal chain and closeWithAnimation depend on launcherLayout and
     * cleanButton being found here, since onCreate does not look them up.
     */
    @Override
    public void initContent() {
        launcherLayout = (FrameLayout) findViewById(R.id.fl_launcher_boost);
        cleanButton = (RelativeLayout) findViewById(R.id.rl_clean);
    }

    /**
     * Does nothing unless showAd is true, so every ad view field stays null on the non-ad path.
     * The dialog is inflated without a parent and is placed in adContainer2 only once an ad
     * arrives. loadAd runs last, after all the views it fills have been found.
     */
    public void initAdViews() {
        if (showAd) {
            adContainer1 = (LinearLayout) findViewById(R.id.ll_ad_container_1);
            adContainer2 = (LinearLayout) findViewById(R.id.ll_ad_container_2);
            closePopButton = (ImageView) findViewById(R.id.iv_pop_close);
            closePopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWithAnimation();
                }
            });
            adDialogView = LayoutInflater.from(context).inflate(R.layout.ad_dialog_layout, null);
            adImage = (AdjustImageView2) adDialogView.findViewById(R.id.iv_image);
            adLightImage = (ImageView) adDialogView.findViewById(R.id.iv_ad_light);
            adIconImage = (ImageView) adDialogView.findViewById(R.id.iv_icon);
            clickText = (TextView) adDialogView.findViewById(R.id.tv_click);
            adTitleText = (TextView) adDialogView.findViewById(R.id.tv_title);
            adContentText = (TextView) adDialogView.findViewById(R.id.tv_content);
            adChoicesContainer = (RelativeLayout) adDialogView.findViewById(R.id.rl_facebook_adchoicesview);
            admobContainer = (RelativeLayout) adDialogView.findViewById(R.id.admob_container);
            nativeContainer = (RelativeLayout) adDialogView.findViewById(R.id.native_container);
            loadAd();
        }
    }

    /**
     * Keeps one AdFactory per activity, released in onDestroy. onAdLoaded switches on
     * adInfo.adType: types 0 and 7 fill the native layout, types 3 and 1 embed a prebuilt Google
     * Mobile Ads view in admobContainer, and any other type counts as a failure. Every branch sets
     * adLoaded, which ends the wait in onCreate's worker thread.
     */
    public void loadAd() {
        if (adLoader == null) {
            adLoader = new AdFactory(context);
        }
        adLoader.load(10004, 20008,
                new AdFactory.FactoryListener() {
                    @Override
                    public void onAdLoaded(AdInfo adInfo) {
                        switch (adInfo.adType) {
                            case 0:
                            case 7:
                                adLoaded = true;
                                adFailed = false;
                                EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "UNLOCK BOOST广告");
                                nativeContainer.setVisibility(View.VISIBLE);
                                admobContainer.setVisibility(View.GONE);
                                // The cover image may come back at once from ImageLoader or later
                                // through the callback; either way the bitmap is set and the light
                                // sweep starts, and updated marks the immediate case.
                                boolean updated = false;
                                Bitmap coverBitmap = ImageLoader.getInstance(context).loadBitmap(adInfo.imageUrl, new ImageLoader.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, String url) {
                                        if (bitmap != null) {
                                            adImage.setImageBitmap(bitmap);
                                            playLightSweep();
                                        }
                                    }
                                });
                                if (coverBitmap != null) {
                                    updated = true;
                                    adImage.setImageBitmap(coverBitmap);
                                }
                                if (updated) {
                                    playLightSweep();
                                }
                                ImageLoader.displayImage(context, adIconImage, adInfo.iconUrl);
                                adTitleText.setText(adInfo.title);
                                adContentText.setText(adInfo.description);
                                // When isDownloaded is true, the label is the ad's own call to
                                // action, or the learn-more string if that is empty, and an
                                // AdChoices badge is attached. Otherwise the label is the
                                // get-it-now string with no badge. For type 7, extra is a Facebook
                                // NativeAd itself; for type 0, it is a Mobvista Campaign whose
                                // native ad is cast to NativeAd.
                                if (adInfo.isDownloaded) {
                                    if (TextUtils.isEmpty(adInfo.callToAction)) {
                                        clickText.setText(R.string.btn_learn_more);
                                    } else {
                                        clickText.setText(adInfo.callToAction);
                                    }
                                    if (adInfo.adType == 7) {
                                        AdChoicesHelper.attachAdChoices(context, adChoicesContainer, (NativeAd) adInfo.extra);
                                    } else {
                                        AdChoicesHelper.attachAdChoices(context, adChoicesContainer, (NativeAd) ((Campaign) adInfo.extra).getNativead());
                                    }
                                } else {
                                    clickText.setText(R.string.btn_get_it_now);
                                }
                                // The whole dialog, the icon and the label are handed to the
                                // loader as clickable views, along with clickText and the ad.
                                List<View> clickViews = new ArrayList<View>();
                                clickViews.add(adDialogView);
                                clickViews.add(adIconImage);
                                clickViews.add(clickText);
                                // Clearing the container first keeps a single copy of
                                // adDialogView; adding a view that already has a parent throws an
                                // IllegalStateException.
                                adContainer2.removeAllViews();
                                adContainer2.addView(adDialogView);
                                adLoader.registerView(clickText, clickViews, adInfo);
                                // Applies only when the result panel is already visible. With pop
                                // ads enabled, the auto-close moves out to 20000 ms from now;
                                // otherwise the timeout is cancelled, so the panel stays until the
                                // user closes it. In both cases the close button appears.
                                if (resultView.getVisibility() == View.VISIBLE) {
                                    if (AdConfig.isPopEnabled(context)) {
                                        handler.removeMessages(1);
                                        handler.sendEmptyMessageDelayed(1, 20000);
                                    } else {
                                        handler.removeMessages(1);
                                    }
                                    closePopButton.setVisibility(View.VISIBLE);
                                }
                                break;
                            case 3:
                                // Follows the native case, but the ad is the NativeExpressAdView
                                // held in extra. It replaces any earlier child of admobContainer
                                // while the native layout is hidden, and its AdSize width and
                                // height size the light sweep.
                                EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "UNLOCK BOOST广告");
                                nativeContainer.setVisibility(View.GONE);
                                NativeExpressAdView adView = (NativeExpressAdView) adInfo.extra;
                                admobContainer.setVisibility(View.VISIBLE);
                                admobContainer.removeAllViews();
                                admobContainer.addView(adView);
                                adContainer2.removeAllViews();
                                adContainer2.addView(adDialogView);
                                adLoaded = true;
                                adFailed = false;
                                if (resultView.getVisibility() == View.VISIBLE) {
                                    if (AdConfig.isPopEnabled(context)) {
                                        handler.removeMessages(1);
                                        handler.sendEmptyMessageDelayed(1, 20000);
                                    } else {
                                        handler.removeMessages(1);
                                    }
                                    closePopButton.setVisibility(View.VISIBLE);
                                }
                                LightSweepAnimator.startLightSweep(context, admobContainer, adView.getAdSize().getWidth(), adView.getAdSize().getHeight());
                                break;
                            case 1:
                                // Banner variant of the same flow, with an AdView taken from
                                // extra.
                                EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_SHOW, "UNLOCK BOOST广告");
                                nativeContainer.setVisibility(View.GONE);
                                AdView bannerAdView = (AdView) adInfo.extra;
                                admobContainer.setVisibility(View.VISIBLE);
                                admobContainer.removeAllViews();
                                admobContainer.addView(bannerAdView);
                                adContainer2.removeAllViews();
                                adContainer2.addView(adDialogView);
                                adLoaded = true;
                                adFailed = false;
                                if (resultView.getVisibility() == View.VISIBLE) {
                                    if (AdConfig.isPopEnabled(context)) {
                                        handler.removeMessages(1);
                                        handler.sendEmptyMessageDelayed(1, 20000);
                                    } else {
                                        handler.removeMessages(1);
                                    }
                                    closePopButton.setVisibility(View.VISIBLE);
                                }
                                LightSweepAnimator.startLightSweep(context, admobContainer, bannerAdView.getAdSize().getWidth(), bannerAdView.getAdSize().getHeight());
                                break;
                            default:
                                // Unknown types are marked as failed, yet adLoaded is still set so
                                // the worker thread stops waiting.
                                adFailed = true;
                                adLoaded = true;
                                break;
                        }
                    }

                    @Override
                    public void onLoadFailed(String error) {
                        // Failure also counts as a finished load; nothing is shown, and the
                        // spinner stops once the 3000 ms minimum has passed.
                        adLoaded = true;
                        adFailed = true;
                    }

                    @Override
                    public void onAdClicked(AdInfo adInfo) {
                        // Logs the click and dismisses the screen with the exit animation.
                        EventLogger.logEvent(context, EventLogger.CATEGORY_AD, EventLogger.ACTION_CLICK, "UNLOCK BOOST广告");
                        closeWithAnimation();
                    }

                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdShown() {

                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initAdViews, which checks it.
        showAd = getIntent().getBooleanExtra("show_ad", false);
        setContentView(R.layout.activity_unlock_boost);
        launcherImage = (ImageView) findViewById(R.id.iv_launcher_boost);
        clearResultText = (TextView) findViewById(R.id.tv_clear_result);
        resultView = findViewById(R.id.rl_result);
        // Stays hidden until the non-ad end of the reveal chain; loadAd's timeout handling checks
        // this visibility.
        resultView.setVisibility(View.GONE);
        initAdViews();
        // 180000 degrees over 20000 ms is 500 turns, 25 per second. The spin is normally cleared
        // well before it completes, and playRevealAnimation hangs the next stages on its end.
        spinAnimation = new RotateAnimation(0f, 180000f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setFillAfter(true);
        spinAnimation.setDuration(20000);
        // Waits for the first layout so the spin starts only once the icon has a size. The
        // listener removes itself first, so the work below runs once. removeOnGlobalLayoutListener
        // exists from API 16, JELLY_BEAN; older versions need the deprecated name.
        launcherImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    launcherImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    launcherImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                startTime = System.currentTimeMillis();
                // compute the result, then stop the spinner after at least 3 seconds
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // boostMemory runs on this worker thread. Its text is read later on the
                        // main thread by the shrink animation's end callback.
                        resultText = AdUtils.boostMemory(context);
                        if (showAd) {
                            // at most wait 3 seconds
                            while (!adLoaded) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The limit is checked after each 100 ms sleep, so the wait can
                                // run past 3000 ms by up to one sleep.
                                if (System.currentTimeMillis() - startTime > 3000) {
                                    break;
                                }
                            }
                        }
                        // Enforces the minimum spin time. If the boost and ad wait end 1200 ms
                        // after startTime, sleepTime is 1800, so clearing comes at about 3000 ms;
                        // if they end at 3400 ms, clearing happens at once.
                        long nowTime = System.currentTimeMillis();
                        if (startTime != 0L && nowTime - startTime > 3000L) {
                            clearSpinnerAnimation();
                        } else {
                            try {
                                long sleepTime = 3000 - (nowTime - startTime);
                                if (sleepTime > 0) {
                                    Thread.sleep(sleepTime);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            clearSpinnerAnimation();
                        }
                    }
                });
                starter.start();
                // The reveal listener is attached before the spin starts, so the spin's end is
                // always observed.
                playRevealAnimation();
                launcherImage.startAnimation(spinAnimation);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets callers see the screen is gone. The loader exists only if loadAd ran, which happens
        // only on the ad path.
        sShowing = false;
        if (null != adLoader) {
            adLoader.release();
        }
    }

    /**
     * Back is always consumed, so it never finishes the activity directly. During the spin and
     * reveal it does nothing. Once the result panel is shown, it starts the animated close only if
     * a close is not already running. Other keys get default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (resultShown && !exiting) {
                    closeWithAnimation();
                }
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }
}
