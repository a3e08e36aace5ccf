package com.ss.union.sdk;

import android.content.Context;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/** What NetworkClient asks of the app for the common request parameters. */
public interface AppInfo {

    Context getContext();

    /** Adds the app's own parameters; post tells a form POST from a GET. */
    void addCommonParams(List<BasicNameValuePair> params, boolean post);

    String getAppName();

    int getVersionCode();

    String getVersionName();

    String getUuid();
}
