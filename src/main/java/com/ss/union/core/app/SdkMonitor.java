package com.ss.union.core.app;

/** A sink for the SDK's crash reports, file errors and timings. */
public interface SdkMonitor {

    String processCrashInfo(String dumpInfoWhenCrash);

    void start();

    void onFileError(String filename, long chunk, long size, int reason, String desc, Throwable e);

    void onSdkError(String sdkName, int sdkVersion, int errorCode);

    void onSdkTiming(String sdkName, int sdkVersion, long duration);

    void stop();
}
