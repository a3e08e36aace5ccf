/*
 * Implements SdkMonitor with every callback left empty, while processCrashInfo hands back its
 * input unchanged, so crash text passes through as is. It fills an SdkMonitor slot without
 * recording anything.
 */
package com.ss.union.sdk.common;

import com.ss.union.core.app.SdkMonitor;

public class NoOpLogger implements SdkMonitor {

    @Override
    public String processCrashInfo(String dumpInfoWhenCrash) {
        return dumpInfoWhenCrash;
    }

    @Override
    public void start() {

    }

    @Override
    public void onFileError(String filename, long chunk, long size, int reason, String desc, Throwable e) {

    }

    @Override
    public void onSdkError(String sdkName, int sdkVersion, int errorCode) {

    }

    @Override
    public void onSdkTiming(String sdkName, int sdkVersion, long duration) {

    }

    @Override
    public void stop() {

    }
}
