/*
 * Callback delivering visitor login success, UserInfo, error code and message.
 */
package com.ss.union.login.sdk.app;

import com.ss.union.login.sdk.model.UserInfo;

public interface VisitorLoginListener {
    void onLoginResult(boolean success, UserInfo info, int errorCode, String errorMsg);
}
