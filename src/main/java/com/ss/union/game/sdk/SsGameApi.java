/*
 * Static entry points that check caller arguments and then forward to the single GameSdk instance.
 * Call init first, because every other method goes through GameSdk.requireInstance, which throws
 * IllegalArgumentException until an instance exists.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ss.union.login.sdk.LogoutCallback;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

public class SsGameApi {

    /**
     * Returns silently when the context is null or either string is null or empty. The SDK then
     * stays uninitialized, and later calls throw.
     */
    public static void init(Context context, String clientId, String payKey) {

        if (context == null || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(payKey)) {
            return;
        }
        GameSdk.init(context, clientId, payKey);
    }

    public static void init(Context context, String clientId, String payKey, SdkType sdkType) {
        if (context == null || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(payKey) || sdkType == null) {
            return;
        }
        GameSdk.init(context, clientId, payKey, sdkType);
    }

    /**
     * A null activity is reported through callback.onException when a callback is given. Otherwise
     * mobile verification starts with mode 12.
     */
    public static void tryChangeAccount(final Activity activity, StatusCallback callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onException(new Exception("activity参数不能为null!!!"));
            }
            return;
        }
        GameSdk.requireInstance().startMobileVerify(activity, 12, callback);
    }

    public static void tryLogin(final Activity activity, final int loginType, StatusCallback callback) {
        // Unlike tryChangeAccount, a null activity here returns without notifying the callback.
        if (activity == null) {
            return;
        }
        GameSdk.requireInstance().login(activity, loginType, callback);
    }

    public static boolean isLogin() {
        return GameSdk.requireInstance().isLoggedIn();
    }

    public static void tryLogout(LogoutCallback callback, boolean isUpdate) {
        GameSdk.requireInstance().logout(callback, isUpdate);
    }


    public static void tryPay(Activity activity, PayRequestData requestData, SSPayCallback callback) {
        GameSdk sdk = GameSdk.requireInstance();
        // The pay-call event is logged before the null checks, so it is recorded even when a null
        // activity or request makes the method return without paying.
        sdk.logEvent("SDK_GAME", "call_pay", 0, 0, true, null);
        if (activity != null && requestData != null) {
            sdk.pay(activity, requestData, callback);
        }
    }

    public static void onPause(Activity activity) {
        GameSdk.requireInstance().onPause(activity);
    }

    public static void onResume(Activity activity) {
        GameSdk.requireInstance().onResume(activity);
    }
}
