/*
 * Walks the change-account screen with three password accounts on the TestSdk server. After each
 * has logged in once, the saved list shows three accounts plus its footer. Deleting a saved
 * account that is not current keeps the current open id, and deleting the current one removes its
 * row. Picking the remaining account logs it in again. It reuses LoginTest's helpers and Answer
 * callback together with the TestSdk screen drivers.
 */
package com.ss.union.login.sdk;

import static com.ss.union.TestSdk.returnResult;
import static com.ss.union.TestSdk.screen;
import static com.ss.union.TestSdk.tap;
import static com.ss.union.TestSdk.type;
import static com.ss.union.TestSdk.waitFor;
import static com.ss.union.login.sdk.LoginTest.id;
import static com.ss.union.login.sdk.LoginTest.idleFor;
import static com.ss.union.login.sdk.LoginTest.row;
import static com.ss.union.login.sdk.LoginTest.savedAccounts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChangeAccountTest {

    /** Logs a registered account in by password, from the first login screen. */
    static void passwordLogin(Activity game, MobileActivity screen, String mobile, String password) throws Exception {
        // Moves from the first screen to mobile login and then to password mode, in this order;
        // the screen finishes on success, and returnResult hands its result to the game so the
        // callback runs.
        tap(screen, "mobile_login_rl");
        tap(screen, "tt_sms_login_by_mobile");
        type(screen, "mobile_input", mobile);
        type(screen, "password_input", password);
        tap(screen, "login_btn");
        waitFor(screen::isFinishing);
        returnResult(game, screen);
    }

    @Test
    public void changeAccountPicksAnotherAndDeletesOne() throws Exception {
        Activity game = TestSdk.game();
        // Open ids that a set lists in this order, so the current account (136) is not the first.
        TestSdk.server().addAccount("13900139000", "secret1").openId = "a1";
        TestSdk.server().addAccount("13700137000", "secret3").openId = "a2";
        TestSdk.server().addAccount("13600136000", "secret2").openId = "a3";
        // The first login goes through the ordinary login screen; the loop then logs in the other
        // two through change account.
        passwordLogin(game, LoginTest.loginScreen(game, new LoginTest.Answer()), "13900139000", "secret1");
        for (String[] account : new String[][] {{"13700137000", "secret3"}, {"13600136000", "secret2"}}) {
            SsGameApi.tryChangeAccount(game, new LoginTest.Answer());
            MobileActivity change = screen(game, MobileActivity.class);
            ListView saved = savedAccounts(change);
            // The last adapter position is the footer; clicking it and idling the main looper
            // brings back the login choices that passwordLogin starts from.
            saved.getAdapter().getView(saved.getAdapter().getCount() - 1, null, saved).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            passwordLogin(game, change, account[0], account[1]);
        }

        LoginTest.Answer answer = new LoginTest.Answer();
        SsGameApi.tryChangeAccount(game, answer);
        MobileActivity screen = screen(game, MobileActivity.class);
        ListView accounts = savedAccounts(screen);
        // Three saved accounts plus the footer row.
        assertEquals(4, accounts.getAdapter().getCount());

        // Rows show the mobile number with its middle four digits replaced by asterisks, so rows
        // are found by that text; 137 is a saved account other than the current 136 one.
        int another = row(accounts, "137****7000");
        accounts.getAdapter().getView(another, null, accounts).findViewById(id(screen, "del_user_iv")).performClick();
        // Confirms the delete dialog; idling lets the list update before its count drops to 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, accounts.getAdapter().getCount());
        // The current account is still the last one logged in, whose open id is a3.
        assertEquals("a3", SpipeData.instance().getOpenId());

        int current = row(accounts, "136****6000");
        // Deleting the current account also removes its row, and row then returns -1 for its text.
        accounts.getAdapter().getView(current, null, accounts).findViewById(id(screen, "del_user_iv")).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, accounts.getAdapter().getCount());
        assertEquals(-1, row(accounts, "136****6000"));

        int other = row(accounts, "139****9000");
        // performItemClick rather than performClick, so the list's item listener selects the row
        // before next_btn is tapped.
        accounts.performItemClick(accounts.getAdapter().getView(other, null, accounts), other, other);
        tap(screen, "next_btn");
        // 1600 ms of looper time lets the delayed login step run before waiting for the screen to
        // finish.
        idleFor(1600);
        waitFor(screen::isFinishing);
        returnResult(game, screen);
        // The open id passed to the callback must map back, on the server, to the 139 account.
        assertEquals("13900139000", TestSdk.server().accountOf((String) answer.successes.get(0)[2]).mobile);
    }
}
