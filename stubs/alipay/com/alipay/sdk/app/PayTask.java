/*
 * Stand-in for the Alipay client class PayTask, which cannot be had here. It is a billing
 * stand-in, not Alipay: every payment answers unpaid, as a payment the user cancelled.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /** Always the answer of a cancelled payment (resultStatus 6001). */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={cancelled};result={}";
    }
}
