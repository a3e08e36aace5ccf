package com.ss.union.login.sdk;

/**
 * Result callback for the logout action
 */
public interface LogoutCallback {
    /**
     * Notifies the logout result
     *
     * @param success Success or Failed
     */
    void onSuccess(boolean success);
}
