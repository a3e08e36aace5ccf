/*
 * Runs one player's login flows as ordered tests that share the SDK and the TestSdk server:
 * visitor login, automatic re-login, phone binding, logout that survives a rebuilt session store,
 * password login guarded by a picture captcha, SMS-code login with a resend countdown, and a
 * captcha dialog recreated without its caller. Static helpers drive MobileActivity by view name
 * and read the change-account popup and the captcha dialog; ChangeAccountTest uses them too.
 * visitorOpenId carries a value from the first test to the second.
 */
package com.ss.union.login.sdk;

import static com.ss.union.TestSdk.returnResult;
import static com.ss.union.TestSdk.screen;
import static com.ss.union.TestSdk.shows;
import static com.ss.union.TestSdk.tap;
import static com.ss.union.TestSdk.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.ss.union.TestSdk.type;
import static com.ss.union.TestSdk.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.union.TestSdk;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.captcha.CaptchaDialogFragment;
import com.ss.union.sdk.common.applog.AppLogger;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One player's story, in order: each step starts from where the one before it left the SDK. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    /**
     * The phone number bound to the visitor in the binding step.
     */
    private static final String PHONE = "13800138000";
    /**
     * Set by the visitor test and compared in the next; it stays null if the second test runs
     * alone.
     */
    private static String visitorOpenId;

    /** Records what the SDK answered the game. */
    static class Answer implements StatusCallback {
        /**
         * Each success is stored as loginId, userId, openId, userType, so tests read index 2 for
         * the open id and index 3 for the user type.
         */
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

    static MobileActivity loginScreen(Activity game, Answer answer) {
        // Starts login through the public API and returns the MobileActivity that the game then
        // launched.
        SsGameApi.tryLogin(game, 2, answer);
        return screen(game, MobileActivity.class);
    }

    /** Sends an SMS code to phone from the screen and returns the code the stand-in texted. */
    static String sendCode(MobileActivity screen, String phoneField, String sendButton, String phone) throws Exception {
        // Types the number first, since the send tap reads it from the field.
        type(screen, phoneField, phone);
        tap(screen, sendButton);
        // Polls until the server has recorded a code for this phone, which shows the send request
        // was handled.
        waitFor(() -> TestSdk.server().smsCodes.containsKey(phone));
        return TestSdk.server().smsCodes.get(phone);
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due, for UI steps
        // posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void a_visitorLoginThenNotNowBindsNothingAndAnswersUserType14() throws Exception {
        Activity game = TestSdk.game();
        Answer answer = new Answer();
        TestSdk.visitorLogin(game, answer);

        assertEquals(1, answer.successes.size());
        // 14 is the user type the callback reports for this visitor; the binding step later
        // expects 12 for the same player.
        assertEquals(14, answer.successes.get(0)[3]);
        assertTrue(SsGameApi.isLogin());
        visitorOpenId = (String) answer.successes.get(0)[2];
    }

    @Test
    public void b_loginWhenLoggedInLogsTheSameAccountInAutomatically() throws Exception {
        Activity game = TestSdk.game();
        Answer answer = new Answer();
        MobileActivity screen = loginScreen(game, answer);
        // With a session already saved, the screen shows the automatic-login view; 1600 ms of
        // looper time lets it go on by itself until the screen finishes.
        assertTrue(shows(screen, "auto_user_tv"));
        idleFor(1600);
        waitFor(screen::isFinishing);
        returnResult(game, screen);
        // The same open id as the visitor, so no new account was made.
        assertEquals(visitorOpenId, answer.successes.get(0)[2]);
    }

    @Test
    public void c_bindingAPhoneMakesTheVisitorAMobileAccount() throws Exception {
        Activity game = TestSdk.game();
        Answer answer = new Answer();
        MobileActivity screen = loginScreen(game, answer);
        // From the automatic-login view this tap leads to the bind-phone form whose fields follow.
        tap(screen, "auto_change_user_tv");
        String code = sendCode(screen, "tt_sms_bind_phone_input", "tt_sms_bind_resend_btn", PHONE);
        type(screen, "tt_sms_bind_code_input", code);
        ((CheckBox) view(screen, "tt_bind_agreement_cb")).setChecked(true);
        tap(screen, "tt_sms_bind_enter_btn");
        waitFor(screen::isFinishing);
        returnResult(game, screen);

        // After binding, the callback reports user type 12, and the server maps the returned open
        // id to PHONE.
        assertEquals(12, answer.successes.get(0)[3]);
        assertEquals(PHONE, TestSdk.server().accountOf((String) answer.successes.get(0)[2]).mobile);
        // The server's has_bound reply for this device id must be 1.
        assertTrue(TestSdk.server().answer("/game_sdk/has_bound/", deviceParams(), "")
                .getJSONObject("data").getInt("has_bound") == 1);
    }

    /**
     * Request parameters carrying only the current device id, for querying the server directly.
     */
    static Map<String, String> deviceParams() {
        Map<String, String> p = new HashMap<>();
        p.put("device_id", AppLogger.getDeviceId());
        return p;
    }

    @Test
    public void d_logoutTellsTheServerAndStaysAfterARestart() throws Exception {
        TestSdk.game();
        // The context and login id are read before logout, while the session still holds them.
        Context app = SpipeData.instance().getContext();
        String loginId = SpipeData.instance().getLoginId();
        final List<Boolean> results = new ArrayList<>();
        SsGameApi.tryLogout(results::add, false);
        waitFor(() -> !results.isEmpty());
        assertEquals(true, results.get(0));
        assertFalse(SsGameApi.isLogin());
        // The server must now refuse auto_login for the old login id, which shows the logout
        // reached it.
        assertTrue(TestSdk.server().answer("/game_sdk/auto_login/", Collections.singletonMap("login_id", loginId), "")
                .getString("message").equals("error"));

        // Clears the SpipeData singleton by reflection so that init and loadData rebuild it from
        // storage, as after a restart; the field name mInstance must match the class.
        Field instance = SpipeData.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SpipeData.init(app);
        // Reloads with the last saved open id; the rebuilt session must still be logged out.
        SpipeData.instance().loadData(app, SpipeData.instance().getLastLoginOpenId(app));
        assertFalse(SpipeData.instance().isLogin());
    }

    /** The picture of the captcha dialog that shows, or null. */
    static Bitmap captchaPicture(MobileActivity screen) {
        View image = captchaView(screen, "captcha");
        // Unwraps the ImageView's BitmapDrawable, so the captcha image is expected to be shown as
        // a bitmap drawable.
        return image == null ? null : ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    static View captchaView(MobileActivity screen, String id) {
        DialogFragment captcha = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("captcha");
        // Null when no fragment is tagged captcha, it has no dialog yet, or its dialog is hidden,
        // so waitFor polls can call it at any time.
        return captcha == null || captcha.getDialog() == null || !captcha.getDialog().isShowing()
                ? null : captcha.getDialog().findViewById(id(screen, id));
    }

    /** Answers the captcha; the stand-in's reply waits until the tap's own work is done, as over a real network. */
    static void answerCaptcha(MobileActivity screen, String answer) {
        ((TextView) captchaView(screen, "captcha_edit")).setText(answer);
        // The main looper is idled inside the lock, so whatever the click posts runs before a
        // server reply that needs the same lock can be delivered.
        synchronized (TestSdk.server()) {
            captchaView(screen, "ok").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void e_passwordLoginAsksForAPictureCaptchaAfterTwoWrongPasswords() throws Exception {
        Activity game = TestSdk.game();
        String mobile = "13900139000";
        // A second account whose right password the test knows.
        TestSdk.server().addAccount(mobile, "secret1");
        Answer answer = new Answer();
        MobileActivity screen = loginScreen(game, answer);
        tap(screen, "mobile_login_rl");
        tap(screen, "tt_sms_login_by_mobile");
        type(screen, "mobile_input", mobile);
        type(screen, "password_input", "wrong");
        // Two wrong tries, each waiting for the error toast; ShadowToast.reset clears the last
        // toast so each wait sees a new one.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            tap(screen, "login_btn");
            waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        }
        type(screen, "password_input", "secret1");
        // The third try, with the right password, is expected to bring up a picture captcha
        // instead of finishing the screen.
        tap(screen, "login_btn");
        waitFor(() -> captchaPicture(screen) != null);
        Bitmap first = captchaPicture(screen);
        // The captcha image is expected to decode to a bitmap 80 pixels wide.
        assertEquals(80, first.getWidth());

        ShadowToast.reset();
        // An empty answer must be refused on the device with the toast checked next.
        answerCaptcha(screen, "");
        assertEquals("请输入图片验证码", ShadowToast.getTextOfLatestToast());
        captchaView(screen, "change_btn").performClick();
        // change_btn asks for a new picture; a different bitmap reference shows the image view got
        // it.
        waitFor(() -> captchaPicture(screen) != first);
        Bitmap second = captchaPicture(screen);

        String captcha = TestSdk.server().captchas.get(mobile);
        // Picks whichever of 0000 and 1111 differs from the server's code, so the answer is always
        // wrong; a code of 0000 gives 1111.
        answerCaptcha(screen, captcha.equals("0000") ? "1111" : "0000");
        // A wrong answer must bring yet another picture and keep the screen open.
        waitFor(() -> captchaPicture(screen) != null && captchaPicture(screen) != second);
        assertFalse(screen.isFinishing());

        // The code is read again here rather than reusing captcha, because a new picture has been
        // shown since it was read.
        answerCaptcha(screen, TestSdk.server().captchas.get(mobile));
        waitFor(screen::isFinishing);
        returnResult(game, screen);
        assertEquals(12, answer.successes.get(0)[3]);
        assertEquals(mobile, TestSdk.server().accountOf((String) answer.successes.get(0)[2]).mobile);
    }

    /** The saved accounts in the change-account popup, its footer last. */
    static ListView savedAccounts(MobileActivity screen) {
        // Tapping the current-user row opens the popup; the list is taken from the latest
        // PopupWindow Robolectric recorded.
        tap(screen, "current_user_rl");
        PopupWindow popup = shadowOf(screen.getApplication()).getLatestPopupWindow();
        return (ListView) popup.getContentView().findViewById(id(screen, "user_list_view"));
    }

    static int id(Activity screen, String name) {
        // Resolves a view id by resource name in the screen's own package; getIdentifier gives 0
        // when no such id exists.
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    static int row(ListView list, String text) {
        // Stops before the last position, the footer, and compares each row's user_del_tv text;
        // returns -1 when no row matches, as after that account is deleted.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(id((Activity) list.getContext(), "user_del_tv"))).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void f_smsCodeLoginCountsDownAndRefusesAWrongCode() throws Exception {
        Activity game = TestSdk.game();
        Answer answer = new Answer();
        // Starts from change account, since the player is still logged in from the captcha step.
        SsGameApi.tryChangeAccount(game, answer);
        MobileActivity screen = screen(game, MobileActivity.class);
        ListView accounts = savedAccounts(screen);
        // The footer row brings back the login choices.
        accounts.getAdapter().getView(accounts.getAdapter().getCount() - 1, null, accounts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(screen, "mobile_login_rl");

        String code = sendCode(screen, "tt_sms_login_phone_input", "tt_sms_login_resend_btn_rl", "13700137000");
        // After the send, the resend control must be disabled and show its countdown text.
        waitFor(() -> !view(screen, "tt_sms_login_resend_btn").isEnabled());
        assertTrue(((TextView) view(screen, "tt_sms_login_resend_btn")).getText().toString().endsWith("秒后重发"));
        ((CheckBox) view(screen, "tt_sms_login_user_agreement_cb")).setChecked(true);
        // The same 0000/1111 choice as in the captcha step: a code that surely differs must be
        // refused with the server's error toast and leave the screen open.
        type(screen, "tt_sms_login_code_input", code.equals("0000") ? "1111" : "0000");
        tap(screen, "tt_sms_login_enter_btn");
        waitFor(() -> "errorCode:1202 验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        type(screen, "tt_sms_login_code_input", code);
        tap(screen, "tt_sms_login_enter_btn");
        waitFor(screen::isFinishing);
        returnResult(game, screen);
        // The new mobile account logs in with user type 12, mapped on the server to the 137
        // number.
        assertEquals(12, answer.successes.get(0)[3]);
        assertEquals("13700137000", TestSdk.server().accountOf((String) answer.successes.get(0)[2]).mobile);
    }

    @Test
    public void g_captchaDialogRestoredWithoutItsCallerIgnoresChange() throws Exception {
        TestSdk.game();
        // A bare FragmentActivity hosts the dialog, outside any login flow.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The callback is passed in code rather than through saved arguments, so the fragment that
        // the framework restores after recreate is expected not to have it.
        CaptchaDialogFragment.newInstance("", 24, new CaptchaDialogFragment.CaptchaCallback() {
            public void onSubmit(String captcha, int scenario) {
            }

            public void onRefresh() {
            }
        }).show(host.get().getSupportFragmentManager(), "captcha");
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the host, and its fragment manager restores the dialog
        // under the same tag.
        host.recreate();
        DialogFragment restored = (DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("captcha");
        // Clicking change with no caller must neither crash nor close the dialog.
        restored.getDialog().findViewById(id(host.get(), "change_btn")).performClick();
        assertTrue(restored.getDialog().isShowing());
    }
}
