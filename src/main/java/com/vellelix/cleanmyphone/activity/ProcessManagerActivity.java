/*
 * Scans running app processes and services in the background, shows each package's memory in a
 * checkable list, then kills the chosen packages and shows a result screen followed by an ad.
 * ProcessScanThread walks ActivityManager's lists, merges processes by package into ProcessInfo
 * rows, and posts each row (what 0) and then the finished, sorted list (what 1) to the main-thread
 * handler, which fills ProcessAdapter. Check state lives on each ProcessInfo and is shared by the
 * adapter, the select-all box, selectedMemory and killList, whose icons a Timer cycles through.
 * Pressing the clean button, or arriving with the from_notify extra when anything is selected,
 * runs CleanProcessThread. That thread kills the selected packages, waits for showAd's outcome and
 * posts what 2; a loaded ad then slides in on what 3.
 */
package com.vellelix.cleanmyphone.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelix.cleanmyphone.MainCleanActivity;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.application.MyApplication;
import com.vellelix.cleanmyphone.ads.AdChoicesHelper;
import com.vellelix.cleanmyphone.ads.AdConfig;
import com.vellelix.cleanmyphone.ads.AdFactory;
import com.vellelix.cleanmyphone.ads.AdInfo;
import com.vellelix.cleanmyphone.base.BaseActivity;
import com.vellelix.cleanmyphone.db.WhiteListManager;
import com.vellelix.cleanmyphone.dialog.ProcessDialog;
import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.model.WhiteProcess;
import com.vellelix.cleanmyphone.utils.AppSettings;
import com.vellelix.cleanmyphone.utils.AppUtils;
import com.vellelix.cleanmyphone.utils.BitmapUtils;
import com.vellelix.cleanmyphone.utils.EventLogger;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;
import com.vellelix.cleanmyphone.utils.ImageLoader;
import com.vellelix.cleanmyphone.utils.Logger;
import com.vellelix.cleanmyphone.utils.MemoryUtils;
import com.vellelix.cleanmyphone.utils.PrefUtils;
import com.vellelix.cleanmyphone.utils.TitleUtils;
import com.vellelix.cleanmyphone.utils.ToastUtils;
import com.vellelix.cleanmyphone.view.RippleView;
import com.vellelix.cleanmyphone.view.ShineTextView;
import com.vellelix.cleanmyphone.view.SizeTextView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.mobvista.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scans the running processes and lets the user clean them.
 */
public class ProcessManagerActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout mScanLayout;
    private FrameLayout mClearProcessButton;
    private ListView mProcessListView;
    //用于管理进行过程的适配器
    private ProcessAdapter adapter;
    //用于存放进程的列表
    private ArrayList<ProcessInfo> processes;
    /**
     * Packages shown in the super clean layout and handed to SuperAccelerationActivity. The scan
     * fills it with user-app rows, while select-all and row check boxes add or remove only rows
     * whose userApp is false. Membership is tested by package name through isInKillList.
     */
    private ArrayList<ProcessInfo> killList = new ArrayList<ProcessInfo>();
    private CheckBox selectAllBox;

    private TextView scanSizeText;
    private TextView scanResultText;
    private View scanResultView;
    private SizeTextView cleanResultText1;
    private TextView cleanResultText2;
    private TextView memoryUnitText;

    private ProgressBar scanProgressBar;

    /**
     * Both are cancelled and replaced on every restartRefreshTimer call; the task cycles kill-list
     * icons every 4000 ms on the Timer's own thread.
     */
    private Timer refreshTimer;
    private TimerTask refreshTimerTask;

    //用于已经destroy
    private boolean destroyed;

    /**
     * Written once by the memory thread started in initContent and read by the handler's what 1
     * branch to show used / total memory, in the units MemoryUtils returns.
     */
    private long totalMemory;
    private long usedMemory;

    private RippleView rippleView;
    private View mvContainer;

    private View resultLayout;
    private View adContainer;
    private ListView adListView;

    private ImageView iv_image;
    private ImageView iv_icon;
    private TextView tv_title;
    private TextView tv_content;
    private ShineTextView tv_click;

    private LinearLayout admobContainer;
    private View singleAdLayout;

    private AdFactory adManager;
    private ImageView cleanResultIcon;

    /**
     * Set from the from_notify extra in onCreate. When true, finish also opens MainCleanActivity,
     * and a scan with anything selected goes straight to cleaning without the button.
     */
    private boolean fromNotify;
    /**
     * True from the moment what 2 schedules the ad slide-in until that slide-in animation ends;
     * onKeyDown swallows the back key while it is set.
     */
    private boolean finishPending;

    /**
     * Created on the main thread, so every message below runs there and the background threads
     * only post to it. what 0 carries one scanned row, 1 the finished list, 2 the end of cleaning
     * and 3 the delayed ad reveal.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Progress rows go into the adapter's initial list. updateProcess keys on
                // packageName, so a package reported again for a later pid or service replaces its
                // row instead of adding a second one.
                case 0:
                    // 更新适配器
                    adapter.updateProcess((ProcessInfo) msg.obj);

                    // The bundle values come from the scan thread: max is app processes plus
                    // services, progress is the loop position, and memory/unit are the two halves
                    // of the running total of checked memory.
                    Bundle bundle = msg.getData();
                    String name = bundle.getString("name");
                    int maxProgress = bundle.getInt("max");
                    int progress = bundle.getInt("progress");
                    String memorySize = bundle.getString("memory");
                    String unit = bundle.getString("unit");

                    scanResultText.setText(getString(R.string.process_scanning, name));
                    scanSizeText.setText(memorySize);
                    memoryUnitText.setText(unit);
                    scanProgressBar.setMax(maxProgress);
                    scanProgressBar.setProgress(progress);


                    break;
                // Swaps in the scan's processes list, so from here on the adapter and the
                // activity's processes field are the same object, with checked rows first.
                case 1:
                    // 接收到列表添加Adapter
                    adapter.setProcesses((ArrayList<ProcessInfo>) msg.obj);
                    mClearProcessButton.setEnabled(true);


                    //设置成满格
                    scanProgressBar.setProgress(scanProgressBar.getMax());

                    // usedMemory and totalMemory come from the separate memory thread; both still
                    // hold 0 here if that thread has not finished yet.
                    scanResultText.setText(FileSizeUtils.formatSize(usedMemory) + " / " + FileSizeUtils.formatSize(totalMemory));
                    selectAllBox.setEnabled(true);

                    // Sets the box to checked, unchecked or the mixed (selected) look from the
                    // scanned flags. The click listener is attached only now, so the box does
                    // nothing during the scan.
                    updateSelectAllState(adapter.getProcesses());

                    //select all check box clicklistener
                    selectAllBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // refreshSelection overwrites both the box and every row from the
                            // counts taken before this click, so the isChecked read below is its
                            // verdict. None checked leads to all checked; all or some checked
                            // leads to none, whatever the box's own toggle did.
                            refreshSelection();

                            boolean checked = selectAllBox.isChecked();
                            ArrayList<ProcessInfo> processes = adapter.getProcesses();
                            for (int i = 0; i < processes.size(); i++) {
                                // Each row then takes that value. Rows with userApp false are
                                // added to or removed from killList to match, and user-app rows
                                // keep their killList entry.
                                processes.get(i).checked = checked;

                                ProcessInfo p = processes.get(i);
                                if (checked) {
                                    //选中
                                    if (!p.userApp && !isInKillList(p.packageName)) {
                                        killList.add(p);
                                    }
                                } else {
                                    //不选中
                                    if (!p.userApp && isInKillList(p.packageName)) {
                                        killList.remove(p);
                                    }
                                }
                            }
                            // Rebuilds the icon timer for the new killList size, then redraws the
                            // rows and recomputes selectedMemory and the size text from the new
                            // flags.
                            restartRefreshTimer();
                            adapter.notifyDataSetChanged();
                            adapter.updateMemoryText();
                        }
                    });
                    // Starts icon cycling for the kill list built at the end of the scan.
                    restartRefreshTimer();

                    // selectedMemory here is the sum built by the scan thread, so this choice is
                    // made on the scan's default selection.
                    if (selectedMemory > 0) {
                        // Arriving from the notification skips the clean button: the ad starts
                        // loading and cleaning runs at once on whatever the scan checked.
                        if (fromNotify) {
                            showAd();

                            findViewById(R.id.banner_more).setVisibility(View.GONE);
                            new CleanProcessThread().startResultAnimation();
                        } else {
                            //需要被清理
                            mClearProcessButton.setVisibility(View.VISIBLE);

                            //进来显示清理按钮
                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.in_from_bottom_no_alpha);
                            // The button slides up from the bottom in 250 ms; it was already
                            // enabled above.
                            animation.setDuration(250);
                            mClearProcessButton.startAnimation(animation);
                        }
                    } else {
                        // Nothing was selected by default, so the no-need-to-clean panel replaces
                        // the scan view and no clean button appears.
                        showNoNeedClean();
                    }

                    break;
                case 2:
                    //已经清理完成
                    cleanResultText2.setVisibility(View.VISIBLE);
                    // Keeps a running count of completed cleanings in preferences under
                    // clean_count.
                    int count = PrefUtils.getInt(context, "clean_count");
                    count++;
                    PrefUtils.putInt(context, "clean_count", count);
                    //onactivityresult
                    Intent intent = new Intent();
                    // A caller that used startActivityForResult receives result code 2000 with the
                    // boost extra when this activity finishes.
                    intent.putExtra("boost", true);
                    ProcessManagerActivity.this.setResult(2000, intent);

                    // The ad slides in only when showAd finished with a usable ad. If the ad
                    // failed, or no result had arrived by now, the result text stays and
                    // finishPending is never set.
                    if (!adFailed && adLoaded) {
                        finishPending = true;
                        handler.sendEmptyMessageDelayed(3, 2000);
                    }
                    break;
                case 3:
                    // Swaps the result panel for the ad container with a 350 ms decelerating slide
                    // from the bottom.
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.in_from_bottom);
                    animation.setDuration(350);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Ends the back-key block started in message 2.
                            finishPending = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    resultLayout.setVisibility(View.GONE);
                    adContainer.setVisibility(View.VISIBLE);
                    adContainer.startAnimation(animation);
                    break;
                default:
                    break;
            }
        }
    };

    private boolean adLoaded;
    private boolean adFailed;

    /**
     * Linear search of killList by package name; pkg must not be null. It returns a boxed Boolean
     * that callers unbox in their conditions.
     */
    private Boolean isInKillList(String pkg) {
        boolean isIn = false;
        for (int i = 0; i < killList.size(); i++) {
            if (pkg.equals(killList.get(i).packageName)) {
                isIn = true;
                break;
            }
        }
        return isIn;
    }

    /**
     * Memory in checked rows. The scan thread adds to it as rows are found, and updateMemoryText
     * later replaces it with a fresh sum. CleanProcessThread shows it as the cleaned amount.
     */
    private long selectedMemory;

    /**
     * Derives the select-all box from the row flags. Example: 1 of 3 rows checked gives the mixed
     * look (unchecked but selected), and 3 of 3 gives checked. An empty list passes the first test
     * (0 == 0) and leaves the box unchecked.
     */
    private void updateSelectAllState(ArrayList<ProcessInfo> processes) {
        int checked = 0;
        int unchecked = 0;

        for (ProcessInfo pi : processes) {
            if (pi.checked) {
                checked++;
            } else {
                unchecked++;
            }
        }

        if (checked == 0 && unchecked == processes.size()) {
            //全部不选中
            selectAllBox.setChecked(false);
            selectAllBox.setSelected(false);
        } else if (unchecked == 0 && checked == processes.size()) {
            //全部选中
            selectAllBox.setChecked(true);
            selectAllBox.setSelected(false);
        } else {
            //混合
            selectAllBox.setChecked(false);
            selectAllBox.setSelected(true);
        }
    }

    /**
     * Shows the result panel saying that nothing needs to be cleaned.
     */
    private void showNoNeedClean() {
        // Hides the whitelist entry and shows only the second result line. The scan layout is
        // hidden only once the panel's slide-in has ended.
        findViewById(R.id.banner_more).setVisibility(View.GONE);
        scanResultView.setVisibility(View.VISIBLE);
        cleanResultText1.setVisibility(View.GONE);
        cleanResultText2.setText(R.string.no_need_clean);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.in_from_bottom_no_alpha);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mScanLayout.setVisibility(View.INVISIBLE);
            }
        });
        scanResultView.startAnimation(animation);
    }

    /**
     * Looks up the views showAd fills. Every call to showAd comes later, from the handler or a
     * click, so these are set by then.
     */
    private void bindViews() {
        resultLayout = findViewById(R.id.ll_result_layout);
        adContainer = findViewById(R.id.ll_ad);
        singleAdLayout = findViewById(R.id.ad_single_layout);
        adListView = (ListView) findViewById(R.id.lv_ad);

        iv_image = (ImageView) findViewById(R.id.iv_image);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_click = (ShineTextView) findViewById(R.id.tv_click);

        admobContainer = (LinearLayout) findViewById(R.id.admob_container);
        mvContainer = findViewById(R.id.mv_container);
    }

    /**
     * 进行选中操作
     */
    private void refreshSelection() {
        // Works out which way a select-all click should go and applies it to every row. Example:
        // with 0 of 4 rows checked, the box becomes checked and all four rows are checked; with 4
        // of 4 or 2 of 4, the box is cleared and every row is unchecked. An empty list also takes
        // the first branch. killList is left to the caller.
        int checked;
        int unchecked;
        checked = unchecked = 0;
        boolean toCheck = false;
        ArrayList<ProcessInfo> procs = adapter.getProcesses();

        for (ProcessInfo pi : procs) {
            if (pi.checked) {
                checked++;
            } else {
                unchecked++;
            }
        }

        if (unchecked == procs.size()) {
            selectAllBox.setChecked(true);
            selectAllBox.setSelected(false);
            toCheck = true;
        } else if (checked == procs.size()) {
            selectAllBox.setChecked(false);
            selectAllBox.setSelected(false);
            toCheck = false;
        } else {
            selectAllBox.setChecked(false);
            selectAllBox.setSelected(false);
            toCheck = false;
        }

        for (ProcessInfo p : adapter.getProcesses()) {
            if (toCheck) {
                p.checked = true;
            } else {
                p.checked = false;
            }
        }
    }

    /**
     * Restarts the timer that cycles the icons of the kill list in the super clean layout.
     */
    private void restartRefreshTimer() {

        // Any previous task and timer are cancelled first so only one cycle runs. Cancelling an
        // already cancelled Timer has no effect, and the catch only logs.
        try {
            if (refreshTimerTask != null) {
                refreshTimerTask.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With an empty kill list the old timer stays cancelled, no new task is made and the super
        // clean layout is not touched.
        if (killList.size() > 0) {
            // The layout's click listener is set only here, together with a new task, which is why
            // onClick can cancel refreshTimerTask without a null check.
            LinearLayout superClean = (LinearLayout) findViewById(R.id.ll_super_clean);
            final ImageView superIcon = (ImageView) findViewById(R.id.iv_super_clean_icon);
            TextView tv = (TextView) this.findViewById(R.id.tv_super_app_count);
            tv.setText(getString(R.string.apps_count, "" + killList.size()));
            superClean.setVisibility(View.VISIBLE);

            superClean.setOnClickListener(this);

            refreshTimerTask = new TimerTask() {
                // Index into killList that persists across runs of this task and wraps to 0 when
                // it reaches the list size, so the icons rotate in list order.
                private int i = 0;

                @Override
                public void run() {

                    // Runs every 4000 ms, starting immediately. killList is re-read on each run
                    // because check-box clicks change it. Example with 3 entries: successive runs
                    // show entries 0, 1, 2, 0 and so on.
                    int length = killList.size();
                    if (length > 0) {
                        if (i == length) {
                            i = 0;
                        }
                        final ProcessInfo p = killList.get(i);

                        // Views may only be touched on the main thread, so the icon update is
                        // posted there; p is captured before i advances.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // Uses the icon cached on the row, or else loads it from
                                // PackageManager, falling back to the platform's default app icon
                                // if the package cannot be found.
                                if (p.icon != null) {
                                    superIcon.setImageDrawable(p.icon);
                                } else {

                                    PackageManager pm = context.getPackageManager();
                                    try {
                                        Drawable icon = pm.getApplicationIcon(p.packageName);
                                        superIcon.setImageDrawable(icon);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        superIcon.setImageDrawable(context.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        i++;
                        if (i == length) {
                            i = 0;
                        }
                    }

                }
            };
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(refreshTimerTask, 0, 4000);
        }
    }

    @Override
    public void initContent() {
        selectAllBox = (CheckBox) findViewById(R.id.cb_all_enable);
        mClearProcessButton = (FrameLayout) findViewById(R.id.fl_clear_process_bt);
        mClearProcessButton.setEnabled(false);
        mClearProcessButton.setOnClickListener(this);
        mProcessListView = (ListView) findViewById(R.id.lv_process_manager);

        processes = new ArrayList<ProcessInfo>();
        // The adapter starts on its own empty list for progress rows; what 1 later replaces it
        // with processes, which stays empty until the scan thread's final step.
        adapter = new ProcessAdapter(context, new ArrayList<ProcessInfo>());
        mProcessListView.setAdapter(adapter);

        rippleView = (RippleView) findViewById(R.id.ripple_view);

        mScanLayout = (LinearLayout) findViewById(R.id.ll_scan);
        scanResultView = findViewById(R.id.ll_result);

        cleanResultIcon = (ImageView) findViewById(R.id.iv_clean_result);

        cleanResultText1 = (SizeTextView) findViewById(R.id.tv_clean_result_1);
        cleanResultText2 = (TextView) findViewById(R.id.tv_clean_result_2);

        scanSizeText = (TextView) findViewById(R.id.tv_scan_size);
        memoryUnitText = (TextView) findViewById(R.id.tv_memory_unit);
        scanResultText = (TextView) findViewById(R.id.tv_scan_result);
        scanProgressBar = (ProgressBar) findViewById(R.id.pb_scan);

        //get total memory
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Example: 4 GB total with 1 GB available gives usedMemory of 3 GB and a level of
                // (4-1)*100/4 = 75; level is only logged. A total of 0 would make the integer
                // division throw.
                long ramMax = MemoryUtils.getTotalMemory();
                long ramAva = MemoryUtils.getAvailableMemory(context);

                totalMemory = ramMax;
                usedMemory = ramMax - ramAva;

                int level = (int) ((ramMax - ramAva) * 100 / ramMax);

                Logger.log(BaseActivity.currentActivityName, "ramMax: " + FileSizeUtils.formatSize(ramMax));
                Logger.log(BaseActivity.currentActivityName, "ramAva: " + FileSizeUtils.formatSize(ramAva));
                Logger.log(BaseActivity.currentActivityName, "ramProgress: " + level);
            }
        }).start();

        // scan all running process
        new ProcessScanThread().start();

        // The banner opens the whitelist screen during the scan. It is hidden again once cleaning
        // starts or once nothing needs cleaning.
        findViewById(R.id.banner_more).setVisibility(View.VISIBLE);
        findViewById(R.id.banner_more).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProcessWhiteListActivity.class);

                startActivity(intent);

                EventLogger.logEvent(context, EventLogger.CATEGORY_MEMORY_BOOST, EventLogger.ACTION_CLICK, "白名单");
            }
        });

        bindViews();
    }

    /**
     * Requests one ad and records the outcome in adLoaded and adFailed; CleanProcessThread polls
     * the first, and the what 2 handler checks both. Any unhandled type, or a load failure, sets
     * both flags true, which ends the wait with no ad shown.
     */
    public void showAd() {
        if (adManager == null) {
            // The factory is created once and reused across calls; onDestroy releases it.
            adManager = new AdFactory(context);
        }

        adManager.load(10002, 20005, new AdFactory.FactoryListener() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdLoaded(AdInfo ad) {
                // Types 7 and 0 fill the image, icon and text views from AdInfo fields. Types 1
                // and 3 put the AdView or NativeExpressAdView carried in ad.extra into
                // admobContainer.
                switch (ad.adType) {
                    case 7:
                    case 0:
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MEMORY_BOOST, EventLogger.ACTION_SHOW, "广告");

                        // The callback handles a bitmap delivered later, and a null one marks the
                        // ad failed. A non-null return value is shown right away below, and either
                        // path marks the ad loaded.
                        Bitmap bitmapFromMemCache = ImageLoader.getInstance(context).loadBitmap(ad.imageUrl, new ImageLoader.BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, String imageUrl) {
                                if (bitmap != null) {
                                    bitmap = BitmapUtils.scaleBitmap(context, bitmap);
                                    iv_image.setImageBitmap(bitmap);

                                    adLoaded = true;
                                    adFailed = false;
                                } else {
                                    adLoaded = true;
                                    adFailed = true;
                                }
                            }
                        });

                        if (bitmapFromMemCache != null) {
                            bitmapFromMemCache = BitmapUtils.scaleBitmap(context, bitmapFromMemCache);
                            iv_image.setImageBitmap(bitmapFromMemCache);

                            adLoaded = true;
                            adFailed = false;
                        }

                        ImageLoader.displayImage(context, iv_icon, ad.iconUrl);
                        tv_title.setText(ad.title);
                        tv_content.setText(ad.description);

                        // When isDownloaded is set, the button uses the ad's call to action (or a
                        // learn-more fallback) and an ad choices view is attached. Type 7 carries
                        // the NativeAd itself in extra, and type 0 carries a Campaign holding one.
                        if (ad.isDownloaded) {
                            if (TextUtils.isEmpty(ad.callToAction)) {
                                tv_click.setText(R.string.btn_learn_more);
                            } else {
                                tv_click.setText(ad.callToAction);
                            }

                            // add ad choices view
                            RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_facebook_adchoicesview_signle);

                            if (ad.adType == 7) {
                                AdChoicesHelper.attachAdChoices(context, layout, (NativeAd) ad.extra);
                            } else {
                                Campaign campaign = (Campaign) ad.extra;
                                AdChoicesHelper.attachAdChoices(context, layout, (NativeAd) campaign.getNativead());
                            }
                        } else {
                            tv_click.setText(R.string.btn_get_it_now);
                        }

                        List<View> clickViewList = new ArrayList<>();

                        // With the flag on, the whole container is a click target for the ad.
                        // Otherwise only the listed views are, and the container gets an empty
                        // listener, so taps elsewhere on it are taken and do nothing. tv_click is
                        // added in both cases.
                        if (AdConfig.isFtEnabled(context)) {
                            clickViewList.add(adContainer);
                        } else {
                            clickViewList.add(iv_icon);
                            clickViewList.add(iv_image);
                            clickViewList.add(tv_content);
                            clickViewList.add(tv_title);
                            adContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // do nothing
                                }
                            });
                        }

                        clickViewList.add(tv_click);
                        singleAdLayout.setVisibility(View.VISIBLE);
                        adListView.setVisibility(View.GONE);

                        // registerView ties the click views to this ad. A click comes back as
                        // onAdClicked, which logs the event and finishes the activity.
                        adManager.registerView(tv_click, clickViewList, ad);

                        mvContainer.setVisibility(View.VISIBLE);
                        admobContainer.setVisibility(View.GONE);
                        break;
                    case 1:
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MEMORY_BOOST, EventLogger.ACTION_SHOW, "广告");

                        //admob banner
                        mvContainer.setVisibility(View.GONE);
                        // The empty listener makes taps on the container do nothing. The banner
                        // view is placed into admobContainer after any earlier child is removed.
                        adContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                        AdView adView = (AdView) ad.extra;
                        admobContainer.removeAllViews();
                        admobContainer.addView(adView);
                        admobContainer.setVisibility(View.VISIBLE);
                        singleAdLayout.setVisibility(View.VISIBLE);

                        adLoaded = true;
                        adFailed = false;
                        break;
                    case 3:
                        EventLogger.logEvent(context, EventLogger.CATEGORY_MEMORY_BOOST, EventLogger.ACTION_SHOW, "广告");

                        //admob native express
                        mvContainer.setVisibility(View.GONE);
                        // Same handling as the banner, using the NativeExpressAdView from
                        // ad.extra.
                        adContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
                        NativeExpressAdView expressAdView = (NativeExpressAdView) ad.extra;
                        admobContainer.removeAllViews();
                        admobContainer.addView(expressAdView);
                        admobContainer.setVisibility(View.VISIBLE);
                        singleAdLayout.setVisibility(View.VISIBLE);

                        adLoaded = true;
                        adFailed = false;
                        break;
                    default:
                        adFailed = true;
                        adLoaded = true;
                        break;
                }
            }

            @Override
            public void onLoadFailed(String error) {
                adFailed = true;
                adLoaded = true;
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdClicked(AdInfo ad) {

                EventLogger.logEvent(context, EventLogger.CATEGORY_MEMORY_BOOST, EventLogger.ACTION_CLICK, "广告");

                finish();
            }
        });
    }

    /**
     * Always finishes. When opened from the notification, it also starts MainCleanActivity.
     */
    @Override
    public void finish() {
        super.finish();
        if (fromNotify) {
            startActivity(new Intent(this, MainCleanActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only reachable after restartRefreshTimer has created a task, since that is where
            // this listener is set. Stops the icon cycling, hands killList to the application
            // object and opens SuperAccelerationActivity, with autoBoost switched off first.
            case R.id.ll_super_clean:

                //disable kill timer
                refreshTimerTask.cancel();
                refreshTimer.cancel();

                MyApplication.getInstance().setRunningProcesses(killList);

                Intent intentSuper = new Intent(context, SuperAccelerationActivity.class);
                AppSettings.getInstance().autoBoost = false;

                startActivity(intentSuper);

                EventLogger.logEvent(context, EventLogger.CATEGORY_MEMORY_BOOST, EventLogger.ACTION_CLICK, "超强清理");
                break;
            case R.id.fl_clear_process_bt:

                // Reads the adapter's current flags, not selectedMemory. With none checked it
                // shows a toast; otherwise the ad request starts at once, so the ad can load while
                // the ripple and the cleaning run.
                int selectCount = adapter.getSelectedProcesses().size();
                if (selectCount > 0) {
                    showAd();
                    rippleView.setVisibility(View.VISIBLE);
                    rippleView.startRipple(v, new RippleView.RippleListener() {
                        @Override
                        public void onRippleFinished() {
                            // When the ripple ends, the button is disabled and hidden so it cannot
                            // start a second clean, and then the result animation and
                            // CleanProcessThread begin.
                            findViewById(R.id.banner_more).setVisibility(View.GONE);

                            mClearProcessButton.setEnabled(false);
                            mClearProcessButton.setVisibility(View.INVISIBLE);
                            new CleanProcessThread().startResultAnimation();
                            EventLogger.logEvent(context, EventLogger.CATEGORY_MEMORY_BOOST, EventLogger.ACTION_CLICK, "清理");
                            rippleView.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    mClearProcessButton.setEnabled(true);
                    ToastUtils.show(context, R.string.not_select);
                }

                break;
            default:
                break;
        }
    }

    class ProcessScanThread extends Thread {
        /**
         * Pids already counted, shared by both loops, so a service whose pid was already seen in
         * either loop is skipped rather than counted twice.
         */
        private ArrayList<Integer> pids = new ArrayList<>();

        /**
         * Queries one pid and returns its total PSS, which Debug.MemoryInfo reports in kilobytes;
         * callers multiply it by 1000. Example: 20480 kB becomes 20,480,000.
         */
        private int getProcessPss(ActivityManager activityManager, int pid) {
            android.os.Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{pid});
            return memInfo[0].getTotalPss();
        }

        @Override
        public void run() {
            super.run();

            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager pm = getPackageManager();

            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
            // getRunningServices is capped at 100 entries.
            List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(100);

            ArrayList<ProcessInfo> checkedList = new ArrayList<>();
            ArrayList<ProcessInfo> uncheckedList = new ArrayList<>();

            // Rows keyed by package name. A package met again under another pid adds that pid's
            // memory to the same row.
            HashMap<String, ProcessInfo> tempMap = new HashMap<>();

            // whitelist entries
            ArrayList<WhiteProcess> whiteProcesses = WhiteListManager.getInstance().getWhiteList(context);
            // Package names kept parallel to whiteProcesses, so indexOf on a name finds the
            // matching stored entry.
            ArrayList<String> wpNames = new ArrayList<>();
            for (WhiteProcess wp : whiteProcesses) {
                wpNames.add(wp.packageName);
            }

            // Progress counts every list entry, skipped ones included. Example: 40 processes and
            // 25 services give a maximum of 65.
            int maxProgress = (runningAppProcesses.size() + runningServices.size());
            // Running total of checked-row memory, sent with each progress message; selectedMemory
            // is increased by the same amounts.
            long savedTotalSize = 0;

            // destroyed ends the loop early after onDestroy, but the final what 1 message is still
            // sent.
            for (int i = 0; i < runningAppProcesses.size() && !destroyed; i++) {
                ActivityManager.RunningAppProcessInfo info = runningAppProcesses.get(i);
                if (info.pkgList == null || info.pkgList.length == 0) {
                    continue;
                }
                // Only the first package in the process's pkgList is credited with its memory.
                String pkgName = info.pkgList[0];

                // skip this app itself
                if (pkgName.equals(getPackageName())) {
                    continue;
                }

                ApplicationInfo applicationInfo = null;
                boolean whitelisted = false;
                boolean isUserApp = false;

                try {
                    applicationInfo = pm.getApplicationInfo(pkgName, 0);
                    // A row counts as a user app when it is not a system app, or when it is an
                    // updated system app.
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        isUserApp = true;
                    }
                    // The entry's own checked flag is set to the opposite of whitelisted further
                    // down. User apps are not whitelisted unless a stored
                    // whitelist entry says so; system apps are whitelisted unless a stored entry
                    // says otherwise.
                    if (isUserApp) {
                        //the third party app
                        if (wpNames.contains(pkgName)) {
                            whitelisted = whiteProcesses.get(wpNames.indexOf(pkgName)).whitelisted;
                        } else {
                            whitelisted = false;
                        }
                    } else {
                        //the system app
                        if (wpNames.contains(pkgName)) {
                            whitelisted = whiteProcesses.get(wpNames.indexOf(pkgName)).whitelisted;
                        } else {
                            whitelisted = true;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // An unknown package leaves applicationInfo null, so its process is recorded
                    // in pids but not shown.
                    e.printStackTrace();
                }

                // The pid is recorded before any filtering, so even a skipped process stops a
                // later service with the same pid.
                if (!pids.contains(info.pid)) {
                    pids.add(info.pid);
                }

                if (applicationInfo != null) {
                    ProcessInfo p = tempMap.get(pkgName);
                    if (p != null) {
                        //the second pid to app
                        p.userApp = isUserApp;
                        // A repeat package adds this pid's memory to the row and, when the row is
                        // checked, to both totals. Its checked and whitelisted flags stay as they
                        // were first set.
                        long processMemory = getProcessPss(am, info.pid) * 1000;
                        if (p.checked) {
                            savedTotalSize += processMemory;
                            selectedMemory = (selectedMemory + processMemory);
                        }
                        p.memorySize = (p.memorySize + processMemory);
                        p.sizeText = FileSizeUtils.formatSize(p.memorySize);
                        p.pids.add(info.pid);
                    } else if (AppUtils.isShowable(context, pkgName)) {
                        p = new ProcessInfo();
                        p.userApp = isUserApp;

                        p.memorySize = getProcessPss(am, info.pid) * 1000;
                        // A zero PSS skips the package before it reaches tempMap, so a later pid
                        // of the same package may still create the row.
                        if (p.memorySize == 0) {
                            //it is a damaged process ,we don't diplay it.
                            continue;
                        }

                        p.packageName = pkgName;
                        p.icon = applicationInfo.loadIcon(pm);
                        p.name = applicationInfo.loadLabel(pm).toString();
                        p.sizeText = FileSizeUtils.formatSize(p.memorySize);
                        p.pids.add(info.pid);
                        // Row selection is the inverse of the whitelist result, and only checked
                        // rows add to the totals.
                        p.checked = !whitelisted;
                        p.whitelisted = whitelisted;

                        if (p.checked) {
                            savedTotalSize += p.memorySize;
                            selectedMemory = (selectedMemory + p.memorySize);
                        }
                    }

                    if (p != null) {
                        // Send data to activity to update the UI
                        String[] memoryStrings = FileSizeUtils.formatSizeParts(savedTotalSize).split("##");
                        Bundle bundle = new Bundle();
                        bundle.putInt("max", maxProgress);
                        bundle.putInt("progress", i + 1);
                        bundle.putString("name", p.name);
                        bundle.putString("memory", memoryStrings[0]);
                        bundle.putString("unit", memoryStrings[1]);

                        Message message = new Message();
                        message.what = 0;
                        message.setData(bundle);
                        message.obj = p;
                        // The same ProcessInfo object is posted each time its package is updated,
                        // so the adapter row reflects the later changes.
                        handler.sendMessage(message);

                        // The put happens after the first message, so a package is in tempMap only
                        // once it has a row.
                        tempMap.put(pkgName, p);
                    }
                }
            }

            // Services are handled like app processes, except that a pid already in pids skips the
            // service before any lookup, and an unknown package also resets whitelisted.
            for (int i = 0; i < runningServices.size() && !destroyed; i++) {
                ActivityManager.RunningServiceInfo info = runningServices.get(i);
                if (info.service == null) {
                    continue;
                }

                String pkgName = info.service.getPackageName();
                if (TextUtils.isEmpty(pkgName)) {
                    continue;
                }
                // skip this app itself
                if (pkgName.equals(getPackageName())) {
                    continue;
                }

                if (pids.contains(info.pid)) {
                    continue;
                }
                pids.add(info.pid);

                ApplicationInfo applicationInfo = null;
                boolean whitelisted = false;
                boolean isUserApp = false;

                try {
                    applicationInfo = pm.getApplicationInfo(pkgName, 0);
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                            || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        isUserApp = true;
                    }
                    if (isUserApp) {
                        //the third party app
                        if (wpNames.contains(pkgName)) {
                            whitelisted = whiteProcesses.get(wpNames.indexOf(pkgName)).whitelisted;
                        } else {
                            whitelisted = false;
                        }
                    } else {
                        //the system app
                        if (wpNames.contains(pkgName)) {
                            whitelisted = whiteProcesses.get(wpNames.indexOf(pkgName)).whitelisted;
                        } else {
                            whitelisted = true;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    whitelisted = false;
                }

                if (applicationInfo != null) {
                    ProcessInfo p = tempMap.get(pkgName);
                    if (p != null) {
                        //the second pid to app
                        p.userApp = isUserApp;
                        long processMemory = getProcessPss(am, info.pid) * 1000;
                        if (p.checked) {
                            savedTotalSize += processMemory;
                            selectedMemory = (selectedMemory + processMemory);
                        }
                        p.memorySize = (p.memorySize + processMemory);
                        p.sizeText = FileSizeUtils.formatSize(p.memorySize);
                        p.pids.add(info.pid);
                    } else if (AppUtils.isShowable(context, pkgName)) {
                        p = new ProcessInfo();
                        p.userApp = isUserApp;

                        p.memorySize = getProcessPss(am, info.pid) * 1000;
                        if (p.memorySize == 0) {
                            //it is a damaged process ,we don't diplay it.
                            continue;
                        }

                        p.packageName = pkgName;
                        p.icon = applicationInfo.loadIcon(pm);
                        p.name = applicationInfo.loadLabel(pm).toString();

                        p.sizeText = FileSizeUtils.formatSize(p.memorySize);
                        p.pids.add(info.pid);
                        p.checked = !whitelisted;
                        p.whitelisted = whitelisted;
                        if (p.checked) {
                            savedTotalSize += p.memorySize;
                            selectedMemory = (selectedMemory + p.memorySize);
                        }
                    }
                    if (p != null) {
                        String[] memoryStrings = FileSizeUtils.formatSizeParts(savedTotalSize).split("##");
                        Bundle bundle = new Bundle();
                        bundle.putInt("max", maxProgress);
                        // Service progress continues after the app processes. Example: with 40
                        // processes, service index 3 reports 44 of the maximum.
                        bundle.putInt("progress", (runningAppProcesses.size() + i + 1));
                        bundle.putString("name", p.name);
                        bundle.putString("memory", memoryStrings[0]);
                        bundle.putString("unit", memoryStrings[1]);

                        Message message = new Message();
                        message.what = 0;
                        message.setData(bundle);
                        message.obj = p;
                        handler.sendMessage(message);

                        tempMap.put(pkgName, p);
                    }
                }
            }

            // Final pass: user-app rows seed killList, and rows are split so that checked ones
            // come first, each group sorted by ProcessInfo's natural ordering.
            Set<String> keySet = tempMap.keySet();
            for (String k : keySet) {
                ProcessInfo p = tempMap.get(k);
                if (p.userApp) {
                    killList.add(p);
                }

                if (p.checked) {
                    checkedList.add(p);
                } else {
                    uncheckedList.add(p);
                }
            }

            Collections.sort(checkedList);
            Collections.sort(uncheckedList);
            // processes is the activity field created in initContent and is still empty at this
            // point; what 1 hands it to the adapter.
            processes.addAll(checkedList);
            processes.addAll(uncheckedList);

            Message message = new Message();
            message.what = 1;
            message.obj = processes;
            handler.sendMessage(message);
        }
    }

    /**
     * Binds ProcessInfo rows to list items and keeps the check flags, killList and selectedMemory
     * in step. Its list is the object it was last given, so edits made here are seen by every
     * getProcesses caller.
     */
    class ProcessAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<ProcessInfo> processes;
        private PackageManager packageManager;
        private Drawable defaultIcon;

        @SuppressWarnings("deprecation")
        public ProcessAdapter(Context context, ArrayList<ProcessInfo> dataList) {
            this.context = context;
            this.processes = dataList;
            inflater = LayoutInflater.from(context);
            defaultIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
            packageManager = context.getPackageManager();
        }

        private class ViewHolder {
            private TextView nameText;
            private TextView sizeText;
            private ImageView icon;
            private CheckBox checkBox;
            /**
             * Pending icon load for the row; it is cancelled when the view is reused.
             */
            AsyncTask<ViewHolder, Void, Drawable> iconTask;
        }

        /**
         * Refreshes the size text, then reorders the rows so non-whitelisted ones come first and
         * whitelisted ones last, each group in ProcessInfo's natural ordering, keeping the same
         * list object.
         */
        private void sortProcesses() {
            updateMemoryText();

            ArrayList<ProcessInfo> whiteList = new ArrayList<>();
            ArrayList<ProcessInfo> nonWhiteList = new ArrayList<>();

            for (ProcessInfo pi : processes) {
                if (pi.whitelisted) {
                    whiteList.add(pi);
                } else {
                    nonWhiteList.add(pi);
                }
            }

            Collections.sort(whiteList);
            Collections.sort(nonWhiteList);

            processes.clear();
            processes.addAll(nonWhiteList);
            processes.addAll(whiteList);
            notifyDataSetChanged();
        }

        /**
         * Sums the memory of checked rows and makes that the new selectedMemory. Example: checked
         * rows of 120 MB and 50 MB, with an unchecked 30 MB row, give 170 MB.
         */
        private void updateMemoryText() {
            long cleanableMemory = 0;
            for (ProcessInfo pi : processes) {
                cleanableMemory = pi.checked ? cleanableMemory + pi.memorySize : cleanableMemory;
            }
            selectedMemory = cleanableMemory;
            String[] memoryInfo = FileSizeUtils.formatSizeParts(cleanableMemory).split("##");
            scanSizeText.setText(memoryInfo[0]);
            memoryUnitText.setText(memoryInfo[1]);
        }

        public ArrayList<ProcessInfo> getProcesses() {
            return processes;
        }

        public void addProcess(ProcessInfo item) {
            processes.add(item);
            notifyDataSetChanged();
        }

        /**
         * Replaces the list reference, not its contents, so later edits apply to the caller's
         * list.
         */
        public void setProcesses(ArrayList<ProcessInfo> dataList) {
            processes = dataList;
            notifyDataSetChanged();
        }

        public ArrayList<ProcessInfo> getSelectedProcesses() {
            ArrayList<ProcessInfo> selectedProcesses = new ArrayList<ProcessInfo>();
            for (ProcessInfo process : processes) {
                if (process.checked) {
                    selectedProcesses.add(process);
                }
            }
            return selectedProcesses;
        }

        /**
         * Replaces the row with the same package name, or appends a new one; packageName must be
         * non-null on every row.
         */
        public void updateProcess(ProcessInfo info) {
            for (int i = 0; i < processes.size(); i++) {
                if (processes.get(i).packageName.equals(info.packageName)) {
                    processes.set(i, info);
                    notifyDataSetChanged();
                    return;
                }
            }
            processes.add(info);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return processes.size();
        }

        @Override
        public Object getItem(int position) {
            return processes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new view is inflated and its children are cached in the tag. A reused view's
            // unfinished icon task is cancelled, so its onPostExecute does not run and its icon
            // does not land on the new row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_process_manager, null);
                holder = new ViewHolder();
                holder.nameText = ((TextView) convertView.findViewById(R.id.tv_name));
                holder.sizeText = ((TextView) convertView.findViewById(R.id.tv_size));
                holder.checkBox = ((CheckBox) convertView.findViewById(R.id.cb_enable));
                holder.icon = ((ImageView) convertView.findViewById(R.id.iv_icon));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder.iconTask != null) {
                    holder.iconTask.cancel(true);
                }
            }

            //config holder
            final ProcessInfo info = processes.get(position);
            holder.nameText.setText(info.name);
            holder.sizeText.setText(info.sizeText);
            if (info.icon != null) {
                holder.icon.setImageDrawable(info.icon);
            } else {
                //set default icon first. after loaded, set icon
                holder.icon.setImageDrawable(defaultIcon);
                // Shows the default icon, then loads the real one off the main thread.
                // onPostExecute caches it in the row's ProcessInfo so later bindings skip the
                // load; an unknown package gets the default icon.
                holder.iconTask = new AsyncTask<ViewHolder, Void, Drawable>() {
                    private ViewHolder target;

                    @Override
                    protected Drawable doInBackground(ViewHolder... holders) {
                        target = holders[0];
                        Drawable result = null;
                        try {
                            result = packageManager.getApplicationIcon(info.packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            result = defaultIcon;
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Drawable icon) {
                        info.icon = icon;
                        target.icon.setImageDrawable(icon);
                    }
                };
                holder.iconTask.execute(holder);
            }
            // The box shows the stored flag, and a fresh listener on each binding captures this
            // row's info.
            holder.checkBox.setChecked(info.checked);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Unchecking a row whitelists it and saves that through WhiteListManager with
                    // 1; checking it clears the whitelist with 0. Rows with userApp false also
                    // enter or leave killList.
                    info.checked = !info.checked;
                    if (!info.checked) {
                        //不选中
                        info.whitelisted = true;
                        WhiteListManager.getInstance().update(context, info, 1);
                        if (!info.userApp && isInKillList(info.packageName)) {
                            killList.remove(info);
                        }
                    } else {
                        info.whitelisted = false;
                        WhiteListManager.getInstance().update(context, info, 0);
                        if (!info.userApp && !isInKillList(info.packageName)) {
                            killList.add(info);
                        }

                        for (int i = 0; i < processes.size(); i++) {
                            if (processes.get(i).checked) {

                            } else {
                                break;
                            }
                        }
                    }
                    // Every toggle restarts the icon timer, recomputes selectedMemory and
                    // refreshes the select-all box.
                    restartRefreshTimer();
                    updateMemoryText();
                    updateSelectAllState(getProcesses());
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A row tap opens a dialog that can kill that package now, or add it to or
                    // remove it from the whitelist.
                    final ProcessDialog dialog = new ProcessDialog(context, new ProcessDialog.Listener() {
                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onPositive() {
                            ActivityManager activityManager = (ActivityManager) ProcessManagerActivity.this.getSystemService(Context.ACTIVITY_SERVICE);

                            //recycle memory
                            ProcessInfo info = processes.get(position);
                            // Kills every pid gathered for the package and asks ActivityManager to
                            // kill its background processes, then removes the row and recomputes
                            // the size text. position is the one captured when the row was bound.
                            for (int pid : info.pids) {
                                android.os.Process.killProcess(pid);
                            }

                            // kill background process
                            activityManager.killBackgroundProcesses(info.packageName);

                            ToastUtils.show(context, getString(R.string.clean_size, FileSizeUtils.formatSize(info.memorySize)));

                            processes.remove(info);
                            ProcessAdapter.this.notifyDataSetChanged();
                            updateMemoryText();
                        }
                    });
                    dialog.setProcessInfo(info);
                    dialog.setMessage(getString(R.string.process_file,
                            info.sizeText, info.packageName));
                    dialog.setPositiveButton(R.string.dialog_btn_kill_process);
                    if (info.whitelisted) {
                        dialog.addAction(R.string.process_remove_white, R.drawable.icon_pop_remove, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Removing the package from the whitelist checks the row, and
                                // sortProcesses moves it into the non-whitelisted group.
                                WhiteListManager.getInstance().update(context, info, 0);
                                processes.get(position).checked = true;
                                processes.get(position).whitelisted = false;
                                sortProcesses();
                            }
                        });
                    } else {
                        dialog.addAction(R.string.process_add_white, R.drawable.icon_small_add, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Adding the package to the whitelist unchecks the row, and
                                // sortProcesses moves it to the whitelisted group at the end.
                                WhiteListManager.getInstance().update(context, info, 1);
                                processes.get(position).checked = false;
                                processes.get(position).whitelisted = true;
                                sortProcesses();
                            }
                        });
                    }
                    dialog.setNegativeButton(R.string.dialog_btn_cancel);
                    dialog.show();
                }
            });

            return convertView;
        }
    }

    /**
     * Runs the clean. startResultAnimation is called on the main thread, shows the result panel
     * and starts this thread, whose run kills the selected packages and reports through what 2.
     */
    class CleanProcessThread extends Thread {
        public void startResultAnimation() {

            scanResultView.setVisibility(View.VISIBLE);
            mScanLayout.setVisibility(View.INVISIBLE);

            startIconAnimation();
            start();

            // The amount shown is selectedMemory as it stands when cleaning starts; the second
            // line stays invisible until what 2 shows it.
            cleanResultText1.setMemorySize(selectedMemory);
            cleanResultText2.setText(R.string.clean_size_2);
            cleanResultText2.setVisibility(View.INVISIBLE);
        }

        public void startIconAnimation() {
            // Three chained moves: a rise from an offset of bottom plus three heights over 700 ms;
            // then, after 300 ms, a move up by its bottom with a slight overshoot over 600 ms;
            // then, after 500 ms, the first rise again. Example: a bottom of 200 and a height of
            // 50 start the icon 350 px below its place.
            TranslateAnimation translateUp = new TranslateAnimation(0, 0, cleanResultIcon.getBottom() + cleanResultIcon.getHeight() * 3, 0);
            translateUp.setFillAfter(true);
            translateUp.setDuration(700);
            translateUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    TranslateAnimation translateDown = new TranslateAnimation(0, 0, 0, -cleanResultIcon.getBottom());
                    translateDown.setDuration(600);
                    translateDown.setStartOffset(300);
                    translateDown.setInterpolator(new AnticipateOvershootInterpolator(1.2F));
                    translateDown.setFillAfter(true);
                    translateDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            TranslateAnimation repeat = new TranslateAnimation(0, 0, cleanResultIcon.getBottom() + cleanResultIcon.getHeight() * 3, 0);
                            repeat.setFillAfter(true);
                            repeat.setDuration(700);
                            repeat.setStartOffset(500);
                            cleanResultIcon.startAnimation(repeat);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    cleanResultIcon.startAnimation(translateDown);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            cleanResultIcon.startAnimation(translateUp);
        }

        @Override
        public void run() {
            super.run();

            long startTime = System.currentTimeMillis();
            //recycle memory
            ArrayList<ProcessInfo> currentSelectedlist = adapter.getSelectedProcesses();
            ActivityManager activityManager = (ActivityManager) ProcessManagerActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
            long totalSize = 0L;

            for (ProcessInfo pi : currentSelectedlist) {
                totalSize += pi.memorySize;

                for (int pid : pi.pids) {
                    android.os.Process.killProcess(pid);
                }
                activityManager.killBackgroundProcesses(pi.packageName);

                // Each selected package has all its pids killed, gets a background-process kill
                // and is passed to AppUtils.handleKilledPackage; totalSize sums their memory.
                AppUtils.handleKilledPackage(context, pi.packageName);
            }
            //等待进场广告, at most 30 * 300 ms
            int count = 0;
            // Polls every 300 ms for showAd's outcome and gives up after 30 polls, about 9
            // seconds. adLoaded is also set true on failure, which ends the wait as well.
            while (!adLoaded) {
                count++;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (count >= 30) {
                    break;
                }
            }
            // show the result no earlier than 3 seconds after the start
            long usingTime = System.currentTimeMillis() - startTime;

            // Pads the whole run to at least 3 seconds. Example: 1200 ms of work gives a 1800 ms
            // delay, and 3500 ms gives 0.
            long delay = 3000 - usingTime > 0 ? 3000 - usingTime : 0;

            Message cleanResultMessage = new Message();
            cleanResultMessage.what = 2;
            cleanResultMessage.obj = totalSize;
            handler.sendMessageDelayed(cleanResultMessage, delay);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_manager);
        TitleUtils.setTitle(activity, R.string.activity_process_manager);

        EventLogger.logEvent(context, EventLogger.CATEGORY_MEMORY_BOOST, EventLogger.ACTION_SHOW, "内存加速");

        // Read here and used later by the what 1 branch and by finish.
        fromNotify = getIntent().getBooleanExtra("from_notify", false);

        TextView bottom = (TextView) findViewById(R.id.banner_more);
        bottom.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_nav_lgnore, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both scan loops at their next check, releases the ad factory and stops the icon
        // timer.
        destroyed = true;
        if (adManager != null) {
            adManager.release();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed only while the ad slide-in is pending or running.
        if (keyCode == KeyEvent.KEYCODE_BACK && finishPending) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
