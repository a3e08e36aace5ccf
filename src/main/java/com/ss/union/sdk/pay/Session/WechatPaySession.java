/*
 * Runs a WeChat app payment through a pay service found in another installed package, using
 * Messenger IPC. The constructor looks up the service among SSPayManager.HOST_PACKAGES and binds
 * to it. doPay sends the prepay id and the encoded raw order JSON once a Messenger exists;
 * otherwise it marks the payment pending, and onServiceConnected then sends it. The service
 * replies with what 1 carrying the prepay id and the result. handleMsg matches that reply to this
 * order, and handleResult then ends the session, acknowledges with what 2 and unbinds.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Pair;

import com.ss.union.util.Logger;
import com.ss.union.util.MessageHandler;
import com.ss.union.util.ReflectHelper;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WechatPaySession extends BasePaySession implements MessageHandler.MessageCallback {
    private WeakReference<Activity> activityRef;
    /**
     * Set in onServiceConnected and cleared on disconnect or on a send failure; while it is null,
     * doPay cannot send and sendResult does nothing.
     */
    private Messenger messenger = null;
    /**
     * Replies from the service arrive on this handler and reach handleMsg through MessageCallback;
     * replyMessenger wraps it so the service can answer.
     */
    private final Handler handler = new MessageHandler(this);
    private final Messenger replyMessenger = new Messenger(this.handler);
    /**
     * Marks that doPay ran before the connection existed, so onServiceConnected calls doPay again
     * once the Messenger is set.
     */
    private final AtomicBoolean payPending = new AtomicBoolean(false);
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            WechatPaySession.this.messenger = new Messenger(service);
            if(WechatPaySession.this.payPending.get()) {
                try {
                    // A PayException here cannot reach start's caller, so the session is ended
                    // directly.
                    WechatPaySession.this.doPay();
                } catch (PayException e) {
                    SSPayManager.getInstance().onSessionEnd(WechatPaySession.this);
                }
            }

        }

        public void onServiceDisconnected(ComponentName name) {
            WechatPaySession.this.messenger = null;
        }
    };

    public WechatPaySession(Activity activity, PayOrderInfo orderInfo, SSPayCallback callBack) {
        super(orderInfo, callBack);
        this.activityRef = new WeakReference<>(activity);
        // findService yields a found flag and a package name, and binding is attempted only when
        // the service was found.
        Pair<Boolean, String> packageInfo = ReflectHelper.findService(activity, SSPayManager.HOST_PACKAGES, "com.ss.android.newmedia.pay.WXPayService");
        if(packageInfo != null && packageInfo.first) {
            this.bindPayService(packageInfo.second);
        }

    }

    /**
     * Empty result text ends the session with no callback; other text goes through notifyResult.
     * autoUnbind is true only for service replies, which also send the acknowledgement; local
     * failures pass false and only unbind.
     */
    private void handleResult(String resultData, boolean autoUnbind) {
        if (!TextUtils.isEmpty(resultData)) {
            this.notifyResult(resultData);
        } else {
            SSPayManager.getInstance().onSessionEnd(this);
        }

        if (autoUnbind) {
            this.sendResult();
        }

        this.unbindPayService();
    }

    private void bindPayService(String hostPackage) {
        if (this.activityRef != null && this.activityRef.get() != null && !TextUtils.isEmpty(hostPackage)) {
            Intent data = new Intent();
            data.setComponent(new ComponentName(hostPackage, "com.ss.android.newmedia.pay.WXPayService"));
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not already
            // running.
            this.activityRef.get().bindService(data, this.serviceConnection, 1);
        }
    }

    private void unbindPayService() {
        // Unbinding is skipped when no Messenger was ever received or the activity is already
        // gone.
        if (this.messenger != null && this.activityRef.get() != null) {
            this.activityRef.get().unbindService(this.serviceConnection);
        }
    }

    // Tells the host service that the result for this prepay id has been received
    private void sendResult() {
        if(this.messenger != null) {
            try {
                // Message what 2, carrying the prepay id so the service can tell which order's
                // result was received.
                Message message = Message.obtain((Handler)null, 2);
                message.replyTo = this.replyMessenger;
                Bundle data = new Bundle();
                data.putString("prepayid", this.orderInfo.prepayId);
                Logger.d("WXPaySession", "sendResultReceived prePayId = " + this.orderInfo.prepayId);
                message.obj = data;
                this.messenger.send(message);
            } catch (Exception e) {
                // A failed send drops the connection and clears the Messenger, so later sends are
                // skipped.
                if(this.messenger != null) {
                    try {
                        this.unbindPayService();
                        this.messenger = null;
                    } catch (Exception ignored) {
                        ;
                    }
                }
            }
        }

    }

    protected void doPay() throws PayException {
        // With no Messenger yet, payment waits for onServiceConnected if the service exists.
        // Otherwise it ends with "-1", which dispatchResult maps to the common error.
        if(this.messenger == null) {
            Pair<Boolean, String> message = ReflectHelper.findService(this.activityRef.get(), SSPayManager.HOST_PACKAGES, "com.ss.android.newmedia.pay.WXPayService");
            if(message.first) {
                this.payPending.compareAndSet(false, true);
            } else {
                this.handleResult("-1", false);
            }
        } else {
            try {
                // Without a prepay id the reply could never be matched, and without raw JSON there
                // is no request, so the payment ends as "-1".
                if (TextUtils.isEmpty(this.orderInfo.prepayId) || TextUtils.isEmpty(this.orderInfo.rawJson)) {
                    this.handleResult("-1", false);
                    return;
                }

                // Message what 0 is the pay request; replies come back through replyMessenger.
                Message message = Message.obtain((Handler)null, 0);
                message.replyTo = this.replyMessenger;
                Bundle data = new Bundle();
                data.putString("prepayid", this.orderInfo.prepayId);
                data.putString("request", StringUtils.encode(this.orderInfo.rawJson));

                try {
                    // Adds the base intent of the most recent task as an intent URI. Any failure
                    // here is ignored, so the request is still sent without it.
                    ActivityManager activityManager = (ActivityManager)this.activityRef.get().getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RecentTaskInfo> taskInfos = activityManager.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                    ActivityManager.RecentTaskInfo taskInfo = null;
                    if(taskInfos != null && taskInfos.size() > 0) {
                        taskInfo = taskInfos.get(0);
                    }

                    if(taskInfo != null && taskInfo.baseIntent != null) {
                        data.putString("taskintent", taskInfo.baseIntent.toUri(Intent.URI_INTENT_SCHEME));
                    }
                } catch (Exception ignored) {
                    ;
                }

                Logger.d("WXPaySession", "prePayId = " + this.orderInfo.prepayId + " request = " + this.orderInfo.rawJson);
                message.obj = data;
                this.messenger.send(message);
            } catch (Exception e) {
                if(this.messenger != null) {
                    try {
                        this.unbindPayService();
                        this.messenger = null;
                    } catch (Exception ignored) {
                        ;
                    }
                }

                throw new PayException(ResourceHelper.getInstance().getResourceId("string", "error_pay"));
            }
        }

    }

    /**
     * Only success is tracked here; unlike the Alipay and H5 sessions, cancel and error report no
     * pay_fail event.
     */
    protected void dispatchResult(String resultData, SSPayCallback callBack) {
        int code;
        if ("0".equals(resultData)) {
            code = RESULT_SUCCESS;
            callBack.onPayResult(code, resultData);
            AppLogger.trackPayEvent(this.activityRef.get(), "pay_success", "weixin_pay_success", this.totalFee);
        } else if ("-2".equals(resultData)) {
            code = RESULT_CANCEL;
            callBack.onPayResult(code, resultData);
        } else {
            code = RESULT_ERR_COMMON;
            callBack.onPayResult(code, resultData);
        }

    }

    /**
     * Only what 1 is handled. A reply whose prepay id differs from this order's is ignored, so a
     * reply for another order does not end this session, and any exception, such as a null bundle,
     * is printed and swallowed.
     */
    public void handleMsg(Message msg) {
        try {
            switch(msg.what) {
                case 1:
                    Bundle bundle = (Bundle)msg.obj;
                    String prePayId = bundle.getString("prepayid");
                    String result = bundle.getString("result");
                    if (!TextUtils.isEmpty(prePayId) && prePayId.equals(this.orderInfo.prepayId)) {
                        Logger.d("WXPaySession", "prePayId = " + prePayId + " notify result = " + result);
                        this.handleResult(result, true);
                    }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }
}
