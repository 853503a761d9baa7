package com.vellelix.cleanmyphone.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.vellelix.cleanmyphone.application.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 18: AdFactory, driven by the settings shipped in assets, runs through a slot's placements
 * to the stand-ins (which never fill) and ends in one onLoadFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFactoryTest {
    /**
     * The slot types the screens and services load (10007 is used by none).
     */
    private static final int[] USED_TYPES = {10000, 10001, 10002, 10003, 10004, 10005, 10006, 10008, 10009};

    private Context context;
    private ShadowLooper looper;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        looper = shadowOf(Looper.getMainLooper());
        looper.idle();
    }

    @Test
    public void everyUsedSlotTriesEachPlacementInTurnThenFailsOnce() {
        AdConfig config = MyApplication.getInstance().getDataManager();
        for (int type : USED_TYPES) {
            events.clear();
            int placements = config.getPlacements(context, type).size();
            assertTrue("slot " + type + " has placements", placements > 1);
            long start = SystemClock.uptimeMillis();

            new AdFactory(context).load(type, 20005, new RecordingListener());
            // Each placement's stand-in answers "no fill" in one main-thread task; the next
            // placement is requested from that answer, so the chain takes one task per placement.
            for (int i = 0; i < placements; i++) {
                assertTrue("slot " + type + " ended early at placement " + i, events.isEmpty());
                looper.runOneTask();
            }
            assertEquals("slot " + type, "[failed]", events.toString());
            // No placement waited for its 6 s timeout, and no late timeout fails the load again.
            assertEquals(start, SystemClock.uptimeMillis());
            looper.idleFor(Duration.ofSeconds(30));
            assertEquals("slot " + type, "[failed]", events.toString());
        }
    }

    @Test
    public void slotTypeWithoutPlacementsFailsAtOnce() {
        assertTrue(MyApplication.getInstance().getDataManager().getPlacements(context, 10007).isEmpty());

        new AdFactory(context).load(10007, 20005, new RecordingListener());

        assertEquals("[failed]", events.toString());
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals("[failed]", events.toString());
    }

    @Test
    public void releaseStopsThePendingTimeout() {
        AdFactory factory = new AdFactory(context);
        factory.load(10002, 20005, new RecordingListener());
        // The second placement is now requested, with its 6 s timeout armed.
        looper.runOneTask();
        assertTrue(events.isEmpty());

        factory.release();
        looper.idleFor(Duration.ofSeconds(30));

        // A timeout left armed would have moved on through the other placements to onLoadFailed.
        assertTrue(events.toString(), events.isEmpty());
    }

    private class RecordingListener implements AdFactory.FactoryListener {
        @Override
        public void onLoadFailed(String error) {
            events.add("failed");
        }

        @Override
        public void onAdLoaded2(AdInfo adInfo) {
            events.add("loaded");
        }

        @Override
        public void onAdShown() {
            events.add("shown");
        }

        @Override
        public void onAdClosed2() {
            events.add("closed");
        }

        @Override
        public void onAdClicked2(AdInfo adInfo) {
            events.add("clicked");
        }
    }
}
