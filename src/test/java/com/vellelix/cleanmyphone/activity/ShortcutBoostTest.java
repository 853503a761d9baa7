/*
 * Follows the home-screen shortcut's chain. CleanShortcutActivity finishes at once and starts
 * UnlockBoostActivity, which boosts the apps set up by runApps and then starts CleanResultActivity
 * with a flag and a result text. Both tests reuse BoostScreensTest's runApps and waitFor, whose
 * 200 ms steps of the looper clock let timed work run.
 */
package com.vellelix.cleanmyphone.activity;

import static com.vellelix.cleanmyphone.activity.BoostScreensTest.runApps;
import static com.vellelix.cleanmyphone.activity.BoostScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.vellelix.cleanmyphone.HomeScreenTest;
import com.vellelix.cleanmyphone.R;
import com.vellelix.cleanmyphone.utils.FileSizeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The home-screen shortcut's quick boost and the clean result screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.ProcessMemoryShadow.class)
public class ShortcutBoostTest {

    @Test
    public void shortcutBoostsAndEndsOnResultScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        runApps(app, 0, "com.example.shortcut");
        CleanShortcutActivity shortcut = Robolectric.buildActivity(CleanShortcutActivity.class).setup().get();
        // The shortcut finishes during its first lifecycle pass, after starting the boost screen.
        assertTrue(shortcut.isFinishing());
        Intent open = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(UnlockBoostActivity.class.getName(), open.getComponent().getClassName());

        UnlockBoostActivity unlock = Robolectric.buildActivity(UnlockBoostActivity.class, open).setup().get();
        // The boost screen finishes by itself once its work is done.
        waitFor(() -> unlock.isFinishing());
        Intent result = shadowOf(unlock).getNextStartedActivity();
        assertEquals(CleanResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("boost", result.getStringExtra("flag"));
        // There is one app at pid 2000, so the result text formats 2000 * 1024 bytes.
        assertEquals(app.getString(R.string.clean_size, FileSizeUtils.formatSize(2000 * 1024L)),
                result.getStringExtra("result"));
        // getBackgroundPackage reports the package last passed to killBackgroundProcesses, so this
        // app was stopped that way.
        assertEquals("com.example.shortcut",
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    }

    @Test
    public void resultScreenShowsEachFlagsResultAndLeavesOnceTheAdIsDone() throws Exception {
        // Each flag gets its own screen, and the result text passed in is shown as it is.
        for (String flag : new String[]{"boost", "apk", "junk"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CleanResultActivity.class)
                    .putExtra("flag", flag).putExtra("result", flag + " done");
            CleanResultActivity screen = Robolectric.buildActivity(CleanResultActivity.class, intent).setup().get();
            assertEquals(flag + " done", ((TextView) screen.findViewById(R.id.tv_clear_result)).getText().toString());
            // Back is held until the ad answered (the stand-ins never fill) or 3 s passed.
            waitFor(() -> {
                // Back is pressed on every poll round. Because waitFor moves the looper 200 ms per
                // round, the 3 s limit is reached after about 15 rounds if nothing answers sooner.
                screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                return screen.isFinishing();
            });
        }
    }
}
