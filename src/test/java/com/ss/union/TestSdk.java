package com.ss.union;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.util.NetworkClient;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/** Starts the SDK once for a test class, against a stand-in server on 127.0.0.1. */
public class TestSdk {

    public interface Check {
        boolean done() throws Exception;
    }

    private static StandInServer server;
    private static final Map<Activity, Intent> startedBy = new HashMap<>();

    /** Waits up to 10 s for check, letting the main thread run what the network posts to it. */
    public static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.done(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", check.done());
    }

    /** The SDK screen the game was asked to start for a result, started as the host does. */
    public static <T extends Activity> T screen(Activity game, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        startedBy.put(screen, started.intent);
        return screen;
    }

    /** Hands a finished screen's result back to the game, as the host does. */
    public static void returnResult(Activity game, Activity screen) {
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(game).receiveResult(startedBy.remove(screen), shadow.getResultCode(), shadow.getResultIntent());
    }

    public static View view(Activity screen, String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    public static void type(Activity screen, String id, String text) {
        ((TextView) view(screen, id)).setText(text);
    }

    public static void tap(Activity screen, String id) {
        view(screen, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean shows(Activity screen, String id) {
        View v = view(screen, id);
        return v != null && v.isShown();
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

    /** Logs a visitor in from the game, as a player who taps "visitor" and then "not now". */
    public static void visitorLogin(Activity game, StatusCallback answer) throws Exception {
        SsGameApi.tryLogin(game, 2, answer);
        Activity screen = screen(game, MobileActivity.class);
        tap(screen, "visitor_login_rl");
        waitFor(() -> shows(screen, "visitor_bind_NO"));
        tap(screen, "visitor_bind_NO");
        returnResult(game, screen);
    }

    public static StandInServer server() {
        return server;
    }
}
