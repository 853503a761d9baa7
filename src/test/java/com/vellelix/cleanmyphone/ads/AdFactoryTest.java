/*
 * Checks AdFactory's fallback through a slot's placements using the ad settings from assets.
 * RecordingListener appends each callback to events, and requestedPlacements rebuilds the order of
 * requests from the debug log lines AdFactory writes under its tag. setUp drains the main looper
 * and clears the log, so only the current load is seen; tearDown turns debug logging off again.
 * The tests step the looper with idle, idleFor, runOneTask or a direct timeout message, to tell
 * placements that answered from placements that timed out.
 */
package com.vellelix.cleanmyphone.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.vellelix.cleanmyphone.application.MyApplication;
import com.vellelix.cleanmyphone.utils.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * AdFactory, driven by the settings shipped in assets, runs through a slot's placements
 * to the stand-ins (which never fill) and ends in one onLoadFailed. Screens opened by earlier
 * tests may leave timers that post to the main looper, so these tests run what is due and read
 * the log rather than counting the looper's tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFactoryTest {
    /**
     * The slot types the screens and services load (10007 is used by none).
     */
    private static final int[] USED_TYPES = {10000, 10001, 10002, 10003, 10004, 10005, 10006, 10008, 10009};

    private Context context;
    private ShadowLooper looper;
    /**
     * Callback names in arrival order, compared as a string such as "[failed]".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        looper = shadowOf(Looper.getMainLooper());
        // Tasks posted earlier run here, before the log is cleared, so their output cannot mix
        // into this test's log.
        looper.idle();
        // AdFactory logs each placement it requests while debugging: the log tells which it tried.
        Logger.isDebug = true;
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        Logger.isDebug = false;
    }

    @Test
    public void everyUsedSlotTriesEachPlacementInTurnThenFailsOnce() {
        AdConfig config = MyApplication.getInstance().getAdConfig();
        for (int type : USED_TYPES) {
            // Events and log are reset for each slot, so each slot's assertions see only its own
            // load.
            events.clear();
            ShadowLog.clear();
            List<String> placements = new ArrayList<>();
            for (PlacementItem item : config.getPlacements(context, type)) {
                placements.add(item.placementId);
            }
            // At least two placements are needed to show a move from one placement to the next.
            assertTrue("slot " + type + " has placements", placements.size() > 1);

            new AdFactory(context).load(type, 20005, new RecordingListener());
            // load itself raises no callback; every answer arrives later on the main looper.
            assertTrue("slot " + type + " failed at once", events.isEmpty());
            // Each placement's stand-in answers "no fill" in a main-thread task, and the next
            // placement is requested from that answer. idle() runs only what is due now and never
            // moves the clock, so reaching the failure here shows no placement waited for its 6 s
            // timeout.
            looper.idle();
            assertEquals("slot " + type, placements, requestedPlacements());
            assertEquals("slot " + type, "[failed]", events.toString());
            // No late timeout fails the load again.
            looper.idleFor(Duration.ofSeconds(30));
            // Thirty seconds is well past the 6 s timeout, so any timeout still armed would have
            // fired.
            assertEquals("slot " + type, "[failed]", events.toString());
        }
    }

    @Test
    public void slotTypeWithoutPlacementsFailsAtOnce() {
        // Slot 10007 has no placements in the shipped settings.
        assertTrue(MyApplication.getInstance().getAdConfig().getPlacements(context, 10007).isEmpty());

        new AdFactory(context).load(10007, 20005, new RecordingListener());

        // The failure comes during load itself, without any looper step.
        assertEquals("[failed]", events.toString());
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals("[failed]", events.toString());
    }

    @Test
    public void interstitialThatAnswersAfterItsTimeoutDoesNotSkipTheNextPlacement() {
        // AdMob's interstitial first, then Facebook's
        List<PlacementItem> slots = MyApplication.getInstance().getAdConfig().getPlacements(context, 10005);
        // The list is reversed before load, and the requests are expected in this reversed order.
        Collections.reverse(slots);
        AdFactory factory = new AdFactory(context);
        factory.load(10005, 20005, new RecordingListener());
        // The 6 s timeout comes before the AdMob stand-in's answer, as for a slow network.
        factory.handler.handleMessage(factory.handler.obtainMessage(0));
        // The first placement's answer then runs after its timeout has fired. The second placement
        // must still be requested, and the load must fail only once.
        looper.idle();

        assertEquals(Arrays.asList(slots.get(0).placementId, slots.get(1).placementId), requestedPlacements());
        assertEquals("[failed]", events.toString());
    }

    @Test
    public void releaseStopsThePendingTimeout() {
        AdFactory factory = new AdFactory(context);
        factory.load(10002, 20005, new RecordingListener());
        // Run until the second placement is requested, with its 6 s timeout armed.
        while (requestedPlacements().size() < 2) {
            // Running one task at a time stops the loop right after the second request, before any
            // later task runs.
            looper.runOneTask();
        }
        assertTrue(events.isEmpty());

        factory.release();
        looper.idleFor(Duration.ofSeconds(30));

        // A timeout left armed would have moved on through the other placements to onLoadFailed.
        assertTrue(events.toString(), events.isEmpty());
    }

    /**
     * The placement ids AdFactory has requested since the log was cleared, in order.
     */
    private static List<String> requestedPlacements() {
        List<String> ids = new ArrayList<>();
        // Keeps only lines that start with the request prefix and takes the text after the prefix
        // as the placement id.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CludAdFactory")) {
            if (item.msg.startsWith("loadNative slotId: ")) {
                ids.add(item.msg.substring("loadNative slotId: ".length()));
            }
        }
        return ids;
    }

    /**
     * An inner class, so its callbacks write into the enclosing test's events list.
     */
    private class RecordingListener implements AdFactory.FactoryListener {
        @Override
        public void onLoadFailed(String error) {
            events.add("failed");
        }

        @Override
        public void onAdLoaded(AdInfo adInfo) {
            events.add("loaded");
        }

        @Override
        public void onAdShown() {
            events.add("shown");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {
            events.add("clicked");
        }
    }
}
