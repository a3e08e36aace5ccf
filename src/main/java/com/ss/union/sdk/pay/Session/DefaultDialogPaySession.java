/*
 * Adds nothing to DialogPaySession and only passes the activity, order and callback through.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;

import com.ss.union.sdk.pay.SSPayCallback;

public class DefaultDialogPaySession extends DialogPaySession {

    public DefaultDialogPaySession(Activity context, PayOrderInfo orderInfo, SSPayCallback callBack) {
        super(context, orderInfo, callBack);
    }
}
