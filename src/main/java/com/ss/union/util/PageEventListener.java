/*
 * Callback with two events: a URL string, and an error with two counts.
 */
package com.ss.union.util;

public interface PageEventListener {
    void onUrl(String main);

    void onError(String error, int retryCnt, int controllerCnt);
}
