/*
 * Plays the example game from start to end in a Robolectric test. Once NetworkClient's URL
 * rewriter points at the StandInServer, that server answers the SDK's requests. The test starts
 * each SDK screen the game asks for, taps views found by their resource names, and hands each
 * screen's result back to the game. The steps run in a fixed order (init, visitor login, real-name
 * check, pay, logout), because each one waits on state that the step before it sets.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.util.NetworkClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Runs the example game under Robolectric against the stand-in server. It plays the host's part
 * (starting the SDK screen a call asks for and handing its result back) and taps where a screen
 * waits for the player.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    interface Condition {
        boolean holds();
    }

    /**
     * Polls at most 200 times with a 50 ms sleep between checks, so about 10 seconds in all. It
     * idles the main looper each round so that work posted from background threads runs. When time
     * runs out it returns without failing, so the failure shows up in a later step.
     */
    static void await(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Looks a view up by its resource name. getIdentifier gives 0 for an unknown name, and
     * findViewById then returns null.
     */
    static View find(Activity screen, String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    static View find(Dialog dialog, String id) {
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
    }

    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True once the latest dialog is showing and has a commodity_name view; the test treats that
     * as the pay-ways dialog being up.
     */
    static boolean payWaysShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && find(dialog, "commodity_name") != null;
    }

    /** Starts the SDK screen the game asked for, as the host does. */
    static MobileActivity sdkScreen(Activity game, ShadowActivity.IntentForResult[] started) {
        // Takes the game's next startActivityForResult request and keeps it in started[0], so that
        // handBack can match the result to this request.
        started[0] = shadowOf(game).getNextStartedActivityForResult();
        return Robolectric.buildActivity(MobileActivity.class, started[0].intent).setup().get();
    }

    /** Hands the finished SDK screen's result back to the game. */
    static void handBack(Activity game, Activity screen, Intent started) {
        // receiveResult hands the screen's result code and intent to the game's onActivityResult,
        // as if the SDK screen had returned.
        shadowOf(game).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void play() throws Exception {
        StandInServer server = new StandInServer();
        // Every SDK request URL passes through server::local from here on, so this must be set
        // before the game activity starts the SDK.
        NetworkClient.setUrlRewriter(server::local);
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // Waits until AppLogger reports a non-empty device id; the test takes that as the sign
        // that init has reached the server.
        await(() -> AppLogger.getDeviceId() != null && !AppLogger.getDeviceId().isEmpty());
        System.out.println("init: device " + AppLogger.getDeviceId() + ", logged in: " + SsGameApi.isLogin());

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        game.login();
        MobileActivity login = sdkScreen(game, started);
        tap(find(login, "visitor_login_rl"));
        // The bind prompt's button is polled for because it is only there after the visitor-login
        // tap has been handled.
        await(() -> find(login, "visitor_bind_NO") != null);
        tap(find(login, "visitor_bind_NO"));
        handBack(game, login, started[0].intent);
        // After the login result is handed back, waits until SpipeData says a card-ID check is
        // needed; the next purchase expects that check.
        await(() -> SpipeData.instance().needUserVerifyCardID());

        game.buyGems();
        // With the check pending, the test expects buyGems to open an SDK screen holding the
        // real-name inputs rather than the pay dialog.
        MobileActivity realName = sdkScreen(game, started);
        ((TextView) find(realName, "name_input")).setText("张三");
        ((TextView) find(realName, "card_id_input")).setText("11010519491231002X");
        tap(find(realName, "card_id_verify"));
        await(realName::isFinishing);
        // A result code of 100 is printed as passed; any other code is printed as not passed.
        System.out.println("real-name check: " + (shadowOf(realName).getResultCode() == 100 ? "passed" : "not passed"));
        handBack(game, realName, started[0].intent);
        await(ExampleRun::payWaysShown);
        Dialog ways = ShadowDialog.getLatestDialog();
        System.out.println("pay: the SDK shows " + ((TextView) find(ways, "commodity_name")).getText()
                + " for " + ((TextView) find(ways, "commodity_price")).getText());
        // Clearing toasts first means the wait below only sees a toast raised by this tap.
        ShadowToast.reset();
        tap(find(ways, "tt_pay_confirm"));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("pay: the order came back unsigned and was refused: " + ShadowToast.getTextOfLatestToast());
        // The second purchase must open a new pay-ways dialog, told apart from the first by
        // identity, before its close and cancel buttons are tapped.
        game.buyGems();
        await(() -> ShadowDialog.getLatestDialog() != ways && payWaysShown());
        tap(find(ShadowDialog.getLatestDialog(), "close"));
        tap(find(ShadowDialog.getLatestDialog(), "button_cancle"));

        game.logout();
        await(() -> !SsGameApi.isLogin());
        // The short sleep and the final idle let callbacks still in flight after logout run before
        // the server stops.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
