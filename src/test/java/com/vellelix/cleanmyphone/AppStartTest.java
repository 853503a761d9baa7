/*
 * Starts the app the way Android does under Robolectric. MyApplication's start must have started
 * ResidentNtfService and stored a positive "reboot_time". Then the home activity is launched and,
 * once its RAM figures appear, its title, RAM line and tab texts are printed to standard output.
 * The host's MemAvailable value is given to the shadow ActivityManager so the printed figures are
 * real.
 */
package com.vellelix.cleanmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.vellelix.cleanmyphone.application.MyApplication;
import com.vellelix.cleanmyphone.service.ResidentNtfService;
import com.vellelix.cleanmyphone.utils.PrefUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start and the README's start command: the app starts as Android starts it (MyApplication,
 * then the launcher activity) and the home screen shows its title, tabs and RAM figures.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsApplicationThenHomeScreen() throws Exception {
        // Robolectric builds the application class the manifest names, which makes this cast hold.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The first service recorded since the sandbox started is the one the application's start
        // launched.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(ResidentNtfService.class.getName(), service.getComponent().getClassName());
        assertTrue(PrefUtils.getLong(app, "reboot_time") > 0);

        // The simulated ActivityManager is given this machine's available RAM to show.
        ActivityManager.MemoryInfo available = new ActivityManager.MemoryInfo();
        // Reading /proc/meminfo needs a Linux host, and only the MemAvailable line is used.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemAvailable:")) {
                // That line has the form "MemAvailable: N kB"; removing non-digits leaves N in kB,
                // and times 1024 gives bytes, e.g. "MemAvailable: 2048 kB" becomes 2097152.
                available.availMem = Long.parseLong(line.replaceAll("\\D", "")) * 1024;
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(available);

        MainCleanActivity home = Robolectric.buildActivity(MainCleanActivity.class).setup().get();
        TextView percent = (TextView) home.findViewById(R.id.tv_parent_value);
        TextView memory = (TextView) home.findViewById(R.id.tv_memory_value);
        // RAM is read on a worker thread, then animated on the main thread.
        for (int i = 0; i < 100 && !memory.getText().toString().contains("/"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        assertTrue(memory.getText().toString().contains("/"));

        // The summary is only printed, and the one assertion is on the title.
        StringBuilder shown = new StringBuilder();
        shown.append("Title: ").append(((TextView) home.findViewById(R.id.banner_title)).getText()).append('\n');
        shown.append("RAM used: ").append(percent.getText()).append("% (").append(memory.getText()).append(")\n");
        int[] tabs = {R.id.tab_boost, R.id.tab_junkclean, R.id.tab_cpu_cooler, R.id.tab_applock,
                R.id.tab_notification_clean, R.id.tab_super_boost, R.id.tab_app_manager};
        for (int id : tabs) {
            shown.append("Tab: ").append(textOf(home.findViewById(id))).append('\n');
        }
        System.out.println(shown);
        assertEquals(home.getString(R.string.activity_main),
                ((TextView) home.findViewById(R.id.banner_title)).getText().toString());
    }

    /**
     * The tree is flattened depth first: a TextView gives its text, a ViewGroup joins its
     * children's text without separators, and any other view gives an empty string.
     */
    private static String textOf(android.view.View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(textOf(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
