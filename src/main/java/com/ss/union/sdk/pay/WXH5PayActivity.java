/*
 * Runs a browser page for an H5 payment and, when the user comes back to it, asks the server
 * whether the order was paid and returns the answer to the caller. onPause marks the activity as
 * left, and the next onResume starts a background thread running notifyRunnable. That thread posts
 * the paid flag through MessageHandler to handleMsg, which sets the result and finishes. The order
 * number comes from the out_trade_no intent extra.
 */
package com.ss.union.sdk.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;

import com.ss.union.util.MessageHandler;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.UrlRequestBuilder;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WXH5PayActivity extends BrowserActivity implements MessageHandler.MessageCallback {

    private MessageHandler handler;

    private boolean paused;

    private String outTradeNo;

    // asks the server whether the order was paid and posts the result to the handler
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            boolean paid = false;
            // An app id of tt selects the test endpoint; both endpoints receive the trade number,
            // the app id and way 1.
            UrlRequestBuilder urlRequestBuilder = "tt".equals(SSPayManager.getInstance().getAppId()) ? new UrlRequestBuilder("https://pay.example/game_pay/pay_notify_test") : new UrlRequestBuilder("https://pay.example/game_pay/pay_notify");
            urlRequestBuilder.addParam("out_trade_no", WXH5PayActivity.this.outTradeNo);
            urlRequestBuilder.addParam("client_id", SSPayManager.getInstance().getAppId());
            urlRequestBuilder.addParam("way", "1");
            try {
                String response = NetworkClient.get(102400, urlRequestBuilder.toString());
                // Each failure is tracked with its own code: 1 for any other exception, 2 for an
                // empty response, 3 for unparseable JSON and 4 for a missing data field. All of
                // them leave paid false.
                if (TextUtils.isEmpty(response)) {
                    SSPayManager.getInstance().trackPayWayClick("pay_fail", "weixin_payment_error", 2);
                } else {
                    JSONObject json = new JSONObject(response);
                    if (!json.has("data")) {
                        SSPayManager.getInstance().trackPayWayClick("pay_fail", "weixin_payment_error", 4);
                    } else {
                        paid = json.optBoolean("data", false);
                    }
                }
            } catch (JSONException e) {
                SSPayManager.getInstance().trackPayWayClick("pay_fail", "weixin_payment_error", 3);
            } catch (Exception e) {
                SSPayManager.getInstance().trackPayWayClick("pay_fail", "weixin_payment_error", 1);
            }
            // The message is posted even on failure, so a completed check finishes the activity
            // and reports unpaid when the check failed.
            if (WXH5PayActivity.this.handler != null) {
                Message message = new Message();
                message.obj = Boolean.valueOf(paid);
                message.what = 1;
                WXH5PayActivity.this.handler.sendMessage(message);
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        hideTitleBar();
        this.handler = new MessageHandler(this);
        Intent intent = getIntent();
        if (intent != null) {
            this.outTradeNo = intent.getStringExtra("out_trade_no");
        }
    }

    @Override
    protected void onCreateHook() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.handler != null) {
            // Drops any result still queued, so handleMsg does not run after destroy.
            this.handler.removeMessages(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate skips the check; only a return after a pause triggers
        // it.
        if (this.paused) {
            this.paused = false;
            new Thread(this.notifyRunnable).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void handleMsg(Message message) {
        if (message != null) {
            boolean paid = (Boolean) message.obj;
            Intent intent = new Intent();
            if (paid) {
                intent.putExtra("pay_result", "0");
            } else {
                intent.putExtra("pay_result", "-2");
            }
            // The result code is always 0; the outcome travels in pay_result, 0 for paid and -2
            // otherwise.
            setResult(0, intent);
            finish();
        }
    }
}
