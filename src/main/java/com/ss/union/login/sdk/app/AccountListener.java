/*
 * Callback reporting an account request's outcome, result code and string data.
 */
package com.ss.union.login.sdk.app;

import java.util.Map;

public interface AccountListener {
    void onAccountEvent(int requestCode, boolean success, int resultCode, Map<String, String> data);
}
