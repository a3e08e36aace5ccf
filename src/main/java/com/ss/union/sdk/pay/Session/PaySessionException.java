/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package com.ss.union.sdk.pay.Session;

public class PaySessionException extends Exception {
    public PaySessionException() {
    }
}
