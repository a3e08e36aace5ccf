/*
 * Each public call takes a direct API 11 path, or, for pause and resume on older versions, goes
 * through Method handles looked up once. The three static fields are that shared reflection state,
 * filled by initReflection on the first pause or resume below API 11.
 */
package com.ss.union.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;

/**
 * Calls WebSettings.setDisplayZoomControls, WebView.onPause and WebView.onResume
 * directly on API level 11 and later; below that, pause and resume go through
 * reflection and the zoom controls setting is skipped.
 */
public class WebViewCompat {
    static boolean reflectionReady = false;
    static Method onPauseMethod;
    static Method onResumeMethod;

    /**
     * The flag is set before the lookup, so a failed lookup is not retried; a method that was not
     * found stays null, and later pause or resume calls skip it.
     */
    private static void initReflection() {
        if (reflectionReady) {
            return;
        }
        reflectionReady = true;
        try {
            onPauseMethod = WebView.class.getMethod("onPause", (Class[]) null);
            onResumeMethod = WebView.class.getMethod("onResume", (Class[]) null);
        } catch (Exception unused) {
        }
    }

    public static void setZoomControls(WebSettings settings, boolean value) {
        if (Build.VERSION.SDK_INT >= 11) {
            WebViewImplApi11.setZoomControls(settings, value);
        }
    }

    /**
     * A null webView is ignored, and failures on the reflective path are swallowed.
     */
    public static void pauseWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 11) {
            WebViewImplApi11.pauseWebView(webView);
        } else {
            initReflection();
            if (onPauseMethod != null) {
                try {
                    onPauseMethod.invoke(webView, (Object[]) null);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Mirrors pauseWebView with onResume and shares the same one-time lookup.
     */
    public static void resumeWebView(WebView webView) {
        if (webView == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 11) {
            WebViewImplApi11.resumeWebView(webView);
        } else {
            initReflection();
            if (onResumeMethod != null) {
                try {
                    onResumeMethod.invoke(webView, (Object[]) null);
                } catch (Exception e) {

                }
            }
        }
    }

    @TargetApi(11)
    static class WebViewImplApi11 {
        public static void setZoomControls(WebSettings settings, boolean value) {
            settings.setDisplayZoomControls(value);
        }

        public static void pauseWebView(WebView webView) {
            webView.onPause();
        }

        public static void resumeWebView(WebView webView) {
            webView.onResume();
        }
    }
}
