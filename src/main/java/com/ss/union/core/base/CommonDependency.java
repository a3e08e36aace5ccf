package com.ss.union.core.base;

/** What the stats reporter hands on to an optional handler. */
public interface CommonDependency {

    String rewriteUrl(String url);

    void reportImageResult(String url, long elapsedMillis, int contentLength, int code, String remoteAddr, Throwable t);

    void recordSuccess();

    void recordFailure();

    void reportNetworkLatency(String url, int netType, long elapsedMillis);

    void reportNetworkError(String url, int netType, int errorCode);
}
