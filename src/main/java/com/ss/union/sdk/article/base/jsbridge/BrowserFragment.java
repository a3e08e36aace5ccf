/*
 * Hosts a web page inside a fragment. onCreateView finds the progress bar, WebView and fullscreen
 * frame. onActivityCreated then builds the message handler, the JS bridge, cookies, download
 * handling and both WebView clients before loading the URL from the arguments. The chrome client
 * drives the progress bar and fullscreen video, and the web client routes navigations by scheme,
 * passes resource URLs to the bridge and records history updates. Pause and resume pause the
 * WebView, block its network after a long stay in the background, and forward to the bridge and
 * the image loader.
 */
package com.ss.union.sdk.article.base.jsbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ss.union.core.base.BaseFragment;
import com.ss.union.util.Cancellable;
import com.ss.union.util.Logger;
import com.ss.union.util.MessageHandler;
import com.ss.union.util.ReflectHelper;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.util.WebViewCompat;
import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.sdk.article.base.ImageDataSource;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.activity.ThemeActivity;
import com.ss.union.sdk.article.base.helper.ImageHelper;
import com.ss.union.sdk.article.base.helper.IntentNavigator;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.article.base.web.support.BaseWebChromeClient;
import com.ss.union.sdk.article.base.web.support.WebViewTweaker;
import com.ss.union.sdk.common.applog.AppLogger;
import com.ss.union.sdk.common.ui.view.FullscreenVideoFrame;

import java.util.List;

public class BrowserFragment extends BaseFragment implements MessageHandler.MessageCallback, ListPresenter {
    /**
     * Message id that handleMsg treats as the signal to block network loads.
     */
    private static final int MSG_STOP_NETWORK = 10011;
    Context context;
    CustomChromeClient chromeClient;
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    FullscreenVideoFrame fullscreenFrame;
    protected String currentUrl;
    private boolean customViewEnabled = true;
    /**
     * Set by doUpdateVisitedHistory; handleDownload finishes the activity only while this is still
     * false, that is, while the page has never recorded a navigation.
     */
    boolean historyUpdated = false;
    Handler handler;
    protected JsBridge jsObject;
    private AppConfig config;
    boolean useWebviewTitle = false;
    private Resources resources;

    private boolean finishOnClose = false;
    /**
     * True from the first progress report until hideProgress runs; reload reads it to choose
     * between stopping and reloading.
     */
    public boolean loading = false;
    final long loadTimeout = 3000;
    ProgressBar progressBar;

    public WebView webView;
    protected boolean nightMode = false;

    Runnable hideProgressTask;

    /**
     * The dialog, its loader and the Cancellable are created together on the first showPopup and
     * released in onDestroy.
     */
    FullImageDialog popupDialog;
    LargeImageLoader popupPresenter;

    Cancellable popupData;

    protected boolean useDayNight = false;

    /**
     * Hook for http(s) navigations; returning false lets the WebView load the URL itself.
     */
    protected boolean shouldOverrideUrl(WebView webView, String url) {
        return false;
    }


    public int getLayoutId() {
        return ResourceHelper.getInstance().getResourceId("layout", "browser_fragment");
    }

    /**
     * Runs only when the package checked below is not installed. If AppUtil returns no dialog, the
     * activity may finish at once. Otherwise it may finish when the dialog is dismissed, but only
     * if finishOnClose is set, no history update was seen and the activity is not already
     * finishing. Any exception is swallowed, so a failed download prompt leaves the page as it is.
     */
    private void handleDownload(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (!ReflectHelper.isAppInstalled(getActivity(), "com.ss.android.article.news")) {
            try {
                final Activity activity = getActivity();
                if (activity != null) {
                    AlertDialog dialog = AppUtil.showDownloadConfirm(activity, this.config, url, userAgent, contentDisposition, mimetype, contentLength);
                    if (dialog == null) {
                        if (finishOnClose && !historyUpdated && !activity.isFinishing()) {
                            activity.finish();
                        }
                    } else {
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (finishOnClose && !historyUpdated && !activity.isFinishing()) {
                                    activity.finish();
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    static void logWebEvent(WebView webView, String event) {
        AppUtil.logBackForwardList(webView, "BrowserFragment", event);
    }

    /**
     * Each progress report cancels a pending hide. For example, if 100 arrives and a 500 ms hide
     * is queued, a new report within that time keeps the bar visible.
     */
    public void setLoadProgress(int progress) {
        loading = true;
        if (progressBar != null) {
            progressBar.setProgress(progress);
            handler.removeCallbacks(hideProgressTask);
            if (progressBar.getVisibility() != 0) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void handleBytedanceUri(Uri uri, WebView webView) {
    }

    protected void configureCookies(CookieManager cookieManager) {
    }

    protected void openInBrowser(String url) {
        try {
            AppUtil.tryOpenIntent(getActivity(), url, null, BrowserActivity.class);
        } catch (Exception e) {
            Logger.d("TAG", "action view " + url + " exception: " + e);
        }
    }

    @Override
    public void showPopup(List<ImageHelper> images, int position) {
        // Does nothing for a null or empty list, a view that is not valid, or a dialog that is
        // already showing, so repeated taps do not stack dialogs.
        if (images != null && !images.isEmpty() && isViewValid() && (popupDialog == null || !popupDialog.isShowing())) {
            if (popupDialog == null) {
                popupData = new Cancellable();
                ImageDataSource largeImageDataSource = new ImageDataSource(context);
                // The dialog is passed twice to the loader, as it serves both of the roles the
                // loader constructor takes.
                popupDialog = new FullImageDialog(context, largeImageDataSource, true);
                popupPresenter = new LargeImageLoader(context, popupData, largeImageDataSource, popupDialog, popupDialog);
                popupDialog.setLoader(popupPresenter);
            }
            popupDialog.setImages(images, position);
            popupDialog.show();
            popupDialog.reset();
        }
    }

    public void setFinishOnClose(boolean finish) {
        finishOnClose = finish;
    }

    public void onLoadStarted() {
    }

    public void onLoadFinished() {
    }

    /**
     * Acts as a toggle: while a load is in progress it stops it, otherwise it reloads the page.
     */
    public void reload() {
        if (loading) {
            webView.stopLoading();
        } else {
            webView.reload();
        }
    }

    /**
     * Always applies the day color first; the night color replaces it only when the arguments
     * enabled day/night and the config reports night mode.
     */
    protected void updateBackground() {
        webView.setBackgroundColor(resources.getColor(ResourceHelper.getInstance().getResourceId("color", "browser_fragment_bg")));
        nightMode = config.isNightMode();
        if (useDayNight) {
            if (nightMode) {
                webView.setBackgroundColor(resources.getColor(ResourceHelper.getInstance().getResourceId("color", "browser_fragment_bg_night")));
            } else {
                webView.setBackgroundColor(resources.getColor(ResourceHelper.getInstance().getResourceId("color", "browser_fragment_bg")));
            }
        }
    }

    public void hideProgress() {
        loading = false;
        if (progressBar != null && progressBar.getVisibility() == 0) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Delays hiding by 500 ms, and any earlier pending hide is removed first, so only one hide is
     * ever queued.
     */
    public void scheduleHideProgress() {
        handler.removeCallbacks(hideProgressTask);
        handler.postDelayed(hideProgressTask, 500);
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_STOP_NETWORK:
                // Still in the background a while after onPause: stop network traffic
                if (!isActive() && webView != null) {
                    webView.getSettings().setBlockNetworkLoads(true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler and hideProgressTask are created here, before the chrome client is attached
        // further down, because the progress callbacks use both.
        handler = new MessageHandler(this);
        hideProgressTask = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        context = getActivity();
        config = AppConfig.getInstance();
        resources = context.getResources();
        customViewEnabled = config.isCustomViewEnabled();
        // A bridge that is already set when this runs is kept, and only a missing one is created
        // from the config and bound to this WebView.
        if (jsObject == null) {
            jsObject = config.createJsBridge(context);
            jsObject.setImageListener(this);
            jsObject.setWebView(webView);
        }
        String url = "";
        String referer = null;
        Bundle bundle = getArguments();
        // A true flag in the arguments always disables hardware acceleration; only when it is
        // false does the config setting decide.
        boolean noHwAccel = false;
        if (bundle != null) {
            noHwAccel = bundle.getBoolean("bundle_no_hw_acceleration", false);
            url = bundle.getString("bundle_url");
            // A missing URL becomes an empty string, so currentUrl and loadUrl never receive null
            // from here.
            if (url == null) {
                url = "";
            }
            useDayNight = bundle.getBoolean("bundle_use_day_night", false);
            referer = bundle.getString("referer");
            useWebviewTitle = bundle.getBoolean("bundle_user_webview_title", false);
        }
        if (!noHwAccel) {
            noHwAccel = config.isHwAccelerationDisabled();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Subclasses can add cookies through configureCookies after cookies are enabled and before
        // the page loads.
        configureCookies(cookieManager);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url,
                                        String userAgent,
                                        String contentDisposition,
                                        String mimetype,
                                        long contentLength) {
                handleDownload(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
        WebViewTweaker.with(getActivity()).enableHardwareAcceleration(!noHwAccel).apply(webView);
        config.setupWebView(webView);
        webView.setWebViewClient(new BrowserWebClient());
        chromeClient = new CustomChromeClient();
        webView.setWebChromeClient(chromeClient);
        WebSettings webSettings = webView.getSettings();
        // On API 21 and later, an HTTPS page may not load HTTP subresources.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // The bridge is exposed to page scripts only when JsBridge's version check passes.
        if (JsBridge.isJellyBeanMr1OrLater()) {
            webView.addJavascriptInterface(jsObject, "TTAndroidObject");
        }
        // The WebView's default user agent is reported to AppLogger before the activity may apply
        // a custom one.
        String ua = webView.getSettings().getUserAgentString();
        if (!StringUtils.isEmpty(ua)) {
            AppLogger.updateUserAgent(ua);
        }
        if (getActivity() instanceof BrowserActivity) {
            ((BrowserActivity) getActivity()).setCustomUserAgent();
        }
        currentUrl = url;
        AppUtil.loadUrl(url, webView, referer, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chromeClient != null) {
            chromeClient.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view ids and the layout are looked up by name through ResourceHelper at runtime
        // rather than through generated constants.
        View view = inflater.inflate(getLayoutId(), container, false);
        progressBar = (ProgressBar) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "ss_htmlprogessbar"));
        webView = (WebView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "ss_webview"));
        fullscreenFrame = (FullscreenVideoFrame) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "customview_layout"));
        // Hiding the frame from its own listener goes through the chrome client, so the custom
        // view and its callback are cleared the same way as a page-driven exit.
        fullscreenFrame.setListener(new FullscreenVideoFrame.Listener() {
            @Override
            public void onHide() {
                if (chromeClient != null) {
                    chromeClient.onHideCustomView();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is cancelled and the shared Cancellable is flagged so that work still in
        // flight for the popup can see it has ended.
        if (popupPresenter != null) {
            popupPresenter.cancel();
            popupPresenter = null;
        }
        if (popupData != null) {
            popupData.setFlag();
            popupData = null;
        }
        popupDialog = null;
        if (jsObject != null) {
            jsObject.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        WebViewCompat.pauseWebView(webView);
        // Both helpers pause the WebView; the network block below is scheduled only when the
        // activity is not finishing.
        WebViewPauseHelper.onPause(getActivity(), webView);
        // Block network loads if the page stays in the background for two minutes
        if (!(handler == null || activity == null || activity.isFinishing())) {
            handler.sendEmptyMessageDelayed(MSG_STOP_NETWORK, 120000);
        }
        if (jsObject != null) {
            jsObject.onPause();
        }
    }

    @Override
    public void onResume() {
        // Network loads are unblocked and a pending block message is removed before anything else
        // resumes, so a quick return never ends with a blocked page.
        if (webView != null) {
            webView.getSettings().setBlockNetworkLoads(false);
            if (handler != null) {
                handler.removeMessages(MSG_STOP_NETWORK);
            }
        }
        super.onResume();
        WebViewCompat.resumeWebView(webView);
        if (popupPresenter != null) {
            popupPresenter.resume();
        }
        // The background is refreshed on each resume, so a night mode change made while the page
        // was hidden takes effect.
        updateBackground();
        if (jsObject != null) {
            jsObject.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (popupPresenter != null) {
            popupPresenter.pause();
        }
    }

    class CustomChromeClient extends BaseWebChromeClient {
        CustomChromeClient() {
            super(BrowserFragment.this);
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (Logger.isDebug()) {
                Logger.i("BrowserFragment", message + " -- line " + lineNumber);
            }
            try {
                JsBridge bridge = jsObject;
                if (bridge != null) {
                    // Console output is passed to the bridge as well, so page scripts can also
                    // send legacy bridge calls through console messages; failures are ignored.
                    bridge.handleLegacyUri(message);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            JsBridge bridge = jsObject;
            if (bridge != null) {
                bridge.dismissGeoDialog();
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            JsBridge bridge = jsObject;
            if (bridge != null) {
                bridge.showGeoPermissionDialog(origin, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            // With no custom view showing, only the stored callback is cleared and the frame is
            // left alone.
            if (customView == null) {
                customViewCallback = null;
                return;
            }
            if (!(getActivity() == null || !(getActivity() instanceof ThemeActivity) || getActivity() == null)) {
                ((ThemeActivity) getActivity()).showTitleBar();
            }
            fullscreenFrame.setVisibility(View.GONE);
            fullscreenFrame.removeView(customView);
            customView = null;
            // The WebView is told the fullscreen view is gone only after the frame is hidden and
            // the view removed.
            customViewCallback.onCustomViewHidden();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setLoadProgress(newProgress);
            // Progress of 100 or more queues the delayed hide, which also sets loading back to
            // false.
            if (newProgress >= 100) {
                scheduleHideProgress();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (useWebviewTitle && getActivity() != null && !StringUtils.isEmpty(title)) {
                getActivity().setTitle(title);
            }
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // When custom views are disabled, the request is ignored and the callback is not
            // invoked.
            if (customViewEnabled) {
                if (customView != null) {
                    // A second fullscreen request while one is showing is refused at once through
                    // its own callback, and the current view stays.
                    callback.onCustomViewHidden();
                    return;
                }
                if (!(getActivity() == null || !(getActivity() instanceof ThemeActivity) || getActivity() == null)) {
                    ((ThemeActivity) getActivity()).hideTitleBar();
                }
                customViewCallback = callback;
                fullscreenFrame.addView(view);
                customView = view;
                fullscreenFrame.setVisibility(View.VISIBLE);
                fullscreenFrame.requestFocus();
            }
        }
    }

    class BrowserWebClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (Logger.isDebug()) {
                Logger.v("BrowserFragment", "doUpdateVisitedHistory " + view.getUrl() + " " + url + " " + isReload);
            }
            super.doUpdateVisitedHistory(view, url, isReload);
            // This flag stops handleDownload from finishing the activity once the page has
            // navigated.
            historyUpdated = true;
            BrowserFragment.logWebEvent(view, "updateHistory");
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            if (Logger.isDebug()) {
                Logger.i("BrowserFragment", "onLoadResource " + url);
            }
            JsBridge bridge = jsObject;
            if (bridge != null) {
                try {
                    // Each loaded resource URL is offered to the bridge, which lets pages signal
                    // it through resource requests; errors are ignored.
                    bridge.handleBridgeMessage(url);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (Logger.isDebug()) {
                Logger.v("BrowserFragment", "onPageFinished " + url);
            }
            onLoadFinished();
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (Logger.isDebug()) {
                Logger.v("BrowserFragment", "onPageStarted " + url);
            }
            onLoadStarted();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.e("BrowserFragment", "errorCode: " + errorCode + " description: " + description + "failingUrl: " + failingUrl);
            // A failed load still hides the progress bar after the usual delay.
            scheduleHideProgress();
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load; the page is never shown over a failing certificate.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Logger.isDebug()) {
                Logger.i("BrowserFragment", "shouldOverrideUrlLoading " + url);
            }
            // URLs that AppUtil treats as http go to the overridable hook, so subclasses decide
            // about ordinary web links.
            if (AppUtil.isHttpUrl(url)) {
                return shouldOverrideUrl(view, url);
            }
            try {
                Uri uri = Uri.parse(url);
                // A URL with no scheme makes getScheme return null; the resulting exception lands
                // in the catch below, which lets the WebView handle the URL.
                String scheme = uri.getScheme().toLowerCase();
                if (TextUtils.isEmpty(scheme) || "about".equals(scheme)) {
                    return false;
                }
                if ("bytedance".equals(scheme)) {
                    // For the custom scheme checked above, bridge URIs go to the bridge and all
                    // others go to handleBytedanceUri. Either way the WebView does not load the
                    // URL.
                    if (jsObject == null || !jsObject.isBridgeUri(uri)) {
                        handleBytedanceUri(uri, view);
                    } else {
                        try {
                            jsObject.handleUri(uri);
                        } catch (Exception e) {
                            Logger.d("BrowserFragment", "TTAndroidObj handleUri exception: " + e);
                        }
                    }
                    return true;
                } else if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                } else {
                    // For any other scheme, the config may consume the URL first. Otherwise, for
                    // example, an "sslocal" URL is converted by IntentNavigator and handed to
                    // openInBrowser, and true is returned.
                    if (config.interceptUrl(url)) {
                        return true;
                    }
                    if ("sslocal".equals(scheme) || "localsdk".equals(scheme)) {
                        url = IntentNavigator.convertLocalUrl(url);
                    }
                    openInBrowser(url);
                    return true;
                }
            } catch (Exception e2) {
                Logger.d("BrowserFragment", "view url " + url + " exception: " + e2);
                return false;
            }
        }
    }

}
