/*
 * Shows a web page inside the browser screen inherited from BrowserActivity, and keeps a static
 * reference to the live instance so other code can close it through finishSelf. A back press steps
 * back through WebView history, and once no history is left it closes the screen with a slide
 * animation. A new intent that carries a URL loads that URL, and a flag shared with the
 * WebViewClient installed in onResume then wipes the older history once the new page is recorded.
 * The title comes from the last login phone number or the account user name.
 */
package com.ss.union.game.sdk.ssview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.login.sdk.LoginAppData;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.util.AppUtil;

public class GameBrowserActivity extends BrowserActivity implements View.OnClickListener {

    /**
     * Points at the most recently initialised screen; onDestroy clears it, so finishSelf does
     * nothing once the screen is gone.
     */
    private static GameBrowserActivity instance;

    private ImageView backFinish;
    /**
     * Set by onNewIntent and consumed once by doUpdateVisitedHistory.
     */
    private boolean needClearHistory = false;

    @Override
    protected void init() {
        super.init();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        instance = this;
        // The close icon is looked up by resource name, so the layout needs an id named
        // back_finish or the next line fails on a null view.
        backFinish = (ImageView) findViewById(ResourceHelper.getInstance().getResourceId("id", "back_finish"));
        backFinish.setOnClickListener(this);
    }

    @Override
    protected int getLayout() {
        return ResourceHelper.getInstance().getResourceId("layout", "game_browser_activity");
    }

    @Override
    protected void onBackBtnClick() {
        WebView webView = getWebView();
        // With no page to go back to, the back button behaves like the close icon.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finishSelfActivity();
        }
    }

    public static void finishSelf() {
        if (instance != null) {
            instance.finish();
        }
    }

    protected void finishSelfActivity() {
        finishSelf();
        overridePendingTransition(ResourceHelper.getInstance().getResourceId("anim", "slide_in_left"),
                ResourceHelper.getInstance().getResourceId("anim", "slide_out_right"));
    }

    @Override
    public void onClick(View v) {
        if (ResourceHelper.getInstance().getResourceId("id", "back_finish") == v.getId()) {
            finishSelfActivity();
        }
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && !StringUtils.isEmpty(intent.getDataString())) {
            // the history is cleared once the new URL shows up in the visited history
            needClearHistory = true;
            AppUtil.loadUrl(intent.getDataString(), getWebView());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBrowserFragmentRef.get() != null && mBrowserFragmentRef.get().webView != null) {
            final WebView webView = mBrowserFragmentRef.get().webView;
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    super.doUpdateVisitedHistory(view, url, isReload);
                    if (needClearHistory) {
                        // Clearing here, after the new URL is recorded, leaves that URL as the
                        // only entry, so back then closes the screen; resetting the flag lets
                        // later navigations keep their history.
                        view.clearHistory();
                        needClearHistory = false;
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The close icon is shown only while there is history to step back through.
                    if (webView.canGoBack()) {
                        backFinish.setVisibility(View.VISIBLE);
                    } else {
                        backFinish.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    protected String getActivityTitle() {
        // Falls back to the account user name when no phone number was stored;
        // LoginAppData.getInstance throws if that config was never set up.
        String userName = LoginAppData.getInstance().getLastLoginMobile();
        if (StringUtils.isEmpty(userName)) {
            userName = SpipeData.instance().getUserName();
        }
        if (StringUtils.isEmpty(userName)) {
            userName = "";
        } else {
            userName = String.format(getResources().getString(ResourceHelper.getInstance().getResourceId("string", "game_browser_title")), userName);
        }
        return userName;
    }
}
