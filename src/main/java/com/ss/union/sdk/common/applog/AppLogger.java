/*
 * Builds the process-wide event logger on BaseAppLog. getInstance creates one instance under a
 * lock from the application context, and the constructor fills the header, loads saved stats and
 * the stored access token, starts the startup worker and installs itself as the default
 * uncaught-exception handler. Static track methods hand events to that instance, and AppLogRequest
 * and LocalAppLog reuse its header key list. The access token comes from device-register
 * responses, is written into the header and saved in the applog_stats preferences, then read back
 * on the next start. Once the inherited stopped flag is set, getInstance returns null.
 */
package com.ss.union.sdk.common.applog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.ss.union.core.applog.BaseAppLog;
import com.ss.union.core.applog.BaseAppLogRequest;
import com.ss.union.core.applog.BaseLocalAppLog;
import com.ss.union.util.Logger;
import com.ss.union.util.StringUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLogger extends BaseAppLog {

    /**
     * Header field names shared by getHeaderKeys, AppLogRequest and LocalAppLog, so one list
     * governs the logger header, uploads and the local store.
     */
    static final String[] keys = {"appkey", "udid", "openudid", "sdk_version", "package", "channel", "display_name", "app_version", "version_code", "timezone", "access", "os", "os_version", "os_api", "device_model", "language", "resolution", "display_density", "mc", "carrier", "clientudid", "install_id", "device_id", "sig_hash", "aid", "push_sdk", "rom", "access_token", "client_key", "ut", "open_id"};
    /**
     * initHeader reads clientKey and sdkVersion while the constructor runs, and this class never
     * calls initHeader again. A later setter changes only getClientKey and addDeviceParams, not
     * that first header.
     */
    private static String clientKey = "";
    private static int sdkVersion = 1;
    private static AppLogger instance;
    /**
     * Guards instance creation and the stopped check in getInstance and addDeviceParams; the other
     * static accessors read instance without it.
     */
    private static final Object lock = new Object();
    private String accessToken = "";

    private AppLogger(Context context) {
        super(context);
        // initHeader runs before loadStats, so the header first gets the empty token, and
        // loadAccessToken then replaces it with a saved non-empty one.
        this.initialized = initHeader(this.header, context);
        this.loadStats();
        // The startup worker and the crash handler are set up only when the header was built
        // successfully.
        if (this.initialized) {
            new AppLogger.StartupThread().start();
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The previous default handler is kept in defaultHandler, but if it is already this
            // instance it becomes null and is not installed again, so the logger never points at
            // itself.
            if (this.defaultHandler == this) {
                this.defaultHandler = null;
            } else {
                Thread.setDefaultUncaughtExceptionHandler(this);
            }
        }
    }

    public static void setSdkVersion(int version) {
        sdkVersion = version;
    }

    /**
     * Stores the account statics, and when an instance exists, refreshes the header and registers
     * the device again; before initialization only the statics change.
     */
    public static void setAccount(int iAccountType, String strOpenId) {
        accountType.set(iAccountType);
        openId = strOpenId;
        AppLogger app = instance;
        if (app != null) {
            app.updateHeader();
            app.registerDevice(true);
        }
    }

    @Override
    protected BaseLocalAppLog getLocalAppLog(Context context) {
        return LocalAppLog.getInstance(context);
    }

    @Override
    protected BaseAppLogRequest createRequest(JSONObject eventList) {
        return new AppLogRequest(this.appContext, eventList, this.pendingEvents, this.backupBusy, this.headFormatter, this.uploadCallback);
    }

    @Override
    protected void onRegisterResponse(JSONObject rc, boolean isFromCache) {
        super.onRegisterResponse(rc, isFromCache);
        if (rc != null) {
            String accessTokenFromServer = rc.optString("access_token", "");
            // status becomes 1 only when the server sends a non-empty token that differs from the
            // current one. A missing or identical token leaves header and preferences untouched,
            // though apply and updateHeader still run.
            int status = 0;
            if (!StringUtils.isEmpty(accessTokenFromServer) && !accessTokenFromServer.equals(this.accessToken)) {
                this.accessToken = accessTokenFromServer;
                status = 1;
            }

            // A new token is put into the header and saved for later starts.
            SharedPreferences sp = this.appContext.getSharedPreferences("applog_stats", 0);
            SharedPreferences.Editor editor = sp.edit();
            if (status != 0) {
                try {
                    this.header.put("access_token", this.accessToken);
                } catch (Exception ignored) {
                }

                editor.putString("access_token", this.accessToken);
            }

            editor.apply();
            this.updateHeader();
        }
    }

    @Override
    protected boolean initHeader(JSONObject res, Context context) {
        try {
            res.put("access_token", this.accessToken);
            res.put("client_key", clientKey);
            res.put("sdk_version", sdkVersion);
        } catch (Exception e) {
            Logger.w("AppLog", "init exception: " + e);
            return false;
        }

        return super.initHeader(res, context);
    }

    @Override
    protected String[] getHeaderKeys() {
        return keys;
    }

    @Override
    protected String getDeviceRegisterUrl() {
        return "https://log.example/service/2/device_register/";
    }

    @Override
    protected void loadStats() {
        super.loadStats();
        this.loadAccessToken();
    }

    public static void trackPayEvent(Context context, String category, String label, int iAmount) {
        JSONObject jsonObject = new JSONObject();
        try {
            // iAmount is split two ways: pay_amount is its integer division by 100 (1999 gives
            // 19), while real_pay_amount keeps 1999. If the JSON put fails, the error is printed
            // and the event is still sent with the fields set so far.
            jsonObject.put("pay_amount", iAmount / 100);
            jsonObject.put("real_pay_amount", iAmount);
            jsonObject.put("event_type_value", label);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackEventFull(context, "umeng", "PaySDK", category, 0, 0, true, jsonObject);
    }

    public static void trackAuthEvent(Context context, int iIsNew) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("is_new_auth", iIsNew);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        trackEventFull(context, "umeng", "SDK_GAME", "auth", 0, 0, true, jsonObject);
    }

    public static void trackEventWithExtras(Context context, String category, String label, JSONObject extras) {
        trackEventFull(context, "umeng", category, label, 0, 0, true, extras);
    }

    public static void trackEvent(Context context, String category, String label) {
        trackEventFull(context, "umeng", category, label, 0, 0, true, null);
    }

    public static void trackTimedEvent(Context context, String category, String label, long duration, JSONObject jsonObject) {
        trackEventFull(context, "umeng", category, label, duration, 0, true, jsonObject);
    }

    public static void trackEventFull(Context context, String platform, String category, String label, long duration, long value, boolean usePlayInterval, JSONObject jsonObject) {
        AppLogger app = instance;
        // Drops the event when no instance exists yet (with a warning) or when platform or
        // category is empty. No track method creates the instance, so initialize or getInstance
        // must run first; the convenience methods fix the platform tag and pass usePlayInterval as
        // true.
        if (app == null) {
            Logger.w("AppLog", "null context when onEvent");
        } else if (!StringUtils.isEmpty(platform) && !StringUtils.isEmpty(category)) {
            app.onEvent(platform, category, label, duration, value, usePlayInterval, jsonObject);
        }
    }

    public static void setClientKey(String key) {
        clientKey = key;
    }

    private void loadAccessToken() {
        SharedPreferences sp = this.appContext.getSharedPreferences("applog_stats", 0);

        try {
            this.accessToken = sp.getString("access_token", "");
            if (!StringUtils.isEmpty(this.accessToken)) {
                this.header.put("access_token", this.accessToken);
            }
        } catch (Exception ignored) {

        }
    }

    public static void addDeviceParams(Map<String, String> params) {
        AppLogger app = null;
        // Only the instance lookup is locked, and nothing is added before initialization or after
        // stop. Each field is read once into a local, and null values are skipped rather than put
        // into params.
        synchronized (lock) {
            if (!stopped) {
                app = instance;
            }
        }

        if (app != null) {
            String openUdid = app.openUdid;
            String clientUdid = app.clientUdid;
            String iid = app.installId;
            String did = app.deviceId;
            String accessToken = app.accessToken;
            String clientKey = AppLogger.clientKey;
            String openId = AppLogger.openId;
            if (openUdid != null) {
                params.put("openudid", openUdid);
            }

            if (clientUdid != null) {
                params.put("clientudid", clientUdid);
            }

            if (iid != null) {
                params.put("install_id", iid);
            }

            if (did != null) {
                params.put("device_id", did);
            }

            if (accessToken != null) {
                params.put("access_token", accessToken);
            }

            if (clientKey != null) {
                params.put("client_key", clientKey);
            }

            if (openId != null) {
                params.put("open_id", openId);
            }
        }
    }

    public static void initialize(Context apphost) {
        getInstance(apphost);
    }

    public static void updateUserAgent(String ua) {
        AppLogger app = instance;
        // Queues a UA_UPDATE task instead of setting userAgent here, and only for a non-empty
        // string that differs from the current one; without an instance the value is dropped.
        if (app != null && !StringUtils.isEmpty(ua) && !ua.equals(userAgent)) {
            BaseAppLog.Task ev = new BaseAppLog.Task(BaseAppLog.TaskType.UA_UPDATE);
            ev.value = ua;
            app.enqueue(ev);
        }
    }

    public static AppLogger getInstance(Context context) {
        AppLogger app;
        // Stores the application context, so the singleton never holds an activity. Once stopped
        // is set, this returns null even if an instance was built earlier.
        synchronized (lock) {
            if (stopped) {
                return null;
            }
            else {
                app = instance;
                if (app == null) {
                    instance = app = new AppLogger(context.getApplicationContext());
                    if (Logger.isDebug()) {
                        Logger.d("Process", " AppLog = " + app.toString() + " pid = " + String.valueOf(Process.myPid()));
                    }
                }
                return instance;
            }
        }
    }

    public static void onActivityResumed(Context context) {
        // Unlike the track methods, these create the instance on demand; a context that is not an
        // Activity is ignored.
        if (context instanceof Activity) {
            AppLogger app = getInstance(context);
            if (app != null) {
                app.onResume((Activity)context);
            }
        }

    }

    public static String getClientKey() {
        return clientKey;
    }

    public static void onActivityPaused(Context context) {
        if (context instanceof Activity) {
            AppLogger app = getInstance(context);
            if (app != null) {
                app.onPause((Activity)context);
            }
        }

    }

    public static String getAccessToken() {
        // Returns null until an instance exists, as getDeviceId does.
        AppLogger app = instance;
        return app != null ? app.accessToken : null;
    }

    public static String getSessionKey() {
        return sessionKey;
    }

    public static String getDeviceId() {
        AppLogger app = instance;
        return app != null ? app.deviceId : null;
    }

    /**
     * Started once from the constructor when initialization succeeds; what it runs comes from the
     * inherited WorkerThread.
     */
    public class StartupThread extends WorkerThread {
        public StartupThread() {
        }
    }
}
