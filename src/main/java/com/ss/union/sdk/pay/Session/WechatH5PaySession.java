/*
 * Opens the order's mweb URL in WXH5PayActivity for WeChat H5 payment and maps the returned code
 * to the callback. doPay puts a normalized referer and the out trade number into the intent. It
 * then starts the intent through ActivityResultHelper, which forwards the activity result to
 * GameSdk. The result text later passed to notifyResult maps "0" to success, "-2" to cancel and
 * anything else to the common error, each with its own analytics event.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.union.game.sdk.ActivityResultHelper;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;
import com.ss.union.sdk.pay.WXH5PayActivity;

import java.lang.ref.WeakReference;

public class WechatH5PaySession extends BasePaySession {
    private WeakReference<Activity> activityRef;
    private PayRequestData payRequestData;

    public WechatH5PaySession(Activity activity, PayOrderInfo orderInfo, SSPayCallback callBack, PayRequestData requestData) {
        super(orderInfo, callBack);
        this.activityRef = new WeakReference<>(activity);
        this.payRequestData = requestData;
    }

    protected void doPay() {
        String mwebUrl = this.orderInfo.mwebUrl;
        Activity activity = this.activityRef.get();
        // When the activity is gone nothing is started, so this session produces no result of its
        // own.
        if (activity != null) {
            Intent startIntent = new Intent(activity, WXH5PayActivity.class);
            String refer = orderInfo.referer;
            if (!TextUtils.isEmpty(refer) && !refer.startsWith("http") && !refer.startsWith("www.")) {
                startIntent.putExtra("referer", "http://www." + refer);
            } else if (!TextUtils.isEmpty(refer)) {
                startIntent.putExtra("referer", refer.startsWith("www.") ? "http://" + refer : refer);
            } else {
                startIntent.putExtra("referer", "http://www.toutiao.com");
            }

            // The out trade number is added only when request data was given; otherwise the extra
            // is absent.
            if(this.payRequestData != null) {
                startIntent.putExtra("out_trade_no", this.payRequestData.getOutTradeNo());
            }

            startIntent.setData(Uri.parse(mwebUrl));
            // The activity result is not handled here. It goes to GameSdk.handleActivityResult
            // with request code 0.
            new ActivityResultHelper(activity).startForResult(startIntent, new ActivityResultHelper.ResultCallback() {
                public void onResult(int resultCode, Intent data) {
                    GameSdk.getInstance().handleActivityResult(0, resultCode, data);
                }
            });

        }
    }

    /**
     * The callback runs before the analytics call on the success and error branches, but after the
     * cancel report.
     */
    protected void dispatchResult(String resultData, SSPayCallback callBack) {
        int code;
        if ("0".equals(resultData)) {
            code = RESULT_SUCCESS;
            callBack.onPayResult(code, resultData);
            AppLogger.trackPayEvent(this.activityRef.get(), "pay_success", "weixin_pay_success", this.totalFee);
        } else if ("-2".equals(resultData)) {
            code = RESULT_CANCEL;
            SSPayManager.getInstance().reportEvent(this.activityRef.get(), "pay_fail", "payment_canceled", RESULT_CANCEL);
            callBack.onPayResult(code, resultData);
        } else {
            code = RESULT_ERR_COMMON;
            callBack.onPayResult(code, resultData);
            SSPayManager.getInstance().reportEvent(this.activityRef.get(), "pay_fail", "weixin_payment_error", code);
        }

    }
}
