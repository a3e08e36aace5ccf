/*
 * Runs two game-facing flows on the shared TestSdk setup. A resume followed by a pause must reach
 * the server as a launch and a terminate session event that share one session id and carry the
 * registered device id. The game browser activity must load its intent URL, step back in web
 * history when it can, and finish on its close control.
 */
package com.ss.union.game.sdk;

import static com.ss.union.TestSdk.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.ssview.GameBrowserActivity;
import com.ss.union.sdk.common.applog.AppLogger;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Test
    public void resumeAndPauseAreLoggedAsASession() throws Exception {
        Activity game = TestSdk.game();
        SsGameApi.onResume(game);
        SsGameApi.onPause(game);
        // Each await blocks for up to 10000 ms; the session ids of the two events must match,
        // which ties this terminate to that launch.
        List<JSONObject> end = TestSdk.server().await("session", "terminate", 10000);
        JSONObject launch = TestSdk.server().await("session", "launch", 10000).get(0);
        assertEquals(launch.getString("session_id"), end.get(0).getString("session_id"));
        assertEquals(AppLogger.getDeviceId(), end.get(0).getJSONObject("header").getString("device_id"));
    }

    @Test
    public void gameBrowserOpensByIntentGoesBackAndCloses() throws Exception {
        TestSdk.game();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/guide"));
        GameBrowserActivity browser = Robolectric.buildActivity(GameBrowserActivity.class, intent).setup().get();
        // The view id is resolved by resource name at run time, so the layout must keep a view
        // named ss_webview.
        WebView webView = browser.findViewById(browser.getResources().getIdentifier("ss_webview", "id", browser.getPackageName()));
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://game.example/guide", page.getLastLoadedUrl());

        // With history reported as available, back must call goBack once and keep the activity
        // open; back_finish then closes it.
        page.setCanGoBack(true);
        tap(browser, "back");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(browser.isFinishing());

        tap(browser, "back_finish");
        assertTrue(browser.isFinishing());
    }
}
