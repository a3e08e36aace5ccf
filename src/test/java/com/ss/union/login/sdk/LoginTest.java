package com.ss.union.login.sdk;

import static com.ss.union.TestSdk.returnResult;
import static com.ss.union.TestSdk.screen;
import static com.ss.union.TestSdk.shows;
import static com.ss.union.TestSdk.tap;
import static com.ss.union.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Records what the SDK answered the game. */
    static class Answer implements StatusCallback {
        final List<Object[]> successes = new ArrayList<>();
        final List<Exception> failures = new ArrayList<>();

        @Override
        public void onSuccess(String loginId, long userId, String openId, int userType) {
            successes.add(new Object[]{loginId, userId, openId, userType});
        }

        @Override
        public void onException(Exception e) {
            failures.add(e);
        }
    }

    @Test
    public void visitorLoginThenNotNowBindsNothingAndAnswersUserType14() throws Exception {
        Activity game = TestSdk.game();
        Answer answer = new Answer();
        SsGameApi.tryLogin(game, 2, answer);
        MobileActivity screen = screen(game, MobileActivity.class);

        tap(screen, "visitor_login_rl");
        waitFor(() -> shows(screen, "visitor_bind_NO"));
        tap(screen, "visitor_bind_NO");
        returnResult(game, screen);

        assertEquals(1, answer.successes.size());
        assertEquals(14, answer.successes.get(0)[3]);
        assertTrue(SsGameApi.isLogin());
    }
}
