/*
 * Checks that an activity and the order's union tn and mode are present, and maps the channel's
 * text result to a callback code. When any is missing, doPay throws a PayException with the
 * error_param resource id, and start turns that into an ended session.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.text.TextUtils;

import com.ss.union.util.ResourceHelper;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

public class UnionPaySession extends BasePaySession {
    private WeakReference<Activity> activityRef;

    public UnionPaySession(Activity activity, PayOrderInfo orderInfo, SSPayCallback callBack) {
        super(orderInfo, callBack);
        this.activityRef = new WeakReference<>(activity);
    }

    protected void doPay() throws PayException {
        Object activity = this.activityRef.get();
        if (activity == null || TextUtils.isEmpty(this.orderInfo.unionTn) || TextUtils.isEmpty(this.orderInfo.unionMode)) {
            throw new PayException(ResourceHelper.getInstance().getResourceId("string", "error_param"));
        }
    }

    /**
     * Matches "success" and "cancel" exactly. Any other text, including null or a different case,
     * becomes RESULT_ERR_COMMON.
     */
    protected void dispatchResult(String resultData, SSPayCallback callBack) {
        if ("success".equals(resultData)) {
            callBack.onPayResult(RESULT_SUCCESS, resultData);
        } else if ("cancel".equals(resultData)) {
            callBack.onPayResult(RESULT_CANCEL, resultData);
        } else {
            callBack.onPayResult(RESULT_ERR_COMMON, resultData);
        }

    }
}
