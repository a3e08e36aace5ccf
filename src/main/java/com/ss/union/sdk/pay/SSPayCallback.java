/*
 * Receives a payment result as an int code and a string.
 */
package com.ss.union.sdk.pay;

public interface SSPayCallback {
    void onPayResult(int i, String str);
}
