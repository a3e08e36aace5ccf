package com.ss.union.core.config;

import android.content.Context;

import com.ss.union.core.util.BaseUrls;
import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.util.Logger;
import com.ss.union.util.NetworkClient;

import org.json.JSONObject;

/**
 * Fetches the SDK's settings from the game API in the background and hands their "data" to
 * AppConfig. A refresh that is not forced is skipped while the last one is less than an hour old.
 */
public class BaseConfigManager {

    static final String SETTINGS_URL = BaseUrls.gameApiUrl("/game_sdk/settings/");
    private static final long REFRESH_INTERVAL = 3600 * 1000;

    protected final Context context;
    private volatile long lastRefresh;

    protected BaseConfigManager(Context context) {
        this.context = context.getApplicationContext();
    }

    protected void tryRefresh(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && lastRefresh > 0 && now - lastRefresh < REFRESH_INTERVAL) {
            return;
        }
        lastRefresh = now;
        new Thread("ConfigRefresh") {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(NetworkClient.get(-1, SETTINGS_URL));
                    JSONObject data = json.optJSONObject("data");
                    AppConfig config = AppConfig.getInstance();
                    if ("success".equals(json.optString("message")) && data != null && config != null) {
                        config.onConfigUpdate(context, data);
                    }
                } catch (Exception e) {
                    Logger.w("ConfigManager", "refresh failed: " + e);
                }
            }
        }.start();
    }
}
