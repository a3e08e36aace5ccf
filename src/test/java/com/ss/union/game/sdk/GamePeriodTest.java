/*
 * Drives GamePeriodManager directly on Robolectric's shadowed clock. It starts a period, moves the
 * clock to ten minutes past the next midnight and ends the period. It then checks that the JSON
 * summary counts only the time after midnight under the 2_all key.
 */
package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** Play periods on Robolectric's clock, without the recorder's thread. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ss.union.game")
public class GamePeriodTest {

    @Test
    public void aPauseAfterMidnightKeepsThePartAfterMidnightForToday() throws Exception {
        GamePeriodManager periods = GamePeriodManager.getInstance();
        periods.init(RuntimeEnvironment.getApplication());
        periods.recordPeriod(false);
        // Builds the next local midnight from the shadowed current time: one day ahead, then hour,
        // minute, second and millisecond set to zero.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(ShadowSystem.currentTimeMillis());
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Advances by the gap to midnight plus 600000 ms, so exactly ten minutes fall on the new
        // day; for example, at 23:50 the step is 1200000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(midnight.getTimeInMillis() - ShadowSystem.currentTimeMillis() + 600000));
        periods.recordPeriod(true);
        assertEquals(600000, new JSONObject(periods.toJson()).getLong("2_all"));
    }
}
