/*
 * Drives the game SDK from one activity. onCreate starts the SDK with a client id and a pay key,
 * and the resume and pause callbacks are passed on to it. login, buyGems and logout each start one
 * SDK call, and that call's answer is printed to standard output.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.pay.PayRequestData;

/** A small game: it starts the SDK when it opens, then logs in, pays and logs out, printing every answer. */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SsGameApi.init(this, "example-client", "example-pay-key");
    }

    @Override
    protected void onResume() {
        super.onResume();
        SsGameApi.onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK hears of the pause before the superclass call; in onResume it hears of the
        // resume after it.
        SsGameApi.onPause(this);
        super.onPause();
    }

    public void login() {
        SsGameApi.tryLogin(this, 2, new StatusCallback() {
            @Override
            public void onSuccess(String loginId, long userId, String openId, int userType) {
                System.out.println("login: success, user " + userId + ", open id " + openId + ", user type " + userType);
            }

            @Override
            public void onException(Exception e) {
                System.out.println("login: failed, " + e.getMessage());
            }
        });
    }

    public void buyGems() {
        // The order id ends in the current time in milliseconds, so purchases started in different
        // milliseconds get different ids.
        SsGameApi.tryPay(this, new PayRequestData("example-order-" + System.currentTimeMillis(), "60 gems", 600),
                (code, message) -> System.out.println("pay: " + code + " " + message));
    }

    public void logout() {
        SsGameApi.tryLogout(success -> System.out.println("logout: " + success), false);
    }
}
