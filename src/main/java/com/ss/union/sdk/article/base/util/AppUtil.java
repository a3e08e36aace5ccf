/*
 * Wraps Android and network plumbing for a content SDK: it maps request failures to error codes
 * and string resources, starts file downloads, builds themed dialogs, resolves a user agent, loads
 * URLs into a WebView with an optional Referer, and downloads images with statistics reporting.
 * Shared static state is the application context set by setAppContext, which image downloads use
 * when given no context, and a cached user agent. The download overloads all end in the
 * nine-argument download. showDownloadConfirm and downloadWithUserAgent feed into it. The
 * downloadImage overloads end in downloadImages.
 */
package com.ss.union.sdk.article.base.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.ss.union.util.Cancellable;
import com.ss.union.util.DebugConfig;
import com.ss.union.util.IndexedConsumer;
import com.ss.union.util.Logger;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.util.SysCompat;
import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.sdk.article.base.helper.ImageHelper;
import com.ss.union.sdk.article.base.helper.ImageInfo;
import com.ss.union.sdk.article.base.helper.IntentNavigator;
import com.ss.union.sdk.article.base.jsbridge.DownloadManager;
import com.ss.union.sdk.article.base.jsbridge.StatsReporter;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicHeader;

public class AppUtil {
  /**
   * Fallback context for downloadImages when its caller passes null; stays null until
   * setAppContext is called.
   */
  private static Context appContext = null;

  /**
   * Guards the throwaway WebView in getUserAgent so it is created at most once per process, even
   * if it yields nothing.
   */
  private static boolean userAgentFetched = false;

  /**
   * User agent cache shared by every getUserAgent call; a non-empty string from any source
   * replaces it.
   */
  private static String userAgent = null;

  /**
   * Turns a code from mapErrorCode into a string resource id; unlisted codes, including 18 and 21,
   * get the unknown-error text.
   */
  public static int getErrorMessageId(int errorCode) {
    int messageId = -1;
    switch (errorCode) {
      case 12:
        messageId = ResourceHelper.getInstance().getResourceId("string", "ss_error_no_connections");
        break;
      case 13:
        messageId = ResourceHelper.getInstance().getResourceId("string", "ss_error_connect_timeout");
        break;
      case 14:
        messageId = ResourceHelper.getInstance().getResourceId("string", "ss_error_network_timeout");
        break;
      case 15:
        messageId = ResourceHelper.getInstance().getResourceId("string", "ss_error_network_error");
        break;
      case 16:
        messageId = ResourceHelper.getInstance().getResourceId("string", "ss_error_server_error");
        break;
      case 17:
        messageId = ResourceHelper.getInstance().getResourceId("string", "ss_error_api_error");
        break;
      case 19:
        messageId = ResourceHelper.getInstance().getResourceId("string", "ss_error_service_unavailable");
        break;
      default:
        messageId = ResourceHelper.getInstance().getResourceId("string", "ss_error_unknown");
    }
    return messageId;
  }

  /**
   * The checks run from most to least specific: ConnectTimeoutException, SocketTimeoutException,
   * SocketException, SSLPeerUnverifiedException and HttpResponseException are all IOException
   * subclasses, so the plain IOException branch must come last or it would swallow them.
   */
  public static int mapErrorCode(Context context, Throwable t) {
    int errorCode = -1;
    if ((t instanceof ConnectTimeoutException)) {
      errorCode = 13;
    } else if ((t instanceof SocketTimeoutException)) {
      errorCode = 14;
    } else if ((t instanceof SocketException)) {
      errorCode = 15;
      Logger.d("AppUtil", "api socket exception: " + t);
    } else if ((t instanceof SSLPeerUnverifiedException)) {
      errorCode = 21;
      Logger.d("AppUtil", "api ssl exception: " + t);
    } else if ((t instanceof HttpResponseException)) {
      // Only HTTP 503 becomes 19 (service unavailable); every other status, such as 500 or 404,
      // becomes 16 (server error).
      errorCode = ((HttpResponseException)t).getStatusCode() == 503 ? 19 : 16;
      Logger.e("AppUtil", "server error: " + t);
    } else if ((t instanceof IOException)) {
      errorCode = 15;
      Logger.d("AppUtil", "api io exception: " + t);
    } else {
      errorCode = 18;
      Logger.e("AppUtil", "api exception: " + t);
    }

    // A socket-level or timeout failure while the device has no connectivity is reported as 12,
    // for example a SocketTimeoutException offline goes 14 to 12; with a null context no downgrade
    // happens.
    if ((context != null) && ((errorCode == 15) || (errorCode == 14)) && (!NetworkClient.isNetworkAvailable(context))) {
      errorCode = 12;
    }
    return errorCode;
  }

  /**
   * The shorter overloads fill in defaults, with no user agent or headers and allowBySize true,
   * and end in the nine-argument version.
   */
  public static long download(String url, String description, Context context, boolean allowed) {
    return download(url, description, context, allowed, null, null);
  }

  public static long download(String url, String description, Context context, boolean allowed, String userAgent, List<Header> headers) {
    return download(url, description, context, allowed, userAgent, headers, true);
  }

  public static long download(String url, String description, Context context, boolean allowed, String userAgent, List<Header> headers, boolean allowBySize) {
    return download(url, description, context, allowed, userAgent, headers, allowBySize, true, false);
  }

  /**
   * Returns the system download id when the download manager accepts the request, otherwise -1; an
   * empty URL or null context returns -1 without side effects.
   */
  public static long download(String url, String description, Context context, boolean allowed, String userAgent, List<Header> headers, boolean allowBySize, boolean notifyOnUI, boolean notifyAfterDownload) {
    if ((StringUtils.isEmpty(url)) || (context == null)) {
      return -1L;
    }

    long downloadId = -1L;
    if (Build.VERSION.SDK_INT >= 9) {
      downloadId = DownloadManager.startDownload(url, description, allowed, context, userAgent, headers, allowBySize);
      // A negative id means the download manager did not take the request, so control falls
      // through to the browser intent.
      if (downloadId >= 0L)
        return downloadId;
    }
    // Fallback hands the URL to whatever activity handles ACTION_VIEW; failures such as no handler
    // are swallowed, and -1 is returned even when an activity opens.
    try
    {
      Uri uri = Uri.parse(url);
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      context.startActivity(intent);
    } catch (Exception e) {
    }
    return -1L;
  }

  /**
   * On API 11 and up the builder is created with a holo light or dark theme; older releases get
   * the default-themed builder.
   */
  public static AlertDialog.Builder createAlertDialogBuilder(Context context, boolean lightTheme) {
    AlertDialog.Builder builder = null;
    if (Build.VERSION.SDK_INT >= 11)
      builder = new CompatAlertDialogBuilder(context, lightTheme);
    else {
      builder = new AlertDialog.Builder(context);
    }
    return builder;
  }

  /**
   * Returns the shown dialog, or null when inputs are missing or the URL is downloaded directly;
   * contentDisposition, mimeType and contentLength are passed on to downloadWithUserAgent.
   */
  public static AlertDialog showDownloadConfirm(final Context context, AppConfig config, final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength)
  {
    if ((context == null) || (config == null) || (StringUtils.isEmpty(url))) {
      return null;
    }

    // URLs the config marks for direct download skip the confirmation and start at once.
    if (config.isDirectDownload(url)) {
      downloadWithUserAgent(context, url, userAgent, contentDisposition, mimeType, contentLength);
      return null;
    }

    AlertDialog.Builder builder = config.createDialogBuilder(context);
    builder.setTitle(url)
            .setMessage(ResourceHelper.getInstance().getResourceId("string", "file_download_confirm"));
    builder.setNegativeButton(ResourceHelper.getInstance().getResourceId("string", "label_cancel"), null);
    builder.setPositiveButton(ResourceHelper.getInstance().getResourceId("string", "label_confirm"), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AppUtil.downloadWithUserAgent(context, url, userAgent, contentDisposition, mimeType, contentLength);
      }
    });
    return builder.show();
  }

  /**
   * Resolution order: the given WebView's agent (which also refreshes the cache), the cached
   * value, SysCompat, then one throwaway WebView; the result may still be null or empty.
   */
  public static String getUserAgent(Context context, WebView webView) {
    if (webView != null) {
      String ua = webView.getSettings().getUserAgentString();
      if (!StringUtils.isEmpty(ua)) {
        userAgent = ua;
        return userAgent;
      }
    }

    if (!StringUtils.isEmpty(userAgent)) {
      return userAgent;
    }
    userAgent = SysCompat.getUserAgent(context);
    if (!StringUtils.isEmpty(userAgent)) {
      return userAgent;
    }

    // Only try once to read the default user agent from a throwaway WebView
    if ((!userAgentFetched) && (webView == null) && (context != null) && ((context instanceof Activity))) {
      userAgentFetched = true;
      // Any failure creating the WebView leaves the cached value unchanged, and the guard flag
      // stays set, so no retry occurs.
      try {
        WebView wv = new WebView(context);
        userAgent = wv.getSettings().getUserAgentString();
      }
      catch (Throwable t)
      {
      }

    }

    return userAgent;
  }

  public static void setAppContext(Context context) {
    appContext = context;
  }

  public static void logBackForwardList(WebView webView, String tag, String prefix)
  {
    // Debug-only diagnostic: logs the current index, size and back-navigation flags, then each
    // history URL.
    if ((!DebugConfig.getInstance().isDebug()) || (webView == null)) {
      return;
    }

    WebBackForwardList backForwardList = webView.copyBackForwardList();
    if (backForwardList != null) {
      Logger.d(tag, "BackForwardList " + prefix + " " + backForwardList.getCurrentIndex() + " " + backForwardList.getSize() + " " + webView.canGoBack() + " " + webView.canGoBackOrForward(-1) + " " + webView.canGoBackOrForward(-2));
      for (int i = 0; i < backForwardList.getSize(); i++) {
        WebHistoryItem item = backForwardList.getItemAtIndex(i);
        Logger.d(tag, "history " + i + " " + (item != null ? item.getUrl() : null));
      }
    }
  }

  public static void loadUrl(String url, WebView webView) {
    loadUrl(url, webView, null, true);
  }

  /**
   * Only http and https URLs are rewritten and get a Referer; when checkReferrer is set and
   * referrer is empty, the configured referer is used.
   */
  public static void loadUrl(String url, WebView webView, String referrer, boolean checkReferrer) {
    if ((webView == null) || (StringUtils.isEmpty(url))) {
      return;
    }

    boolean isHttpUrl = isHttpUrl(url);

    Context context = webView.getContext();
    if ((isHttpUrl) && (context != null)) {
      // The reporting proxy may rewrite the URL; a null result keeps the original.
      String rewritten = StatsReporter.createProxy().rewriteUrl(url);
      url = rewritten != null ? rewritten : url;
    }

    if ((isHttpUrl) && (checkReferrer) && (StringUtils.isEmpty(referrer))) {
      referrer = AppConfig.getInstance().getReferer();
    }
    // Non-http URLs never carry a Referer, so they take the plain load path at the end.
    if (!isHttpUrl)
      referrer = null;
    String redirectPage;

    if (!StringUtils.isEmpty(referrer))
      if (("4.4.3".equals(Build.VERSION.RELEASE)) || ("4.4.4".equals(Build.VERSION.RELEASE)))
      {
        // These releases drop extra headers, so navigate from a page loaded with the referrer as base URL
        String escapedUrl = url == null ? null : url.replace("\\", "\\\\").replace("\"", "\\\"").replace("</", "<\\/");
        // Escaping backslashes, double quotes and "</" keeps the URL inside the JavaScript string
        // literal and the script element, e.g. a"b becomes a\"b.
        redirectPage = "<script>window.location.href=\"" + escapedUrl + "\";</script>";

        // URLs starting with javascript: are run with evaluateJavascript instead of being
        // navigated to.
        if ((url != null) && (url.startsWith("javascript:")))
          webView.evaluateJavascript(url, null);
        else
          webView.loadDataWithBaseURL(referrer, redirectPage, "text/html", "utf-8", null);
      }
      else
      {
        // On other releases the Referer travels as an extra request header.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Referer", referrer);
        if ((url != null) && (url.startsWith("javascript:"))) {
          webView.evaluateJavascript(url, null);
        }
        else
        {
          webView.loadUrl(url, headers);
        }
      }
    else if ((url != null) && (url.startsWith("javascript:")))
      webView.evaluateJavascript(url, null);
    else
      webView.loadUrl(url);
  }

  public static boolean downloadImage(Context context, int maxSize, String url, String baseUrl, String saveDir, String fallbackDir, String fileName, IndexedConsumer<String> resultHolder, Cancellable cancellable) throws Exception
  {
    return downloadImage(context, maxSize, url, baseUrl, saveDir, fallbackDir, fileName, resultHolder, fileName, cancellable);
  }

  public static boolean downloadImage(Context context, int maxSize, String url, String baseUrl, String saveDir, String fallbackDir, String fileName, IndexedConsumer<String> resultHolder, String progressKey, Cancellable cancellable) throws Exception
  {
    List<ImageInfo> imageInfos = ImageHelper.parseImageInfos(url, baseUrl);
    return downloadImages(context, maxSize, url, imageInfos, saveDir, fallbackDir, fileName, resultHolder, progressKey, cancellable);
  }

  public static boolean downloadImages(Context context, int maxSize, String url, List<ImageInfo> infos, String saveDir, String fallbackDir, String fileName, IndexedConsumer<String> resultHolder, String progressKey, Cancellable cancellable) throws Exception
  {
    // A non-positive limit becomes 10485760 bytes, i.e. 10 MiB.
    if (maxSize <= 0) {
      maxSize = 10485760;
    }
    // Returns true only after one candidate downloads fully; candidates are tried in list order.
    if ((infos == null) || (infos.isEmpty()))
      return false;
    if (context == null) {
      context = appContext;
    }

    int tryCount = 0;

    // Null entries and entries with an empty url are skipped without counting; at most three real
    // attempts are made, e.g. with [null, a, b, c, d] only a, b and c are tried.
    for (ImageInfo info : infos) {
      if ((info == null) || (StringUtils.isEmpty(info.url)))
      {
        continue;
      }

      tryCount++;
      if (tryCount > 3) {
        return false; }
      if (Logger.isDebug()) {
        Logger.d("AppUtil", "try image: " + url + " " + info.url);
      }

      // Single-element holders filled in by the download call
      String[] remoteAddr = new String[1];
      int[] contentLength = new int[1];

      long startTime = System.currentTimeMillis();
      try {
        // Losing connectivity before any attempt ends the whole loop with false rather than trying
        // the next candidate.
        if ((context != null) && (!NetworkClient.isNetworkAvailable(context))) {
          return false;
        }
        boolean success = NetworkClient.downloadUrl(maxSize, info.url, saveDir, fallbackDir, fileName, resultHolder, progressKey, cancellable, info.options, remoteAddr, contentLength);

        long elapsedTime = System.currentTimeMillis() - startTime;
        if (!success) {
          // A failed download is reported with status 1, unless the cancellable's flag is set, so
          // cancellations are not counted as failures.
          if ((cancellable == null) || (!cancellable.isFlag())) {
            StatsReporter.createProxy().reportImageResult(info.url, elapsedTime, contentLength[0], 1, remoteAddr[0], null);
          }
          return false;
        }
        try
        {
          // The size is read from saveDir and fileName; errors here are ignored so a successful
          // download is not turned into a failure.
          File file = new File(saveDir, fileName);
          if (file.isFile()) {
            long fileSize = file.length();
            if (fileSize > 0L) {
              AppConfig.totalDownloadedBytes.addAndGet(fileSize);
              // When the server gave no length, the file size fills it in if it fits in an int.
              if ((contentLength[0] <= 0) && (fileSize < Integer.MAX_VALUE))
                contentLength[0] = (int)fileSize;
            }
          }
        }
        catch (Exception e)
        {
        }
        StatsReporter.createProxy().reportImageResult(info.url, elapsedTime, contentLength[0], 200, remoteAddr[0], null);
        StatsReporter.createProxy().recordSuccess();

        // Without any context the success is returned without the network-type sample, which needs
        // a context.
        if (context == null) {
          return true;
        }

        // Report the network type for a sample of successful loads
        if (new Random().nextInt(10) < 3) {
          // nextInt(10) < 3 holds for 3 of 10 values, so about 30% of successes report latency; a
          // network code of 0 is not reported.
          int networkType = NetworkClient.getNetworkType(context).getCode();
          if (networkType != 0)
            StatsReporter.createProxy().reportNetworkLatency(info.url, networkType, elapsedTime);
        }
        return true;
      }
      catch (Throwable t) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        int errorCode = NetworkClient.toErrorCode(t, remoteAddr);
        StatsReporter.createProxy().reportImageResult(info.url, elapsedTime, contentLength[0], errorCode, remoteAddr[0], t);
        // SocketException and HttpResponseException are IOException subclasses, so in practice any
        // IOException moves on to the next candidate, and other throwables propagate to the
        // caller.
        boolean needImprove = ((t instanceof SocketException)) || ((t instanceof IOException)) || ((t instanceof SocketTimeoutException)) || ((t instanceof HttpResponseException));

        if (!needImprove) {
          throw t;
        }

        // Without a context, failure stats and connectivity cannot be checked, so the loop stops.
        if (context == null) {
          return false;
        }

        StatsReporter.createProxy().recordFailure();

        // Offline, further candidates would fail the same way, so the loop stops with false.
        if (!NetworkClient.isNetworkAvailable(context)) {
          return false;
        }

        NetworkClient.NetworkType type = NetworkClient.getNetworkType(context);
        // A null or NONE network type is reported as code 0.
        int net = (type == null) || (type == NetworkClient.NetworkType.NONE) ? 0 : type.getCode();
        StatsReporter.createProxy().reportNetworkError(info.url, net, errorCode);

        Logger.d("AppUtil", "failed to load image: " + info.url + " " + t);
      }

    }

    // Reached when every candidate was skipped or failed with an IO-type error while still online.
    return false;
  }

  public static boolean tryOpenIntent(Context context, String mimeType, String url, Class<?> fallbackWebClass)
  {
    return IntentNavigator.openIntent(context, mimeType, url, fallbackWebClass);
  }

  public static boolean isHttpUrl(String url) {
    return (!StringUtils.isEmpty(url)) && ((url.startsWith("http://")) || (url.startsWith("https://")));
  }

  /**
   * On API 11 and up the dialog gets a holo light or dark theme; older releases use the default
   * constructor.
   */
  public static ProgressDialog createProgressDialog(Context context, boolean lightTheme) {
    ProgressDialog progressDialog = null;
    if (Build.VERSION.SDK_INT >= 11)
      progressDialog = ProgressDialogFactory.create(context, lightTheme);
    else {
      progressDialog = new ProgressDialog(context);
    }
    return progressDialog;
  }

  /**
   * A non-empty user agent is sent both as a User-Agent header and as the separate userAgent
   * argument; the download runs with allowed false and allowBySize true.
   */
  private static void downloadWithUserAgent(Context context, String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
  {
    List<Header> headers = null;
    if (!StringUtils.isEmpty(userAgent)) {
      headers = new ArrayList<Header>();
      headers.add(new BasicHeader("User-Agent", userAgent));
    }

    download(url, null, context, false, userAgent, headers, true);
  }

  static class ProgressDialogFactory
  {
    @TargetApi(11)
    public static ProgressDialog create(Context context, boolean lightTheme)
    {
      return new ProgressDialog(context, lightTheme ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK);
    }
  }

  /**
   * Builder subclass whose constructor applies the holo light or dark theme;
   * createAlertDialogBuilder uses it only on API 11 and up.
   */
  static class CompatAlertDialogBuilder extends AlertDialog.Builder
  {
    @TargetApi(11)
    public CompatAlertDialogBuilder(Context context, boolean lightTheme) {
      super(context, lightTheme ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK);
    }
  }
}
