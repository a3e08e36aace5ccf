/*
 * Checked exception carrying an int code, which the sessions fill with a string resource id.
 */
package com.ss.union.sdk.pay.Session;

public class PayException extends Exception {
    private int code;

    public PayException(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
