/*
 * Puts a game activity in front and lets Robolectric's main-looper clock run until the play-time
 * recorder uploads an SDKPlay_time event. It then checks the totals in that event's sdk_play_time
 * object.
 */
package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ss.union.TestSdk;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game package runs on Robolectric's clock, so play time passes as the test advances it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ss.union.game")
public class PlayTimeTest {

    @Test
    public void playTimeInFrontIsRecordedAndUploadedAsAnEvent() throws Exception {
        TestSdk.game();
        Robolectric.buildActivity(Activity.class).setup();
        List<JSONObject> uploads = TestSdk.server().events("SDKPlay_time", "game_play_time");
        // Up to 40 rounds, each a 100 ms real sleep for background threads plus 5 s of looper
        // time, so at most 200 s of play time pass; the loop stops at the first upload.
        for (int i = 0; i < 40 && uploads.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            uploads = TestSdk.server().events("SDKPlay_time", "game_play_time");
        }
        JSONObject playTime = uploads.get(0).getJSONObject("sdk_play_time");
        // At least one minute of play must have been recorded; the JSON text is the failure
        // message.
        assertTrue(playTime.toString(), playTime.getLong("all") >= 60000);
        // The two part totals must add up exactly to the all total.
        assertEquals(playTime.getLong("all"), playTime.getLong("1_all") + playTime.getLong("2_all"));
    }

}
