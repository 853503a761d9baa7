/*
 * A dialog-style screen that tells the user about files left behind by a removed app, offers to
 * delete them, and can carry an ad. The intent extras supply the file paths, size, count and name
 * that fill the message. The OK button deletes the paths and calls dismiss(false), which animates
 * the dialog out and opens CleanResultActivity. The close icon, back key, ad click and delayed
 * handler message call dismiss(true), which only finishes. The exiting and animating flags and
 * handler messages 0 and 1 coordinate these exits, and bindAdViews must inflate the ad views
 * before any loadAd callback fills them.
 */
package com.vellelix.cleanmyphone.activity;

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
import com.vellelix.cleanmyphone.utils.AssetUtils;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;
import com.vellelix.cleanmyphone.utils.HighlightUtils;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.view.AdjustImageView2;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

/**
 * 安装包卸载后残留文件清理提示弹框
 */
public class ClearRemainFileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Paths from the "files" extra, deleted as a batch when OK is tapped; may be null if the extra
     * is absent.
     */
    private ArrayList<String> filePaths;
    /**
     * Total bytes from the "size" extra; a positive value selects the message and result texts
     * that show a count and formatted size, while zero or less selects the texts that only name
     * itemName.
     */
    private long junkSize;
    /**
     * Read from the "flleSize" extra and shown only as a count in the result strings.
     */
    private int fileCount;
    private String itemName;
    private TextView contentText;
    private Button okButton;
    private View closeDialogIcon;

    /**
     * rootLayout only fades in or out, while dialogLayout and resultLayout carry the grow and
     * shrink animations.
     */
    private View rootLayout, dialogLayout;
    /**
     * Set once dismiss(true) has begun, so the back key cannot start a second exit.
     */
    private boolean exiting;
    /**
     * True for the first 250 ms after showResult; message 0 clears it, and the back key is ignored
     * meanwhile.
     */
    private boolean animating;
    private boolean adLoaded, adClicked;

    private View resultLayout;
    private TextView resultText;

    private LinearLayout adContainer, popupAdContainer;
    private RelativeLayout admobContainer;
    private RelativeLayout fbChoicesContainer;

    private AdjustImageView2 adImage;
    private TextView titleText;
    private TextView clickText;
    private ImageView iconImage;
    private RelativeLayout nativeContainer;

    private ImageView popCloseButton;
    private ImageView adLightImage;

    private AdFactory adFactory;

    /**
     * Created on the thread that builds the activity, so both messages run on that thread. What 0
     * clears the animating flag, and what 1 closes the screen without showing a result.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    animating = false;
                    break;
                // Sent with a delay by showResult (6000 ms) and by each ad branch (20000 ms);
                // every sender removes any pending 1 first, so only the latest timeout fires.
                case 1:
                    dismiss(true);
                    break;
            }
        }
    };
    private View adView;


    /**
     * Animates whichever panel is showing and lets ResultAnimationListener decide what happens
     * when the animation ends. If neither panel is visible, nothing happens and withExit only sets
     * exiting.
     */
    private void dismiss(boolean withExit) {
        if (withExit) {
            exiting = true;
        }
        // The panel is hidden before its exit animation starts, so it stays hidden afterwards. A
        // second call while this animation runs also fails this check and cannot restart it.
        if (dialogLayout.getVisibility() == View.VISIBLE) {
            dialogLayout.setVisibility(View.INVISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.shrink_from_bottom);
            animation.setAnimationListener(new ResultAnimationListener(withExit));
            dialogLayout.startAnimation(animation);
            rootLayout.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.overflow_menu_fade_out));
        } else if (resultLayout.getVisibility() == View.VISIBLE) {
            resultLayout.setVisibility(View.GONE);
            // Shrinks the result panel from full size to nothing around its centre over 150 ms.
            // Fill-after keeps it at zero scale until the listener finishes the activity.
            ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF,
                    0.5f);
            animation.setInterpolator(new LinearInterpolator());
            animation.setAnimationListener(new ResultAnimationListener(withExit));
            animation.setFillAfter(true);
            animation.setDuration(150);
            resultLayout.startAnimation(animation);
            rootLayout.startAnimation(AnimationUtils.loadAnimation(context,
                    R.anim.overflow_menu_fade_out));
        }
    }

    /**
     * Runs the exit step when a dismiss animation ends. The flag passed in decides between
     * finishing alone and handing off to the result screen.
     */
    private class ResultAnimationListener implements
            Animation.AnimationListener {

        private boolean withExit;

        public ResultAnimationListener(boolean withExit) {
            this.withExit = withExit;
        }

        /**
         * With exit, the activity just closes. Otherwise it hands the clean summary to
         * CleanResultActivity. The summary has a count and size when junkSize is positive, and
         * names only itemName when junkSize is zero or less.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            if (withExit) {
                finish();
                overridePendingTransition(-1, -1);
            } else {
                Intent intent = new Intent(context, CleanResultActivity.class);
                // The start goes through the stored context rather than this activity, so the
                // new-task flag is set with it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("flag", "junk");
                if (junkSize > 0) {
                    intent.putExtra("result", context.getString(R.string.junkfile_clean_result,
                            fileCount + "", FileSizeUtils.formatSize(junkSize)));
                } else {
                    intent.putExtra("result", getString(
                            R.string.junkfile_clean_result_2, itemName));
                }

                context.startActivity(intent);
                finish();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }


    /**
     * The close icon exits without deleting anything. OK deletes the files and moves on to the
     * result screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close_dialog:
                dismiss(true);
                EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_CLICK, "取消");
                break;
            case R.id.btn_right:
                // Deletion is skipped for a null or empty list, but the events are still logged
                // and the result screen still opens.
                if (filePaths != null && filePaths.size() > 0) {
                    AssetUtils.deleteFiles(filePaths);
                }
                EventLogger.logEvent(context, EventLogger.CATEGORY_CLEAN, EventLogger.ACTION_CLICK, "卸载残留");
                EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_CLICK, "卸载残留");
                dismiss(false);
                // Disabled after the exit starts so that a second tap during the shrink animation
                // cannot delete again or start a second result screen.
                okButton.setEnabled(false);
                break;
        }
    }

    /**
     * Reads the intent, builds the highlighted message, and delays the entrance animation until
     * the dialog has been laid out. Both result and ad views are bound before returning, so later
     * callbacks find them set.
     */
    @Override
    public void initContent() {
        TextView messageText = (TextView) findViewById(R.id.tv_message);
        closeDialogIcon = findViewById(R.id.iv_close_dialog);
        okButton = (Button) findViewById(R.id.btn_right);

        closeDialogIcon.setOnClickListener(this);
        okButton.setOnClickListener(this);

        filePaths = getIntent().getStringArrayListExtra("files");
        junkSize = getIntent().getLongExtra("size", 0);
        fileCount = getIntent().getIntExtra("flleSize", 0);
        itemName = getIntent().getStringExtra("name");
        // Example: junkSize 2048 uses the string showing itemName and the formatted size, with
        // both highlighted in blue. Junk size 0 uses the remaining-files text, with only itemName
        // highlighted.
        if (junkSize > 0) {
            String message = context.getString(R.string.junk_file_found, itemName, FileSizeUtils.formatSize(junkSize));
            messageText.setText(HighlightUtils.highlight(context.getResources().getColor(R.color.blue_text),
                    message, itemName, FileSizeUtils.formatSize(junkSize)));
        } else {
            String message = context.getString(R.string.junkfile_remain_message, itemName);
            messageText.setText(HighlightUtils.highlight(context.getResources().getColor(R.color.blue_text),
                    message, itemName));
        }

        okButton.setText(R.string.dialog_btn_ok);

        dialogLayout = findViewById(R.id.ll_dialog);
        rootLayout = findViewById(R.id.root_layout);
        // Waiting for the first layout pass lets the grow animation start from the measured size.
        // The listener removes itself first, so the entrance plays once even though later layouts
        // fire the callback again.
        dialogLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16. Older devices use the earlier
                // removeGlobalOnLayoutListener name for the same removal.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    dialogLayout.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                } else {
                    dialogLayout.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                }
                rootLayout.startAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.overflow_menu_fade_in));
                dialogLayout.setVisibility(View.VISIBLE);
                dialogLayout.startAnimation(AnimationUtils.loadAnimation(context,R.anim.grow_from_bottom));
            }
        });


        bindResultViews();
        bindAdViews();
    }


    /**
     * The pop-up close icon is wired here to exit directly, and it stays hidden until an ad has
     * loaded.
     */
    private void bindResultViews() {
        popupAdContainer = (LinearLayout) findViewById(R.id.ll_ad_container_2);
        adContainer = (LinearLayout) findViewById(R.id.ll_ad_container_1);

        popCloseButton = (ImageView) findViewById(R.id.iv_pop_close);
        popCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });

        resultLayout = findViewById(R.id.rl_result);
        resultText = (TextView) findViewById(R.id.tv_clear_result);
    }

    /**
     * Switches to the result panel. It starts the ad load, scales the panel in over 200 ms from
     * its centre, and sets a 6000 ms auto-close that a loaded ad replaces or cancels.
     */
    private void showResult() {
        animating = true;
        // Blocks the back key until message 0 arrives 250 ms later, which covers the 200 ms
        // scale-in.
        handler.sendEmptyMessageDelayed(0, 250);

        loadAd();

        // Chooses the text by the same junkSize test as the message and the text passed to
        // CleanResultActivity.
        if (junkSize > 0) {
            resultText.setText(context.getString(R.string.junkfile_clean_result,
                    fileCount + "", FileSizeUtils.formatSize(junkSize)));
        } else {
            resultText.setText(context.getString(
                    R.string.junkfile_clean_result_2, itemName));
        }
        resultLayout.setVisibility(View.VISIBLE);

        ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF,
                0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);
        animation.setDuration(200);
        resultLayout.startAnimation(animation);

        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 6000);
    }

    /**
     * Inflates the ad layout once, with no parent. It is attached to popupAdContainer only after
     * an ad arrives, so each field here points into that detached view until then.
     */
    public void bindAdViews() {
        adView = LayoutInflater.from(context).inflate(R.layout.ad_dialog_layout, null);
        adImage = (AdjustImageView2) adView.findViewById(R.id.iv_image);
        adLightImage = (ImageView) adView.findViewById(R.id.iv_ad_light);

        iconImage = (ImageView) adView.findViewById(R.id.iv_icon);
        clickText = (TextView) adView.findViewById(R.id.tv_click);
        titleText = (TextView) adView.findViewById(R.id.tv_title);
        contentText = (TextView) adView.findViewById(R.id.tv_content);
        fbChoicesContainer = (RelativeLayout) adView.findViewById(R.id.rl_facebook_adchoicesview);

        admobContainer = (RelativeLayout) adView.findViewById(R.id.admob_container);
        nativeContainer = (RelativeLayout) adView.findViewById(R.id.native_container);
    }


    /**
     * The factory is created on the first call and reused afterwards. onDestroy releases it. Every
     * loaded ad type logs a show event, puts adView into popupAdContainer, resets the auto-close,
     * and reveals the pop-up close icon.
     */
    public void loadAd() {
        if (adFactory == null) {
            adFactory = new AdFactory(context);
        }
        adFactory.load(10003, 20003, new AdFactory.FactoryListener() {
            @Override
            public void onAdLoaded(AdInfo info) {
                switch (info.adType) {
                    // banner ad view
                    case 1:
                        EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_SHOW, "app卸载提醒广告");
                        nativeContainer.setVisibility(View.GONE);

                        // For this type the AdView arrives in info.extra. It replaces anything
                        // already in admobContainer, and the native layout is hidden.
                        AdView view = (AdView) info.extra;
                        admobContainer.setVisibility(View.VISIBLE);
                        admobContainer.removeAllViews();
                        admobContainer.addView(view);
                        popupAdContainer.removeAllViews();
                        popupAdContainer.addView(adView);

                        //允许时20秒后自动关闭弹框，否则取消自动关闭
                        if (AdConfig.isPopEnabled(context)) {
                            // With pop-ups allowed, the auto-close moves to 20000 ms. Otherwise
                            // any pending close, including the 6000 ms one from showResult, is
                            // cancelled and the user must close the screen.
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 20000);
                        } else {
                            handler.removeMessages(1);
                        }
                        popCloseButton.setVisibility(View.VISIBLE);

                        // The sweep is sized from the ad's declared width and height, not from the
                        // container.
                        LightSweepAnimator.startLightSweep(context, admobContainer,
                                view.getAdSize().getWidth(), view.getAdSize().getHeight());

                        break;

                    // native express ad view
                    case 3:
                        EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_SHOW, "app卸载提醒广告");
                        nativeContainer.setVisibility(View.GONE);

                        NativeExpressAdView admobView = (NativeExpressAdView) info.extra;
                        admobContainer.setVisibility(View.VISIBLE);
                        admobContainer.removeAllViews();
                        admobContainer.addView(admobView);
                        popupAdContainer.removeAllViews();
                        popupAdContainer.addView(adView);
                        //允许时20秒后自动关闭弹框，否则取消自动关闭
                        if (AdConfig.isPopEnabled(context)) {
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 20000);
                        } else {
                            handler.removeMessages(1);
                        }
                        popCloseButton.setVisibility(View.VISIBLE);

                        LightSweepAnimator.startLightSweep(context, admobContainer,
                                admobView.getAdSize().getWidth(), admobView.getAdSize().getHeight());

                        break;

                    // native ads: 7 is a facebook NativeAd, 0 a mobvista Campaign
                    case 7:
                    case 0:
                        EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_SHOW, "app卸载提醒广告");
                        nativeContainer.setVisibility(View.VISIBLE);
                        admobContainer.setVisibility(View.GONE);

                        // loadBitmap can return a bitmap right away, or null and deliver it later
                        // through the callback. Either path sets the image and starts the sweep,
                        // since the sweep needs the image size.
                        boolean showed = false;

                        Bitmap bitmap = ImageLoader.getInstance(context).loadBitmap(info.imageUrl, new ImageLoader.BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, String url) {
                                if (bitmap != null) {
                                    adImage.setImageBitmap(bitmap);
                                    playLightSweep();
                                }
                            }
                        });

                        if (bitmap != null) {
                            adImage.setImageBitmap(bitmap);
                            showed = true;
                        }

                        if (showed) {
                            playLightSweep();
                        }

                        ImageLoader.displayImage(context, iconImage, info.iconUrl);
                        titleText.setText(info.title);
                        contentText.setText(info.description);

                        // Ads with isDownloaded set use their own label and an AdChoices view. The
                        // others get the fixed "get it now" text.
                        if (info.isDownloaded) {
                            // An empty callToAction falls back to the generic "learn more" label.
                            if (TextUtils.isEmpty(info.callToAction)) {
                                clickText.setText(R.string.btn_learn_more);
                            } else {
                                clickText.setText(info.callToAction);
                            }

                            if (info.adType == 7) {
                                AdChoicesHelper.attachAdChoices(context, fbChoicesContainer, (NativeAd) info.extra);
                            } else {
                                // For type 0 the Facebook NativeAd is taken from the Campaign's
                                // getNativead() for the AdChoices view.
                                AdChoicesHelper.attachAdChoices(context, fbChoicesContainer, (NativeAd) ((Campaign) info.extra).getNativead());
                            }
                        } else {
                            clickText.setText(R.string.btn_get_it_now);
                        }

                        // The whole ad view, icon and button are handed to registerView as click
                        // targets.
                        List<View> viewList = new ArrayList<>();
                        viewList.add(adView);
                        viewList.add(iconImage);
                        viewList.add(clickText);

                        popupAdContainer.removeAllViews();
                        popupAdContainer.addView(adView);

                        adFactory.registerView(clickText, viewList, info);

                        //允许时20秒后自动关闭弹框，否则取消自动关闭
                        if (AdConfig.isPopEnabled(context)) {
                            handler.removeMessages(1);
                            handler.sendEmptyMessageDelayed(1, 20000);
                        } else {
                            handler.removeMessages(1);
                        }
                        popCloseButton.setVisibility(View.VISIBLE);

                        break;
                }
            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onLoadFailed(String error) {
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                // Any ad click logs the event and closes the screen without opening the result
                // screen.
                EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_CLICK, "apk安装提醒广告");
                dismiss(true);
            }
        });
    }

    /**
     * Slides a light strip across the ad image once the image has a size. It runs four passes in
     * total, the first after 250 ms and the others after 2500 ms each, then hides the strip.
     */
    private void playLightSweep() {
        // The image's layout params are reused for the strip with the height set to the image
        // height, so the strip covers the same area.
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        int realWidth = adImage.getImageWidth();
        int realHeight = adImage.getImageHeight();
        lp.height = realHeight;
        adLightImage.setLayoutParams(lp);
        float stripWidth = 120;
        // Example: realWidth 600 gives fromx = -300 - 120 = -420 and tox = -300 + 480 + 120 = 300,
        // a 720 px travel over 500 ms. realWidth / 2 is integer division, so an odd width drops
        // its half pixel.
        float fromx = -realWidth / 2 - stripWidth;
        float tox = -realWidth / 2 + (realWidth - 120) + stripWidth;
        final TranslateAnimation translateAnimation = new TranslateAnimation(fromx, tox, 0, 0);
        translateAnimation.setStartOffset(250);
        translateAnimation.setDuration(500);
        // A repeat count of 3 means the pass runs four times before onAnimationEnd hides the
        // strip.
        translateAnimation.setRepeatCount(3);
        adLightImage.setVisibility(View.VISIBLE);
        adLightImage.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                adLightImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Raises the delay only after the first pass, which keeps the quick first sweep
                // and spaces out the later passes.
                translateAnimation.setStartOffset(2500);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate so that the window transition is replaced before the
        // layout is shown; the same call follows finish() on exit.
        overridePendingTransition(-1, -1);
        setContentView(R.layout.activity_junkfile_remain);
        EventLogger.logEvent(context, EventLogger.CATEGORY_POPUP, EventLogger.ACTION_SHOW, "卸载残留提醒");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The factory exists only if loadAd ran, so the null check covers a screen closed before
        // any ad load.
        if (adFactory != null) {
            adFactory.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is ignored during the entrance delay and once an exit has begun. Otherwise
                // it exits without deleting, like the close icon.
                if (!animating && !exiting) {
                    dismiss(true);
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        // Back is reported as handled even when ignored, so the system never finishes the screen
        // without its exit animation.
        return true;
    }
}
