/*
 * Checks the shared helpers directly: size formatting, the sort order of ProcessInfo, text
 * highlighting, recursive file deletion and killCleanableApps. Only the last needs set-up. It
 * installs packages, writes a whitelist row, gives running processes to both the activity manager
 * shadow and the application's own list, and gets per-process memory from the shadow named in the
 * class's Config.
 */
package com.vellelix.cleanmyphone.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.vellelix.cleanmyphone.application.MyApplication;
import com.vellelix.cleanmyphone.db.WhiteListManager;
import com.vellelix.cleanmyphone.model.ProcessInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.vellelix.cleanmyphone.HomeScreenTest;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The rules of the shared helpers that the boost, junk and pop-up screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.ProcessMemoryShadow.class)
public class UtilsRulesTest {

    @Test
    public void fileSizesInBothFormats() {
        // Below 1024 the size stays in bytes; 1572864 is 1.5 × 1024 × 1024 and shows with one
        // decimal as 1.5MB, and 2 × 1024³ shows as 2.0GB.
        assertEquals("512B", FileSizeUtils.formatSize(512));
        assertEquals("1.5MB", FileSizeUtils.formatSize(1572864));
        assertEquals("2.0GB", FileSizeUtils.formatSize(2L * 1024 * 1024 * 1024));
        // The boost screen splits number and unit on "##".
        assertArrayEquals(new String[]{"1.5", "MB"}, FileSizeUtils.formatSizeParts(1572864).split("##"));
        // Zero keeps the whole-number form with the B unit.
        assertArrayEquals(new String[]{"0", "B"}, FileSizeUtils.formatSizeParts(0).split("##"));
    }

    @Test
    public void processesSortLargerMemoryFirst() {
        ArrayList<ProcessInfo> list = new ArrayList<ProcessInfo>(
                Arrays.asList(process("a", 10), process("b", 300), process("c", 20)));
        // Memory 10, 300 and 20 sorts to 300, 20, 10, so the natural order of ProcessInfo puts the
        // largest memory first.
        Collections.sort(list);
        assertEquals("b", list.get(0).packageName);
        assertEquals("c", list.get(1).packageName);
        assertEquals("a", list.get(2).packageName);
    }

    @Test
    public void highlightColoursEveryGivenPart() {
        // "Foo" occurs twice and "2MB" once, so three spans are expected: every occurrence of a
        // part is coloured, not only the first.
        CharSequence text = HighlightUtils.highlight(Color.BLUE, "Foo left 2MB; delete Foo?", "Foo", "2MB");
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(3, spans.length);
        StringBuilder coloured = new StringBuilder();
        for (ForegroundColorSpan span : spans) {
            assertEquals(Color.BLUE, span.getForegroundColor());
            int start = ((Spanned) text).getSpanStart(span);
            coloured.append(text.subSequence(start, ((Spanned) text).getSpanEnd(span))).append(',');
        }
        assertTrue(coloured.indexOf("Foo,") >= 0 && coloured.indexOf("2MB,") >= 0);
        // Highlighting adds spans only; the characters stay as given.
        assertEquals("Foo left 2MB; delete Foo?", text.toString());
    }

    @Test
    public void deleteFilesRemovesFoldersWithContent() throws Exception {
        File root = RuntimeEnvironment.getApplication().getCacheDir();
        File folder = new File(root, "leftover/sub");
        assertTrue(folder.mkdirs());
        write(new File(folder, "a.log"));
        write(new File(root, "leftover/b.tmp"));
        File single = new File(root, "single.apk");
        write(single);

        // A folder path and a file path in one list; the folder holds a nested folder and files,
        // so it can only be removed once its content is deleted first.
        AssetUtils.deleteFiles(Arrays.asList(new File(root, "leftover").getPath(), single.getPath()));

        assertFalse(new File(root, "leftover").exists());
        assertFalse(single.exists());
    }

    @Test
    public void cleanableMemorySkipsOwnSystemAndWhitelistedApps() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        install(app, "com.test.userapp", 0);
        install(app, "com.test.keptapp", 0);
        install(app, "com.test.systemapp", ApplicationInfo.FLAG_SYSTEM);
        // Flag 1 puts com.test.keptapp on the whitelist.
        WhiteListManager.getInstance().update(app, process("com.test.keptapp", 0), 1);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Own package pid 1, user app pid 2, whitelisted app pid 3 and system app pid 4; only pid
        // 2 belongs to an app that is not this one, not whitelisted and not flagged as system.
        shadowOf(am).setProcesses(Arrays.asList(
                running(app.getPackageName(), 1), running("com.test.userapp", 2),
                running("com.test.keptapp", 3), running("com.test.systemapp", 4)));
        ArrayList<ProcessInfo> listed = new ArrayList<ProcessInfo>(Arrays.asList(
                process("com.test.userapp", 1), process("com.test.keptapp", 1),
                process("com.test.systemapp", 1)));
        // The application's list leaves out its own package; killCleanableApps has to remove the
        // stopped app from this same list.
        app.setRunningProcesses(listed);

        // The user app's process, pid 2, holds 2 kB under the test shadow.
        assertEquals(2 * 1024, AdUtils.killCleanableApps(app));

        // Only the user app was stopped, and it left the application's running list.
        assertEquals("com.test.userapp", shadowOf(am).getBackgroundPackage());
        // The two remaining entries keep their original order.
        assertEquals(2, listed.size());
        assertEquals("com.test.keptapp", listed.get(0).packageName);
        assertEquals("com.test.systemapp", listed.get(1).packageName);
    }

    private static ProcessInfo process(String pkg, long memory) {
        ProcessInfo p = new ProcessInfo();
        p.packageName = pkg;
        p.name = pkg;
        p.memorySize = memory;
        return p;
    }

    private static ActivityManager.RunningAppProcessInfo running(String pkg, int pid) {
        // Process name, pid and a package list holding just that package.
        return new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
    }

    private static void install(Context context, String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // FLAG_SYSTEM marks a system app; 0 makes a user app.
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static void write(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // 64 zero bytes, so each file is non-empty.
        out.write(new byte[64]);
        out.close();
    }
}
