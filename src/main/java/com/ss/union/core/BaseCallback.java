package com.ss.union.core;

import android.content.Context;

/** The host app as the SDK sees it. */
public interface BaseCallback {

    Context getContext();

    String getAppName();

    String getVersionName();

    int getVersionCode();
}
