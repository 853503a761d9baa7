/*
 * Base for support-library fragment activities, with the same setup and analytics as the plain
 * base activity. onCreate stores the simple class name in its own static, keeps self references
 * and drops the title bar before any content is set. setContentView(int) fits the known containers
 * to the system windows and then hands control to the subclass's initContent. Resume and pause
 * report the screen to Umeng, Facebook app events and Google Analytics under the class's simple
 * name; unlike the plain base, resume does not hide the super-clean row.
 */
package com.vellelix.cleanmyphone.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.application.MyApplication;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragmentActivity extends FragmentActivity{
    protected Context context;
	protected Activity activity;
    /**
     * Separate from the plain base activity's field of the same name; only fragment activities
     * update it, and only when they are created.
     */
    public static String currentActivityName = "";

    /**
     * Invoked at the end of setContentView(int), once the layout's views can be found.
     */
    public abstract void initContent();

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivityName = getClass().getSimpleName();
        context = this;
        activity = this;
        // Has to come before any content is added, which is why subclasses set their layout only
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired by name with the onPageStart call in onResume.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
        AppEventsLogger.activateApp(this);
        // One screen-view hit per resume, named after the concrete subclass.
        Tracker tracker = MyApplication.getInstance().getAppTracker();
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();        
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // API 19 and 20 only: makes the status bar translucent, then pads each container that is
        // present back below it with fitsSystemWindows.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Translucent status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View root = findViewById(R.id.root_layout);
            if (root != null) {
                root.setFitsSystemWindows(true);
            }

            View contentView = findViewById(R.id.content_frame);
            if (contentView != null) {
                contentView.setFitsSystemWindows(true);
            }

            View leftRootLayout = findViewById(R.id.ll_left_root);
            if (leftRootLayout != null) {
                leftRootLayout.setFitsSystemWindows(true);
            }
        }

        // Lollipop and later get the padding without the translucent flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            View root = findViewById(R.id.root_layout);
            if (root != null) {
                root.setFitsSystemWindows(true);
            }

            View contentView = findViewById(R.id.content_frame);
            if (contentView != null) {
                contentView.setFitsSystemWindows(true);
            }

            View leftRootLayout = findViewById(R.id.ll_left_root);
            if (leftRootLayout != null) {
                leftRootLayout.setFitsSystemWindows(true);
            }
        }
        // Called after the window adjustments, every time setContentView(int) is called.
        initContent();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }
}
