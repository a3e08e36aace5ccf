/*
 * Starts the SDK and supplies app details to network requests. The constructor keeps only a weak
 * reference to the application context and installs the settings object as the shared AppConfig
 * instance. It then fills the flavour's string ids, runs the subclass hook onInit, registers
 * itself with NetworkClient, sets up AppLogger and starts a settings refresh. The overridable
 * hooks createDataHandler, initStringIds and onInit run inside this constructor, before any field
 * of the subclass is initialised.
 */
package com.ss.union.sdk.article.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.ss.union.sdk.AppInfo;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.common.SdkCallback;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.common.config.ConfigManager;
import com.ss.union.util.NetworkClient;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The base of the SDK. Its constructor sets the SDK going: the settings (createDataHandler), the
 * string set of the flavour, the subclass's own start (onInit), the common request parameters, the
 * app log and the settings refresh.
 */
public abstract class BaseSdk implements SdkCallback, AppInfo {

    protected WeakReference<Context> contextRef;
    private final String clientKey;

    protected BaseSdk(Context context, String appId, SdkType sdkType) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        contextRef = new WeakReference<>(app);
        clientKey = appId;
        // Set before initStringIds and onInit, so those hooks and anything they call already see
        // it through AppConfig.getInstance().
        AppConfig.instance = createDataHandler();
        initStringIds(sdkType, SdkResources.getStringIds());
        onInit(app);
        NetworkClient.setAppInfo(this);
        // The listener ignores request results and only hands id maps to AppLogger to fill with
        // device parameters.
        NetworkClient.setStatsListener(new NetworkClient.RequestStatsListener() {
            @Override
            public void onRequestFinished(boolean success, String url, long costTime, Throwable ex) {
            }

            @Override
            public void fillIds(Map<String, String> idMap) {
                AppLogger.addDeviceParams(idMap);
            }
        });
        AppLogger.setClientKey(appId);
        AppLogger.setSdkVersion(getSdkId());
        AppLogger.initialize(app);
        // The refresh comes last, after the app info and the logger are set up.
        ConfigManager.getInstance(app).refresh();
    }

    public abstract String getName();

    public abstract int getSdkId();

    protected AppConfig createDataHandler() {
        return new AppConfig(this);
    }

    protected void onInit(Context context) {
    }

    protected void initStringIds(SdkType sdkType, Map<String, Integer> strMap) {
    }

    /** The client key goes with every request, so the server knows the app that signed it. */
    @Override
    public void addCommonParams(List<BasicNameValuePair> params, boolean post) {
        params.add(new BasicNameValuePair("client_key", clientKey));
    }

    public String getClientKey() {
        return clientKey;
    }

    public void logEvent(String category, String label, long value, long ext, boolean usePlayInterval, JSONObject extra) {
        AppLogger.trackEventFull(getContext(), "umeng", category, label, value, ext, usePlayInterval, extra);
    }

    @Override
    public Context getContext() {
        return contextRef.get();
    }

    /**
     * Both version getters use this lookup; when it fails they give "" and 0.
     */
    private PackageInfo packageInfo() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getAppName() {
        return String.valueOf(getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()));
    }

    @Override
    public String getVersionName() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : "";
    }

    @Override
    public int getVersionCode() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionCode : 0;
    }

    @Override
    public String getUuid() {
        // The system's ANDROID_ID setting serves as the uuid.
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
