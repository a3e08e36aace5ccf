/*
 * Drives login, mobile verification and logout on top of the shared SpipeData account state, and
 * signs outgoing requests. login and startMobileVerify store a StatusCallback and open a
 * MobileActivity flow, and the host activity then passes its onActivityResult into
 * handleActivityResult. That method reads the login extras, reports to the stored callback and
 * then drops it. The ID card check on request code 8 reports to the separate ResultCallback
 * instead. logout registers this object as an AccountListener, and onAccountEvent unregisters it,
 * shows an optional toast and reports through the LogoutCallback.
 */
package com.ss.union.login.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.ss.union.core.util.EncryptUtils;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountListener;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.identity.CardIdVerifyFragment;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.article.base.BaseSdk;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;

/**
 * 登录SDK，负责处理关于登录的业务.
 */
public abstract class AbstractLoginSdk extends BaseSdk implements AccountListener {

    /**
     * Process-wide instance; it stays null until setInstance is called, so getInstance may return
     * null.
     */
    private static AbstractLoginSdk currentInstance = null;
    /**
     * Kept weakly so that storing the caller does not keep a finished activity alive.
     */
    private WeakReference<Activity> activityRef = null;
    /**
     * Set by login and startMobileVerify; handleActivityResult clears it on every path other than
     * request code 8, so each flow reports to it at most once.
     */
    private StatusCallback statusCallback;
    private ResultCallback resultCallback;
    private LogoutCallback logoutCallback;
    /**
     * Whether onAccountEvent shows a toast for the logout outcome; each logout call sets it.
     */
    private boolean showToast;
    /**
     * Private and read only by dismissProgressDialog; it is a weak reference, so a dialog stored
     * here does not keep its window alive.
     */
    private WeakReference<ProgressDialog> progressDialog;

    /**
     * Result callback for the Login Action
     */
    public interface ResultCallback {
        void onResult(int result, String msg);
    }

    /**
     * Protected Constructor
     */
    protected AbstractLoginSdk(Context context, String appID) {
        super(context, appID, SdkType.NEWS);
    }

    protected AbstractLoginSdk(Context context, String appID, SdkType sdkType) {
        super(context, appID, sdkType);
    }

    /**
     * Notify the result callback(for Login action)
     *
     * @param result Result
     */
    private void notifyResult(int result) {
        // Without a registered ResultCallback the result is dropped, and msg is always null from
        // here.
        if (resultCallback != null) {
            resultCallback.onResult(result, null);
        }
    }

    private void setStatusCallback(StatusCallback statusCallback) {
        // A null argument leaves the previous callback in place rather than clearing it.
        if (statusCallback != null) {
            this.statusCallback = null;
            this.statusCallback = statusCallback;
        }
    }

    public static void setInstance(AbstractLoginSdk sdk) {
        currentInstance = sdk;
    }

    /**
     * Returns true for request code 8 whatever the result code, so handleActivityResult never
     * treats that code as a login; for example, code 8 with a result code other than verified or
     * closed notifies nobody but still returns true.
     */
    private boolean handleLoginResult(int requestCode, int resultCode) {
        boolean handled = false;
        // request code of the ID card verification page
        if (requestCode == 8) {
            if (resultCode == CardIdVerifyFragment.RESULT_VERIFIED) {
                ToastUtils.show(contextRef.get(), "认证成功");
                notifyResult(CardIdVerifyFragment.RESULT_VERIFIED);
            } else if (resultCode == CardIdVerifyFragment.RESULT_CLOSED) {
                notifyResult(CardIdVerifyFragment.RESULT_CLOSED);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Get current sdk instance
     *
     * @return The sdk instance
     */
    public static AbstractLoginSdk getInstance() {
        return currentInstance;
    }

    /**
     * Method to handle the activity result for the sdk.
     *
     * @param requestCode Request Code, used to specify the event.
     * @param resultCode  Result Code, the result returned from the Activity started from the SDK.
     * @param data        Data, the data returned from the Activity started from the SDK.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For any other request code the login extras are read; a null Intent just drops the
        // callback without reporting anything.
        if (!handleLoginResult(requestCode, resultCode)) {
            if (data == null) {
                statusCallback = null;
                return;
            }
            try {
                String loginId = data.getStringExtra("login_id");
                // Missing extras default to user id 0 and user type -1, and -1 then fails the type
                // check below.
                long userId = data.getLongExtra("user_id", 0);
                int userType = data.getIntExtra("user_type", -1);
                String openID = data.getStringExtra("open_id");
                // A missing openID is reported as an exception, and because the return sits inside
                // the try, the finally block still clears the callback.
                if (TextUtils.isEmpty(openID)) {
                    if (statusCallback != null) {
                        statusCallback.onException(new Exception("can't find the openID"));
                    }
                    return;
                }
                // Only user types 12 and 14 count as a successful login; any other value,
                // including the default -1, is reported through onException.
                if (userType != 14 && userType != 12) {
                    if (statusCallback != null) {
                        statusCallback.onException(new Exception("uid_type error"));
                    }
                } else {
                    if (statusCallback != null) {
                        if (!SpipeData.instance().needUserVerifyCardID()) {
                            SpipeData.instance().cardIDVerify();
                        }
                        statusCallback.onSuccess(loginId, userId, openID, userType);
                    }
                }
            } catch (Exception e) {
                // Anything thrown while reading the extras or inside the callbacks is printed and
                // swallowed, so it never reaches the host activity.
                e.printStackTrace();
            } finally {
                statusCallback = null;
            }
        }
    }

    /**
     * Start the login page, or the logged-in account page if a user is already logged in.
     *
     * @param ac             Activity to be recalled for the callback result.
     * @param requestCode    Integer request code,used for the `onActivityResult`
     * @param statusCallback Callback for the result of the login result
     */
    public void login(Activity ac, int requestCode, StatusCallback statusCallback) {
        // A null activity makes the call a no-op: nothing is logged and the previous callback
        // stays.
        if (ac != null) {
            GameSdk.requireInstance().logEvent("SDK_GAME", "call_login", 0L, 0L, true, null);
            SpipeData spipeData = SpipeData.instance();
            activityRef = new WeakReference<>(ac);
            setStatusCallback(statusCallback);
            // An existing session opens the auto code screen, and otherwise the mobile login flow
            // starts; either result has to come back through handleActivityResult.
            if (spipeData.isLogin()) {
                MobileActivity.startAutoCode(ac, requestCode);
            } else {
                MobileActivity.startMobileFlow(ac, requestCode);
            }
        }
    }

    /**
     * Start the activity to verify mobile
     *
     * @param activity          Activity
     * @param requestCode       Request Code
     * @param statusCallback    Callback to receive the result
     */
    public void startMobileVerify(Activity activity, int requestCode, StatusCallback statusCallback) {
        if (activity != null) {
            activityRef = new WeakReference<>(activity);
            setStatusCallback(statusCallback);
            MobileActivity.startChangeAccount(activity, requestCode);
        }
    }

    @Override
    protected void onInit(Context context) {
        // SpipeData.init runs before its instance is used on the following lines; the stored
        // account is then reloaded for the last open id.
        super.onInit(context);
        SpipeData.init(context);
        SpipeData.instance().queryCustomerTel();
        SpipeData.instance().loadData(context, SpipeData.instance().getLastLoginOpenId(context));
    }

    @Override
    public void addCommonParams(List<BasicNameValuePair> paras, boolean post) {
        super.addCommonParams(paras, post);
        // Signing happens only when a client key is set; otherwise nothing is added beyond what
        // the base method adds.
        String key = getClientKey();
        if (!StringUtils.isEmpty(key)) {
            try {
                long timestamp = System.currentTimeMillis();
                String method = "get";
                if (post) {
                    method = "post";
                }
                // the sorted parameters are signed with the client key
                Map<String, String> treeMap = new TreeMap<>();
                treeMap.put("client_key", getClientKey());
                treeMap.put("timestamp", String.valueOf(timestamp));
                treeMap.put("version", String.valueOf(getSdkId()));
                treeMap.put("magic", "MAGIC_PLACEHOLDER");
                treeMap.put("method", method);
                // TreeMap iterates its keys in sorted order, so the string is always client_key,
                // magic, method, timestamp, version; for example, a GET gives
                // client_key=K&magic=...&method=get&timestamp=T&version=V.
                StringBuilder sb = new StringBuilder();
                Iterator<Map.Entry<String, String>> it = treeMap.entrySet().iterator();
                int i = 0;
                while (it.hasNext()) {
                    Map.Entry<String, String> en = it.next();
                    sb.append(en.getKey()).append("=").append(en.getValue());
                    i++;
                    // An ampersand follows every pair but the last: with five entries, i reaches 5
                    // on the last pair and nothing is appended.
                    if (i != treeMap.size()) {
                        sb.append("&");
                    }
                }
                // The whole joined string, separators included, is URL-encoded as UTF-8, and that
                // encoded form is what gets signed.
                String query = URLEncoder.encode(sb.toString(), "utf-8");
                // Base64.DEFAULT inserts line breaks into long output; removing them keeps the
                // signature a single parameter value.
                String sign = Base64.encodeToString(EncryptUtils.sign(query, key), Base64.DEFAULT).replace("\n", "");
                // Only timestamp and sign are added here, and reusing the same variable keeps the
                // sent timestamp equal to the one that was signed.
                paras.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
                paras.add(new BasicNameValuePair("sign", sign));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Log out
     *
     * @param callback Callback to reveice the result of the log out
     * @param showToast Whether to show a toast with the result
     */
    public void logout(LogoutCallback callback, boolean showToast) {
        SpipeData spipeData = SpipeData.instance();
        // Each call overwrites the callback and the toast flag, so only the latest logout call is
        // reported to.
        logoutCallback = callback;
        this.showToast = showToast;
        // The listener is added before logout starts so that it is in place for the result event;
        // onAccountEvent removes it again.
        spipeData.addAccountListener(this);
        spipeData.logout();
    }

    @Override
    public void onAccountEvent(int event, boolean success, int error, Map<String, String> map) {
        // Unregistering first means a single event ends this listener whatever its type; events
        // other than the two logout messages are simply ignored.
        SpipeData.instance().removeAccountListener(this);
        dismissProgressDialog();
        try {
            if (event == SpipeData.MSG_LOGOUT_ERROR) {
                if (showToast) {
                    // A positive error value is passed straight to ToastUtils.show; zero or below
                    // falls back to the generic failure string.
                    if (error > 0) {
                        ToastUtils.show(contextRef.get(), error);
                    } else {
                        ToastUtils.show(contextRef.get(), ResourceHelper.getInstance().getResourceId("string", "ss_logout_fail_unknown"));
                    }
                }

                if (logoutCallback != null) {
                    // Both branches pass the event's success flag through unchanged, rather than a
                    // value fixed by the branch.
                    logoutCallback.onSuccess(success);
                }
            } else if (event == SpipeData.MSG_LOGOUT_OK) {
                if (showToast) {
                    if (error > 0) {
                        ToastUtils.show(contextRef.get(), error);
                    } else {
                        ToastUtils.show(contextRef.get(), ResourceHelper.getInstance().getResourceId("string", "ss_logout_success"));
                    }
                }
                if (logoutCallback != null) {
                    logoutCallback.onSuccess(success);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Set The result Callback for the login action
     *
     * @param callback Callback used by the SDK to deliver the result of the log in
     */
    protected void setResultCallback(ResultCallback callback) {
        // Replaces any earlier callback; null turns off result delivery in notifyResult.
        resultCallback = callback;
    }

    /**
     * Dismiss the progress dialog if it is showing
     */
    protected void dismissProgressDialog() {
        try {
            // The weak reference may be unset, cleared, or hold a dialog that is already
            // dismissed; each case is checked, and any error during dismissal is ignored.
            if (progressDialog != null && progressDialog.get() != null && progressDialog.get().isShowing()) {
                progressDialog.get().dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void initStringIds(SdkType sdkType, Map<String, Integer> strMap) {
        super.initStringIds(sdkType, strMap);
        // Only ESSAY and NEWS add entries; any other SdkType leaves the map with whatever the base
        // method put there.
        if (sdkType != null && strMap != null) {
            switch (sdkType) {
                case ESSAY:
                    strMap.put("sdk_name", ResourceHelper.getInstance().getResourceId("string", "essay_sdk_name"));
                    strMap.put("user_agreement", ResourceHelper.getInstance().getResourceId("string", "essay_user_agreement"));
                    strMap.put("login_toutiao", ResourceHelper.getInstance().getResourceId("string", "essay_login_toutiao"));
                    strMap.put("user_agreement_title", ResourceHelper.getInstance().getResourceId("string", "essay_user_agreement_title"));
                    strMap.put("error_user_agreement_disagree",
                            ResourceHelper.getInstance().getResourceId("string", "essay_error_user_agreement_disagree"));
                    strMap.put("login_frag_title", ResourceHelper.getInstance().getResourceId("string", "essay_login_frag_title"));
                    strMap.put("login_frag_desc", ResourceHelper.getInstance().getResourceId("string", "essay_login_frag_desc"));
                    strMap.put("bind_prompt2", ResourceHelper.getInstance().getResourceId("string", "essay_bind_prompt2"));
                    break;
                case NEWS:
                    strMap.put("sdk_name", ResourceHelper.getInstance().getResourceId("string", "news_sdk_name"));
                    strMap.put("user_agreement", ResourceHelper.getInstance().getResourceId("string", "news_user_agreement"));
                    strMap.put("login_toutiao", ResourceHelper.getInstance().getResourceId("string", "news_login_toutiao"));
                    strMap.put("user_agreement_title", ResourceHelper.getInstance().getResourceId("string", "news_user_agreement_title"));
                    strMap.put("error_user_agreement_disagree",
                            ResourceHelper.getInstance().getResourceId("string", "news_error_user_agreement_disagree"));
                    strMap.put("login_frag_title", ResourceHelper.getInstance().getResourceId("string", "news_login_frag_title"));
                    strMap.put("login_frag_desc", ResourceHelper.getInstance().getResourceId("string", "news_login_frag_desc"));
                    strMap.put("bind_prompt2", ResourceHelper.getInstance().getResourceId("string", "news_bind_prompt2"));
                    break;
            }
        }
    }

    /**
     * Is User Logged In
     *
     * @return True if user has logged in, or False will be returned
     */
    public boolean isLoggedIn() {
        // Uses the same SpipeData instance that onInit initialises.
        return SpipeData.instance().isLogin();
    }
}
