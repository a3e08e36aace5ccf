/*
 * Singleton subclass of the login SDK that adds payment and play-time recording. Construction sets
 * up the pay manager, copies a logged-in account's token and id into the pay manager and app
 * logger, and starts PlayTimeRecorder when GameAppData enables it. Payment runs through pay, which
 * first does real-name verification when the account needs it, then handlePay, which logs in first
 * if needed, and finally startPay. Activity results are offered to the pay manager before the base
 * class sees them.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ss.union.util.Logger;
import com.ss.union.util.ResourceHelper;
import com.ss.union.login.sdk.AbstractLoginSdk;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.identity.CardIdVerifyFragment;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;
import com.ss.union.sdk.pay.Session.SSPaySession;

public class GameSdk extends AbstractLoginSdk {
    /**
     * Set once by init under a lock; every other entry point reads it through requireInstance.
     */
    private static volatile GameSdk instance;
    private static String sdkName = "GameSdk";

    protected GameSdk(Context context, String clientId, String payKey) {
        super(context, clientId);
        initSdks(context, clientId, payKey);
    }

    protected GameSdk(Context context, String clientId, String payKey, SdkType serverType) {
        super(context, clientId, serverType);
        initSdks(context, clientId, payKey);
    }

    public static GameSdk requireInstance() {
        if (instance == null) {
            // Throws instead of returning null, so callers need no null check but must have called
            // init first.
            throw new IllegalArgumentException("GameSdk not init");
        }
        return instance;
    }

    private void handlePay(final Activity activity, final PayRequestData requestData, final SSPayCallback callback, final SpipeData spipeData) {
        // When not logged in, a pay_result event with value 1 is logged and login type 2 starts.
        // On success, payment continues with the openId read from SpipeData at that moment rather
        // than the one passed to onSuccess. On failure, the callback gets code -2 with a localized
        // message, but only when the activity is not null.
        if (spipeData.isLogin()) {
            startPay(spipeData.getOpenId(), activity, requestData, callback);
        } else {
            logEvent("SDK_GAME", "pay_result", 1, 0, true, null);
            StatusCallback loginCallback = new StatusCallback() {
                @Override
                public void onSuccess(String loginId, long userId, String openId, int userType) {
                    startPay(spipeData.getOpenId(), activity, requestData, callback);
                }

                @Override
                public void onException(Exception e) {
                    if (activity != null) {
                        String msg = activity.getResources().getString(ResourceHelper.getInstance().getResourceId("string", "pay_result_login_fail"));
                        if (callback != null) {
                            callback.onPayResult(SSPaySession.RESULT_ERR_COMMON, msg);
                        }
                    }
                }
            };
            Log.e("snssdk", "handlePay: " + loginCallback);
            login(activity, 2, loginCallback);
        }
    }

    public static void init(Context context, String clientId, String payKey) {
        // Only the first call builds the instance; later calls with other arguments are ignored.
        // loadSdkName then registers it through setInstance.
        if (instance == null) {
            synchronized (GameSdk.class) {
                if (instance == null) {
                    instance = new GameSdk(context, clientId, payKey);
                    loadSdkName(context);
                }
            }
        }
    }

    public static void init(Context context, String clientId, String payKey, SdkType serverType) {
        if (instance == null) {
            synchronized (GameSdk.class) {
                if (instance == null) {
                    instance = new GameSdk(context, clientId, payKey, serverType);
                    loadSdkName(context);
                }
            }
        }
    }

    private void startPay(String openId, Activity activity, PayRequestData request, SSPayCallback callback) {
        // Tags the app logger with the account before handing off to SSPayManager.
        AppLogger.setAccount(SpipeData.instance().getUidType(), openId);
        SSPayManager.getInstance().startPay(activity, request, callback);
    }

    private void initSdks(Context context, String clientId, String payKey) {
        if (Logger.isDebug()) {
            Logger.d("record_response", "account request init, context:" + context + " clientId:" + clientId + " payKey:***");
        }

        // Must come before syncLoginState, which calls SSPayManager.getInstance to set the access
        // token.
        SSPayManager.init(context, clientId, payKey);
        syncLoginState();
        if (GameAppData.requireInstance().isRecorderEnabled()) {
            PlayTimeRecorder.startRecording(context);
        }
    }

    private boolean checkCardVerification(final Activity activity, final PayRequestData requestData, final SSPayCallback callback) {
        boolean needCheck = SpipeData.instance().needUserVerifyCardID();
        // When verification is needed, a one-shot result callback is registered, certification
        // starts with mode 8, and true is returned so pay skips its own handlePay. The callback
        // then resumes the payment, or refuses it with code 2.
        if (needCheck) {
            setResultCallback(new ResultCallback() {
                @Override
                public void onResult(int resultCode, String description) {
                    //如果是主动退出的，并且是必须实名认证
                    if (resultCode == CardIdVerifyFragment.RESULT_CLOSED && SpipeData.instance().needUserMustVerifyCardID()) {
                        if (callback != null) {
                            callback.onPayResult(2, "根据国家相关法律规定,您必须进行实名认证之后才能继续进行支付");
                        }
                    } else {
                        handlePay(activity, requestData, callback, SpipeData.instance());
                    }
                    // Clearing the callback after its first result keeps it from firing again for
                    // a later verification.
                    setResultCallback(null);
                }
            });
            MobileActivity.startCertification(activity, 8);
        }
        return needCheck;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // If the pay manager consumes the result, the base class never sees it.
        if (!SSPayManager.getInstance().handlePayResult(data)) {
            super.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onResume(Activity activity) {
        if (activity != null) {
            AppLogger.onActivityResumed(activity);
        }
    }

    /**
     * Reached from SsGameApi.tryPay only after its null checks on activity and request.
     */
    void pay(final Activity activity, final PayRequestData request, final SSPayCallback callback) {
        final SpipeData spipeData = SpipeData.instance();
        if (!checkCardVerification(activity, request, callback)) {
            handlePay(activity, request, callback, spipeData);
        }
    }

    @Override
    public String getName() {
        return sdkName;
    }

    private static void loadSdkName(Context context) {
        setInstance(instance);
        if (context != null) {
            // Any failure reading the resource keeps the default name "GameSdk".
            try {
                sdkName = context.getResources().getString(SdkResources.getStringId("sdk_name"));
            } catch (Throwable ignored) {
            }
        }
    }

    private void syncLoginState() {
        SpipeData spipeData = SpipeData.instance();
        if (spipeData.isLogin()) {
            Log.e("snssdk", "initGameSdk: " + spipeData.getUserId());
            SSPayManager.getInstance().setAccessToken(spipeData.getAccessToken());
            AppLogger.setAccount(spipeData.getUidType(), spipeData.getOpenId());
        }
    }

    public void onPause(Activity mActivity) {
        if (mActivity != null) {
            AppLogger.onActivityPaused(mActivity);
        }
    }

    @Override
    public int getSdkId() {
        return 0x151;
    }

    @Override
    protected AppConfig createDataHandler() {
        // Returns GameAppData, the type GameAppData.requireInstance requires.
        return new GameAppData(this);
    }
}
