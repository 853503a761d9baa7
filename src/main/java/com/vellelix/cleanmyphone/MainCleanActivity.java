/*
 * Runs the cleaner's home screen: a memory gauge filled on a worker thread, a grid of tabs that
 * start other activities, a left drawer of extra actions, promotional cards, a list ad and a
 * shaking app-wall banner. Tapping the memory header starts a single-ad load and a ripple. When
 * the ripple ends, the banner switches to result mode and a CleanThread stops cleanable apps off
 * the UI thread while the result image slides. The UI thread and CleanThread coordinate through
 * cleaning, animationDone, adReady and adFailed: the slide animation and the ad listener set them,
 * the thread polls them, and the thread's last posted step resets them. hideResultPanel returns
 * the screen to its home state after a clean.
 */
package com.vellelix.cleanmyphone;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelix.cleanmyphone.adapter.DrawerAdapter;
import com.vellelix.cleanmyphone.activity.AppManagerActivity;
import com.vellelix.cleanmyphone.activity.CleanShortcutActivity;
import com.vellelix.cleanmyphone.activity.CommentActivity;
import com.vellelix.cleanmyphone.activity.FeedBackActivity;
import com.vellelix.cleanmyphone.activity.JunkCleanActivity;
import com.vellelix.cleanmyphone.activity.ProcessManagerActivity;
import com.vellelix.cleanmyphone.activity.SettingsMoreActivity;
import com.vellelix.cleanmyphone.activity.SuperAccelerationActivity;
import com.vellelix.cleanmyphone.activity.TemptureActivity;
import com.vellelix.cleanmyphone.ads.AdChoicesHelper;
import com.vellelix.cleanmyphone.ads.AdConfig;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.base.BaseFragmentActivity;
import com.vellelix.cleanmyphone.dialog.ExitGuard;
import com.vellelix.cleanmyphone.dialog.SmartLockDialog;
import com.vellelix.cleanmyphone.model.DrawerItem;
import com.vellelix.cleanmyphone.service.ResidentNtfService;
import com.vellelix.cleanmyphone.utils.AdUtils;
import com.vellelix.cleanmyphone.utils.AppInitializer;
import com.vellelix.cleanmyphone.utils.BatterySaverUtils;
import com.vellelix.cleanmyphone.utils.BitmapUtils;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.utils.Logger;
import com.vellelix.cleanmyphone.utils.MemoryUtils;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.utils.RateUtils;
import com.vellelix.cleanmyphone.utils.ShortcutUtils;
import com.vellelix.cleanmyphone.utils.ToastUtils;
import com.vellelix.cleanmyphone.view.CustomScrollView;
import com.vellelix.cleanmyphone.view.RippleView;
import com.vellelix.cleanmyphone.view.RoundRippleView;
import com.vellelix.cleanmyphone.view.ShineTextView;
import com.vellelix.cleanmyphone.view.SizeTextView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvWallHandler;
import com.mobvista.msdk.out.PreloadListener;
import com.notification.activity.QuietAppListActivity;
import com.evlavio.applock.activity.AppLockMainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single onClick serves both ordinary click listeners and the synthetic clicks raised by
 * ClickTouchListener, and it dispatches on the view id.
 */
public class MainCleanActivity extends BaseFragmentActivity implements OnClickListener {
    // 右侧功能菜单容器
    private LinearLayout drawerRoot;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private CustomScrollView scrollView;

    private RippleView ripple;
    private RoundRippleView roundRipple;
    /**
     * Header above the scroll content; the scroll view receives it in initContent, and it is the
     * area the ripple expands over before a clean starts.
     */
    private RelativeLayout headerLayout;
    private TextView memoryPercentText;
    private TextView memoryValueText;
    //没清理的时候
    private boolean cleaning;
    /**
     * Written true on the UI thread when the third slide animation ends and polled every 100 ms by
     * CleanThread.run, hence volatile; startClean resets it before the thread starts.
     */
    private volatile boolean animationDone = false;
    //广告加载完毕
    private volatile boolean adReady;
    /**
     * Read together with adReady in the final step of CleanThread.run; only adReady true with
     * adFailed false swaps the result text for the ad.
     */
    private boolean adFailed;
    private boolean pendingClean = false;

    /**
     * resultLayout is the whole result panel, while resultContainer holds only the size and hint;
     * CleanThread hides resultContainer and shows adLayout in its place, and hideResultPanel
     * restores it.
     */
    private View resultContainer;
    private View resultLayout;
    private ImageView resultImage;
    private SizeTextView resultSize;
    private TextView resultHint;

    /**
     * Created lazily by loadSingleAd and reused for every clean; onDestroy releases it.
     */
    private AdFactory singleAdLoader;
    /**
     * Reassigned on each setupCardAds call after the previous instance is released; onDestroy
     * releases the current one.
     */
    private AdFactory listAdLoader;
    private View adLayout;
    private View singleAdLayout;
    private LinearLayout admobContainer;
    private View mvContainer;
    private ImageView adImage;
    private ImageView adIcon;
    private TextView adTitle;
    private TextView adContent;
    private ShineTextView clickButton;

    /**
     * Set after the share chooser starts; onResume reads it to offer the rate dialog.
     */
    private boolean shared;

    /**
     * home true shows the drawer icon and the app-wall banner with its shake loop; false turns the
     * left label into a back arrow for the result panel and hides the banner, stopping its shake.
     */
    private void configureBanner(boolean home) {
        if (home) {
            TextView bannerTitle = (TextView) activity.findViewById(R.id.banner_title);
            bannerTitle.setVisibility(View.VISIBLE);
            bannerTitle.setText(R.string.activity_main);

            TextView leftLabel = (TextView) findViewById(R.id.banner_left);
            leftLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_nav_home, 0, 0, 0);
            leftLabel.setVisibility(View.VISIBLE);
            leftLabel.setOnClickListener(this);

            // The banner appears only when the ad config allows the app wall, the same check used
            // in initContent and updateReceiver.
            if (AdConfig.shouldShowAw(context)) {
                bannerWall.setVisibility(View.VISIBLE);
                shakeWallBanner();
            }
        } else {
            TextView bannerTitle = (TextView) activity.findViewById(R.id.banner_title);
            bannerTitle.setVisibility(View.VISIBLE);
            bannerTitle.setText(R.string.activity_main);
            TextView leftLabel = (TextView) findViewById(R.id.banner_left);
            leftLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.banner_back, 0, 0, 0);
            leftLabel.setVisibility(View.VISIBLE);
            leftLabel.setOnClickListener(this);
            // This listener replaces the one set on the line above, so in result mode the label
            // closes the result panel instead of opening the drawer, and it does nothing while a
            // clean is still running.
            leftLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!cleaning) {
                        hideResultPanel();
                    }
                }
            });
            // Clearing the animation and the pending message 0 stops the shake loop; hiding the
            // banner also stops the animation listeners from rescheduling, since they check
            // visibility.
            bannerWall.clearAnimation();
            wallHandler.removeMessages(0);
            bannerWall.setVisibility(View.GONE);
        }
    }

    /**
     * App-wall entry in the title bar; shakeWallBanner rotates it, and its click opens the wall.
     */
    private View bannerWall;

    /**
     * Fills the drawer list from the string array and sets DrawerItemClickListener, whose
     * positions must line up with the indexes used in buildDrawerItems.
     */
    private void initDrawer() {
        drawerRoot = (LinearLayout) findViewById(R.id.ll_left_root);
        // Consumes clicks so they do not reach the content below the drawer
        drawerRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        DrawerAdapter adapter = new DrawerAdapter(this, buildDrawerItems());
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Lets a drag that starts within the left 10% of the screen width open the drawer, or
        // within the default edge if that is wider.
        setDrawerEdgeSize(this, drawerLayout, 0.1f);
    }

    /**
     * 构建侧拉栏内容
     */
    private ArrayList<DrawerItem> buildDrawerItems() {
        // Icons are matched by index to the entries of planets_array, so reordering that array
        // means reordering these cases and those in DrawerItemClickListener; an entry past index 4
        // keeps the default iconResId.
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        String[] entries = getResources().getStringArray(R.array.planets_array);
        for (int i = 0; i < entries.length; i++) {
            DrawerItem item = new DrawerItem();
            switch (i) {
                case 0:// 创建快捷方式
                    item.iconResId = R.drawable.icon_01_shortcut;
                    break;
                case 1:// 分享
                    item.iconResId = R.drawable.icon_02_share;
                    break;
                case 2:// 五星好评
                    item.iconResId = R.drawable.icon_03_rateus;
                    break;
                case 3:// 反馈
                    item.iconResId = R.drawable.icon_04_feedback;
                    break;
                case 4:// 更多设置
                    item.iconResId = R.drawable.icon_05_more;
                    break;
            }


            item.title = entries[i];

            items.add(item);
        }
        return items;
    }

    /**
     * Closes the drawer first, then runs the action for the tapped row; position is the row index,
     * which follows the order of planets_array.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            drawerLayout.closeDrawer(drawerRoot);
            switch (position) {
                case 0:// 创建快捷方式
                    EventLogger.logEvent(context, EventLogger.CATEGORY_DRAWER, EventLogger.ACTION_CLICK, "创建快捷方式");
                    // 添加快捷方式到桌面
                    ShortcutUtils.createShortcut(context, new Intent(context,
                                    CleanShortcutActivity.class), R.drawable.clean_shortcut,
                            R.string.shortcut_name
                    );
                    ToastUtils.show(context, R.string.shortcut_create);
                    break;
                case 1:// 分享
                    EventLogger.logEvent(context, EventLogger.CATEGORY_DRAWER, EventLogger.ACTION_CLICK, "分享");
                    // Starting the chooser is wrapped so that a failure is only printed; shared is
                    // set only when startActivity returns normally.
                    try {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                        shareIntent.setType("text/plain");
                        MainCleanActivity.this.startActivity(Intent.createChooser(
                                shareIntent, getString(R.string.share_choose_title)
                        ));
                        shared = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:// 五星好评
                    EventLogger.logEvent(context, EventLogger.CATEGORY_DRAWER, EventLogger.ACTION_CLICK, "好评弹窗");
                    RateUtils.showRateDialog(context);
                    break;
                case 3:// 反馈
                    EventLogger.logEvent(context, EventLogger.CATEGORY_DRAWER, EventLogger.ACTION_CLICK, "反馈");
                    startActivity(new Intent(context, FeedBackActivity.class));
                    break;
                case 4://更多设置
                    EventLogger.logEvent(context, EventLogger.CATEGORY_DRAWER, EventLogger.ACTION_CLICK, "更多设置");
                    startActivity(new Intent(context, SettingsMoreActivity.class));
                    break;
            }
        }
    }

    private void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Looks up the result panel and single-ad views once; called from initContent, and every later
     * method that touches these fields relies on it having run.
     */
    private void bindResultViews() {
        resultLayout = findViewById(R.id.ll_result);
        resultContainer = findViewById(R.id.ll_result_layout);
        resultContainer.setOnClickListener(this);
        resultImage = (ImageView) findViewById(R.id.iv_clean_result);
        resultSize = (SizeTextView) findViewById(R.id.tv_clean_result_1);
        resultHint = (TextView) findViewById(R.id.tv_clean_result_2);

        adLayout = findViewById(R.id.ll_ad);
        singleAdLayout = findViewById(R.id.ad_single_layout);

        adImage = (ImageView) findViewById(R.id.iv_image);
        adIcon = (ImageView) findViewById(R.id.iv_icon);
        adTitle = (TextView) findViewById(R.id.tv_title);
        adContent = (TextView) findViewById(R.id.tv_content);
        clickButton = (ShineTextView) findViewById(R.id.tv_click);
        admobContainer = (LinearLayout) findViewById(R.id.admob_container);
        mvContainer = findViewById(R.id.mv_container);
    }

    /**
     * Slides the result panel out and returns the screen to home mode: the end callback resets the
     * size text, brings back the size block and hides the ad, so the next clean starts from the
     * same state.
     */
    private void hideResultPanel() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.out_to_bottom_no_alpha);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resultSize.setText("0MB");
                resultContainer.setVisibility(View.VISIBLE);
                adLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The panel is made invisible before the exit animation starts; Android still draws a view
        // while an animation is running on it, so the panel slides out and then stays hidden.
        resultLayout.setVisibility(View.INVISIBLE);
        resultLayout.startAnimation(animation);
        //定时晃动
        configureBanner(true);
    }

    /**
     * Reads memory figures on a worker thread and animates the gauge on the UI thread.
     */
    private void startMemoryAnimation() {
        memoryPercentText = (TextView) findViewById(R.id.tv_parent_value);
        memoryValueText = (TextView) findViewById(R.id.tv_memory_value);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Memory is read off the UI thread; only the animator and the text updates are
                // posted back with runOnUiThread.
                final long total = MemoryUtils.getTotalMemory();
                final long used = total - MemoryUtils.getAvailableMemory(context);
                // Used share in whole percent, truncated; for example, 4,000 MB total and 1,000 MB
                // available give used 3,000 and percent 75.
                final int percent = (int) (used * 100 / total);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Animates an int up to percent over 1.6 s, and each frame redraws both
                        // texts.
                        ValueAnimator animator = ValueAnimator.ofInt(percent);
                        animator.setDuration(1600);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int percent = (Integer) animation.getAnimatedValue();
                                memoryPercentText.setText("" + percent);
                                // The displayed size comes from the current frame's percent, so
                                // with 4,000 MB total a frame at 50 shows 2,000 MB of 4,000 MB.
                                long size = total * percent / 100;
                                memoryValueText.setText(FileSizeUtils.formatSize(size) + "/" +
                                        FileSizeUtils.formatSize(total));
                            }
                        });
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The final frame is overwritten with the exact used value,
                                // because total * percent / 100 loses the remainder truncated when
                                // percent was computed.
                                memoryPercentText.setText("" + percent);
                                memoryValueText.setText(FileSizeUtils.formatSize(used) + "/" +
                                        FileSizeUtils.formatSize(total));
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        animator.start();
                    }
                });
            }
        }).start();
    }

    /**
     * Offers the smart lock dialog at most once per key suffix after a junk clean or boost reports
     * success, and never while battery saver is enabled.
     */
    private void showSmartLockDialog() {
        if (BatterySaverUtils.isEnabled(context)) {
            return;
        }
        // The key includes AdUtils.getKeySuffix, so a different suffix lets the dialog show again.
        String key = "smartLockEnable_" + AdUtils.getKeySuffix(context);
        if (!PrefUtils.getBoolean(context, key)) {
            new SmartLockDialog(context).show();
            // The flag is written right after show, so the dialog is not offered again for this
            // key even if the user dismisses it at once.
            PrefUtils.putBoolean(context, key, true);
        }
    }


    /**
     * Binds the home views, sets up the cards and list ad, starts the memory gauge, and registers
     * the app-wall receiver that onDestroy unregisters.
     */
    @Override
    public void initContent() {
        headerLayout = (RelativeLayout) findViewById(R.id.rl_header);
        roundRipple = (RoundRippleView) findViewById(R.id.mRoundRippleView);
        // The round ripple view and the three memory views below all reach the same onClick case,
        // which starts a clean.
        roundRipple.setOnClickListener(this);

        findViewById(R.id.iv_memory_bg).setOnClickListener(this);
        findViewById(R.id.ll_parent_info).setOnClickListener(this);
        findViewById(R.id.tv_memory_value).setOnClickListener(this);

        bannerWall = findViewById(R.id.banner_wall);

        ripple = (RippleView) findViewById(R.id.ripple_view);

        // true allows the charging-screen card; onAdClicked later calls this with false, which
        // refreshes only the rate card and the list ad.
        setupCardAds(true);

        View vBoost = findViewById(R.id.tab_boost);
        View vApplock = findViewById(R.id.tab_applock);
        View vJunkClean = findViewById(R.id.tab_junkclean);
        View vCpuCooler = findViewById(R.id.tab_cpu_cooler);
        View vNotiClean = findViewById(R.id.tab_notification_clean);
        View vSuperBoost = findViewById(R.id.tab_super_boost);
        View vAppManager = findViewById(R.id.tab_app_manager);
        // Tabs use ClickTouchListener instead of a click listener, so a drag over a tab still
        // scrolls the page while a short tap reaches onClick with the tab view.
        vBoost.setOnTouchListener(new ClickTouchListener(this));
        vJunkClean.setOnTouchListener(new ClickTouchListener(this));
        vCpuCooler.setOnTouchListener(new ClickTouchListener(this));
        vNotiClean.setOnTouchListener(new ClickTouchListener(this));
        vSuperBoost.setOnTouchListener(new ClickTouchListener(this));
        vAppManager.setOnTouchListener(new ClickTouchListener(this));
        vApplock.setOnTouchListener(new ClickTouchListener(this));

        // Binding the scroll view after the tab listeners are created works because
        // ClickTouchListener reads scrollView only when a touch arrives.
        scrollView = (CustomScrollView) findViewById(R.id.scrollview);
        scrollView.setHeaderLayout(headerLayout);

        bindResultViews();
        startMemoryAnimation();
        // The wall banner is loaded only when the ad config allows the app wall.
        if (AdConfig.shouldShowAw(context)) {
            loadWallBanner();
        }

        // 注册App Wall动态注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE_APP_WALL");
        // A registration failure is printed and ignored; onDestroy likewise wraps
        // unregisterReceiver in a try.
        try {
            registerReceiver(updateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats a touch that barely moves as a click and always forwards the event to the scroll view.
     */
    class ClickTouchListener implements View.OnTouchListener {
        private float downX;
        private float downY;

        private OnClickListener clickListener;

        /**
         * The listener passed in is the activity, so a tap runs MainCleanActivity.onClick with the
         * touched view.
         */
        public ClickTouchListener(OnClickListener listener) {
            clickListener = listener;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // DOWN records the raw screen position; UP compares the lift position with it.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    float upX = event.getRawX();
                    float upY = event.getRawY();
                    // A touch counts as a click only if the finger moved less than 5 px on each
                    // axis; for example, down at (100, 200) and up at (103, 204) is a click, but
                    // up at (106, 200) is not.
                    if (Math.abs(downX - upX) < 5 && Math.abs(downY - upY) < 5) {
                        clickListener.onClick(v);
                    }
                    break;
            }
            // Every event, click or not, is passed on to the scroll view, so dragging over a tab
            // scrolls the page.
            scrollView.onTouchEvent(event);
            // Returning true consumes the event, so the tab's own click handling does not run and
            // onClick is reached only through clickListener.
            return true;
        }
    }

    /**
     * Widens the edge area from which the left drawer can be dragged open.
     */
    public void setDrawerEdgeSize(Activity owner, DrawerLayout drawerLayout, float displayWidthPercentage) {
        // Reads private support-library fields by name; if a name is missing or access fails, the
        // catch leaves the default edge size in place.
        try {
            // mLeftDragger handles the left drawer
            Field leftDraggerField = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);

            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            // Current edge size in pixels, kept as a lower bound.
            int edgeSize = edgeSizeField.getInt(leftDragger);

            DisplayMetrics metrics = new DisplayMetrics();
            owner.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The new edge is the larger of the current size and the width share; on a 1080 px
            // wide screen with 0.1, the share is 108 px.
            edgeSizeField.setInt(leftDragger, Math.max(edgeSize, (int) (metrics.widthPixels * displayWidthPercentage)));
        } catch (Exception e) {
            // Ignore.
        }
    }

    /**
     * shouldShow gates only the charging-screen card. The rate card and a new list ad load run on
     * every call, including the call from onAdClicked.
     */
    public void setupCardAds(boolean shouldShow) {
        // 充电屏保入口卡片
        if (shouldShow && !BatterySaverUtils.isEnabled(context)) {
            // The card is shown and logged only when shouldShow is true and battery saver is not
            // yet enabled.
            EventLogger.logEvent(context, EventLogger.CATEGORY_CARD, EventLogger.ACTION_SHOW, "充电屏保");
            final View vSavingModel = findViewById(R.id.item_ad_saving_model);
            final View vContainer = findViewById(R.id.ll_ad_saving_model);
            final TextView vButton = (TextView) findViewById(R.id.tv_btn_enable);
            vContainer.setVisibility(View.VISIBLE);
            vSavingModel.setVisibility(View.VISIBLE);
            vSavingModel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the card enables battery saver and changes the button text; the card
                    // itself stays visible.
                    BatterySaverUtils.setEnabled(context, true, 0);
                    vButton.setText(R.string.ad_saving_model_btn_enable_succeed);
                    EventLogger.logEvent(context, EventLogger.CATEGORY_CARD, EventLogger.ACTION_CLICK, "充电屏保");
                }
            });
        }

        // 求好评入口卡片
        if (!RateUtils.hasRated(context)) {
            // The rate card is shown on each call until RateUtils.hasRated returns true, so a
            // repeated call logs another show event.
            View vRateUs = findViewById(R.id.item_ad_rate_us);
            View vRateUsLayout = findViewById(R.id.ll_ad_rate_us);
            vRateUsLayout.setVisibility(View.VISIBLE);
            vRateUs.setVisibility(View.VISIBLE);
            EventLogger.logEvent(context, EventLogger.CATEGORY_CARD, EventLogger.ACTION_SHOW, "给我好评");
            vRateUs.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, CommentActivity.class));
                    EventLogger.logEvent(context, EventLogger.CATEGORY_CARD, EventLogger.ACTION_CLICK, "给我好评");
                }
            });
        }

        // Each call releases the previous loader and replaces it with a new one.
        if (listAdLoader != null) {
            listAdLoader.release();
        }
        listAdLoader = new AdFactory(this);
        // The two numbers are passed to AdFactory.load unchanged; the listener below fills the
        // list-ad card according to adInfo.adType.
        listAdLoader.load(10006, 20013, new AdFactory.FactoryListener() {
            @Override
            public void onAdLoaded(AdInfo adInfo) {
                // Types 7 and 0 fill the native card, type 1 inserts an AdView and type 3 a
                // NativeExpressAdView; any other type changes nothing.
                switch (adInfo.adType) {
                    case 7:
                    case 0: {
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_SHOW, "首页LIST广告");
                        View parent = findViewById(R.id.ll_ad_item_type1);

                        TextView appName = (TextView) findViewById(R.id.item_ad_app_name);
                        TextView appDescription = (TextView) findViewById(R.id.item_ad_app_des);
                        ImageView appIcon = (ImageView) findViewById(R.id.item_ad_app_icon);
                        ImageView bigIcon = (ImageView) findViewById(R.id.item_ad_big_icon);

                        Button clickBtn = (Button) findViewById(R.id.item_ad_install_now);
                        LinearLayout adLayout = (LinearLayout) findViewById(R.id.item_ad_type1);

                        RelativeLayout faceBookContainer =
                                (RelativeLayout) findViewById(R.id.type1_native_container);
                        RelativeLayout admobContainer =
                                (RelativeLayout) findViewById(R.id.type1_admob_container);

                        parent.setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.VISIBLE);

                        appName.setText(adInfo.title);
                        appDescription.setText(adInfo.description);
                        // isDownloaded chooses the label: the ad's own call to action, or learn
                        // more when that is empty, and otherwise get it now. Only the downloaded
                        // branch attaches the AdChoices view.
                        if (adInfo.isDownloaded) {
                            if (TextUtils.isEmpty(adInfo.callToAction)) {
                                clickBtn.setText(R.string.btn_learn_more);
                            } else {
                                clickBtn.setText(adInfo.callToAction);
                            }
                            RelativeLayout adChoicesLayout = (RelativeLayout) findViewById(R.id.rl_facebook_adchoicesview);
                            // Type 7 carries a NativeAd directly in extra, while type 0 carries a
                            // Campaign whose getNativead result is cast to NativeAd.
                            if (adInfo.adType == 7) {
                                AdChoicesHelper.attachAdChoices(context, adChoicesLayout, (NativeAd) adInfo.extra);
                            } else {
                                AdChoicesHelper.attachAdChoices(context, adChoicesLayout, (NativeAd) ((Campaign) adInfo.extra).getNativead());
                            }
                        } else {
                            clickBtn.setText(R.string.btn_get_it_now);
                        }

                        // The whole card and its button are both registered as clickable for the
                        // ad.
                        List<View> adViews = new ArrayList<View>();
                        adViews.add(adLayout);
                        adViews.add(clickBtn);

                        ImageLoader.displayImage(context, bigIcon, adInfo.imageUrl);
                        ImageLoader.displayImage(context, appIcon, adInfo.iconUrl);

                        // Registration comes after the texts and images are set; the native
                        // container is shown and the banner container hidden, so only one form
                        // appears.
                        listAdLoader.registerView(clickBtn, adViews, adInfo);
                        faceBookContainer.setVisibility(View.VISIBLE);
                        admobContainer.setVisibility(View.GONE);
                        break;
                    }
                    case 1: {
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_SHOW, "首页LIST广告");
                        View parent = findViewById(R.id.ll_ad_item_type1);
                        LinearLayout adLayout = (LinearLayout) findViewById(R.id.item_ad_type1);

                        RelativeLayout faceBookContainer =
                                (RelativeLayout) findViewById(R.id.type1_native_container);
                        RelativeLayout admobContainer =
                                (RelativeLayout) findViewById(R.id.type1_admob_container);

                        parent.setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.VISIBLE);
                        faceBookContainer.setVisibility(View.GONE);

                        // For type 1, extra must be an AdView. It goes into the container after
                        // the container is cleared, so a reload does not stack two ad views.
                        AdView adView  = (AdView) adInfo.extra;
                        admobContainer.removeAllViews();
                        admobContainer.addView(adView);
                        admobContainer.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 3: {
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_SHOW, "首页LIST广告");
                        View parent = findViewById(R.id.ll_ad_item_type1);
                        LinearLayout adLayout = (LinearLayout) findViewById(R.id.item_ad_type1);

                        RelativeLayout faceBookContainer =
                                (RelativeLayout) findViewById(R.id.type1_native_container);
                        RelativeLayout admobContainer =
                                (RelativeLayout) findViewById(R.id.type1_admob_container);

                        parent.setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.VISIBLE);
                        faceBookContainer.setVisibility(View.GONE);

                        NativeExpressAdView adView  = (NativeExpressAdView) adInfo.extra;
                        admobContainer.removeAllViews();
                        admobContainer.addView(adView);
                        admobContainer.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            @Override
            public void onLoadFailed(String message) {
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "首页LIST广告");
                // A click reloads the list ad through setupCardAds(false), which releases this
                // loader and starts a new one while leaving the charging card alone.
                setupCardAds(false);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdShown() {
            }

        });
    }

    /**
     * Created as a field initializer, so the receiver exists before initContent registers it; it
     * reacts only to the ACTION_UPDATE_APP_WALL action.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or any other action is ignored.
            if (intent == null) return;
            String action = intent.getAction();
            if (!"ACTION_UPDATE_APP_WALL".equals(action)) {
                return;
            }
            // The onReceive parameter shadows the activity's context field, hence the qualified
            // MainCleanActivity.this.context.
            if (AdConfig.shouldShowAw(MainCleanActivity.this.context)) {
                loadWallBanner();
            } else {
                // When the app wall is no longer allowed, the shake loop is stopped and the banner
                // hidden; INVISIBLE also makes the shake callbacks stop at their visibility check.
                wallHandler.removeMessages(0);
                bannerWall.clearAnimation();
                bannerWall.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Preloads the wall, shows the banner and restarts its shake loop from a clean state; it can
     * run more than once, from initContent and from updateReceiver.
     */
    public void loadWallBanner() {
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, Object> map = new HashMap<String, Object>();
        // Preload parameters are passed as a map; the unit id string must match the one openWall
        // reads properties for.
        map.put("layout_type", 3);
        map.put("unit_id", "4750");
        map.put("catetory", "1");
        map.put("preload_result_listener", new PreloadListener() {
            @Override
            public void onPreloadFaild(String message) {
                Logger.log(currentActivityName, "preload_result_faild " + message);
            }

            @Override
            public void onPreloadSucceed() {
                Logger.log(currentActivityName, "preload_result_ok");
            }
        });
        // Preload results are only logged; the banner is shown without waiting for them.
        sdk.preload(map);
        bannerWall.setVisibility(View.VISIBLE);
        // Clearing the current animation and the pending message 0 before shakeWallBanner keeps
        // two shake loops from running at once when this method is called again.
        bannerWall.clearAnimation();
        wallHandler.removeMessages(0);
        shakeWallBanner();
        bannerWall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording the click makes shakeWallBanner return early from then on, so the
                // banner stops shaking for good under this key suffix.
                PrefUtils.putBoolean(context, "click_wall_" + AdUtils.getKeySuffix(context), true);
                wallHandler.removeMessages(0);
                bannerWall.clearAnimation();
                openWall();
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "百宝箱");
            }
        });
    }

    /**
     * Opens the wall for the same unit id used by the preload, with the blue text color for the
     * status bar, navigation bar and title; any failure is printed and ignored.
     */
    public void openWall() {
        try {
            Map<String, Object> mvProperties = MvWallHandler.getWallProperties("4750");
            mvProperties.put("wall_status_color", R.color.blue_text);
            mvProperties.put("wall_navigation_color", R.color.blue_text);
            mvProperties.put("wall_title_background_color", R.color.blue_text);
            MvWallHandler handler = new MvWallHandler(mvProperties, this);
            handler.startWall();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the finished up-swings in the current burst; shakeWallBanner resets it.
     */
    int wallShakeCount = 0;

    /**
     * Plays a burst of swings and schedules the next burst through wallHandler; each step checks
     * cleaning and the banner's visibility, so hiding the banner or starting a clean ends the
     * loop.
     */
    public void shakeWallBanner() {
        wallShakeCount = 0;
        // Already clicked
        if (PrefUtils.getBoolean(context, "click_wall_" + AdUtils.getKeySuffix(context))) {
            return;
        }

        // Both rotations pivot at the horizontal centre and bottom edge of the banner and swing it
        // between -15 and 15 degrees in 100 ms.
        final RotateAnimation rotateAnimationUp = new RotateAnimation(-15, 15,
                Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 1.0F
        );
        rotateAnimationUp.setDuration(100L);
        final RotateAnimation rotateAnimationDown = new RotateAnimation(15, -15,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 1.0F
        );
        rotateAnimationDown.setDuration(100L);

        rotateAnimationUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!cleaning) {
                    if (bannerWall.getVisibility() == View.VISIBLE) {
                        // Each finished up-swing adds one to the count and starts the down-swing.
                        wallShakeCount++;
                        bannerWall.startAnimation(rotateAnimationDown);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        rotateAnimationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!cleaning) {
                    if (bannerWall.getVisibility() == View.VISIBLE) {
                        // Three up-and-down pairs make one burst: the count reaches 1, 2 and 3
                        // after the up-swings, and after the third down-swing 3 is not below 3, so
                        // message 0 is posted with a 2 s delay instead.
                        if (wallShakeCount < 3) {
                            bannerWall.startAnimation(rotateAnimationUp);
                        } else {
                            wallHandler.sendEmptyMessageDelayed(0, 2000);
                        }
                    }
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        bannerWall.startAnimation(rotateAnimationUp);
    }

    /**
     * Message 0 starts the next burst after the 2 s pause, unless a clean has started or the
     * banner is no longer visible by then.
     */
    Handler wallHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!cleaning) {
                if (bannerWall.getVisibility() == View.VISIBLE) {
                    shakeWallBanner();
                }
            }
        }
    };

    /**
     * Loads the ad shown after a clean. It is called on every tap of the memory header, before the
     * ripple, so the ad has the ripple, the slide animation and up to 6 s more to arrive.
     */
    public void loadSingleAd() {
        // The loader is created once and reused; each call issues a new load on it.
        if (singleAdLoader == null) {
            singleAdLoader = new AdFactory(context);
        }

        singleAdLoader.load(10002, 20000, new AdFactory.FactoryListener() {
            @Override
            public void onAdLoaded(AdInfo adInfo) {
                switch (adInfo.adType) {
                    case 7:
                    case 0: {
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_SHOW, "广告");
                        // adReady goes up as soon as the native ad's data is bound, even while its
                        // images may still be loading.
                        adReady = true;
                        adFailed = false;

                        // The image stays invisible until a bitmap is available, either returned
                        // at once by loadBitmap or delivered later to the callback; both paths
                        // scale it with BitmapUtils.
                        adImage.setVisibility(View.INVISIBLE);
                        Bitmap adImageBitmap = ImageLoader.getInstance(context)
                                .loadBitmap(adInfo.imageUrl, new ImageLoader.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, String url) {
                                        if (bitmap != null) {
                                            adImage.setImageBitmap(BitmapUtils.scaleBitmap(context, bitmap));
                                            adImage.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                        if (adImageBitmap != null) {
                            adImageBitmap = BitmapUtils.scaleBitmap(context, adImageBitmap);
                            adImage.setImageBitmap(adImageBitmap);
                            adImage.setVisibility(View.VISIBLE);
                        }

                        // The icon follows the same two paths as the image but is shown unscaled.
                        adIcon.setVisibility(View.INVISIBLE);
                        Bitmap adIconBitmap = ImageLoader.getInstance(context)
                                .loadBitmap(adInfo.iconUrl, new ImageLoader.BitmapCallback() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, String url) {
                                        if (bitmap != null) {
                                            adIcon.setImageBitmap(bitmap);
                                            adIcon.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                        if (adIconBitmap != null) {
                            adIcon.setImageBitmap(adIconBitmap);
                            adIcon.setVisibility(View.VISIBLE);
                        }

                        adTitle.setText(adInfo.title);
                        adContent.setText(adInfo.description);

                        // Same label and AdChoices rules as the list ad, but using the single-ad
                        // AdChoices container.
                        if (adInfo.isDownloaded) {
                            if (TextUtils.isEmpty(adInfo.callToAction)) {
                                clickButton.setText(R.string.btn_learn_more);
                            } else {
                                clickButton.setText(adInfo.callToAction);
                            }
                            RelativeLayout adChoicesLayout = (RelativeLayout) findViewById(R.id.rl_facebook_adchoicesview_signle);
                            if (adInfo.adType == 7) {
                                AdChoicesHelper.attachAdChoices(context, adChoicesLayout, (NativeAd) adInfo.extra);
                            } else {
                                AdChoicesHelper.attachAdChoices(context, adChoicesLayout, (NativeAd) ((Campaign) adInfo.extra).getNativead());
                            }
                        } else {
                            clickButton.setText(R.string.btn_get_it_now);
                        }

                        List<View> adViews = new ArrayList<View>();
                        // With isFtEnabled, the whole ad layout is clickable for the ad; otherwise
                        // only the icon, image, texts and button are, and an empty listener on
                        // adLayout takes taps elsewhere on the layout so they do nothing.
                        if (AdConfig.isFtEnabled(context)) {
                            adViews.add(adLayout);
                        } else {
                            adViews.add(adIcon);
                            adViews.add(adImage);
                            adViews.add(adContent);
                            adViews.add(adTitle);
                            adLayout.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                        }
                        adViews.add(clickButton);

                        // The single-ad layout is shown now, but adLayout itself stays hidden
                        // until CleanThread swaps it in.
                        singleAdLayout.setVisibility(View.VISIBLE);
                        singleAdLoader.registerView(clickButton, adViews, adInfo);

                        mvContainer.setVisibility(View.VISIBLE);
                        admobContainer.setVisibility(View.GONE);
                        break;
                    }
                    // Banner-type ads hide the native container, block taps on the rest of
                    // adLayout, and place the AdView in the cleared admob container.
                    case 1: {
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_SHOW, "广告");

                        mvContainer.setVisibility(View.GONE);
                        adLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        AdView adView  = (AdView) adInfo.extra;
                        admobContainer.removeAllViews();
                        admobContainer.addView(adView);

                        admobContainer.setVisibility(View.VISIBLE);
                        singleAdLayout.setVisibility(View.VISIBLE);

                        adReady = true;
                        adFailed = false;
                        break;
                    }
                    case 3: {
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_SHOW, "广告");

                        mvContainer.setVisibility(View.GONE);
                        adLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        NativeExpressAdView adView  = (NativeExpressAdView) adInfo.extra;
                        admobContainer.removeAllViews();
                        admobContainer.addView(adView);

                        admobContainer.setVisibility(View.VISIBLE);
                        singleAdLayout.setVisibility(View.VISIBLE);

                        adReady = true;
                        adFailed = false;
                        break;
                    }
                    // An unknown type counts as a finished but failed load, so CleanThread stops
                    // waiting and keeps the result text.
                    default: {
                        adFailed = true;
                        adReady = true;
                        break;
                    }
                }

            }

            @Override
            public void onLoadFailed(String message) {
                // A failure also sets adReady, so the wait in CleanThread.run ends without running
                // to its 6 s limit.
                adFailed = true;
                adReady = true;
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "广告");
                // After a click, the ad view is removed or hidden and the result panel slides
                // away, returning the screen to home mode.
                switch (adInfo.adType) {
                    case 7:
                    case 0: {
                        mvContainer.setVisibility(View.GONE);
                        hideResultPanel();
                        break;
                    }
                    case 1:
                    case 3: {
                        admobContainer.removeAllViews();
                        admobContainer.setVisibility(View.GONE);
                        hideResultPanel();
                        break;
                    }
                }
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdShown() {
            }
        });
    }


    /**
     * Request code 100 comes from the junk clean and app lock tabs and is checked for a clean
     * extra; 200 comes from the boost tab and is checked for a boost extra. Either one being true
     * offers the smart lock dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored, so a screen that finishes without setting a result
        // does not trigger the dialog.
        if (data != null) {
            switch (requestCode) {
                case 100: {
                    if (data.getBooleanExtra("clean", false)) {
                        showSmartLockDialog();
                    }
                    break;
                }
                case 200: {
                    if (data.getBooleanExtra("boost", false)) {
                        showSmartLockDialog();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Memory header views start a clean; tabs open their screens, with three started for a result
     * that feeds onActivityResult; banner_left opens the drawer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mRoundRippleView:
            case R.id.iv_memory_bg:
            case R.id.ll_parent_info:
            case R.id.tv_memory_value: {
                // The single ad starts loading before the ripple, giving it as much time as
                // possible before CleanThread checks adReady.
                loadSingleAd();
                ripple.setVisibility(View.VISIBLE);
                // The clean starts only when the ripple finishes: the banner switches to result
                // mode, then a new CleanThread is started.
                ripple.startRipple(headerLayout, new RippleView.RippleListener() {
                    @Override
                    public void onRippleFinished() {
                        configureBanner(false);
                        // A new thread object is made for each clean, because a Java Thread can be
                        // started only once.
                        new CleanThread().startClean();
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "首页Boost");
                        ripple.setVisibility(View.INVISIBLE);
                        ripple.setStart(false);
                    }
                });
                break;
            }
            case R.id.tab_junkclean: {
                startActivityForResult(new Intent(context, JunkCleanActivity.class), 100);
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "垃圾清理");
                break;
            }
            case R.id.tab_boost: {
                startActivityForResult(new Intent(context, ProcessManagerActivity.class), 200);
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "内存加速");
                break;
            }
            case R.id.tab_applock: {
                // App lock reuses request code 100, so a result from it with clean set to true
                // also offers the dialog.
                startActivityForResult(new Intent(context, AppLockMainActivity.class), 100);
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "应用锁");
                break;
            }
            case R.id.tab_cpu_cooler: {
                startActivity(new Intent(context, TemptureActivity.class));
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "CPU");
                break;
            }
            case R.id.tab_notification_clean: {
                startActivity(new Intent(context, QuietAppListActivity.class));
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "通知清理");
                break;
            }
            case R.id.tab_super_boost: {
                startActivity(new Intent(context, SuperAccelerationActivity.class));
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "超级加速");
                break;
            }
            case R.id.tab_app_manager: {
                startActivity(new Intent(context, AppManagerActivity.class));
                EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_CLICK, "软件管理");
                break;
            }
            case R.id.banner_left: {
                openDrawer();
                break;
            }
        }
    }

    /**
     * One instance per clean: startClean runs on the UI thread, and run then executes on the new
     * thread.
     */
    class CleanThread extends Thread {
        public void startClean() {
            // The flags are set before start, so the thread cannot read an animationDone left true
            // by the previous clean.
            animationDone = false;
            cleaning = true;
            // startClean must be called on the UI thread, since it changes views and starts an
            // animation directly.
            resultLayout.setVisibility(View.VISIBLE);
            playSlideAnimation();
            this.start();
            // These two hides happen after start but before anything run posts, because posted
            // runnables wait until this UI-thread call returns.
            resultSize.setVisibility(View.INVISIBLE);
            resultHint.setVisibility(View.INVISIBLE);
        }

        public void playSlideAnimation() {
            // Three chained translations: a slide in from below over 700 ms; after 300 ms, a rise
            // by the image's bottom over 600 ms with an overshoot; then, after 500 ms, another
            // slide in from below over 700 ms. About 2.8 s pass before animationDone is set.
            TranslateAnimation tr1 = new TranslateAnimation(
                    0, 0,
                    resultImage.getBottom() + resultImage.getHeight() * 3, 0
            );
            tr1.setFillAfter(true);
            tr1.setDuration(700L);
            tr1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Moving up by getBottom puts the image's bottom edge at its parent's top, and
                    // fill-after holds it there until the next slide starts.
                    TranslateAnimation ta = new TranslateAnimation(
                            0, 0, 0, -resultImage.getBottom()
                    );
                    ta.setDuration(600L);
                    ta.setStartOffset(300L);
                    ta.setInterpolator(new AnticipateOvershootInterpolator(1.2F));
                    ta.setFillAfter(true);
                    ta.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Same start position as the first slide, so the image comes back into
                            // place from below.
                            TranslateAnimation tr1 = new TranslateAnimation(
                                    0, 0,
                                    resultImage.getBottom() + resultImage.getHeight() * 3, 0
                            );
                            tr1.setFillAfter(true);
                            tr1.setDuration(700L);
                            tr1.setStartOffset(500L);
                            tr1.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Releases the first wait loop in run.
                                    animationDone = true;
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            resultImage.startAnimation(tr1);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    resultImage.startAnimation(ta);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            resultImage.startAnimation(tr1);
        }

        /**
         * Runs off the UI thread. It stops the cleanable apps, waits for the slide animation, then
         * waits up to 6 s for the single ad. It holds the result for 2 s and finally swaps in the
         * ad. Every view change is posted back with runOnUiThread.
         */
        @Override
        public void run() {
            super.run();
            // Stops the cleanable apps on this worker thread and gets the freed size; a size of 0
            // later shows the no-need-to-clean text.
            final long size = AdUtils.killCleanableApps(context);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A positive size is shown at once; the hint text is set but kept invisible
                    // until both waits finish.
                    if (size > 0) {
                        resultSize.setVisibility(View.VISIBLE);
                        resultSize.setMemorySize(size);
                    }
                    resultHint.setText(R.string.clean_size_2);
                    resultHint.setVisibility(View.INVISIBLE);
                }
            });

            // Polls every 100 ms until the slide chain ends; the flag is volatile, so the UI
            // thread's write becomes visible here.
            while (!animationDone) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Wait at most 30 * 200 ms for the ad to be ready
            int count = 0;
            // count is checked after each sleep, so the wait ends at the 30th sleep, about 6 s,
            // even if adReady never turns true.
            while (!adReady) {
                count++;
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (count >= 30) {
                    break;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultHint.setVisibility(View.VISIBLE);
                    // For size 0, the size view is hidden and the hint changes to the no-need
                    // text; otherwise the hint shown is the one set in the first posted step.
                    if (size == 0) {
                        resultSize.setVisibility(View.INVISIBLE);
                        resultHint.setText(R.string.no_need_clean);
                    }
                }
            });

            try {
                // Keeps the result on screen for 2 s before the ad may replace it.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a ready, successful ad replaces the size block: resultContainer is
                    // hidden and adLayout slides up from the bottom over 350 ms.
                    if (adReady && !adFailed) {
                        Animation animationIn = AnimationUtils.loadAnimation(context,
                                R.anim.in_from_bottom);
                        animationIn.setDuration(350L);
                        animationIn.setInterpolator(new DecelerateInterpolator());
                        resultContainer.setVisibility(View.GONE);
                        adLayout.setVisibility(View.VISIBLE);
                        adLayout.startAnimation(animationIn);
                    }
                    // reset ad status
                    adReady = false;
                    // Both ad flags are cleared so the next clean waits for its own ad, and
                    // cleaning ends last, which re-enables back and the banner controls.
                    adFailed = false;

                    cleaning = false;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_left_main);
        // The banner starts in home mode, with the drawer icon on the left label.
        configureBanner(true);
        initDrawer();
        AppInitializer.init(this);
        // Starts the resident notification service each time the activity is created.
        startService(new Intent(context, ResidentNtfService.class));
        // Create shortcut
        if (!PrefUtils.getBoolean(context, "create_shortcut")) {
            ShortcutUtils.createShortcut(context, new Intent(context
                            , CleanShortcutActivity.class),
                    R.drawable.clean_shortcut, R.string.shortcut_name
            );

            // The flag stops the shortcut from being created again on later launches.
            PrefUtils.putBoolean(context, "create_shortcut", true);
        }

        // Once the stored clean count reaches 10, the rate dialog is offered a single time and
        // only if the user has not rated; the flag is written even when the dialog is skipped
        // because of an earlier rating.
        int cleanCount = PrefUtils.getInt(context, "clean_count");
        if (cleanCount >= 10) {
            if (!PrefUtils.getBoolean(context, "junk_comment_show")) {
                PrefUtils.putBoolean(context, "junk_comment_show", true);
                if (!RateUtils.hasRated(context)) {
                    RateUtils.showRateDialog(context);
                    EventLogger.logEvent(context, EventLogger.CATEGORY_MAIN, EventLogger.ACTION_SHOW, "好评弹窗");
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing message 0 keeps wallHandler from starting a shake burst after the activity is
        // destroyed.
        wallHandler.removeMessages(0);
        if (singleAdLoader != null) {
            singleAdLoader.release();
        }
        if (listAdLoader != null) {
            listAdLoader.release();
        }
        if (roundRipple != null) {
            roundRipple.release();
        }
        // The receiver is unregistered inside a try because registration in initContent may have
        // failed.
        if (updateReceiver != null) {
            try {
                unregisterReceiver(updateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * exitPending and lastBackPress together make an exit need two back presses.
     */
    private boolean exitPending = false;
    private long lastBackPress = 0L;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press is handled; repeats from holding the key fall through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Priority order: close the drawer, ignore back during a clean, close the result
            // panel, and only then check for exit.
            if (drawerLayout.isDrawerOpen(drawerRoot)) {
                drawerLayout.closeDrawer(drawerRoot);
            } else if (cleaning) {
                // Back is ignored while cleaning
            } else if (resultLayout.getVisibility() == View.VISIBLE) {
                hideResultPanel();
            } else {
                long current = System.currentTimeMillis();
                // A second press within 3 s of the first one finishes the activity; for example,
                // presses at 0 ms and 2,500 ms exit, while presses at 0 ms and 3,500 ms only show
                // the toast again and restart the 3 s window.
                if (exitPending && current - lastBackPress < 3000) {
                    finish();
                } else {
                    // When ExitGuard shows something, the press neither arms the exit nor shows
                    // the toast.
                    if (!ExitGuard.tryShow(context)) {
                        lastBackPress = current;
                        ToastUtils.show(this, R.string.exit_toast);
                        exitPending = true;
                    }
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // share comment show
        if (shared) {
            // After a share, the rate dialog is offered on the next resume, at most once under
            // this flag, and not if the user has already rated.
            if (!PrefUtils.getBoolean(context, "share_comment_show")) {
                PrefUtils.putBoolean(context, "share_comment_show", true);
                if (!RateUtils.hasRated(context)) {
                    RateUtils.showRateDialog(context);
                    EventLogger.logEvent(context, EventLogger.CATEGORY_DRAWER, EventLogger.ACTION_SHOW, "好评弹出");
                }
            }
        }
    }
}
