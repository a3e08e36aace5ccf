package com.ss.union.login.sdk;

/**
 * Callback when login finished
 */
public interface StatusCallback {
    /**
     * Invoked when login succeeds
     *
     * @param loginID  Login ID
     * @param userID   User ID
     * @param openID   OpenID
     * @param userType User type
     */
    void onSuccess(String loginID, long userID, String openID, int userType);

    /**
     * Callback when an exception occurred
     *
     * @param exception The exception
     */
    void onException(Exception exception);
}
