/*
 * Checks SDK start-up in name order, because the first test needs an SDK that no earlier test has
 * initialised. Calls with a null activity, an empty client key or a null pay key must leave the
 * SDK uninitialised. A valid call must create a single instance, register the device with a
 * StandInServer and store the recorder switch that the server settings send. waitFor polls a Check
 * for background work.
 */
package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.util.NetworkClient;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkInitTest {

    /**
     * A condition that waitFor polls; it may throw, and an exception fails the test at once.
     */
    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // Polls up to 200 times with 50 ms sleeps, about 10 s in all, then asserts once more, so a
        // timeout fails with the message timed out.
        for (int i = 0; i < 200 && !check.done(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", check.done());
    }

    @Test
    public void a_badArgumentsLeaveTheSdkUninitialised() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SsGameApi.init(null, "client", "key");
        SsGameApi.init(game, "", "key");
        SsGameApi.init(game, "client", null);
        try {
            // isLogin serves as a probe: on an uninitialised SDK it throws with the message
            // checked below.
            SsGameApi.isLogin();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("GameSdk not init", e.getMessage());
        }
    }

    @Test
    public void b_initRegistersTheDeviceAndTakesTheServerSettings() throws Exception {
        final StandInServer server = new StandInServer();
        try {
            // The settings reply turns the recorder off with 0, yet the instance made by init
            // still reports it enabled; only a GameAppData built later reads the stored switch.
            server.settings.put("open_game_play_recorder", 0);
            NetworkClient.setUrlRewriter(server::local);
            Activity game = Robolectric.buildActivity(Activity.class).setup().get();

            SsGameApi.init(game, "client-1", "pay-key");
            final GameSdk sdk = GameSdk.requireInstance();
            // A second init with different keys must replace neither the instance nor its client
            // key.
            SsGameApi.init(game, "client-2", "other-key");
            assertSame(sdk, GameSdk.requireInstance());
            assertEquals("client-1", sdk.getClientKey());
            assertFalse(SsGameApi.isLogin());
            assertTrue(GameAppData.requireInstance().isRecorderEnabled());

            waitFor(() -> AppLogger.getDeviceId() != null && !AppLogger.getDeviceId().isEmpty());
            assertNotNull(server.deviceOf(AppLogger.getDeviceId()));
            // the next start reads the recorder switch that the settings turned off
            waitFor(() -> !new GameAppData(sdk).isRecorderEnabled());
        } finally {
            NetworkClient.setUrlRewriter(null);
            server.stop();
        }
    }
}
