/*
 * Shows a PayPromptDialog built from the order's result text once start has passed the signature
 * check, instead of calling a payment SDK. The activity and dialog are held weakly, and when the
 * activity is already gone doPay does nothing. dispatchResult has an empty body, so notifyResult
 * only ends the session.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;

import com.ss.union.sdk.pay.PayPromptDialog;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

public class DialogPaySession extends BasePaySession {

    private WeakReference<Activity> activityRef;
    private WeakReference<PayPromptDialog> dialogRef;

    public DialogPaySession(Activity context, PayOrderInfo orderInfo, SSPayCallback callBack) {
        super(orderInfo, callBack);
        this.activityRef = new WeakReference<>(context);
    }

    protected void doPay() {
        Activity activity = this.activityRef.get();
        if(activity != null) {
            PayPromptDialog promptDialog = new PayPromptDialog(activity, this.orderInfo.result);
            this.dialogRef = new WeakReference<>(promptDialog);
            promptDialog.show();
        }

    }

    protected void dispatchResult(String resultData, SSPayCallback callBack) {
    }
}
