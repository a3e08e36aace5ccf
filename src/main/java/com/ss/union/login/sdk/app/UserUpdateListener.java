/*
 * Callback reporting login success along with openId and errorCode values.
 */
package com.ss.union.login.sdk.app;

public interface UserUpdateListener {
    void onLogin(boolean success, int openId, String errorCode);
}
