package com.ss.union.sdk.article.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.ss.union.sdk.article.base.jsbridge.BrowserFragment;
import com.ss.union.sdk.article.base.jsbridge.JsBridge;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.SdkCallback;
import com.ss.union.util.ListenerList;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * The SDK's settings, kept in SharedPreferences and updated from the server's settings. Subclasses
 * add their own values through the saveData, loadData and parseConfig hooks. Screens that need a
 * device id wait for it as ConfigListeners.
 */
public class AppConfig {

    private static final String PREFS = "ss_app_config";

    protected static AppConfig instance;
    /** All bytes of images downloaded so far. */
    public static final AtomicLong totalDownloadedBytes = new AtomicLong();

    private final SdkCallback sdkCallback;
    private final ListenerList<ConfigListener> listeners = new ListenerList<>();
    protected boolean dirty;

    public interface ConfigListener {
        void onFlowReady();
    }

    public AppConfig(SdkCallback sdkCallback) {
        this.sdkCallback = sdkCallback;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public SdkCallback getSdkCallback() {
        return sdkCallback;
    }

    public boolean isNightMode() {
        return false;
    }

    public AlertDialog.Builder createDialogBuilder(Context context) {
        return AppUtil.createAlertDialogBuilder(context, !isNightMode());
    }

    /** True to download url without asking first. */
    public boolean isDirectDownload(String url) {
        return false;
    }

    /** The Referer for pages that are given none; null for none. */
    public String getReferer() {
        return null;
    }

    public boolean shouldTintBackBtn() {
        return false;
    }

    public boolean shouldShowBackIcon() {
        return true;
    }

    /** 0: the activity's own back animation, 1: the root view slides out. */
    public int getBackAnimationType() {
        return 0;
    }

    public BrowserFragment createBrowserFragment() {
        return new BrowserFragment();
    }

    public JsBridge createJsBridge(Context context) {
        return new JsBridge(this, context);
    }

    /** Whether pages may show fullscreen video. */
    public boolean isCustomViewEnabled() {
        return true;
    }

    public boolean isHwAccelerationDisabled() {
        return false;
    }

    public void setupWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /** True when the app took url, a link of a scheme the browser doesn't open itself. */
    public boolean interceptUrl(String url) {
        return false;
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners, on the main thread, that the device id is known. */
    public static void notifyFlowReady() {
        final AppConfig config = instance;
        if (config == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ConfigListener listener : config.listeners) {
                    listener.onFlowReady();
                }
            }
        });
    }

    protected void saveData(SharedPreferences.Editor editor) {
    }

    protected void loadData(SharedPreferences sharedPreferences) {
    }

    /** Takes the server's settings; true when a value changed. */
    protected boolean parseConfig(JSONObject dataObj) {
        return false;
    }

    protected void loadData(Context context) {
        loadData(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    /** Writes the settings when a value changed. */
    public void saveData(Context context) {
        if (dirty) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            saveData(editor);
            editor.apply();
            dirty = false;
        }
    }

    /** Takes the server's settings and keeps them when they changed. */
    public void onConfigUpdate(Context context, JSONObject dataObj) {
        if (parseConfig(dataObj)) {
            dirty = true;
        }
        saveData(context);
    }

    /** The int under key, or -1 when there is none. */
    protected int readInt(JSONObject json, String key) {
        return json.optInt(key, -1);
    }
}
