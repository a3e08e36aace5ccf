/*
 * Keeps the signed-in account's state as a process-wide singleton. Each field mirrors a per-user
 * SharedPreferences file named from the open id. A shared file, opened without a prefix, holds the
 * set of known open ids and the last one used. init must run before instance. Network requests run
 * on new threads and post Message codes to a handler on the main looper, where handleMsg updates
 * fields, writes preferences and notifies the account, update or visitor listeners.
 * onUserInfoRefreshed merges a server UserInfo into the fields and saves only on change, while
 * loadData restores them for a given open id.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ss.union.util.EditorCompat;
import com.ss.union.util.ListenerList;
import com.ss.union.util.Logger;
import com.ss.union.util.MessageHandler;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.util.UrlRequestBuilder;
import com.ss.union.login.sdk.LoginUrls;
import com.ss.union.login.sdk.model.PlatformInfo;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.pay.SSPayManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageCallback so that the handler below delivers every posted Message to handleMsg
 * on the main thread.
 */
public class SpipeData implements MessageHandler.MessageCallback {
    /**
     * Shared file holding the open id set and the last open id. It is always opened with an empty
     * key, so its name carries no prefix.
     */
    private static final String USERS_SP = "com.ss.spipe_user";
    /**
     * Base name of each user's settings file. getSharedPreferences prefixes it with the open id
     * and an underscore, so every user gets a separate file.
     */
    public static final String SETTING_SP = "com.ss.spipe_setting";
    private static final String PKG_NAME = "com.ss.spipe";

    private static final String KEY_LAST_LOGIN_UID = "last_uid";
    private static final String KEY_LOGIN_UID_SET = "login_users";
    private static final String KEY_IS_LOGIN = "is_login";
    /**
     * Comma-joined platform names stored in the per-user file. loadData splits them back and
     * saveData rebuilds them.
     */
    private static final String KEY_SELECTED_PLATFORMS = "platforms";
    private static final String KEY_PUBLISH_SELECTED_PLATFORMS = "publish_selected_platforms";
    /**
     * Stored as a JSON object that maps a platform name to its expiry time. Only entries with a
     * positive time are written.
     */
    private static final String KEY_EXPIRE_PLATFORMS = "expire_platforms";
    private static final String KEY_SHOWED_PLATFORMS = "showed_platforms";

    /**
     * Stored session value. loadData turns it into a WebView cookie and removes it, and saveData
     * also removes it on every save.
     */
    private static final String KEY_SESSION = "session";

    private static final String KEY_USER_ID = "user_id";
    public static final String KEY_UID_TYPE = "uid_type";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRED_IN = "expired_in";

    public static final String TAG = "AccountData";

    public static final String PLAT_NAME_MOBILE = "mobile";
    private static final String PLAT_NAME_QZONE = "qzone_sns";

    private static final String KEY_SCREEN_NAME = "screen_name";
    private static final String KEY_AVATAR_URL = "avatar_url";
    private static final String KEY_USER_DESCRIPTION = "user_description";
    private static final String KEY_USER_VERIFIED = "user_verified";
    private static final String KEY_USER_CHECKED = "user_checked";
    private static final String KEY_USER_SCORE = "user_score";

    private static final String KEY_PGC_MEDIAID = "pgc_mediaid";
    private static final String KEY_PGC_AVATAR_URL = "pgc_avatar_url";
    private static final String KEY_PGC_NAME = "pgc_name";

    private static final String KEY_USER_PAY_TYPE = "user_pay_type";

    private static final String KEY_USER_NEED_VERIFY = "need_verify";

    private static final String KEY_APP_USER_KEY = "user_key";
    private static final String KEY_UPLOAD_AUTHORIZATION = "upload_authorization";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_GENDER = "user_gender";
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_TOKEN_LOGIN_ID = "login_id";

    /**
     * Marker for no user id. saveScreenName skips writing any id that is not positive, so this
     * value is never stored there.
     */
    public static final long DEFAULT_USER_ID = -1;
    /**
     * Message.what codes. Only the codes that have a case in handleMsg change state there; the
     * others fall to its default branch.
     */
    public static final int MSG_USER_INFO_OK = 1001;
    static final int MSG_USER_INFO_ERROR = 1002;
    private static final int MSG_NOTIFY_ACCOUNT_REFRESH = 1000;
    // update msg
    static final int MSG_USERNAME_OK = 1007;
    static final int MSG_USERNAME_ERROR = 1008;
    static final int MSG_MODIFY_GENDER_OK = 1036;
    static final int MSG_MODIFY_GENDER_ERROR = 1037;
    static final int MSG_DESC_OK = 1021;
    static final int MSG_DESC_ERROR = 1022;
    static final int MSG_AVATAR_OK = 1023;
    static final int MSG_AVATAR_ERROR = 1024;
    // logout
    public static final int MSG_LOGOUT_OK = 1017;
    public static final int MSG_LOGOUT_ERROR = 1018;

    public static final int MSG_USER_CHECK_OK = 1053;
    public static final int MSG_USER_CHECK_ERROR = 1054;

    private static final int MSG_USER_CARID_VERIFY_OK = 1055;
    private static final int MSG_USER_CARID_VERIFY_ERROR = 1056;

    // 绑定手机号码返回的msg信息
    private static final int MSG_VISITOR_BIND_SUCCESS = 1011;
    /**
     * Visitor bind results. On success arg1 carries the server's has_bound value; on failure it
     * carries a local or server error code.
     */
    private static final int MSG_VISITOR_BIND_ERROR = 1012;
    private static final int MSG_QUERY_CUSTOMER_TEL_SUCCESS = 1013;
    private static final int MSG_QUERY_CUSTOMER_TEL_ERROR = 1014;

    private static final int MSG_QUERY_GAME_ID_SUCCESS = 1015;
    private static final int MSG_QUERY_GAME_ID_ERROR = 1016;



    /**
     * Endpoint addresses, assigned once in the static block below.
     */
    static final String SSO_CALLBACK_URL;
    static final String USER_INFO_URL;
    static final String USER_UPDATE_URL;
    static final String MODIFY_GENDER_URL;
    static final String ACCOUNT_UPLOAD_AVATAR;

    private static SpipeData mInstance;
    private final Context mContext;

    /**
     * In-memory copy of the current user's record. loadData fills it from the per-user file, and
     * saveData writes it back after onUserInfoRefreshed detects a change.
     */
    private boolean mIsLogin = false;
    private String mUserName = "";
    private String mMobile = "";
    private String mLoginId = "";
    private String mScreenName = "";
    private String mUserDescription = "";
    private String mAppUserKey = "";
    private String mUploadAuthorization = "";
    private String mAvatarUrl;
    private String mOpenId = "";
    private String mGameId = "";
    private int mUserScore = 0;
    /**
     * Starts at 1, but loadData falls back to 2 when the key is absent. getUserPayWay ignores this
     * field and reads the file with its own default of 1.
     */
    private int mPayWay = 1;
    private int mGender;
    private long mUserId = DEFAULT_USER_ID;
    private String mAccessToken = "";
    private int mUidType = -1;
    /**
     * Absolute time in milliseconds that isExpired compares against the clock. The initial 0 means
     * any check reports expired.
     */
    private long mExpiredIn = 0;
    /**
     * Declared volatile. In the shown code only loadData assigns these two flags, while the
     * real-name results are written straight to preferences.
     */
    private volatile boolean mUserVerified;

    private volatile boolean mNeedVerify;
    
    /**
     * mPlatforms is created with zero length and drives the selection, expiry and showed lists in
     * loadData and saveData. mAllPlatforms holds PlatformInfo.DEFAULT and is the array whose
     * loggedIn flags are reset and set.
     */
    private final PlatformInfo[] mPlatforms;
    private final PlatformInfo[] mAllPlatforms;

    private long mPgcMediaId = 0;
    private String mPgcAvatarUrl = "";
    private String mPgcName = "";
    private String mCustomerTel = "";

    /**
     * Account listeners are added and removed under the instance lock and are called from
     * handleMsg on the main thread. Null entries are skipped when notifying.
     */
    private ListenerList<AccountListener> mListeners = new ListenerList<>();
    private ListenerList<UserUpdateListener> mUpdateListeners = new ListenerList<>();

    /**
     * Bound to the main looper, so worker threads that post here hand their results to handleMsg
     * on the UI thread, where all field updates from responses happen.
     */
    protected final MessageHandler mHandler = new MessageHandler(
            Looper.getMainLooper(), this);

    /**
     * When non-null, receives the mapped result from onVisitorLoginError.
     */
    private VisitorLoginListener mVisitorLoginListener;

    /**
     * Called from the visitor bind cases of handleMsg. While it is null, those results are
     * dropped.
     */
    private VisitorHasBindListener mVisitorHasBindListener;

    /**
     * Prefixes a path with the shared API host used by most endpoints below.
     */
    private static String api(String path) {
        return "https://isub.service.example" + path;
    }

    static {
        // The gender endpoint is built by modifyGenderUrl on a different host; the other four
        // share the api prefix.
        SSO_CALLBACK_URL = api("/2/auth/sso_callback/v2/");
        USER_INFO_URL = api("/2/user/info/");
        USER_UPDATE_URL = api("/2/user/update/v2/");
        MODIFY_GENDER_URL = modifyGenderUrl();
        ACCOUNT_UPLOAD_AVATAR = api("/2/user/upload_photo/");
    }

    /**
     * Keeps the application context rather than the caller's, so that the long-lived singleton
     * holds no Activity.
     */
    private SpipeData(Context context) {
        this.mContext = context.getApplicationContext();
        this.mAllPlatforms = new PlatformInfo[] {PlatformInfo.DEFAULT};
        this.mPlatforms = new PlatformInfo[0];
    }

    /**
     * Blocking GET of the customer service phone endpoint, called from the worker thread in
     * queryCustomerTel. Any exception is printed and "" is returned, which the caller treats as
     * failure.
     */
    private String fetchCustomerTel() {
        UrlRequestBuilder urlRequestBuilder = new UrlRequestBuilder(LoginUrls.SERVICE_TEL);
        String customer = "";
        try {
            customer = NetworkClient.get(204800, urlRequestBuilder.toString());
        } catch ( Exception e) {
            e.printStackTrace();
        }
        return customer;
    }

    /**
     * Blocking GET of the game id endpoint, returning the raw body or "" on any exception.
     * queryGameId calls it off the main thread and parses the body.
     */
    public String getGameIdByNet() {
        UrlRequestBuilder urlRequestBuilder = new UrlRequestBuilder(LoginUrls.GAME_ID);
        String customer = "";
        try {
            customer = NetworkClient.get(204800, urlRequestBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customer;
    }

    /**
     * Error codes carried in Message.arg1. The error handlers below map them to string resource
     * ids for listeners.
     */
    static final int OP_ERROR_NO_CONNECTION = 12;
    private static final int OP_ERROR_NETWORK_TIMEOUT = 14;
    private static final int OP_ERROR_NETWORK_ERROR = 15;
    private static final int OP_ERROR_SERVER_ERROR = 16;
    static final int OP_ERROR_NAME_EXISTED = 106;
    static final int OP_ERROR_SESSION_EXPIRE = 105;
    static final int OP_ERROR_CONNECT_SWITCH = 111;
    static final int OP_ERROR_SSL = 21;
    static final int OP_ERROR_UNKNOWN = 18;

    /**
     * Status codes for the user check. onUserCheckError switches on OP_USER_CHECK_FAIL.
     */
    private static final int OP_USER_CHECK_TOKEN_EXPIRE = 115;
    private static final int OP_USER_CHECK_FAIL = 114;

    /**
     * Runs on the thread started by cardIDVerify. It sends the current open id and uid type and
     * posts the data object to the handler only when the reply's message is "success".
     */
    private void hasVerifyCardID() {
        // 查询当前用户的实名认证状态
        UrlRequestBuilder urlRequestBuilder = new UrlRequestBuilder(LoginUrls.HAS_VERIFIED);
        urlRequestBuilder.addParam(KEY_OPEN_ID, instance().getOpenId());
        urlRequestBuilder.addParam("user_type", instance().getUidType());
        try {
            String response = NetworkClient.get(204800, urlRequestBuilder.toString());
            // An empty reply posts the error code, which has no case in handleMsg, so stored flags
            // stay unchanged.
            if (TextUtils.isEmpty(response)) {
                //失败
                mHandler.sendEmptyMessage(MSG_USER_CARID_VERIFY_ERROR);
            }else {
                JSONObject jsonObject = new JSONObject(response);
                String message = jsonObject.optString("message");
                // A non-success message posts nothing. Malformed JSON is caught and printed, with
                // no message posted.
                if ("success".equals(message)) {
                    JSONObject data = jsonObject.optJSONObject("data");

                    Message msg = Message.obtain();
                    msg.obj = data;
                    msg.what = MSG_USER_CARID_VERIFY_OK;
                    mHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed address for the gender update endpoint, used to set MODIFY_GENDER_URL during class
     * initialisation.
     */
    private static String modifyGenderUrl() {
        return "https://ib.service.example/2/essay/zone/modify_gender/";
    }

    /**
     * Runs on the thread started by logout. Every path posts exactly one of MSG_LOGOUT_OK or
     * MSG_LOGOUT_ERROR, and handleMsg then ends the session or reports the failure.
     */
    private void doLogout() {
        try {
            UrlRequestBuilder urlRequestBuilder = new UrlRequestBuilder(LoginUrls.GAME_LOGOUT);

            ArrayList<BasicNameValuePair> request = new ArrayList<>();
            // The login id is sent as a form field only when known, so a user without one posts an
            // empty form.
            if (!TextUtils.isEmpty(mLoginId)) {
                request.add(new BasicNameValuePair(KEY_TOKEN_LOGIN_ID, mLoginId));
            }

            String ret = NetworkClient.post(1024, urlRequestBuilder.toString(), request);

            // Only a top-level message of "success" counts. getString throws when the key is
            // absent, which lands in the catch below with a mapped code.
            if (!StringUtils.isEmpty(ret)) {
                JSONObject root = new JSONObject(ret);
                String message = root.getString("message");
                if ("success".equals(message)) {
                    mHandler.sendEmptyMessage(MSG_LOGOUT_OK);
                    return;
                }
            }
            // A reply that is empty or not "success" is reported as OP_ERROR_UNKNOWN, which
            // onLogoutError maps to the unknown-failure string.
            int errorCode = OP_ERROR_UNKNOWN;
            Message message = mHandler.obtainMessage(MSG_LOGOUT_ERROR);
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        } catch( Throwable t) {
            // Converts the thrown error into one of the OP_ERROR codes so onLogoutError can choose
            // a message. For example, a timeout can become OP_ERROR_NETWORK_TIMEOUT.
            int errorCode = AppUtil.mapErrorCode(mContext, t);
            Message message = mHandler.obtainMessage(MSG_LOGOUT_ERROR);
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Creates the singleton only on the first call. Later calls keep the first instance and ignore
     * their context.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new SpipeData(context);
        }
        if (Logger.isDebug()) {
            Logger.d("Process", " SpipeData = " + mInstance + " pid = "
                    + android.os.Process.myPid());
        }
    }

    /**
     * Precondition: init must have run, otherwise this throws IllegalStateException instead of
     * returning null.
     */
    public static SpipeData instance() {
        if (mInstance == null) {
            throw new IllegalStateException("SpipeData not inited");
        }
        return mInstance;
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Normalises a null token to "", so callers can concatenate or compare without a null check.
     */
    public String getAccessToken() {
        return mAccessToken == null ? "" : mAccessToken;
    }

    public int getUidType() {
        return mUidType;
    }

    /**
     * Compares the stored absolute expiry with the current time. For example, an expiry of 1000 ms
     * past the epoch reads as expired, and the default 0 always does.
     */
    public boolean isExpired() {
        return this.mExpiredIn < System.currentTimeMillis();
    }

    /**
     * Reads the open id set from the shared users file. The result is an empty set when nothing
     * was saved, or the immutable empty set when no context exists.
     */
    public Set<String> getUserIDs() {
        if (mContext == null) {
            return Collections.emptySet();
        } else {
            SharedPreferences sp = getSharedPreferences(mContext, "",
                    USERS_SP);
            return sp.getStringSet(KEY_LOGIN_UID_SET, new HashSet<String>());
        }
    }

    /**
     * Replaces the whole users file with the given set. The last open id is read before the edit
     * is applied, so clear() does not lose it; any other keys in that file are dropped.
     */
    public void refreshUserIDs(Set<String> openids) {
    if (mContext == null) {
        return;
    }
    Log.e(TAG, "refreshUserIDs: " + openids);
    Editor edit = getSharedPreferences(mContext, "", USERS_SP).edit();
    edit.clear();
    edit.putStringSet(KEY_LOGIN_UID_SET, openids);
    edit.putString(KEY_LAST_LOGIN_UID, getLastLoginOpenId(mContext));
    edit.apply();
}

    /**
     * Runs on the main thread for each posted Message. Each case updates fields or preferences and
     * then informs the matching listener group; unknown codes are ignored.
     */
    @Override
    public void handleMsg(Message msg) {
        int refreshUserInfoType;
        switch (msg.what) {
            case MSG_NOTIFY_ACCOUNT_REFRESH:
                // A positive arg1 is a failure code passed on unchanged. For example, arg1 5
                // notifies failure with code 5, while 0 or less notifies success with code 0.
                if (msg.arg1 > 0) {
                    notifyAccountListeners(MSG_NOTIFY_ACCOUNT_REFRESH, false,
                            msg.arg1, null);
                } else {
                    notifyAccountListeners(MSG_NOTIFY_ACCOUNT_REFRESH, true, 0,
                            null);
                }
                break;
            case MSG_USER_INFO_ERROR:
                handleUserInfoError(msg);
                break;
            case MSG_USERNAME_OK:
                // The new name also becomes the screen name, and update listeners hear success
                // even when obj was not a String.
                if (msg.obj instanceof String) {
                    this.mUserName = (String) msg.obj;
                    this.mScreenName = this.mUserName;
                }
                notifyUserUpdateListeners(true, 0, null);
                break;
            case MSG_USERNAME_ERROR:
                String username;
                if (msg.obj instanceof String) {
                    username = (String) msg.obj;
                } else {
                    username = null;
                }
                // arg1 is forwarded as the error code, together with the rejected name when one
                // was attached.
                refreshUserInfoType = msg.arg1;
                notifyUserUpdateListeners(false, refreshUserInfoType, username);
                break;
            case MSG_VISITOR_BIND_SUCCESS:
                if (mVisitorHasBindListener != null) {
                    // has_bound from visitorHasBind arrives in arg1. Only the value 1 counts as
                    // bound, so 0 gives onToggle(false).
                    mVisitorHasBindListener.onToggle(msg.arg1 == 1);
                }
                break;
            case MSG_VISITOR_BIND_ERROR:
                if (mVisitorHasBindListener != null) {
                    mVisitorHasBindListener.onState(msg.arg1);
                }
                break;
            case MSG_QUERY_CUSTOMER_TEL_SUCCESS:
                // Only reached when queryCustomerTel found a non-empty service_tel, so obj is
                // always a non-empty String here.
                mCustomerTel = (String) msg.obj;
                break;
            case MSG_USER_CARID_VERIFY_OK:
                // 是否进入需要检测身份证的流程
                JSONObject jsonObject = (JSONObject) msg.obj;
                // Missing keys default to has_verified 0 and need_verify 1. For example,
                // {"has_verified":1,"need_verify":0} stores false for both flags, and both
                // need-verify checks then return false.
                int has_verified = jsonObject.optInt("has_verified", 0);
                int need_verify = jsonObject.optInt("need_verify", 1);
                saveUserVerifyCardID(has_verified == 0);
                saveUserNeedVerifyCardID(need_verify == 1);
                break;
            case MSG_QUERY_GAME_ID_ERROR:
                mGameId = "";
                saveGameId(mGameId);
                break;
            case MSG_QUERY_GAME_ID_SUCCESS:
                // A non-empty game_id is stored and the break leaves the switch. A missing, empty
                // or non-object result falls through and stores "".
                if (msg.obj instanceof JSONObject) {
                    JSONObject gameIdRet = (JSONObject) msg.obj;
                    try {
                        String game_id = gameIdRet.optString("game_id", "");
                        if (!TextUtils.isEmpty(game_id)) {
                            mGameId = game_id;
                            saveGameId(mGameId);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mGameId = "";
                saveGameId(mGameId);
                break;
            case MSG_LOGOUT_OK:
                // The session is cleared before listeners run, so a listener that reads isLogin
                // sees false.
                invalidateSession();
                notifyAccountListeners(MSG_LOGOUT_OK, true, 0, null);
                break;
            case MSG_LOGOUT_ERROR:
                onLogoutError(msg.arg1);
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing unless logged in. The per-user file is cleared while mOpenId still names it;
     * clearing the open id first would wipe the unprefixed settings file instead. The user id and
     * profile fields are left untouched.
     */
    public void invalidateSession() {
        if (mIsLogin) {
            mIsLogin = false;
            mAccessToken = "";
            mUidType = 0;
            getSharedPreferences(mContext, mOpenId, SETTING_SP).edit().clear().apply();
            mOpenId = "";
            // Tells the app logger the account is gone, using uid type 0 and an empty open id.
            AppLogger.setAccount(mUidType, mOpenId);
        }
    }

    /**
     * Clears another user's stored settings by open id without touching in-memory state, even when
     * that id is the current user. An empty id targets the unprefixed settings file.
     */
    public void invalidateSession(String openId){
        SharedPreferences prefs = getSharedPreferences(mContext, openId, SETTING_SP);
        prefs.edit().clear().apply();
    }

    /**
     * Turns an API error into a failed login callback. Timeout and server-error codes get their
     * own messages, and every other code passes through with a generic server-error text.
     */
    private void onVisitorLoginError(int apiError) {
        if (mVisitorLoginListener != null) {
            switch (apiError) {

                case OP_ERROR_NETWORK_TIMEOUT:
                    // connect timeout
                    mVisitorLoginListener.onLoginResult(false, null,
                            OP_ERROR_NETWORK_TIMEOUT, "网络连接超时");
                    break;
                case OP_ERROR_SERVER_ERROR:
                    // error response data
                    mVisitorLoginListener.onLoginResult(false, null,
                            OP_ERROR_SERVER_ERROR, "返回数据为空");
                    break;
                default:
                    mVisitorLoginListener.onLoginResult(false, null, apiError, "服务器内部错误");
                    break;
            }
        }
    }

    /**
     * Maps a logout failure to a string resource id, which listeners receive as the error code
     * under MSG_LOGOUT_ERROR. The session stays valid on error.
     */
    private void onLogoutError(int apiError) {
        int resId;
        int dialogCode = apiError;
        switch (dialogCode) {
            case OP_ERROR_NETWORK_TIMEOUT:
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_logout_fail_network_timeout");
                break;
            case OP_ERROR_NETWORK_ERROR:
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_logout_fail_network_error");
                break;
            case OP_ERROR_NO_CONNECTION:
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_logout_fail_no_connection");
                break;
            default:
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_logout_fail_unknown");
                break;
        }
        notifyAccountListeners(MSG_LOGOUT_ERROR, false, resId, null);
    }

    /**
     * Maps a user-check failure to a string resource id. Two codes end the local session first.
     * The raw code also travels in the param map, so 10008, for example, arrives as error_code
     * "10008".
     */
    private void onUserCheckError(int apiError) {
        int resId;
        switch (apiError) {
            case OP_ERROR_NO_CONNECTION:
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_user_check_fail_no_connection");
                break;
            case OP_ERROR_NETWORK_TIMEOUT:
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_user_check_fail_network_timeout");
                break;
            case OP_ERROR_NETWORK_ERROR:
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_user_check_fail_network_error");
                break;
            // This code ends the session and selects the ss_user_check_success string rather than
            // a failure string.
            case OP_USER_CHECK_FAIL:
                invalidateSession();
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_user_check_success");
                break;
            case 10008:
                invalidateSession();
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_user_check_token_expire");
                break;
            default:
                resId = ResourceHelper.getInstance().getResourceId("string", "ss_user_check_fail_unknown");
                break;
        }
        Map<String, String> param = new HashMap<>();
        param.put("error_code", String.valueOf(apiError));
        notifyAccountListeners(MSG_USER_CHECK_ERROR, false, resId, param);
    }

    /**
     * 查询游客是否进行了绑定手机号码
     */
    public void setOnVisitorHasBindListener( VisitorHasBindListener listener) {
        mVisitorHasBindListener = listener;
    }

    /**
     * Uid type 14 marks a visitor account. onUserInfoRefreshed also sets a fixed visitor label as
     * the mobile for this type.
     */
    public boolean isVisitorLogin() {
        return 14 == mUidType;
    }

    /**
     * Merges a UserInfo from msg.obj into the fields, setting needSaving on every difference so
     * that saveData runs only when something changed. Listeners get msg.what, the success flag and
     * a dialog code when notify is true.
     */
    public void onUserInfoRefreshed(Message msg, boolean notify) {
        boolean success;
        boolean needSaving = false;
        // The unknown-failure resource id is the code unless a successful merge replaces it with
        // msg.arg1.
        int dialogCode = ResourceHelper.getInstance().getResourceId("string",
                "ss_states_fail_unknown");

        // Any obj that is not a UserInfo, including null, is a failure that changes nothing.
        if (!(msg.obj instanceof UserInfo)) {
            success = false;
        } else {
            UserInfo userInfo = (UserInfo) msg.obj;
            UserInfo.UserProfile profile = userInfo.profile;
            long userId = userInfo.userId;
            String accessToken = userInfo.accessToken;

            // Uid type 12 with no token is treated as logged out. If a session existed, every
            // account field is reset and saved; otherwise nothing changes. The call still reports
            // failure.
            if (userInfo.uidType == 12
                    && TextUtils.isEmpty(accessToken)) {
                if (mIsLogin) {
                    needSaving = true;
                    mIsLogin = false;
                    mUserId = DEFAULT_USER_ID;
                    mAccessToken = "";
                    mUidType = 0;
                    mUserName = "";
                    mGender = 0;
                    mScreenName = "";
                    mAvatarUrl = "";
                    mUserDescription = "";
                    mUserScore = 0;
                    mOpenId = "";
                }
                success = false;
            } else {
                // old records whether a session existed before this merge. It decides below
                // whether platform selections are reset.
                boolean old = mIsLogin;
                if (!mIsLogin) {
                    needSaving = true;
                    mIsLogin = true;
                    // Cookies are synced only on the transition into the logged-in state. A
                    // failure there is ignored so the merge goes on.
                    try {
                        CookieSyncManager.getInstance().sync();
                    } catch (Exception ignored) {
                    }
                }
                if (mUserId != userId) {
                    needSaving = true;
                    mUserId = userId;
                }
                if (!mAccessToken.equals(userInfo.accessToken)) {
                    needSaving = true;
                    mAccessToken = userInfo.accessToken;
                    // The pay manager is told the new token only when it differs, so repeat
                    // refreshes with the same token skip the call.
                    SSPayManager.getInstance().setAccessToken(mAccessToken);
                }
                if (mUidType != userInfo.uidType) {
                    needSaving = true;
                    mUidType = userInfo.uidType;
                    // Switching into the visitor type replaces the mobile with a fixed visitor
                    // label. A profile mobile compared further down can still overwrite it.
                    if(mUidType == 14) {
                        mMobile = "游客账号";
                    }
                }

                if (!mLoginId.equals(userInfo.loginId)) {
                    needSaving = true;
                    mLoginId = userInfo.loginId;
                }

                if (!mOpenId.equals(userInfo.openId)) {
                    needSaving = true;
                    mOpenId = userInfo.openId;
                    // The app logger learns the new account only when the open id changes. It uses
                    // the uid type already updated above.
                    AppLogger.setAccount(mUidType, mOpenId);
                }

                if (mExpiredIn != userInfo.expiredIn) {
                    needSaving = true;
                    mExpiredIn = userInfo.expiredIn;
                }
                // Profile fields are merged only when the server sent a profile. Otherwise the
                // cached profile stays as loaded.
                if (profile != null) {
                    if (!StringUtils.equal(mUserName, profile.userName)) {
                        needSaving = true;
                        mUserName = profile.userName;
                    }
                    if (!StringUtils.equal(mMobile, profile.mobile)) {
                        needSaving = true;
                        mMobile = profile.mobile;
                    }
                    if (!StringUtils.equal(mScreenName, profile.screenName)) {
                        needSaving = true;
                        mScreenName = profile.screenName;
                    }
                    if (mGender != profile.gender) {
                        needSaving = true;
                        mGender = profile.gender;
                    }
                    if (!StringUtils.equal(mUserDescription, profile.description)) {
                        needSaving = true;
                        mUserDescription = profile.description;
                    }
                    if (!StringUtils.equal(mAvatarUrl, profile.avatarUrl)) {
                        needSaving = true;
                        mAvatarUrl = profile.avatarUrl;
                    }
                    if (!StringUtils.equal(mPgcAvatarUrl, profile.pgcAvatarUrl)) {
                        needSaving = true;
                        mPgcAvatarUrl = profile.pgcAvatarUrl;
                    }
                    if (!StringUtils.equal(mPgcName, profile.pgcName)) {
                        needSaving = true;
                        mPgcName = profile.pgcName;
                    }
                    if (mPgcMediaId != profile.pgcMediaId) {
                        needSaving = true;
                        mPgcMediaId = profile.pgcMediaId;
                    }
                    // For each known platform the logged-in flag is cleared, then set again only
                    // if the profile lists that name. Those flags are recomputed on every refresh.
                    for (PlatformInfo ai : this.mAllPlatforms) {
                        PlatformInfo plat;

                        ai.loggedIn = false;// mark as not login
                        // On a fresh login any earlier selection is dropped. Clearing a selected
                        // entry counts as a change to save.
                        if (!old) {
                            if (ai.selected || ai.publishSelected) {
                                needSaving = true;
                            }
                            ai.selected = false;
                            ai.publishSelected = false;// set false by default
                        }

                        // Looks up the platform by name in the profile's map and copies the
                        // server's platform details onto the local entry.
                        plat = profile.platforms.get(ai.name);
                        if (plat != null) {
                            ai.loggedIn = true;
                            ai.platformProfile = plat.platformProfile;
                            ai.platformDescription = plat.platformDescription;
                            ai.platformUid = plat.platformUid;
                            ai.platformScreenName = plat.platformScreenName;
                            ai.platformAvatar = plat.platformAvatar;
                            if (!old) {
                                if (!ai.selected || !ai.publishSelected) {
                                    needSaving = true;
                                }

                                // Platforms bound on a fresh login are selected for both uses,
                                // except the qzone name, which stays unselected.
                                if (!PLAT_NAME_QZONE.equals(ai.name)) {// qzone forbidden to selected
                                    ai.selected = true;
                                    ai.publishSelected = true;
                                }
                            }
                            // -1 marks no expiry. saveData writes only positive expiry times, so
                            // this entry is left out of the stored JSON.
                            ai.expireTime = -1;
                        }
                    }
                }
                success = true;
                // On success the dialog code becomes the caller-supplied arg1, and login is forced
                // true even if no field differed.
                dialogCode = msg.arg1;
                mIsLogin = true;
            }
        }
        if (needSaving) {
            saveData(mContext);
        }
        if (notify) {
            notifyAccountListeners(msg.what, success, dialogCode, null);
        }
    }

    /**
     * Maps the failure code in arg1 to a string resource id for listeners. Only an expired session
     * (OP_ERROR_SESSION_EXPIRE) also ends the local session.
     */
    private void handleUserInfoError(Message msg) {
        int dialogCode;
        int errorCode = msg.arg1;
        switch (errorCode) {
            case OP_ERROR_SESSION_EXPIRE:
                dialogCode = ResourceHelper.getInstance().getResourceId("string",
                        "ss_states_fail_session_expire");
                invalidateSession();
                break;
            case OP_ERROR_NO_CONNECTION:
                dialogCode = ResourceHelper.getInstance().getResourceId("string",
                        "ss_states_fail_no_connection");
                break;
            case OP_ERROR_NETWORK_TIMEOUT:
                dialogCode = ResourceHelper.getInstance().getResourceId("string",
                        "ss_states_fail_network_timeout");
                break;
            case OP_ERROR_NETWORK_ERROR:
                dialogCode = ResourceHelper.getInstance().getResourceId("string",
                        "ss_states_fail_network_error");
                break;
            case OP_ERROR_CONNECT_SWITCH:
                dialogCode = ResourceHelper.getInstance().getResourceId("string",
                        "ss_states_fail_bind_account");
                break;
            default:
                dialogCode = ResourceHelper.getInstance().getResourceId("string",
                        "ss_states_fail_unknown");
                break;
        }
        notifyAccountListeners(msg.what, false, dialogCode, null);
    }

    public String getLoginId() {
        return mLoginId;
    }

    public String getMobile() {
        return mMobile;
    }

    public void setMobile(String mMobile) {
        this.mMobile = mMobile;
    }

    /**
     * An empty key opens the named file directly. Otherwise the name becomes key_name; for example
     * key "abc" with the settings base gives "abc_com.ss.spipe_setting".
     */
    public SharedPreferences getSharedPreferences(Context context, String key,
                                                  String spipe_setting) {
        SharedPreferences prefs;
        if(TextUtils.isEmpty(key)) {
            prefs = context.getSharedPreferences(spipe_setting, Context.MODE_PRIVATE);
        } else {
            StringBuilder stringBuffer = new StringBuilder();
            stringBuffer.append(key).append("_").append(spipe_setting);
            prefs = context.getSharedPreferences(stringBuffer.toString(), Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Reads the last open id from the users file by its fixed name. Any exception, such as a null
     * context, yields "".
     */
    public String getLastLoginOpenId(Context context) {
        String uid = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences(USERS_SP, Context.MODE_PRIVATE);
            uid = prefs.getString(KEY_LAST_LOGIN_UID, "");
        } catch (Exception ignored) {
        }
        return uid;
    }

    /**
     * A non-empty id becomes the last id and is added to the set. An empty id only overwrites the
     * last id and leaves the set as it was.
     */
    public void saveHasLoginUser(Context context, String openId) {
        Log.e(TAG, "saveHasLoginUser: " + openId);
        if (!TextUtils.isEmpty(openId)) {
            SharedPreferences prefs = getSharedPreferences(context, "", USERS_SP);
            Editor edit = prefs.edit();
            edit.putString(KEY_LAST_LOGIN_UID, openId);

            Set<String> stringSet = prefs.getStringSet(KEY_LOGIN_UID_SET, new HashSet<String>());
            stringSet.add(openId);
            // An Editor applies clear() before its puts no matter the call order, so the last id
            // put above survives and the file keeps only these two keys.
            edit.clear();
            edit.putStringSet(KEY_LOGIN_UID_SET, stringSet);
            edit.apply();
        } else {

            Editor edit = getSharedPreferences(context, "", USERS_SP).edit();
            edit.putString(KEY_LAST_LOGIN_UID, openId);
            edit.apply();
        }
    }

    /**
     * The memory flag always changes. The write goes to the file named by the current mOpenId, and
     * the openId argument only decides whether any write happens.
     */
    public void saveLoginStatus(Context context, String openId, boolean isLogin) {
        mIsLogin = isLogin;
        if (!TextUtils.isEmpty(openId)) {
            Editor prefs = getSharedPreferences(context, mOpenId, SpipeData.SETTING_SP).edit();
            prefs.putBoolean(KEY_IS_LOGIN, isLogin);
            prefs.apply();
        }
    }

    /**
     * Restores the in-memory record from the user's settings file. An empty open id skips every
     * read and leaves the other fields as they were.
     */
    public void loadData(Context context, String openId) {
        Log.e(TAG, "loadData: " + openId);
        this.mOpenId = openId;
        if (!TextUtils.isEmpty(mOpenId)) {
            SharedPreferences prefs = getSharedPreferences(context, mOpenId, SpipeData.SETTING_SP);
            // Defaults mirror a fresh account: not logged in, empty token, uid type 0, expiry 0
            // (already expired) and the user id marker.
            mIsLogin = prefs.getBoolean(KEY_IS_LOGIN, false);

            mAccessToken = prefs.getString(KEY_ACCESS_TOKEN, "");
            mUidType = prefs.getInt(KEY_UID_TYPE, 0);
            mExpiredIn = prefs.getLong(KEY_EXPIRED_IN, 0);
            mUserId = prefs.getLong(KEY_USER_ID, DEFAULT_USER_ID);
            mUserName = prefs.getString(KEY_USER_NAME, "");
            mMobile = prefs.getString(KEY_MOBILE, "");
            mGender = prefs.getInt(KEY_USER_GENDER, 0);
            mScreenName = prefs.getString(KEY_SCREEN_NAME, "");
            mUserVerified = prefs.getBoolean(KEY_USER_VERIFIED, false);// 默认没有身份证认证过
            mNeedVerify = prefs.getBoolean(KEY_USER_NEED_VERIFY, false);
            mAvatarUrl = prefs.getString(KEY_AVATAR_URL, "");
            mUserDescription = prefs.getString(KEY_USER_DESCRIPTION, "");
            mUserScore = prefs.getInt(KEY_USER_SCORE, 0);
            mLoginId = prefs.getString(KEY_TOKEN_LOGIN_ID, "");
            mPayWay = prefs.getInt(KEY_USER_PAY_TYPE, 2);
            mAppUserKey = prefs.getString(KEY_APP_USER_KEY, "");
            mUploadAuthorization = prefs.getString(KEY_UPLOAD_AUTHORIZATION, "");
            mGameId = prefs.getString(KEY_GAME_ID, "");
            // The open id is replaced by the value stored in the file, which is "" when the file
            // never held one.
            mOpenId = prefs.getString(KEY_OPEN_ID, "");
            try {
                String value;
                Map<String, String> platformInfoMap = new HashMap<>();
                value = prefs.getString(KEY_SELECTED_PLATFORMS, null);
                String selectValue = prefs.getString(KEY_PUBLISH_SELECTED_PLATFORMS, null);

                JSONObject expirePlatforms ;
                String strExpire = prefs.getString(KEY_EXPIRE_PLATFORMS, null);
                if (StringUtils.isEmpty(strExpire)) {
                    expirePlatforms = new JSONObject();
                } else {
                    expirePlatforms = new JSONObject(strExpire);
                }

                // Entries named in the selected list become selected. Expiry times are copied only
                // for names present in the expiry JSON, and a non-numeric entry becomes -1.
                if (!StringUtils.isEmpty(value)) {
                    String[] splits = value.split(",");
                    if (splits.length > 0) {
                        for (String split : splits) {
                            platformInfoMap.put(split, split);
                        }
                        for (PlatformInfo ai : this.mPlatforms) {
                            if (platformInfoMap.containsKey(ai.name)) {
                                // in old setting
                                ai.selected = true;
                            }

                            if (!expirePlatforms.isNull(ai.name)) {
                                ai.expireTime = expirePlatforms.optLong(ai.name, -1);
                            }
                        }
                    }
                }

                // 选中的
                platformInfoMap.clear();
                // The publish list reuses the same map after it is cleared. A parse error in
                // either list is logged and skips the rest of this block.
                if (!StringUtils.isEmpty(selectValue)) {
                    String[] splits = selectValue.split(",");
                    if (splits.length > 0) {
                        for (String split : splits) {
                            platformInfoMap.put(split, split);
                        }
                        for (PlatformInfo ai : this.mPlatforms) {
                            if (platformInfoMap.containsKey(ai.name)) {
                                // in old setting
                                ai.publishSelected = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.d(TAG, "load selection exception: " + e);
            }
            // Marks platforms already shown. It sits in a separate try so a failure here does not
            // undo the selection state loaded above.
            try {
                Map<String, String> showedPlatformList = new HashMap<>();
                String showedPlatform = prefs.getString(KEY_SHOWED_PLATFORMS, null);
                if (!StringUtils.isEmpty(showedPlatform)) {
                    // load showed platform
                    String[] splitsShowedPlatform = showedPlatform.split(",");
                    if (splitsShowedPlatform.length > 0) {
                        for (String aSplitsShowedPlatform : splitsShowedPlatform) {
                            showedPlatformList.put(aSplitsShowedPlatform, null);
                        }
                        // init showed platform
                        for (PlatformInfo ai : this.mPlatforms) {
                            if (showedPlatformList.containsKey(ai.name)) {
                                ai.showed = true;
                            }
                        }
                    }
                }
            }catch (Exception e) {
                Logger.d(TAG, "load showed platform exception: " + e);
            }
            // 用户登录之前，初始化所有平台状态为未登录
            PlatformInfo[] all = this.mAllPlatforms;
            // Every known platform starts as not logged in. Only onUserInfoRefreshed sets the flag
            // again from a server profile.
            for (PlatformInfo item : all) {
                item.loggedIn = false;
            }
            String sessionId = prefs.getString(KEY_SESSION, null);

            Logger.d(TAG, "loadSession: " + sessionId);
            // A stored session becomes a WebView cookie and is removed from the file, so this
            // transfer happens at most once per stored value.
            syncCookieAndRemoveFromSp(prefs, sessionId);
            // Tells the app logger the restored account only when the file supplied an open id.
            if(!TextUtils.isEmpty(mOpenId)) {
                AppLogger.setAccount(mUidType, mOpenId);
            }
        }
    }

    /**
     * Writes the screen name, and the user id only when positive, so the -1 marker never
     * overwrites a stored id.
     */
    private void saveScreenName() {
        if (mContext != null) {
            Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putString(KEY_SCREEN_NAME, mScreenName);
            if (mUserId > 0) {
                editor.putLong(KEY_USER_ID, mUserId);
            }
            EditorCompat.apply(editor);
        }
    }

    /**
     * Updates memory and the current user's file together. An empty gameId is stored as-is, which
     * is how failed lookups clear it.
     */
    private void saveGameId(String gameId) {
        if (mContext != null) {
            mGameId = gameId;
            Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putString(KEY_GAME_ID, mGameId);
            EditorCompat.apply(editor);
        }
    }

    /**
     * Nothing changes without a context, so memory and file stay consistent.
     */
    public void saveUserPayWay(int payWay) {
        if (mContext != null) {
            mPayWay = payWay;
            Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putInt(KEY_USER_PAY_TYPE, payWay);
            editor.apply();
        }
    }

    /**
     * Reads from the file on every call rather than from mPayWay, falling back to 1 when the key
     * is missing.
     */
    public int getUserPayWay() {
        int userPayWay = 1;
        if (mContext != null) {
            SharedPreferences sharedPreferences = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            userPayWay = sharedPreferences.getInt(KEY_USER_PAY_TYPE, 1);
        }
        return userPayWay;
    }

    /**
     * Stores both upload values together in memory and in the current user's file. The getters
     * below return only the in-memory copies.
     */
    public void saveUploadSdk(String appUserKey, String uploadAuthorization) {
        if (mContext != null) {
            mAppUserKey = appUserKey;
            mUploadAuthorization = uploadAuthorization ;
            Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putString(KEY_APP_USER_KEY, appUserKey);
            editor.putString(KEY_UPLOAD_AUTHORIZATION, uploadAuthorization);
            EditorCompat.apply(editor);
        }
    }

    public String getAppUserKey() {
        return mAppUserKey;
    }

    public String getUploadAuthorization() {
        return mUploadAuthorization;
    }

    /**
     * Serialises the record into the current user's file and records the user in the shared users
     * file. The platform lists are comma-joined names; for example, logged-in selected entries "a"
     * and "b" give "a,b".
     */
    private void saveData(Context context) {
        StringBuilder builder = new StringBuilder();

        // needPlatformSplit is true until the first name is appended, so commas go only between
        // names and never lead.
        boolean needPlatformSplit = true;
        for (PlatformInfo pi : mPlatforms) {
            if (pi.loggedIn && pi.selected) {
                if (!needPlatformSplit) {
                    builder.append(",");
                }
                builder.append(pi.name);
                needPlatformSplit = false;
            }
        }
        String value = builder.toString();
        // 保存选中状态
        builder = new StringBuilder();
        needPlatformSplit = true;
        for (PlatformInfo pi : mPlatforms) {
            if (pi.loggedIn && pi.publishSelected) {
                if (!needPlatformSplit) {
                    builder.append(",");
                }
                builder.append(pi.name);
                needPlatformSplit = false;
            }
        }
        String publishValue = builder.toString();
        // 保存显示过的平台信息
        builder = new StringBuilder();
        needPlatformSplit = true;
        for (PlatformInfo item : mPlatforms) {
            if (item.showed) {
                if (!needPlatformSplit) {
                    builder.append(",");
                }
                builder.append(item.name);
                needPlatformSplit = false;
            }
        }
        String showedPlatform = builder.toString();
        // 保存过期信息
        JSONObject platformExpireList = new JSONObject();
        // Only positive expiry times are kept, so -1 entries are absent and an empty set of
        // platforms gives "{}".
        for (PlatformInfo platformInfo : mPlatforms) {
            if (platformInfo.expireTime > 0) {
                try {
                    platformExpireList.put(platformInfo.name, platformInfo.expireTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // 保存当前登录用户
        saveHasLoginUser(context, mOpenId);

        // The users file is updated before this write. The target file is chosen by the current
        // mOpenId, so an empty id writes the unprefixed settings file.
        Editor edit = getSharedPreferences(context, mOpenId, SETTING_SP).edit();
        edit.putString(KEY_SELECTED_PLATFORMS, value);
        edit.putString(KEY_PUBLISH_SELECTED_PLATFORMS, publishValue);
        edit.putString(KEY_EXPIRE_PLATFORMS, platformExpireList.toString());
        edit.putString(KEY_SHOWED_PLATFORMS, showedPlatform);

        // The stored session is dropped because loadData has already moved any session into the
        // cookie store.
        edit.remove(KEY_SESSION);

        edit.putBoolean(KEY_IS_LOGIN, mIsLogin);
        edit.putLong(KEY_USER_ID, mUserId);
        edit.putString(KEY_ACCESS_TOKEN, mAccessToken);
        edit.putInt(KEY_UID_TYPE, mUidType);
        edit.putInt(KEY_USER_PAY_TYPE, mPayWay);
        edit.putLong(KEY_EXPIRED_IN, mExpiredIn);
        edit.putString(KEY_USER_NAME, mUserName);
        edit.putString(KEY_OPEN_ID, mOpenId);
        edit.putString(KEY_MOBILE, mMobile);
        edit.putInt(KEY_USER_GENDER, mGender);
        edit.putString(KEY_TOKEN_LOGIN_ID, mLoginId);
        edit.putString(KEY_SCREEN_NAME, mScreenName);
        edit.putBoolean(KEY_USER_VERIFIED, mUserVerified);
        edit.putString(KEY_AVATAR_URL, mAvatarUrl);
        edit.putString(KEY_USER_DESCRIPTION, mUserDescription);
        edit.putInt(KEY_USER_SCORE, mUserScore);
        edit.putLong(KEY_PGC_MEDIAID, mPgcMediaId);
        edit.putString(KEY_PGC_AVATAR_URL, mPgcAvatarUrl);
        edit.putString(KEY_PGC_NAME, mPgcName);

        edit.apply();
    }

    /**
     * Fetches the game id on a new thread and always posts exactly one game-id message. handleMsg
     * then stores the id or stores "" on error.
     */
    public void queryGameId() {
        Runnable r = new Runnable() {
            public void run() {
                Message message = new Message();
                try {
                    String gameIdRet = SpipeData.this.getGameIdByNet();
                    if (TextUtils.isEmpty(gameIdRet)) {
                        //失败
                        message.what = MSG_QUERY_GAME_ID_ERROR;
                        mHandler.sendMessage(message);
                        return;
                    }

                    JSONObject root = new JSONObject(gameIdRet);

                    // A "success" message posts the data object, which may be null. handleMsg
                    // checks its type and treats a null or missing game_id as failure.
                    if (TextUtils.equals("success", root.optString("message", ""))) {
                        JSONObject obj = root.optJSONObject("data");
                        message.obj = obj;
                        message.what = MSG_QUERY_GAME_ID_SUCCESS;
                        mHandler.sendMessage(message);
                        return;
                    }else {
                        message.what = MSG_QUERY_GAME_ID_ERROR;
                        mHandler.sendMessage(message);
                        return;
                    }

                } catch ( JSONException e) {
                    message.what = MSG_QUERY_GAME_ID_ERROR;
                }catch ( Exception e) {
                    message.what = MSG_QUERY_GAME_ID_ERROR;
                }
                mHandler.sendMessage(message);
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Fetches the service phone on a new thread. Only a "success" reply with a non-empty
     * service_tel posts the success code that handleMsg stores in mCustomerTel.
     */
    public void queryCustomerTel() {
        Runnable r = new Runnable() {
            public void run() {
                Message message = new Message();
                try {
                     String customerRet = SpipeData.this.fetchCustomerTel();
                    // An empty reply returns before any send, so mCustomerTel keeps its previous
                    // value.
                    if (TextUtils.isEmpty(customerRet)) {
                        //失败
                        message.what = MSG_QUERY_CUSTOMER_TEL_ERROR;
                        return;
                    }

                    JSONObject root = new JSONObject(customerRet);

                    // Any other reply or a caught error posts a Message whose code has no case in
                    // handleMsg, so it changes nothing.
                    if (TextUtils.equals("success", root.optString("message", ""))) {
                        JSONObject obj = root.optJSONObject("data");
                        String phoneNum = obj.optString("service_tel");
                        if (!TextUtils.isEmpty(phoneNum)) {
                            message.what = MSG_QUERY_CUSTOMER_TEL_SUCCESS;
                            message.obj = phoneNum;
                        }
                    }
                } catch ( JSONException e) {
                    message.what = MSG_QUERY_CUSTOMER_TEL_ERROR;
                }catch ( Exception e) {
                    message.what = MSG_QUERY_CUSTOMER_TEL_ERROR;
                }
                mHandler.sendMessage(message);
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * Asks the server whether the visitor has bound a phone and always posts one bind message.
     * Local failure codes go in arg1: 10 empty reply, 11 no data, 12 bad JSON, 13 other error, 14
     * missing has_bound.
     */
    public void visitorHasBind() {

        Runnable r = new Runnable() {
            public void run() {
                Message message = new Message();
                try {
                    String response = NetworkClient
                            .get(204800,
                                    new UrlRequestBuilder(
                                            LoginUrls.HAS_BOUND).toString());
                    if( TextUtils.isEmpty(response)) {
                        //失败
                        message.what = MSG_VISITOR_BIND_ERROR;
                        message.arg1 = 10;
                        mHandler.sendMessage(message);
                        return;
                    }
                    JSONObject root = new JSONObject(response);
                    JSONObject data = root.optJSONObject("data");
                    if (data == null) {
                        message.what = MSG_VISITOR_BIND_ERROR;
                        message.arg1 = 11;
                        mHandler.sendMessage(message);
                        return;
                    }
                    // A non-zero server error_code is forwarded unchanged in arg1 to the
                    // listener's onState.
                    int error_code = data.optInt("error_code",
                            0);
                    if (error_code != 0) {
                        message.what = MSG_VISITOR_BIND_ERROR;
                        message.arg1 = error_code;
                        mHandler.sendMessage(message);
                        return;
                    }
                    // -1 is the sentinel for an absent has_bound. Any other value is passed to
                    // onToggle through handleMsg, where only 1 means bound.
                    int has_bound = data.optInt("has_bound",
                            -1);
                    if (has_bound == -1) {
                        message.what = MSG_VISITOR_BIND_ERROR;
                        message.arg1 = 14;
                    } else {
                        message.what = MSG_VISITOR_BIND_SUCCESS;
                        message.arg1 = has_bound;
                    }

                } catch ( JSONException e) {
                    message.what = MSG_VISITOR_BIND_ERROR;
                    message.arg1 = 12;
                } catch ( Exception e) {
                    message.what = MSG_VISITOR_BIND_ERROR;
                    message.arg1 = 13;
                }
                mHandler.sendMessage(message);
            }
        };
        Thread thread = new Thread(r);
        thread.start();
    }


    /**
     * 查看用户是否需要进行一般实名卡认证，需要注意的是判断当前用户是否需要做实名制认证
     */
    public boolean needUserVerifyCardID() {
        // Returns the stored real-name flag, which defaults to true when never written. The flag
        // is written true when the server reports has_verified 0, and no context gives false.
        if (mContext != null) {
            SharedPreferences sharedPreferences = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            // 此处保存的是用户是否还未实名认证，默认是true
            boolean userVerified = sharedPreferences.getBoolean(KEY_USER_VERIFIED, true);
            if (!userVerified) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * 查看用户是否需要进行强实名卡认证，需要注意的是判断当前用户是否需要做实名制认证
     */
    public boolean needUserMustVerifyCardID() {
        // Returns the stored strict-verification flag, which defaults to false. It is written true
        // when the server reports need_verify 1 or omits the key.
        if (mContext != null) {
            SharedPreferences sharedPreferences = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            // 默认不需要强制认证
            boolean needVerify = sharedPreferences.getBoolean(KEY_USER_NEED_VERIFY, false);
            if (!needVerify) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Writes only to the current user's file. needUserVerifyCardID reads the flag back from there.
     */
    public void saveUserVerifyCardID(boolean userVerified) {
        if (mContext != null) {
            Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putBoolean(KEY_USER_VERIFIED, userVerified);
            EditorCompat.apply(editor);
        }
    }

    /**
     * Writes only to the current user's file. needUserMustVerifyCardID reads the flag back from
     * there.
     */
    public void saveUserNeedVerifyCardID(boolean needVerify) {
        if (mContext != null) {
            Editor editor = getSharedPreferences(mContext, mOpenId, SETTING_SP).edit();
            editor.putBoolean(KEY_USER_NEED_VERIFY, needVerify);
            EditorCompat.apply(editor);
        }
    }
    /**
     * Does nothing for an empty session. Otherwise it installs the value as a WebView cookie and
     * removes the stored copy from the given preferences.
     */
    private void syncCookieAndRemoveFromSp(SharedPreferences prefs,
                                           String sessionId) {
        if (!StringUtils.isEmpty(sessionId)) {// if session id is not empty
            CookieManager cookieManager = CookieManager.getInstance();
            BasicClientCookie cookie = new BasicClientCookie("sessionid",
                    sessionId);
            cookie.setDomain(".service.example");
            SimpleDateFormat sSDateFormat = new SimpleDateFormat(
                    "EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            sSDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Expiry is 30 days ahead: 30 × 24 × 3,600,000 ms = 2,592,000,000 ms. The long literal
            // keeps the product from overflowing int.
            Date date = new Date(System.currentTimeMillis() + (30 * 24 * 3600000l));
            cookie.setExpiryDate(date);
            String url = "http://i.service.example/";
            // The cookie string carries its own Domain, expires and Path. Max-Age 2,591,999
            // seconds is one second under the 2,592,000 seconds in 30 days.
            cookieManager.setCookie(url, "sessionid=" + sessionId
                    + "; Domain=.service.example" + "; expires="
                    + sSDateFormat.format(date)
                    + "; Max-Age=2591999; Path=/");

            // The stored session is removed only after the cookie is set, so the value is never
            // left in neither place.
            Editor editor = prefs.edit();
            editor.remove(KEY_SESSION);
            EditorCompat.apply(editor);
        }
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return this.mUserName;
    }

    /**
     * Starts doLogout on a new thread and returns at once. The outcome reaches account listeners
     * later through the handler as MSG_LOGOUT_OK or MSG_LOGOUT_ERROR.
     */
    public void logout() {
        new Thread() {
            @Override
            public void run() {
                doLogout();
            }
        }.start();
    }

    /**
     * Registered listeners receive every account event from handleMsg on the main thread until
     * removed.
     */
    public synchronized void addAccountListener(AccountListener listener) {
        mListeners.add(listener);
    }

    /**
     * Starts the real-name check on a new thread. A successful reply updates both verification
     * flags through handleMsg.
     */
    public void cardIDVerify() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                hasVerifyCardID();
            }
        }).start();
    }

    public synchronized void removeAccountListener(AccountListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Called only from main-thread handler paths. Each non-null registered listener gets the same
     * action, success flag, code and optional parameter map.
     */
    private void notifyAccountListeners(int action, boolean success, int errorcode,
                                        Map<String, String> param) {
        for (AccountListener listener : mListeners) {
            if (listener != null) {
                listener.onAccountEvent(action, success, errorcode, param);
            }
        }
    }

    /**
     * Reports name-update outcomes from handleMsg to each non-null update listener through
     * onLogin.
     */
    private void notifyUserUpdateListeners(boolean success, int errorcode,
                                           String msg) {
        for (UserUpdateListener listener : mUpdateListeners) {
            if (listener != null) listener.onLogin(success, errorcode, msg);
        }
    }

    public String getCustomerTel() {
        return mCustomerTel;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getGameId() {
        return mGameId;
    }
}
