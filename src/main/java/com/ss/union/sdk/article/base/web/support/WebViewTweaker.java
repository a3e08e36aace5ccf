package com.ss.union.sdk.article.base.web.support;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Sets a WebView up for the SDK's pages. */
public class WebViewTweaker {

    private boolean hardwareAcceleration = true;

    public static WebViewTweaker with(Context context) {
        return new WebViewTweaker();
    }

    public WebViewTweaker enableHardwareAcceleration(boolean enable) {
        hardwareAcceleration = enable;
        return this;
    }

    /** JavaScript and DOM storage on, pages fit the screen; a software layer when acceleration is off. */
    public void apply(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        if (!hardwareAcceleration) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
