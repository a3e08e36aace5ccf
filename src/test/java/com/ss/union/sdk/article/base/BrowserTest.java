/*
 * Exercises BrowserActivity opened with a news URL and a title: the title bar and web settings,
 * the more menu's open-in-browser, copy-link and refresh items, back through the web history, the
 * JavaScript bridge's call-and-reply round trip, the gallery call, and the download confirmation.
 * The Before method builds a fresh activity for every test. Views and menu items are looked up by
 * resource name through ResourceHelper, and the WebView is read and driven through its Robolectric
 * shadow.
 */
package com.ss.union.sdk.article.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ss.union.TestSdk;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.jsbridge.FullImageDialog;
import com.ss.union.util.ResourceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private static final String PAGE = "https://page.example/news/1";
    /**
     * Rebuilt before every test, together with webView.
     */
    private BrowserActivity activity;
    private WebView webView;

    @Before
    public void open() throws Exception {
        TestSdk.game();
        // The page URL goes in as intent data and the title as the title extra; the first test
        // reads both back.
        Intent intent = new Intent().setData(Uri.parse(PAGE)).putExtra("title", "News");
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(id("ss_webview"));
    }

    private static int id(String name) {
        // Resolves an id through the SDK's ResourceHelper by type and name rather than through the
        // R class.
        return ResourceHelper.getInstance().getResourceId("id", name);
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    private void pickMenuItem(String name) {
        // right_text opens the popup menu; the item is found by its resource id and fired through
        // the click listener the shadow recorded.
        activity.findViewById(id("right_text")).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(id(name));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** The page sends its queue of bridge calls, as the bridge script does after dispatch_message. */
    private void pageCalls(String func, JSONObject params) throws Exception {
        // The dispatch_message URL makes the client ask the page for its queue by loading
        // _fetchQueue, which the next line checks.
        page().getWebViewClient().shouldOverrideUrlLoading(webView, "bytedance://dispatch_message/");
        assertEquals("javascript:ToutiaoJSBridge._fetchQueue()", page().getLastLoadedUrl());
        // A single call message with callback id cb7; the reply to the page must carry the same
        // id.
        JSONObject call = new JSONObject().put("__msg_type", "call").put("__callback_id", "cb7").put("func", func);
        if (params != null) {
            call.put("params", params);
        }
        // The queue is a JSON array, encoded as UTF-8 and then Base64 without line breaks, and
        // appended after SCENE_FETCHQUEUE& in the setresult URL.
        String queue = Base64.encodeToString(new JSONArray().put(call).toString().getBytes("UTF-8"), Base64.NO_WRAP);
        page().getWebViewClient().shouldOverrideUrlLoading(webView, "bytedance://private/setresult/SCENE_FETCHQUEUE&" + queue);
        // Idling runs any reply or dialog that the handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageOpensWithItsTitleAndUrl() {
        assertEquals("News", ((TextView) activity.findViewById(id("title"))).getText().toString());
        assertEquals(PAGE, page().getLastLoadedUrl());
        // Mixed content must be set to never allowed, so the WebView refuses HTTP content on this
        // HTTPS page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void moreMenuOpensInBrowserCopiesTheLinkAndRefreshes() {
        pickMenuItem("openwithbrowser");
        // Open in browser must start an ACTION_VIEW intent for the page URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE, view.getDataString());

        pickMenuItem("copylink");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(PAGE, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());

        // Counts reloads before and after, so any reload made while the page opened does not
        // affect the check.
        int reloads = page().getReloadInvocations();
        pickMenuItem("refresh");
        assertEquals(reloads + 1, page().getReloadInvocations());
    }

    @Test
    public void backGoesThroughThePageHistoryAndThenCloses() {
        // With history available, back only goes back a page; without it, back finishes the
        // activity.
        page().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
        assertTrue(!activity.isFinishing());

        page().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeCallIsAnsweredToThePage() throws Exception {
        pageCalls("appInfo", null);
        String js = page().getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:ToutiaoJSBridge._handleMessageFromToutiao("));
        // The reply is a JavaScript call, and its JSON argument runs from just after the first (
        // up to the final character, the closing ).
        JSONObject message = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        assertEquals("cb7", message.getString("__callback_id"));
        JSONObject result = message.getJSONObject("__params");
        assertTrue(result.has("appName"));
        // appInfo must answer with appName and a supportList holding gallery at index 4, the
        // function the next test calls.
        assertEquals("gallery", result.getJSONArray("supportList").getString(4));
    }

    @Test
    public void galleryCallOpensTheImageDialog() throws Exception {
        // The call's params carry a one-item images array, and the handler must show a
        // FullImageDialog.
        pageCalls("gallery", new JSONObject().put("images", new JSONArray().put("https://img.example/a.png")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FullImageDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void downloadLinkAsksForConfirmation() {
        // Calls the download listener directly, as the WebView would, for a 1024-byte zip; the
        // confirmation dialog's title must show the file URL.
        page().getDownloadListener().onDownloadStart("https://files.example/game.apk", "UA", "", "application/zip", 1024);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("https://files.example/game.apk", shadowOf(dialog).getTitle().toString());
    }
}
