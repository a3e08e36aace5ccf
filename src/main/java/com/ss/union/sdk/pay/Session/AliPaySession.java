/*
 * Runs an Alipay payment on a background thread and turns the SDK's result text into a callback
 * code. doPay builds the signed order string from the PayOrderInfo and calls PayTask.pay off the
 * main thread. It then posts the result text, or "" on its error paths, to resultHandler on the
 * main looper, whose notifyResult reaches dispatchResult through BasePaySession. dispatchResult
 * cuts the resultStatus value out of that text, maps "9000" to success, "6001" to cancel and
 * anything else to the common error, and records an analytics event for each outcome.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.ss.union.util.Logger;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;

public class AliPaySession extends BasePaySession {

    /**
     * Held weakly so the payment thread does not keep a finished activity alive; every use has to
     * cope with get() returning null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Bound to the main looper so notifyResult, the user callback and the session-end call run on
     * the UI thread even though PayTask runs on a worker thread.
     */
    private Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String payResult = (String) msg.obj;
            // Empty text still goes through notifyResult. For "" extractValue computes start 13,
            // substring throws, and the empty text comes back, so dispatchResult takes the error
            // branch and reports RESULT_ERR_COMMON.
            if (payResult != null) {
                notifyResult(payResult);
            }
        }
    };

    public AliPaySession(Activity activity, PayOrderInfo orderInfo, SSPayCallback callBack) {
        super(orderInfo, callBack);
        this.activityRef = new WeakReference<>(activity);
    }

    // Returns the text between startMark and endMark, or the whole text if it cannot be cut out
    private String extractValue(String text, String startMark, String endMark) {
        // Worked example: for "resultStatus={9000};memo={}" start is 14 + 0 = 14, and the search
        // for "}" from index 14 finds index 18, giving "9000". A null endMark returns everything
        // after startMark, and any substring failure falls back to the whole text.
        try {
            int start = startMark.length() + text.indexOf(startMark);
            return endMark == null?text.substring(start):text.substring(start, text.indexOf(endMark, start));
        } catch (Exception ignored) {
            return text;
        }
    }

    private String extractResultStatus(String raw) {
        return this.extractValue(raw, "resultStatus={", "}");
    }

    protected void doPay() {
        (new Thread(new Runnable() {
            public void run() {
                // When the activity is already gone, error code 1 is reported and "" is posted so
                // the session still ends through notifyResult.
                if(AliPaySession.this.activityRef.get() == null) {
                    SSPayManager.getInstance().reportEvent(AliPaySession.this.activityRef.get(), "pay_fail", "zfb_payment_error", 1);
                    Message.obtain(AliPaySession.this.resultHandler, 0, "").sendToTarget();
                } else {
                    try {
                        // pay blocks this worker thread until the SDK hands back its result text,
                        // which is why the call is not made on the main thread.
                        PayTask task = new PayTask(AliPaySession.this.activityRef.get());
                        // Appends the signature and its type as quoted parameters, so order text O
                        // with sign S and type T becomes O&sign="S"&sign_type="T".
                        String payText = String.format("%s&sign=\"%s\"&sign_type=\"%s\"", new Object[]{AliPaySession.this.orderInfo.orderInfoText, AliPaySession.this.orderInfo.sign, AliPaySession.this.orderInfo.signType});
                        String result = task.pay(payText, true);
                        if (Logger.isDebug()) {
                            Logger.d("AliPay", "result = " + result);
                        }

                        // An empty result is reported with error code 2 but is still posted, so
                        // dispatchResult maps it to the common error.
                        if(TextUtils.isEmpty(result)) {
                            SSPayManager.getInstance().reportEvent(AliPaySession.this.activityRef.get(), "pay_fail", "zfb_payment_error", 2);
                        }

                        Message.obtain(AliPaySession.this.resultHandler, 0, result).sendToTarget();
                    } catch (Exception e) {
                        // Any exception from the SDK is posted as "" so the session ends instead
                        // of waiting forever.
                        Message.obtain(AliPaySession.this.resultHandler, 0, "").sendToTarget();
                    }
                }

            }
        })).start();
    }

    protected void dispatchResult(String resultData, SSPayCallback callBack) {
        // The code starts as the common error, so only "9000" and "6001" change it. The callback
        // always receives the extracted status, which is the whole raw text when no status can be
        // cut out.
        int code = RESULT_ERR_COMMON;
        String resultStatus = this.extractResultStatus(resultData);
        if(!TextUtils.isEmpty(resultStatus)) {
            if("6001".equals(resultStatus)) {
                SSPayManager.getInstance().reportEvent(AliPaySession.this.activityRef.get(), "pay_fail", "payment_canceled", RESULT_CANCEL);
                code = RESULT_CANCEL;
            } else if("9000".equals(resultStatus)) {
                // totalFee is the value stored by start before doPay ran.
                AppLogger.trackPayEvent(AliPaySession.this.activityRef.get(), "pay_success", "zfb_pay_success", this.totalFee);
                code = RESULT_SUCCESS;
            } else {
                SSPayManager.getInstance().reportEvent(AliPaySession.this.activityRef.get(), "pay_fail", "zfb_payment_error", 5);
            }
        } else {
            SSPayManager.getInstance().reportEvent(AliPaySession.this.activityRef.get(), "pay_fail", "zfb_payment_error", 5);
        }

        callBack.onPayResult(code, resultStatus);
    }
}
