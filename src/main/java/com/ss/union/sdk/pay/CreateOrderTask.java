/*
 * Creates the payment order on a worker thread after the safety-check dialog is confirmed, then,
 * on the main thread, either reports the failure or starts a payment session from the server's
 * reply. doInBackground hands the single PayRequestData to requestCreateOrder. That method
 * validates it, posts the create-order request and writes an error code or the raw response back
 * into the same object, capturing totalFee on the way. onPostExecute hands that object to
 * handleCreateOrderResult. On error it maps the code to a localized description and calls the
 * callback; on success it calls startPaymentSession, which asks SSPayManager to build a session
 * and starts it with totalFee. Either way the monitor dialog is dismissed, and the activity,
 * callback and dialog are held only through weak references.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ss.union.util.Logger;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.util.UrlRequestBuilder;
import com.ss.union.sdk.pay.Session.PayException;
import com.ss.union.sdk.pay.Session.PaySessionException;
import com.ss.union.sdk.pay.Session.SSPaySession;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 描     述：生成订单
 */

public class CreateOrderTask extends AsyncTask<PayRequestData, Integer, PayRequestData> {

    /**
     * Copied from the request in requestCreateOrder before any validation, then read on the main
     * thread by startPaymentSession as the amount for session.start; stays 0 if the params were
     * rejected.
     */
    private int totalFee;
    /**
     * Weak references, so each get() may return null once the activity, callback or dialog has
     * been collected.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<PayEnvMonitorDialog> managerRef;
    private WeakReference<SSPayCallback> callbackRef;

    /**
     * Built by SSPayManager.onConfirmed, which passes the stored pay callback and the current
     * safety-check dialog as the manager to dismiss.
     */
    CreateOrderTask(Activity act, SSPayCallback callback, PayEnvMonitorDialog manager) {
        activityRef = new WeakReference<>(act);
        callbackRef = new WeakReference<>(callback);
        managerRef = new WeakReference<>(manager);
    }

    /** Tells the game that the payment could not start. */
    private void notifyPayError(Activity activity) {
        // Reports RESULT_ERR_COMMON with the localized error_pay text; used when building or
        // starting the session throws.
        if (callbackRef != null) {
            callbackRef.get().onPayResult(SSPaySession.RESULT_ERR_COMMON, SSPayManager.getString(activity, ResourceHelper.getInstance().getResourceId("string", "error_pay")));
        }
    }

    /**
     * 开始支付
     *
     */
    private void startPaymentSession(String message) {
        // If the activity has been collected, nothing below runs and no result is reported.
        Activity activity = null;
        if (activityRef != null) {
            if (activityRef.get() != null) {
                activity = activityRef.get();
            }
        }

        if (activity != null) {
            // message is the extra data saved from a successful response; when null only an
            // error_param toast is shown and the callback is not called.
            if (message == null) {
                ToastUtils.show(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "error_param"));
            } else if (!isCancelled()) {

                try {
                    // The call_payment_sdk event is sent before the session is built, and
                    // payment_session only after a non-null session exists, so the two events
                    // bracket session creation.
                    SSPayManager.getInstance().trackPayWayClick("call_payment_sdk", null, 0);
                    // createSession parses the raw create-order response into a PayOrderInfo and
                    // picks the session class by pay way; a null session is skipped without any
                    // callback.
                    SSPaySession session = SSPayManager.getInstance().createSession(activity, message, callbackRef.get());
                    if (session != null) {
                        SSPayManager.getInstance().trackPayWayClick("payment_session", null, 0);
                        session.start(totalFee);
                    }
                } catch (PaySessionException e) {
                    // PaySessionException is thrown by buildSession when the response names a pay
                    // way outside the five supported types.
                    SSPayManager.getInstance().trackPayWayClick("pay_fail", "not_supported_payment_method", 0);
                    notifyPayError(activity);
                } catch (PayException e) {
                    // A positive code is passed to the same ToastUtils.show(int) overload used
                    // above with string resource ids; zero or negative falls back to the generic
                    // error callback.
                    if (e.getCode() > 0) {
                        ToastUtils.show(activityRef.get(), e.getCode());
                    } else {
                        notifyPayError(activity);
                    }
                }
            }
        }
    }

    /**
     * 创建订单,支付方式需要设置
     *
     */
    protected PayRequestData requestCreateOrder(PayRequestData... params) {
        // Exactly one non-null argument is required; anything else tracks RESULT_PARAM_EMPTY and
        // returns null, which handleCreateOrderResult turns into a param-empty callback.
        if (params != null && params.length == 1 && params[0] != null) {
            PayRequestData result = null;
            SSPayManager.getInstance().trackPayWayClick("call_create_order", null, 0);
            result = params[0];
            totalFee = result.getTotalFee();
            // Resets the code and description on the shared object, so the later hasError check
            // and description reflect only this request.
            result.setErrorCode(SSPaySession.RESULT_SUCCESS);
            result.setDescription("");
            // The pay way is set by SSPayManager.onConfirmed just before execute; without it the
            // request is not sent.
            if (!result.isPayWayValid()) {
                SSPayManager.getInstance().trackPayWayClick("pay_fail", "create_order_error", SSPaySession.RESULT_PARAM_EMPTY);
                result.setErrorCode(SSPaySession.RESULT_PARAM_EMPTY);
            } else {
                try {
                    UrlRequestBuilder urlBuilder = new UrlRequestBuilder("https://pay-api.example/pay/sdk/create_order/");
                    // sendCreateOrder writes the order fields into the builder, so it must run
                    // before toString and getHeaders read it.
                    result.sendCreateOrder(urlBuilder);
                    String ret = NetworkClient.post(-1,
                            urlBuilder.toString(), urlBuilder.getHeaders());
                    // A null or empty body is recorded as RESULT_CREATE_ORDER_RESPONSE_EMPTY
                    // without parsing.
                    if (StringUtils.isEmpty(ret)) {
                        SSPayManager.getInstance().trackPayWayClick("pay_fail", "create_order_error", SSPaySession.RESULT_CREATE_ORDER_RESPONSE_EMPTY);
                        result.setErrorCode(SSPaySession.RESULT_CREATE_ORDER_RESPONSE_EMPTY);

                    } else {
                        JSONObject responseJson = new JSONObject(ret);
                        String message = responseJson.optString("message");
                        // Only an exact "success" message counts; optString yields an empty string
                        // when the key is missing, which also falls into the error branch.
                        if (!"success".equals(message)) {
                            Logger.d("payRequestData", "get create order error: " + ret);
                            JSONObject dataJson = responseJson.optJSONObject("data");
                            // An error reply without a data object gets DATA_EMPTY; otherwise
                            // parseError sets the code from the server's data.
                            if (dataJson == null) {
                                SSPayManager.getInstance().trackPayWayClick("pay_fail", "create_order_error", SSPaySession.RESULT_CREATE_ORDER_DATA_EMPTY);
                                result.setErrorCode(SSPaySession.RESULT_CREATE_ORDER_DATA_EMPTY);
                            } else { //返回错误
                                result.parseError(dataJson);
                                SSPayManager.getInstance().trackPayWayClick("pay_fail",
                                        "create_order_error", result.getErrorCode());
                            }
                        } else { //创建成功 返回 orderInfo
                            // The whole response string is kept as extra data and parsed later by
                            // PayOrderInfo.parse in buildSession.
                            result.setExtraData(ret);
                        }

                    }
                } catch (Exception e) {
                    // Any exception here, including a failed request or malformed JSON, is
                    // reported as RESULT_CREATE_ORDER_TIMEOUT.
                    Logger.e("GameSdk", "result exception", e);
                    SSPayManager.getInstance().trackPayWayClick("create_order_time_out", null, 0);
                    result.setErrorCode(SSPaySession.RESULT_CREATE_ORDER_TIMEOUT);
                }
            }
            return result;
        }
        SSPayManager.getInstance().trackPayWayClick("pay_fail", "create_order_error", SSPaySession.RESULT_PARAM_EMPTY);
        return null;
    }

    protected void handleCreateOrderResult(PayRequestData payRequestData) {
        super.onPostExecute(payRequestData);
        if (!isCancelled()) {
            // Null comes only from the argument check in requestCreateOrder.
            if (payRequestData == null) {
                final String message = SSPayManager.getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_param_empty"));
                if (callbackRef != null) {
                    callbackRef.get().onPayResult(SSPaySession.RESULT_PARAM_EMPTY, message);
                }
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().dismiss();
                }
            } else if (payRequestData.hasError()) { //错误
                // Codes without a case keep whatever description the object already holds, such as
                // one filled by parseError.
                switch (payRequestData.getErrorCode()) {
                    case SSPaySession.RESULT_PARAM_EMPTY:
                        payRequestData.setDescription(SSPayManager.getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_param_empty")));
                        break;
                    case SSPaySession.RESULT_AUTH_FAIL:
                        payRequestData.setDescription(SSPayManager.getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_auth_fail")));
                        break;
                    case SSPaySession.RESULT_CREATE_ORDER_DATA_EMPTY:
                        // This description is a fixed string, not a localized resource.
                        payRequestData.setDescription("data数据为空");
                        break;
                    case SSPaySession.RESULT_CREATE_ORDER_RESPONSE_EMPTY:
                        payRequestData.setDescription(SSPayManager.getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_request_error")));
                        break;
                    case SSPaySession.RESULT_CREATE_ORDER_TIMEOUT:
                        payRequestData.setDescription(SSPayManager.getString(activityRef.get(), ResourceHelper.getInstance().getResourceId("string", "pay_result_create_order_time")));
                        break;
                    default:
                        break;
                }

                if (callbackRef != null) {

                    callbackRef.get().onPayResult(payRequestData.getErrorCode(), payRequestData.getDescription());
                }
                // The monitor dialog is dismissed on every outcome, after the callback or after
                // the session has started.
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().dismiss();
                }
            } else {
                // 下单成功 开始支付
                startPaymentSession(payRequestData.getExtraData());
                if (managerRef != null && managerRef.get() != null) {
                    managerRef.get().dismiss();
                }
            }
        }

    }

    /**
     * Runs on the AsyncTask worker thread, so the network call stays off the main thread.
     */
    @Override
    protected PayRequestData doInBackground(PayRequestData... params) {
        return requestCreateOrder(params);
    }

    /**
     * Runs on the main thread, where dialogs and toasts may be touched.
     */
    @Override
    protected void onPostExecute(PayRequestData payRequestData) {
        handleCreateOrderResult(payRequestData);
    }
}
