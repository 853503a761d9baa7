/*
 * Checks WhiteListManager's update with flag 1 and then 0 against what getWhiteList returns: the
 * first call must store a whitelisted row with the given name, and the second must turn that same
 * row off rather than add another.
 */
package com.vellelix.cleanmyphone.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.vellelix.cleanmyphone.model.ProcessInfo;
import com.vellelix.cleanmyphone.model.WhiteProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The boost whitelist kept in SQLite: a package is stored, then taken off the list.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteListManagerTest {

    @Test
    public void storesAndRemovesAPackage() {
        Context context = RuntimeEnvironment.getApplication();
        ProcessInfo info = new ProcessInfo();
        info.packageName = "com.test.whitelisted";
        info.name = "Whitelisted";

        WhiteListManager.getInstance().update(context, info, 1);
        WhiteProcess stored = find(context, info.packageName);
        assertTrue(stored.whitelisted);
        assertEquals("Whitelisted", stored.name);

        // Taken off the list, the row stays as "not whitelisted" (a system app then stays
        // selected for cleaning), and it is not stored twice.
        WhiteListManager.getInstance().update(context, info, 0);
        assertFalse(find(context, info.packageName).whitelisted);
    }

    /**
     * Scans the whole list for the package and fails on a second match or on none, so every lookup
     * also checks there is exactly one row per package.
     */
    private static WhiteProcess find(Context context, String pkg) {
        WhiteProcess found = null;
        for (WhiteProcess wp : WhiteListManager.getInstance().getWhiteList(context)) {
            if (pkg.equals(wp.packageName)) {
                assertEquals("one row per package", null, found);
                found = wp;
            }
        }
        assertTrue(found != null);
        return found;
    }
}
