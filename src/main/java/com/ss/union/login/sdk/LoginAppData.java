/*
 * Extends the shared app config with the last login phone number, a password flag and a floating
 * button setting. These values are written to and read from the preferences handled by the base
 * class, and the floating button value is also taken from the server config.
 */
package com.ss.union.login.sdk;

import android.content.SharedPreferences;

import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.sdk.common.SdkCallback;

import org.json.JSONObject;

/**
 * 保存用户的数据.
 */
public class LoginAppData extends AppConfig {
    private String lastLoginMobile = "";
    private int hasSetPassword = 0;
    /**
     * Defaults to 1 when it is absent from the preferences or from the server config.
     */
    private int allowGameFloatBtn;

    public LoginAppData(SdkCallback sdkCallback) {
        super(sdkCallback);
    }

    public static LoginAppData getInstance() {
        // instanceof also rejects null, so calling this before a LoginAppData exists throws
        // instead of returning null.
        if (instance instanceof LoginAppData) {
            return (LoginAppData) instance;
        } else {
            throw new IllegalStateException("AppData not init or invalid");
        }
    }

    @Override
    protected void saveData(SharedPreferences.Editor editor) {
        super.saveData(editor);
        editor.putString("last_login_mobile", lastLoginMobile);
        editor.putInt("has_set_password", hasSetPassword);
        editor.putInt("key_allow_game_float_btn", allowGameFloatBtn);
    }

    @Override
    protected void loadData(SharedPreferences sharedPreferences) {
        super.loadData(sharedPreferences);
        lastLoginMobile = sharedPreferences.getString("last_login_mobile", "");
        hasSetPassword = sharedPreferences.getInt("has_set_password", 0);
        allowGameFloatBtn = sharedPreferences.getInt("key_allow_game_float_btn", 1);
    }

    /**
     * 设置最后登录的手机号.
     */
    public void setLastLoginMobile(String lastLoginMobile) {
        this.lastLoginMobile = lastLoginMobile;
        // Raising the inherited dirty flag records that there is unsaved data.
        dirty = true;
    }

    /**
     * 解析app配置
     *
     * @param dataObj 返回的json数据
     * @return 浮窗配置有新值时为 true，否则为父类的结果
     */
    @Override
    protected boolean parseConfig(JSONObject dataObj) {
        boolean save = super.parseConfig(dataObj);

        int allow = dataObj.optInt("key_allow_game_float_btn", 1);
        // Negative values are ignored, and an unchanged value does not force a save; for example,
        // a stored 1 with 0 from the server updates and returns true, while -1 keeps 1.
        if (allow >= 0 && allow != allowGameFloatBtn) {
            allowGameFloatBtn = allow;
            save = true;
        }

        return save;
    }

    public String getLastLoginMobile() {
        return lastLoginMobile;
    }
}
