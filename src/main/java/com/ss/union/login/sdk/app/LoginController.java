/*
 * Runs the login SDK's account HTTP calls and reports each outcome to a MessageHandler. Every
 * public method builds one task around a fresh result object and starts it. The task's run()
 * checks the context and network, turns buildParams output into a GET (FormBodyTask) or POST
 * (QueryBodyTask) request, reads the server's JSON envelope and lets parseResponse fill the
 * result. It then sends message what 10 on success or 11 on failure with the result in obj, so
 * handlers cast obj to the subclass matching their call. The controller holds only a weak
 * reference to the application context.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.ss.union.common.BaseTask;
import com.ss.union.util.Logger;
import com.ss.union.util.MessageHandler;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.util.UrlRequestBuilder;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.article.base.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginController {
    private WeakReference<Context> appContextRef;

    public LoginController(Context context) {
        // Stores the application context rather than the caller's context, so the controller never
        // keeps an Activity alive. Each task receives whatever this reference yields at call time.
        appContextRef = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * If the context has been collected, the task gets null, and execute() reports failure with
     * errorCode 18 without sending a request.
     */
    public void queryBindStatus(MessageHandler callback) {
        new BindStatusTask(appContextRef.get(), callback).start();
    }

    /**
     * The int passed as errorCode is stored as the result's requestType; the result's own
     * errorCode starts at 0.
     */
    public void fetchCaptcha(MessageHandler callback, int errorCode) {
        new CaptchaTask(appContextRef.get(), callback, errorCode).start();
    }

    public void fetchLoginIdInfo(MessageHandler callback, int loginType, String loginId) {
        new LoginIdInfoTask(appContextRef.get(), callback, loginType, loginId).start();
    }

    /**
     * Sends the game-login request; loginType 4 is sent as is_bound=1 and every other value as 0.
     */
    public void updateUserInfo(MessageHandler callback, long userId, int userType, String accessToken, String openId, int loginType) {
        new UserInfoTask(appContextRef.get(), callback, userId, userType, accessToken, openId, loginType).start();
    }

    public void loginWithSmsCode(MessageHandler callback, String phoneNumber, String verifyCode) {
        new SmsLoginTask(appContextRef.get(), callback, phoneNumber, verifyCode).start();
    }

    /**
     * codeType becomes both the result's requestType and the type parameter sent to the server.
     */
    public void sendSmsCode(MessageHandler callback, String phoneNumber, String captcha, int codeType) {
        new SendSmsTask(appContextRef.get(), callback, phoneNumber, captcha, codeType).start();
    }

    public void loginWithMobile(MessageHandler callback, String phoneNumber, String verifyCode, String captcha) {
        new MobileLoginTask(appContextRef.get(), callback, phoneNumber, verifyCode, captcha).start();
    }

    /**
     * Picks one toast: a server description wins. Otherwise errorCode 12 shows the no-network
     * string, 21 the SSL string, and anything else the unknown-error string. Nothing is shown when
     * the context is gone.
     */
    public void showError(CaptchaInfo info) {
        Context context = appContextRef.get();
        if(context == null)
            return;
        if(! TextUtils.isEmpty(info.description))
            ToastUtils.show(context, info.description);
        else if (info.errorCode == 12)
            ToastUtils.show(context, ResourceHelper.getInstance().getResourceId("string", "error_no_network"));
        else if (info.errorCode == 21)
            ToastUtils.show(context, ResourceHelper.getInstance().getResourceId("string", "error_ssl"));
        else
            ToastUtils.show(context, ResourceHelper.getInstance().getResourceId("string", "error_unknown"));
    }

    public void fetchProfile(MessageHandler callback) {
        new ProfileTask(appContextRef.get(), callback).start();
    }

    /**
     * Requests a code for this client key with response_type code and scope user_info; the code
     * lands in AccountLoginResult.code.
     */
    public void requestAuthorization(MessageHandler callback, int loginType) {
        new AuthorizeTask(appContextRef.get(), callback, LoginUrls.AUTHORIZE, new AccountLoginResult(loginType)).start();
    }

    /**
     * Exchanges a code using the OAuth-style authorization_code grant; the parsed UserInfo is
     * tagged with uidType 12.
     */
    public void fetchAccessToken(MessageHandler callback, int loginType, String code) {
        new AccessTokenTask(appContextRef.get(), callback, LoginUrls.ACCESS_TOKEN, code, new TokenResult(loginType)).start();
    }

    /**
     * Result of requestAuthorization. code stays null until a successful response and is "" when
     * the response lacks it.
     */
    public static class AccountLoginResult extends CaptchaInfo {
        public String code;
        public int authType;

        AccountLoginResult(int authType) {
            super(-1);
            this.authType = authType;
        }
    }

    public static class BindTelResult extends CaptchaInfo {
        public boolean hasBound;

        BindTelResult() {
            super(-1);
        }
    }

    public static class TokenResult extends CaptchaInfo {
        public UserInfo userInfo;
        public int loginType;

        TokenResult(int loginType) {
            super(-1);
            this.loginType = loginType;
        }
    }

    /**
     * Base of every result object. errorCode starts at 0, and execute() counts a request as
     * successful only if it is still 0 after parsing. description, captcha and alertText are
     * filled only from an error response.
     */
    public static abstract class CaptchaInfo {
        public int requestType;
        public int errorCode;
        public String description;
        public String captcha;
        public String alertText;

        public CaptchaInfo(int requestType) {
            this.requestType = requestType;
        }

        /**
         * True only for errorCodes 1101, 1102 or 1103 when the error response also carried a
         * non-empty captcha.
         */
        public boolean requiresCaptcha() {
            return (errorCode == 1101 || errorCode == 1102 || errorCode == 1103) && !TextUtils
                    .isEmpty(captcha);
        }
    }

    /**
     * Result of loginWithSmsCode; its fixed requestType 24 is sent as the type parameter.
     */
    public static class ErrorResult extends CaptchaInfo {
        public String phoneNumber;
        public String code;
        String verifyCode;

        ErrorResult(String phoneNumber, String verifyCode) {
            super(24);
            this.phoneNumber = phoneNumber;
            this.verifyCode = verifyCode;
        }
    }

    /**
     * Result of updateUserInfo; userId and openId are overwritten with the server's values on
     * success.
     */
    public static class GameLoginResult extends CaptchaInfo {
        public long userId;
        String accessToken;
        public int userType;
        public int loginType;
        public int hasPlayed;
        public String openId;
        public String loginId;

        GameLoginResult(long userId, int userType, String accessToken, String openId, int loginType) {
            super(18);
            this.userId = userId;
            this.accessToken = accessToken;
            this.userType = userType;
            this.loginType = loginType;
            this.openId = openId;
        }
    }

    public static class AutoLoginResult extends CaptchaInfo {
        public String loginId;
        public int loginType;
        public UserInfo userInfo;

        public AutoLoginResult(int loginType, String loginId) {
            super(-1);
            this.loginType = loginType;
            this.loginId = loginId;
        }
    }

    /**
     * Result of loginWithMobile; userInfo is filled only when the success response parses.
     */
    public static class MobileLoginData extends CaptchaInfo {
        public String phoneNumber;
        String verifyCode;
        String captcha;
        UserInfo userInfo;

        MobileLoginData(String phoneNumber, String verifyCode, String captcha) {
            super(7);
            this.phoneNumber = phoneNumber;
            this.verifyCode = verifyCode;
            this.captcha = captcha;
        }
    }

    /**
     * retryTime defaults to 30 and stays 30 if the server omits retry_time.
     */
    public static class SendCodeResult extends CaptchaInfo {
        public String phoneNumber;
        String captcha;
        int codeType;
        public int retryTime;

        public SendCodeResult(String tel, String captcha, int codeType) {
            super(codeType);
            this.phoneNumber = tel;
            this.captcha = captcha;
            this.codeType = codeType;
            this.retryTime = 30;
        }
    }

    /**
     * Template for all tasks. Subclasses supply buildParams and parseResponse, the two
     * intermediate classes supply buildBody, and run() is final so every task reports through the
     * same message path.
     */
    private abstract static class BaseApiTask<T extends CaptchaInfo> extends BaseTask {
        protected WeakReference<Context> contextRef;
        private MessageHandler callback;
        private String url;
        private T result;

        BaseApiTask(Context context, MessageHandler callback, String url, T result) {
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;
            this.result = result;
            this.url = url;
        }

        protected abstract String buildBody(String url, Map<String, String> params) throws Exception;

        protected abstract Map<String, String> buildParams(T result);

        /**
         * Checks run in a fixed order. A missing context (18) is tested before the network check,
         * which needs the context; no network gives 12, and an empty response body gives 18. Only
         * after that is the JSON envelope read.
         */
        private boolean execute() throws Exception {
            if(contextRef.get() == null) {
                result.errorCode = 18; // no reference
                return false;
            }
            if(NetworkClient.getNetworkType(contextRef.get()) == NetworkClient.NetworkType.NONE) {
                result.errorCode = 12; // no network
                return false;
            }
            String body = buildBody(url, buildParams(result));
            if(StringUtils.isEmpty(body)) {
                result.errorCode = 18;
                return false;
            }
            JSONObject object = new JSONObject(body);
            // getString throws when message is missing; run() catches that and maps it to an error
            // code.
            String message = object.getString("message");
            // Any message other than success fails. Only message error copies details:
            // session_expired sets 105 and returns at once, otherwise error_code (defaulting to
            // the current value), description, captcha and alert_text are copied. For other
            // messages errorCode keeps its previous value, so handlers should go by the message
            // what rather than errorCode alone.
            if(! "success".equals(message)) {
                if("error".equals(message)) {
                    object = object.getJSONObject("data");
                    if(object != null) {
                        if("session_expired".equals(object.optString("name"))) {
                            result.errorCode = 105;
                            return false;
                        }
                        result.errorCode = object.optInt("error_code", result.errorCode);
                        result.description = object.optString("description");
                        result.captcha = object.optString("captcha");
                        result.alertText = object.optString("alert_text");
                    }
                }
                Logger.d("AbsHttpApiThread", "request failed: " + url + " ->\n" + body);
                return false;
            }
            // On success the data object goes to parseResponse. A parse failure that sets
            // errorCode still turns the call into a failure through the final check.
            object = object.getJSONObject("data");
            if(object != null) {
                parseResponse(object, this.result);
            }
            return result.errorCode == 0;
        }

        protected abstract void parseResponse(JSONObject data, T result);

        @Override
        public final void run() {
            boolean success;
            try {
                success = execute();
            } catch (Throwable e) {
                success = false;
                result.errorCode = AppUtil.mapErrorCode(contextRef.get(), e);
            }
            // what is 10 for success and 11 for failure. obj is always the task's result object,
            // filled as far as the request got. No message is sent when callback is null.
            if (callback != null) {
                Message message = callback.obtainMessage(success ? 10 : 11);
                message.obj = result;
                callback.sendMessage(message);
            }
        }
    }

    private static class UserInfoTask extends QueryBodyTask<GameLoginResult> {
        UserInfoTask(Context context, MessageHandler callback, long userId, int userType, String accessToken, String openId, int loginType) {
            super(context, callback, LoginUrls.GAME_LOGIN, new GameLoginResult(userId, userType, accessToken, openId, loginType));
        }

        @Override
        protected Map<String, String> buildParams(GameLoginResult result) {
            Map<String, String> params = new HashMap<>();
            params.put("user_id", String.valueOf(result.userId));
            params.put("open_id", String.valueOf(result.openId));
            params.put("access_token", String.valueOf(result.accessToken));
            params.put("user_type", String.valueOf(result.userType));
            params.put("is_bound", ((result.loginType == 4) ? "1" : "0"));
            return params;
        }

        @Override
        protected void parseResponse(JSONObject data, GameLoginResult result) {
            try {
                result.hasPlayed = data.optInt("has_played", 0);
                // Missing fields fall back to 0 and empty strings, replacing the values that were
                // sent.
                result.userId = data.optLong("user_id", 0);
                result.openId = data.optString("open_id", "");
                result.loginId = data.optString("login_id", "");
            } catch (Exception e) {
                result.errorCode = AppUtil.mapErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class AccessTokenTask extends QueryBodyTask<TokenResult> {
        private String authCode;

        AccessTokenTask(Context context, MessageHandler callback, String url, String authCode, TokenResult result) {
            super(context, callback, url, result);
            this.authCode = authCode;
        }

        @Override
        protected Map<String, String> buildParams(TokenResult result) {
            Map<String, String> params = new HashMap<>();
            params.put("client_key", GameSdk.getInstance().getClientKey());
            params.put("code", authCode);
            params.put("grant_type", "authorization_code");
            return params;
        }

        @Override
        protected void parseResponse(JSONObject data, TokenResult result) {
            try {
                result.userInfo = UserInfo.fromJson(data);
                // uidType is set after parsing: 12 here, 14 for the visitor profile, and the
                // caller's loginType for the login-id lookup.
                result.userInfo.uidType = 12;
            } catch (Exception e) {
                result.errorCode = AppUtil.mapErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class BindStatusTask extends FormBodyTask<BindTelResult> {
        BindStatusTask(Context context, MessageHandler callback) {
            super(context, callback, LoginUrls.HAS_BOUND, new BindTelResult());
        }

        @Override
        protected Map<String, String> buildParams(BindTelResult result) {
            return new HashMap<>();
        }

        @Override
        protected void parseResponse(JSONObject data, BindTelResult result) {
            try {
                // hasBound is true only when has_bound is exactly 1; an absent or any other value
                // means false.
                result.hasBound = (data.optInt("has_bound", 0) == 1);
            } catch (Exception e) {
                result.errorCode = AppUtil.mapErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class AuthorizeTask extends QueryBodyTask<AccountLoginResult> {
        AuthorizeTask(Context context, MessageHandler callback, String url, AccountLoginResult result) {
            super(context, callback, url, result);
        }

        @Override
        protected Map<String, String> buildParams(AccountLoginResult result) {
            Map<String, String> params = new HashMap<>();
            params.put("client_key", GameSdk.getInstance().getClientKey());
            params.put("response_type", "code");
            params.put("scope", "user_info");
            return params;
        }

        @Override
        protected void parseResponse(JSONObject data, AccountLoginResult result) {
            try {
                result.code = data.optString("code", "");
            } catch (Exception e) {
                result.errorCode = AppUtil.mapErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class CaptchaTask extends QueryBodyTask<SmsCodeResult> {
        CaptchaTask(Context context, MessageHandler callback, int errorCode) {
            super(context, callback, LoginUrls.REFRESH_CAPTCHA, new SmsCodeResult(errorCode));
        }

        @Override
        protected Map<String, String> buildParams(SmsCodeResult result) {
            return new HashMap<>();
        }

        @Override
        protected void parseResponse(JSONObject data, SmsCodeResult result) {
            // The refreshed captcha goes to newCaptcha; the inherited captcha field is filled only
            // from error responses.
            result.newCaptcha = data.optString("captcha");
        }
    }

    private static class ProfileTask extends QueryBodyTask<GuestLoginResult> {
        ProfileTask(Context context, MessageHandler callback) {
            super(context, callback, LoginUrls.VISITOR_LOGIN, new GuestLoginResult());
        }

        @Override
        protected Map<String, String> buildParams(GuestLoginResult result) {
            return new HashMap<>();
        }

        @Override
        protected void parseResponse(JSONObject data, GuestLoginResult result) {
            try {
                result.userInfo = UserInfo.fromJson(data);
                result.userInfo.uidType = 14;
            } catch(Exception e) {
                result.errorCode = AppUtil.mapErrorCode(contextRef.get(), e);
            }
        }
    }

    /**
     * Result of fetchProfile, which calls the visitor-login endpoint and tags the user with
     * uidType 14.
     */
    public static class GuestLoginResult extends CaptchaInfo {
        public UserInfo userInfo;

        public GuestLoginResult() {
            super(-1);
        }
    }

    private static class LoginIdInfoTask extends QueryBodyTask<AutoLoginResult> {
        LoginIdInfoTask(Context context, MessageHandler callback, int loginType, String loginId) {
            super(context, callback, LoginUrls.AUTO_LOGIN, new AutoLoginResult(loginType, loginId));
        }

        @Override
        protected Map<String, String> buildParams(AutoLoginResult result) {
            HashMap<String, String> params = new HashMap<>();
            // A null or empty loginId is dropped by buildBody, so the request then carries no
            // parameters.
            params.put("login_id", result.loginId);
            return params;
        }

        @Override
        protected void parseResponse(JSONObject data, AutoLoginResult result) {
            try {
                result.userInfo = UserInfo.fromJson(data);
                result.userInfo.uidType = result.loginType;
            } catch (Exception e) {
                result.errorCode = AppUtil.mapErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class MobileLoginTask extends QueryBodyTask<MobileLoginData> {
        MobileLoginTask(Context context, MessageHandler callback, String phoneNumber, String verifyCode, String captcha) {
            super(context, callback, LoginUrls.MOBILE_AUTHORIZE, new MobileLoginData(phoneNumber, verifyCode, captcha));
        }

        @Override
        protected Map<String, String> buildParams(MobileLoginData result) {
            Map<String, String> params = new HashMap<>();
            // Phone number and code pass through StringUtils.encodeString before sending, and the
            // code travels in the password field. captcha is added only when non-empty.
            params.put("mobile", StringUtils.encodeString(result.phoneNumber));
            if (!TextUtils.isEmpty(result.captcha)) {
                params.put("captcha", result.captcha);
            }
            params.put("scope", "user_info");
            params.put("from", "app");
            params.put("mix_mode", "1");
            params.put("password", StringUtils.encodeString(result.verifyCode));
            return params;
        }

        @Override
        protected void parseResponse(JSONObject data, MobileLoginData result) {
            try {
                result.userInfo = UserInfo.fromJson(data);
            } catch (Exception e) {
                result.errorCode = AppUtil.mapErrorCode(contextRef.get(), e);
            }
        }
    }

    private static class SendSmsTask extends QueryBodyTask<SendCodeResult> {
        SendSmsTask(Context context, MessageHandler callback, String phoneNumber, String captcha, int codeType) {
            super(context, callback, LoginUrls.SEND_CODE, new SendCodeResult(phoneNumber, captcha, codeType));
        }

        @Override
        protected Map<String, String> buildParams(SendCodeResult result) {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", StringUtils.encodeString(result.phoneNumber));
            if (!TextUtils.isEmpty(result.captcha)) {
                params.put("captcha", result.captcha);
            }
            params.put("type", StringUtils.encodeString(String.valueOf(result.requestType)));
            params.put("mix_mode", "1");
            return params;
        }

        @Override
        protected void parseResponse(JSONObject data, SendCodeResult result) {
            // The server's retry_time replaces the default, falling back to 30 when absent.
            result.retryTime = data.optInt("retry_time", 30);
        }
    }

    private static class SmsLoginTask extends QueryBodyTask<ErrorResult> {
        SmsLoginTask(Context context, MessageHandler callback, String phoneNumber, String verifyCode) {
            super(context, callback, LoginUrls.SMS_AUTHORIZE, new ErrorResult(phoneNumber, verifyCode));
        }

        @Override
        protected Map<String, String> buildParams(ErrorResult result) {
            Map<String, String> params = new HashMap<>();
            params.put("mobile", StringUtils.encodeString(result.phoneNumber));
            params.put("code", StringUtils.encodeString(result.verifyCode));
            params.put("scope", "user_info");
            params.put("from", "app");
            params.put("mix_mode", "1");
            // type carries requestType, which ErrorResult fixes at 24.
            params.put("type", StringUtils.encodeString(String.valueOf(result.requestType)));
            return params;
        }

        @Override
        protected void parseResponse(JSONObject data, ErrorResult result) {
            try {
                result.code = data.optString("code", "");
            } catch (Exception e) {
                result.errorCode = AppUtil.mapErrorCode(contextRef.get(), e);
            }
        }
    }

    public static class SmsCodeResult extends CaptchaInfo {
        public String newCaptcha;

        SmsCodeResult(int errorCode) {
            super(errorCode);
        }
    }

    /**
     * Sends params as a GET request: UrlRequestBuilder appends each entry with a non-empty key and
     * value to the URL.
     */
    private abstract static class FormBodyTask<T extends CaptchaInfo> extends BaseApiTask<T> {
        FormBodyTask(Context context, MessageHandler callback, String url, T result) {
            super(context, callback, url, result);
        }

        @Override
        protected final String buildBody(String url, Map<String, String> params) throws Exception {
            UrlRequestBuilder builder = new UrlRequestBuilder(url);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Entries with an empty or null key or value are skipped, so buildParams can
                    // put optional values unconditionally.
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        builder.addParam(entry.getKey(), entry.getValue());
                    }
                }
            }
            return NetworkClient.get(204800, builder.toString());
        }
    }

    /**
     * Sends params as a POST form body of name-value pairs, filtering out empty keys and values as
     * FormBodyTask does.
     */
    private abstract static class QueryBodyTask<T extends CaptchaInfo> extends BaseApiTask<T> {
        QueryBodyTask(Context context, MessageHandler callback, String url, T result) {
            super(context, callback, url, result);
        }

        @Override
        protected final String buildBody(String url, Map<String, String> params) throws Exception {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
            if(params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (!TextUtils.isEmpty(param.getKey()) && !TextUtils.isEmpty(param.getValue())) {
                        nameValuePairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
                    }
                }
            }
            return NetworkClient.post(204800, url, nameValuePairs);
        }
    }
}
