/*
 * Checks the app-log side of the SDK under Robolectric in two separate tests. The first routes the
 * network client to a local StandInServer, tracks one event and compares the device id in that
 * event's header with the id the logger holds. The second writes, edits and deletes play periods
 * in the local store, then checks the order and flags of what a query returns.
 */
package com.ss.union.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ss.union.core.db.GamePeriodStore;
import com.ss.union.core.db.model.GamePeriod;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.common.applog.LocalAppLog;
import com.ss.union.util.NetworkClient;

import java.util.List;
import java.util.Stack;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Test
    public void trackedEventArrivesWithTheRegisteredDeviceIdInItsHeader() throws Exception {
        StandInServer server = new StandInServer();
        try {
            // Every URL the network client builds passes through server::local, so requests reach
            // the local server; the finally block sets the rewriter back to null so later tests in
            // the same JVM are not redirected.
            NetworkClient.setUrlRewriter(server::local);
            Context context = RuntimeEnvironment.getApplication();
            AppLogger.initialize(context);
            AppLogger.trackEvent(context, "SDK_GAME", "probe");
            // Blocks for up to 10000 ms for events with this category and tag; the size check that
            // follows means a second copy of the event would also fail the test.
            List<JSONObject> events = server.await("SDK_GAME", "probe", 10000);
            assertEquals(1, events.size());
            String deviceId = events.get(0).getJSONObject("header").getString("device_id");
            assertFalse(deviceId.isEmpty());
            // The id in the header must equal the one the logger reports afterwards, so the event
            // carries the registered id.
            assertEquals(deviceId, AppLogger.getDeviceId());
            assertEquals("umeng", events.get(0).getString("platform"));
        } finally {
            NetworkClient.setUrlRewriter(null);
            server.stop();
        }
    }

    @Test
    public void storedPlayPeriodsComeBackNewestFirstAndPaused() {
        GamePeriodStore store = LocalAppLog.getInstance(RuntimeEnvironment.getApplication());
        // Inserted with start times 1000, 5000 and 3000, so insertion order and time order differ
        // and the order checks below can tell them apart.
        long first = store.insertGamePeriod(1000, 2000);
        long last = store.insertGamePeriod(5000, 5000);
        long middle = store.insertGamePeriod(3000, 3500);
        // Widens the zero-length period 5000–5000 to 5000–6000; the end-time check below reads it
        // back.
        store.updateGamePeriod(last, 5000, 6000);
        store.deleteGamePeriod(middle);

        Stack<GamePeriod> periods = store.queryGamePeriods();
        assertEquals(2, periods.size());
        // Index 0 of the Stack, its bottom, must hold the period with the latest times, and peek,
        // its top, the earliest, so popping yields the oldest first.
        assertEquals(last, periods.get(0).id);
        assertEquals(6000, periods.get(0).endTime);
        assertEquals(first, periods.peek().id);
        // The earliest period, stored with only a start and an end time, must come back flagged
        // paused.
        assertTrue(periods.peek().paused);
    }
}
