/*
 * Drives a payment from request to result as a singleton that must be set up by init before
 * getInstance is called. startPay validates the request and login state, then UnifiedOrderTask
 * posts the unified order while a cancel alert is showing; on success the pay-way dialog opens.
 * Alipay and WeChat go straight to the safety-check dialog, while top-up and card first show their
 * own dialog whose listener then opens that check. onConfirmed runs CreateOrderTask, which calls
 * createSession to build the concrete session. handlePayResult forwards an Intent result to that
 * session, and onSessionEnd clears it. notifyPayResult clears payCallback after delivering, so
 * later calls through it do nothing until the next startPay.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.util.Logger;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.core.util.TaskExecutor;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.util.UrlRequestBuilder;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.pay.Session.AliPaySession;
import com.ss.union.sdk.pay.Session.DefaultDialogPaySession;
import com.ss.union.sdk.pay.Session.DialogPaySession;
import com.ss.union.sdk.pay.Session.PayOrderInfo;
import com.ss.union.sdk.pay.Session.PaySessionException;
import com.ss.union.sdk.pay.Session.SSPaySession;
import com.ss.union.sdk.pay.Session.UnionPaySession;
import com.ss.union.sdk.pay.Session.WechatH5PaySession;
import com.ss.union.sdk.pay.Session.WechatPaySession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listeners of the alert, pay-way and safety-check dialogs, so each of those
 * dialogs calls back into this one instance.
 */
public final class SSPayManager implements PayAlertDialog.PayAlertDialogListener, PayWayDialog.PayWayListener,
        PayEnvMonitorDialog.PayEnvMonitorListener {

    /**
     * Filled once in the static block below; LinkedHashSet keeps the insertion order of its
     * entries.
     */
    public static final Set<String> HOST_PACKAGES = new LinkedHashSet<>();

    static {
        HOST_PACKAGES.add("com.ss.android.article.news");
        HOST_PACKAGES.add("com.ss.android.essay.joke");
    }

    /**
     * Assigned only by init; getInstance throws until then.
     */
    private static SSPayManager instance;
    /**
     * Weak, so the tracking helpers drop events silently once the context is gone.
     */
    protected final WeakReference<Context> contextRef;
    /**
     * Amount choices handed to TopUpDialog, filled in the constructor with 10, 20, 30, 50, 100 and
     * 300.
     */
    private List<Integer> amountOptions = new ArrayList<>();
    /**
     * Kept so the cancel alert's listener can stop the request while it is still running.
     */
    private UnifiedOrderTask unifiedOrderTask;
    // 安全确认和下单任务的担当着
    private CreateOrderTask createOrderTask;
    private String appId;
    private String appKey;
    // 支付界面
    private WeakReference<PayWayDialog> selectPayWindow;
    /**
     * Each window reference is replaced whenever a dialog of that kind is shown, and is used only
     * to dismiss that dialog later.
     */
    private WeakReference<CardPayDialog> verifyWindow;
    // 选择充值类型的界面
    private WeakReference<TopUpDialog> cashierWindow;
    // 安全确认界面
    private WeakReference<PayEnvMonitorDialog> safetyCheckWindow;
    /**
     * The cancel alert shown during the unified order; its cancel listener cancels the task and
     * reports RESULT_CANCEL, and the result handlers remove that listener after dismissing it.
     */
    private WeakReference<AlertDialog> alertDialog;
    /**
     * Holds the PayAlertDialog opened by onDialogAction; onPayAlertCancelled and onContinue
     * dismiss it.
     */
    private WeakReference<PayAlertDialog> paymentWindow;
    /**
     * 支付界面的返回和确认回调
     */
    private CardPayDialog.CardPayListener cardPayListener = new CardPayDialog.CardPayListener() {
        @Override
        public void onDialogAction(Activity activity, PayRequestData payRequestData) {
            if (verifyWindow != null && verifyWindow.get() != null) {
                verifyWindow.get().dismiss();
            }

            showSelectPayWindow(activity, payRequestData);
        }
        @Override
        public void onCardConfirmed(Activity activity, PayRequestData payRequestData) {
            if (verifyWindow != null && verifyWindow.get() != null) {
                verifyWindow.get().dismiss();
            }

            // Replacing safetyCheckWindow matters because onConfirmed later passes this dialog to
            // CreateOrderTask to dismiss.
            PayEnvMonitorDialog monitorDialog = new PayEnvMonitorDialog(activity, SSPaySession.TYPE_CARD,
                    payRequestData, SSPayManager.this);
            safetyCheckWindow = new WeakReference<>(monitorDialog);
            monitorDialog.show();
        }
    };


    /**
     * Same flow as cardPayListener but for the top-up dialog in cashierWindow, opening the safety
     * check with TYPE_TOPUP.
     */
    private CardPayDialog.CardPayListener topUpPayListener = new CardPayDialog.CardPayListener() {

        @Override
        public void onDialogAction(Activity activity, PayRequestData payRequestData) {
            if (cashierWindow != null && cashierWindow.get() != null) {
                cashierWindow.get().dismiss();
            }
            // 打开支付方式选择
            showSelectPayWindow(activity, payRequestData);
        }

        @Override
        public void onCardConfirmed(Activity activity, PayRequestData payRequestData) {
            if (cashierWindow != null && cashierWindow.get() != null) {
                cashierWindow.get().dismiss();
            }
            PayEnvMonitorDialog monitorDialog = new PayEnvMonitorDialog(activity, SSPaySession.TYPE_TOPUP,
                    payRequestData, SSPayManager.this);
            safetyCheckWindow = new WeakReference<>(monitorDialog);
            monitorDialog.show();
        }
    };
    /**
     * Saved in onConfirmed; buildSession hands it to WechatH5PaySession.
     */
    private PayRequestData payRequestData;
    /**
     * 支付的回调
     */
    private SSPayCallback payCallback;
    /**
     * The current session, set by buildSession (null first, then the built session), cleared by
     * onSessionEnd and read by handlePayResult.
     */
    private SSPaySession session;
    /**
     * A non-empty token lets startPay skip the login step; setAccessToken stores null as an empty
     * string.
     */
    private String accessToken;

    /**
     * Reached only through init.
     */
    private SSPayManager(Context context, String appId, String appKey) {
        amountOptions.add(10);
        amountOptions.add(20);
        amountOptions.add(30);
        amountOptions.add(50);
        amountOptions.add(100);
        amountOptions.add(300);
        contextRef = new WeakReference<>(context);
        this.appId = appId;
        this.appKey = appKey;
    }

    public static SSPayManager getInstance() {
        if (instance == null) {
            // Any call made before init fails here with IllegalArgumentException.
            throw new IllegalArgumentException("SSPayManager is not init!");
        }

        return instance;
    }

    public static String getString(Context context, int id) {
        // A null context gives an empty string instead of throwing, so messages built from a
        // collected weak reference come out empty.
        return context != null ? context.getResources().getString(id) : "";
    }

    /**
     * 通知支付结果
     */
    private void notifyPayResult(int tips, String result) {
        // Delivers at most once per stored callback, because payCallback is nulled afterwards; a
        // second report, such as a cancel after a failure, is dropped.
        if (payCallback != null) {
            payCallback.onPayResult(tips, result);
            payCallback = null;
        }
    }

    public static void init(Context context, String appId, String appKey) {
        // Double-checked locking: only the first init creates the instance, and later calls with
        // other ids are ignored.
        if (instance == null) {
            synchronized (SSPayManager.class) {
                if (instance == null) {
                    instance = new SSPayManager(context, appId, appKey);
                }
            }
        }
    }

    /**
     * 判断安全类型
     *
     * @param type 支付方式
     * @return boolean
     */
    private boolean isSafetyCheckType(int type) {
        // Only these two ways open the safety check directly; card and top-up reach it through
        // their own dialogs' confirm listeners.
        return type == SSPaySession.TYPE_ALIPAY || type == SSPaySession.TYPE_WEIXIN;

    }

    private SSPaySession buildSession(Activity activity, String message, SSPayCallback callback)
            throws PaySessionException {
        // Cleared first, so if the pay way is rejected handlePayResult no longer reaches the
        // previous session.
        session = null;
        PayOrderInfo payOrderInfo = PayOrderInfo.parse(message);
        // Only the five listed ways are accepted; any other value throws PaySessionException,
        // which CreateOrderTask reports as an unsupported payment method.
        if (payOrderInfo.way != SSPaySession.TYPE_ALIPAY && payOrderInfo.way != SSPaySession.TYPE_WEIXIN && payOrderInfo.way != SSPaySession.TYPE_UNIONPAY
                && payOrderInfo.way != SSPaySession.TYPE_TOPUP && payOrderInfo.way != SSPaySession.TYPE_CARD) {
            throw new PaySessionException();
        }
        if (payOrderInfo.way == SSPaySession.TYPE_WEIXIN) {
            // An empty mwebUrl selects the app-based WeChat session; a non-empty one selects the
            // H5 session, which also receives the stored payRequestData.
            if (TextUtils.isEmpty(payOrderInfo.mwebUrl)) {
                session = new WechatPaySession(activity, payOrderInfo, callback);
            } else {
                session = new WechatH5PaySession(activity, payOrderInfo, callback, payRequestData);
            }
        } else if (payOrderInfo.way == SSPaySession.TYPE_ALIPAY && activity != null) {
            session = new AliPaySession(activity, payOrderInfo, callback);
        } else if (payOrderInfo.way == SSPaySession.TYPE_UNIONPAY && activity != null) {
            session = new UnionPaySession(activity, payOrderInfo, callback);
        } else if (payOrderInfo.way == SSPaySession.TYPE_CARD && activity != null) {
            session = new DialogPaySession(activity, payOrderInfo, callback);
        } else if (payOrderInfo.way == SSPaySession.TYPE_TOPUP && activity != null) {
            session = new DefaultDialogPaySession(activity, payOrderInfo, callback);
        }

        return session;
    }

    /**
     * 显示取消窗口
     */
    private void showCancelDialog(Activity activity) {
        // The cancel text is resolved before the dialog is built, so the listener can report it
        // even after the alert has gone.
        final String message = getString
                (contextRef.get().getApplicationContext(),
                        ResourceHelper.getInstance().getResourceId("string", "pay_result_cancle"));
        AlertDialog.Builder builder = DialogBuilders.createBuilder(activity);
        builder.setMessage(ResourceHelper.getInstance().getResourceId("string", "pay_alert_content"));
        // Runs only when the alert is cancelled, not on a plain dismiss, so the dismiss calls in
        // the result handlers do not report a cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (unifiedOrderTask != null) {
                    // cancel(true) also interrupts the worker; the task then returns null, and
                    // handleUnifiedOrderResult skips cancelled tasks, so only this listener
                    // reports the outcome.
                    if (unifiedOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
                        // 强制停止后台线程
                        unifiedOrderTask.cancel(true);
                    }
                }
                trackPayWayClick("cancel_unified_order", null, 0);
                notifyPayResult(SSPaySession.RESULT_CANCEL, message);
            }
        });
        AlertDialog alert = builder.create();
        alertDialog = new WeakReference<>(alert);
        if (alertDialog.get() != null) {
            alertDialog.get().show();
        }
    }

    private void startUnifiedOrder(Activity activity, PayRequestData payRequestData) {
        // A new task is made on every call; its onPreExecute shows the cancel alert before the
        // request starts.
        unifiedOrderTask = new UnifiedOrderTask(activity);
        TaskExecutor.execute(unifiedOrderTask, payRequestData);
    }
    /**
     * 显示支付方式选择窗口
     */
    private void showSelectPayWindow(Activity activity, PayRequestData result ) {

        // A missing result or activity shows nothing and reports nothing.
        if (result == null || activity == null) {
            return;
        }
        PayWayDialog payWayDialog = new PayWayDialog(activity, result, this);
        selectPayWindow = new WeakReference<>(payWayDialog);
        payWayDialog.show();

        // The cancel alert is closed only after the pay-way dialog is up, and its listener is
        // removed so it can no longer cancel the finished order.
        if (alertDialog != null) {
            if (alertDialog.get() != null) {
                alertDialog.get().dismiss();
                alertDialog.get().setOnCancelListener(null);
            }
        }
    }

    /**
     * Used by handlePayResult to find the session waiting for an external result.
     */
    private SSPaySession getSession() {
        return session;
    }

    /**
     * 创建交易会话
     *
     * @return PaySession
     */
    SSPaySession createSession(Activity activity, String message, SSPayCallback callback) throws PaySessionException {

        // Package-private entry for CreateOrderTask; buildSession also stores the session it
        // returns in the session field.
        return buildSession(activity, message, callback);
    }

    @Override
    public void onPayAlertCancelled(Activity activity) {
        // The cancel is reported only when the alert is still referenced and an activity is given;
        // the text is taken from the application context.
        if (paymentWindow != null) {
            if (paymentWindow.get() != null) {
                if (activity != null) {
                    paymentWindow.get().dismiss();
                    trackPayWayClick("cancel_payment_window", "cancel_btn_click", 0);
                    notifyPayResult(SSPaySession.RESULT_CANCEL, getString(activity.getApplication(), ResourceHelper.getInstance().getResourceId("string",
                            "pay_result_cancle")));
                }
            }
        }

    }

    @Override
    public void onPayWayConfirmed(Activity activity, int way, PayRequestData payRequestData) {
        // The pay-way dialog is closed before the next dialog for the chosen way opens.
        if (selectPayWindow != null) {
            if (selectPayWindow.get() != null) {
                selectPayWindow.get().dismiss();
            }
        }
        // 如果是安全确认
        if (isSafetyCheckType(way)) {
            PayEnvMonitorDialog monitorDialog = new PayEnvMonitorDialog(activity, way, payRequestData, SSPayManager.this);
            safetyCheckWindow = new WeakReference<>(monitorDialog);
            trackPayWayClick("safety_check_window", "window_show", 0);
            monitorDialog.show();
        } else {
            // Only top-up and card have cases here; any other way that is not a safety-check type
            // opens no dialog.
            switch (way) {
                // 选择充值方案
                case SSPaySession.TYPE_TOPUP:
                    TopUpDialog topUpDialog = new TopUpDialog(activity, payRequestData, topUpPayListener, amountOptions);
                    cashierWindow = new WeakReference<>(topUpDialog);
                    topUpDialog.show();
                    break;
                case SSPaySession.TYPE_CARD:
                    CardPayDialog cardPayDialog = new CardPayDialog(activity, payRequestData, cardPayListener);
                    verifyWindow = new WeakReference<>(cardPayDialog);
                    cardPayDialog.show();
                    break;
            }
        }
    }

    @Override
    public void onDialogAction(Activity activity, PayRequestData payRequestData) {
        // Opens the abandon-payment alert; onPayAlertCancelled reports a cancel and onContinue
        // reopens the pay-way dialog.
        PayAlertDialog payAlertDialog = new PayAlertDialog(activity, this, payRequestData);
        paymentWindow = new WeakReference<>(payAlertDialog);
        trackPayWayClick("cancel_payment_window", "window_show", 0);
        payAlertDialog.show();
    }

    public void startPay(final Activity activity, PayRequestData payRequestData, final SSPayCallback ssPayCallback) {
        // Stored first so that even validation failures are reported through notifyPayResult; with
        // a null callback nothing is reported.
        this.payCallback = ssPayCallback;
        Logger.d("record_response", "account handle pay, act:" + activity + " payRequestData:" + payRequestData + " ssPayCallback:" + ssPayCallback);
        if (instance == null) {
            notifyPayResult(SSPaySession.RESULT_PAY_NO_INIT, getString(activity,
                    ResourceHelper.getInstance().getResourceId("string", "pay_result_no_init")));
        } else if (activity == null || payRequestData == null || !payRequestData.isValid() || ssPayCallback == null) {

            // The checks run in order: missing or invalid fields, then trade-number length,
            // subject length and finally authorization, and the first failure wins.
            trackPayWayClick("pay_fail", "frontend_error", SSPaySession.RESULT_PARAM_EMPTY);
            notifyPayResult(SSPaySession.RESULT_PARAM_EMPTY, getString(activity,
                    ResourceHelper.getInstance().getResourceId("string", "pay_result_param_empty")));

        } else if (payRequestData.isTradeNoTooLong()) {
            notifyPayResult(SSPaySession.RESULT_TRADE_NO_TOO_LONG, getString(activity,
                    ResourceHelper.getInstance().getResourceId("string", "pay_result_trade_too_long")));
        } else if (payRequestData.isSubjectTooLong()) {

            trackPayWayClick("pay_fail", "frontend_error", SSPaySession.RESULT_SUBJECT_TOO_LONG);
            notifyPayResult(SSPaySession.RESULT_SUBJECT_TOO_LONG, getString(activity,
                    ResourceHelper.getInstance().getResourceId("string", "pay_result_subject_too_long")));

        } else if (SpipeData.instance().isVisitorLogin() || !TextUtils.isEmpty(accessToken)) {
            // A visitor login or a stored token is enough to place the unified order straight
            // away.
            startUnifiedOrder(activity, payRequestData);
        } else {

            // Without authorization, a toast is shown, the saved login status is reset and a login
            // is started; the order is retried only if login succeeds.
            trackPayWayClick("pay_fail", "frontend_error", 1);
            final String message = getString(activity, ResourceHelper.getInstance().getResourceId("string", "pay_result_auth_fail"));
            ToastUtils.show(contextRef.get(), message);

            StatusCallback statusCallback = new StatusCallback() {

                @Override
                public void onSuccess(String loginId, long userId, String openId, int userType) {
                    Log.e("snssdk", "onSuccess: " + loginId);
                    AppLogger.setAccount(SpipeData.instance().getUidType(), openId);
                    // Retries with the activity and request captured from this startPay call.
                    startUnifiedOrder(activity, payRequestData);
                }

                @Override
                public void onException(Exception e) {
                    final String tips = contextRef.get().getResources().getString(ResourceHelper.getInstance().getResourceId("string", "pay_result_login_fail"));
                    ToastUtils.show(contextRef.get(), tips);
                    // Login failure calls the captured callback directly, then clears payCallback
                    // just as notifyPayResult would.
                    ssPayCallback.onPayResult(SSPaySession.RESULT_ERR_COMMON, tips);
                    payCallback = null;
                }
            };
            SpipeData.instance().saveLoginStatus(contextRef.get(), SpipeData.instance().getOpenId(), false);
            // 没有权限——调起授权
            GameSdk.requireInstance().login(activity, 2, statusCallback);
        }
    }
    /**
     * 埋点上报
     */
    public void reportEvent(Context context, String eventName, String eventTypeValue, int errorCode) {
        if (context != null) {
            JSONObject extra = new JSONObject();
            try {
                // Only a non-empty type value and a non-zero code are added; for example
                // ("pay_fail", "frontend_error", 1) gives
                // {"event_type_value":"frontend_error","error_code":1}, while (name, null, 0)
                // gives {}.
                if (!TextUtils.isEmpty(eventTypeValue)) {
                    extra.put("event_type_value", eventTypeValue);
                }
                if (errorCode != 0) {
                    extra.put("error_code", errorCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AppLogger.trackEventWithExtras(context, "PaySDK", eventName, extra);
        }
    }
    /*
    结束当前的支付会话
     */
    public void onSessionEnd(SSPaySession session) {
        // Compared by identity, so an older session ending after a newer one was built leaves the
        // newer one in place.
        if (session == this.session) {
            this.session = null;
            Logger.d("PaySession", "end session");
        }
    }

    public void setAccessToken(String accessToken) {
        Log.e("snssdk", "setAccessToken");
        // Null is stored as an empty string, so getAccessToken and the isEmpty check in startPay
        // both treat it as absent.
        if (accessToken == null) {
            this.accessToken = "";
        } else {
            this.accessToken = accessToken;
        }
    }
    /**
     * 埋点上报
     *
     */
    @Override
    public void trackPayWayClick(String eventName, String eventTypeValue, int errorCode) {
        // Same payload rules as reportEvent, but using the stored context; the event is dropped
        // once that context is gone.
        final Context context = contextRef.get();
        if (context != null) {
            JSONObject extra = new JSONObject();
            try {
                if (!TextUtils.isEmpty(eventTypeValue)) {
                    extra.put("event_type_value", eventTypeValue);
                }
                if (errorCode != 0) {
                    extra.put("error_code", errorCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppLogger.trackEventWithExtras(context, "PaySDK", eventName, extra);
        }
    }

    /**
     * 处理回调的结果
     *
     * @param result 结果
     *
     * @return boolean
     */
    public boolean handlePayResult(Intent result) {
        // Returns true only when the Intent carries pay_result and a session is current; any
        // exception is swallowed and gives false.
        if (result != null && result.hasExtra("pay_result")) {
            try {
                Bundle bundle = result.getExtras();
                String resultString = bundle.getString("pay_result");
                SSPaySession session = SSPayManager.getInstance().getSession();
                if (session != null) {
                    session.notifyResult(resultString);
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        return false;
    }


    public String getAccessToken() {
        // Never returns null.
        return this.accessToken == null ? "" : accessToken;
    }
    /**
     * 取消
     */
    @Override
    public void onCancelled(Activity activity) {
        // Stops a running create-order task, then dismisses the safety check and reports a cancel
        // only when that dialog is still referenced and an activity is given.
        trackPayWayClick("safety_check_canceled", null, 0);
        if (createOrderTask != null) {
            if (createOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
                // 强制停止后台线程
                createOrderTask.cancel(true);
            }
        }

        if (safetyCheckWindow != null) {
            if (safetyCheckWindow.get() != null) {
                if (activity != null) {
                    safetyCheckWindow.get().dismiss();
                    notifyPayResult(SSPaySession.RESULT_CANCEL, getString(activity, ResourceHelper.getInstance().getResourceId("string",
                            "pay_result_cancle")));
                }
            }
        }
    }

    /**
     * 安全校验成功
     *
     * @param activity 上下文
     * @param way 支付渠道
     * @param payRequestData 拉起后的订单数据
     */
    @Override
    public void onConfirmed(Activity activity, int way, PayRequestData payRequestData) {
        trackPayWayClick("safety_check_success", null, 0);
        this.payRequestData = payRequestData;
        // safetyCheckWindow.get() may be null here; CreateOrderTask checks the manager before
        // dismissing. Results from that task go to the callback directly, not through
        // notifyPayResult.
        createOrderTask = new CreateOrderTask(activity, payCallback, safetyCheckWindow.get());
        // Must be set before execute, because requestCreateOrder rejects a request whose pay way
        // is not valid.
        payRequestData.setPayWay(way);
        TaskExecutor.execute(createOrderTask, payRequestData);
    }

    @Override
    public void onContinue(Activity activity, PayRequestData payRequestData) {
        // The alert is dismissed and the pay-way dialog reopens with the same request.
        if (paymentWindow != null) {
            if (paymentWindow.get() != null) {
                paymentWindow.get().dismiss();
            }
        }
        trackPayWayClick("cancel_payment_window", "continue_btn_click", 0);
        // 展示支付方式
        showSelectPayWindow(activity, payRequestData );
    }

    public String getAppId(){
        // Values given to init.
        return appId;
    }

    public String getAppKey(){
        return appKey;
    }
    /**
     * 充值下单的任务
     */
    final class UnifiedOrderTask extends AsyncTask<PayRequestData, Integer, PayRequestData> {

        /**
         * Weak, so a collected activity makes getString return an empty string and the pay-way
         * dialog is skipped.
         */
        private WeakReference<Activity> activityRef;

        /** * 构建下单的任务
         * @param activity 点击下单的activity
         */
        UnifiedOrderTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Exactly one argument is expected; any other count returns null, which
         * handleUnifiedOrderResult reports as RESULT_PARAM_EMPTY.
         */
        protected PayRequestData requestUnifiedOrder(PayRequestData... params) {
            trackPayWayClick("call_unified_order", null, 0);
            PayRequestData result = null;
            //必须只能有一个参数
            if (params != null && params.length == 1) {
                result = params[0];
                if (!result.isValid()) {
                    // 参数无效，取消支付
                    trackPayWayClick("pay_fail", "unified_order_error", SSPaySession.RESULT_PARAM_EMPTY);
                    result.setErrorCode(SSPaySession.RESULT_PARAM_EMPTY);
                } else {
                    try {
                        // 构建url请求
                        UrlRequestBuilder urlBuilder = new UrlRequestBuilder("https://pay-api.example/pay/sdk/unified_order/");
                        // The user type is always sent, and the uid is added only for visitor
                        // logins.
                        urlBuilder.addParam("user_type", SpipeData.instance().getUidType());
                        // 游客登录时带上uid
                        if (SpipeData.instance().isVisitorLogin()) {
                            urlBuilder.addParam("uid", SpipeData.instance().getUserId());
                        }

                        String url = urlBuilder.toString();
                       result.sendUnifiedOrder(urlBuilder);
                        String ret = NetworkClient.post(-1, url, urlBuilder.getHeaders());
                        // An empty reply returns at once with RESPONSE_EMPTY and skips the cancel
                        // check below.
                        if (StringUtils.isEmpty(ret)) { //失败
                            trackPayWayClick("pay_fail", "unified_order_error", SSPaySession.RESULT_UNIFIED_ORDER_RESPONSE_EMPTY);
                            result.setErrorCode(SSPaySession.RESULT_UNIFIED_ORDER_RESPONSE_EMPTY);
                            return result;
                        }

                        // 返回的json串
                        JSONObject responseJson = new JSONObject(ret);
                        String message = responseJson.optString("message");

                        // Any message other than "success" lets parseError read the code from the
                        // data object; the event is tracked with that code.
                        if (!"success".equals(message)) {
                            Logger.d("UnifiedOrderTask", "get Unified order error: " + ret);
                            result.parseError(responseJson.optJSONObject("data"));
                            trackPayWayClick("pay_fail", "unified_order_error", result.getErrorCode());
                        } else {
                            // On success parseResponse fills the request from the data object for
                            // the pay-way dialog.
                            result.parseResponse(responseJson.optJSONObject("data"));
                        }
                    } catch (Exception e) {
                        // Any exception, including malformed JSON, is reported as
                        // RESULT_UNIFIED_ORDER_TIMEOUT.
                        trackPayWayClick("pay_fail", "unified_order_time_out", 0);
                        result.setErrorCode(SSPaySession.RESULT_UNIFIED_ORDER_TIMEOUT);
                    }

                    // A task cancelled during the request hands back null instead of a result.
                    if (isCancelled()) {
                        result = null;
                    }
                }
            }

            return result;
        }

        protected void handleUnifiedOrderResult(PayRequestData payRequestData) {
            super.onPostExecute(payRequestData);
            // Cancelled tasks report nothing here; the cancel alert's listener has already
            // reported RESULT_CANCEL.
            if (!isCancelled()) {
                if (payRequestData == null) {
                    final String message = getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_param_empty"));
                    notifyPayResult(SSPaySession.RESULT_PARAM_EMPTY, message);
                    if (alertDialog != null && alertDialog.get() != null) {
                        alertDialog.get().dismiss();
                        alertDialog.get().setOnCancelListener(null);
                    }
                } else if (payRequestData.hasError()) {
                    // Codes without a case keep the description the object already has, such as
                    // one set by parseError.
                    switch (payRequestData.getErrorCode()) {
                        case SSPaySession.RESULT_PARAM_EMPTY:
                            payRequestData.setDescription(getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_param_empty")));
                            break;
                        case SSPaySession.RESULT_AUTH_FAIL:
                            payRequestData.setDescription(getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_auth_fail")));
                            break;
                        case SSPaySession.RESULT_UNIFIED_ORDER_RESPONSE_EMPTY:
                            payRequestData.setDescription(getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_request_error")));
                            break;
                        case SSPaySession.RESULT_UNIFIED_ORDER_TIMEOUT:
                            payRequestData.setDescription(getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_unified_order_timeout")));
                            break;
                        default:
                            break;
                    }
                    // The error is reported first, then the alert is dismissed and its listener
                    // removed so it cannot report a second cancel.
                    notifyPayResult(payRequestData.getErrorCode(), payRequestData.getDescription());

                    if (alertDialog != null && alertDialog.get() != null) {
                        alertDialog.get().dismiss();
                        alertDialog.get().setOnCancelListener(null);
                    }
                } else {
                    try {
                        trackPayWayClick("select_pay_window", "window_show", 0);
                        // If showing the dialog throws, RESULT_ERR_COMMON is reported; a collected
                        // activity makes showSelectPayWindow return without reporting anything.
                        showSelectPayWindow( activityRef.get(), payRequestData);
                    } catch (Exception e) {
                        notifyPayResult(SSPaySession.RESULT_ERR_COMMON, getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "error_pay")));
                    }
                }
            }
        }

        @Override
        protected PayRequestData doInBackground(PayRequestData... params) {
            return requestUnifiedOrder(params);
        }

        @Override
        protected void onPostExecute(PayRequestData result) {
            handleUnifiedOrderResult(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the cancel alert is already
            // visible while the request is in flight.
            super.onPreExecute();
            if (activityRef.get() != null) {
                showCancelDialog(activityRef.get());
            }
        }
    }



}
