package com.ss.union.sdk.article.base.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import com.ss.union.util.WebViewCompat;

/** Pauses a page when its screen goes to the back; its JS timers stop only when the screen is closing. */
class WebViewPauseHelper {

    static void onPause(Activity activity, WebView webView) {
        if (webView == null) {
            return;
        }
        WebViewCompat.pauseWebView(webView);
        if (activity != null && activity.isFinishing()) {
            webView.pauseTimers();
        }
    }
}
