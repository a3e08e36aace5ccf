package com.ss.union;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.util.NetworkClient;

import org.robolectric.Robolectric;

import standin.StandInServer;

/** Starts the SDK once for a test class, against a stand-in server on 127.0.0.1. */
public class TestSdk {

    public interface Check {
        boolean done() throws Exception;
    }

    private static StandInServer server;

    public static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.done(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", check.done());
    }

    /** A game activity, with the SDK started and its device registered. */
    public static Activity game() throws Exception {
        if (server == null) {
            server = new StandInServer();
            NetworkClient.setUrlRewriter(server::local);
        }
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SsGameApi.init(game, "client-1", "pay-key");
        waitFor(() -> AppLogger.getDeviceId() != null && !AppLogger.getDeviceId().isEmpty());
        return game;
    }

    public static StandInServer server() {
        return server;
    }
}
