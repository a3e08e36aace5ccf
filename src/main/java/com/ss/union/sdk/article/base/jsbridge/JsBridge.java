/*
 * Connects a WebView page to native code through URLs with a custom bridge scheme and
 * `javascript:` calls. Page URLs are checked by `isBridgeUri` (exact scheme plus a host whitelist)
 * and posted to a main-looper handler as message 10, then `handleUri` dispatches them by host. The
 * "dispatch_message" host makes native code ask the page for its queued messages. These come back
 * Base64-encoded on a "private/setresult" URL, are parsed into `JsMessage` objects and posted as
 * message 11. Their "call" results go back to the page as callback envelopes through
 * `sendMessageToJs`. Context, WebView, image listener and the geolocation dialog are held only
 * through weak references, so every use re-checks for null.
 */
package com.ss.union.sdk.article.base.jsbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ss.union.core.util.ClipboardUtils;
import com.ss.union.util.Logger;
import com.ss.union.util.MessageHandler;
import com.ss.union.util.NetworkClient;
import com.ss.union.util.ReflectHelper;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.util.UrlRequestBuilder;
import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.helper.ImageHelper;
import com.ss.union.sdk.article.base.helper.IntentNavigator;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.SdkCallback;
import com.ss.union.sdk.common.activity.MobClickActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the `MessageHandler` callback, so every message posted to `handler` comes back through
 * `handleMsg` on the main thread.
 */
public class JsBridge implements MessageHandler.MessageCallback {
  /**
   * Whitelist of bridge hosts checked by `isBridgeUri`. Only the keys matter, and every value is
   * true. It is static, so all instances share it.
   */
  private static Map<String, Boolean> bridgeHosts;
  /**
   * Static 8192-byte scratch buffer for inflating image-list payloads. All instances share it, so
   * `loadImageList` locks on it while filling and reading it.
   */
  private static final byte[] inflateBuffer;

  private static final String logTag;

  private AppConfig appConfig;
  protected WeakReference<Context> contextRef;

  private WeakReference<AlertDialog> geoDialogRef;

  private WeakReference<ListPresenter> imageListenerRef;

  /**
   * Filled once, on the first "appInfo" call, and the same array is then put into every later
   * "appInfo" result.
   */
  private final JSONArray supportList = new JSONArray();

  private boolean supportListInitialized = false;

  private WeakReference<WebView> webViewRef;

  /**
   * Runs on the main looper, so URI and queued-message handling happen on the UI thread whatever
   * thread posted them.
   */
  protected Handler handler;

  static {
    logTag = JsBridge.class.getSimpleName();

    bridgeHosts = new ConcurrentHashMap<>();
    bridgeHosts.put("log_event", true);
    bridgeHosts.put("download_app", true);
    bridgeHosts.put("disable_swipe", true);
    bridgeHosts.put("view_image_list", true);
    bridgeHosts.put("close_current_page", true);
    bridgeHosts.put("private", true);
    bridgeHosts.put("dispatch_message", true);

    inflateBuffer = new byte[8192];
  }

  public JsBridge(AppConfig config, Context context) {
    appConfig = config;
    contextRef = new WeakReference<>(context);
    handler = new MessageHandler(Looper.getMainLooper(), this);
  }

  // The "data" parameter holds a URL-safe Base64, deflated JSON array of images.
  private int loadImageList(Uri uri, List<ImageHelper> list) {
    // Returns the "index" query value, or 0 when the list is null, "data" is empty, the inflated
    // size is out of range or any step throws. Images added before a failure stay in the caller's
    // list.
    int imageIndex = 0;
    if (list != null) {
      try {
        String data = uri.getQueryParameter("data");
        if (!StringUtils.isEmpty(data)) {
          byte[] bytes = Base64.decode(data, Base64.URL_SAFE);
          Inflater inflater = new Inflater();
          inflater.setInput(bytes);

          // The buffer is static, so the inflate and the string decode must both happen under its
          // lock or another bridge could overwrite it in between.
          synchronized (inflateBuffer) {
            int length;
            try {
              // A single inflate call reads at most one buffer's worth, and the `Inflater` is
              // ended even if it throws so its native memory is freed.
              length = inflater.inflate(inflateBuffer);
            } finally {
              inflater.end();
            }
            // A result filling the whole buffer may be truncated, so it is rejected. For example,
            // 8192 inflated bytes return 0, while 8191 are decoded. Empty output also returns 0.
            if (length <= 0 || length >= inflateBuffer.length) {
              return imageIndex;
            }

            data = new String(inflateBuffer, 0, length, "UTF-8");
          }

          JSONArray imageArray = new JSONArray(data);
          int length = imageArray.length();
          for (int i = 0; i < length; i++) {
            list.add(ImageHelper.fromJson(imageArray.getJSONObject(i), false));
          }

          data = uri.getQueryParameter("index");
          if (!StringUtils.isEmpty(data)) {
            // A non-numeric index throws into the catch below, leaving the index at 0 while the
            // images already parsed stay in the list.
            imageIndex = Integer.parseInt(data);
          }
        }
      } catch (Exception e) {
        Logger.w(logTag, "view_image_list exception: " + e);
      }
    }

    return imageIndex;
  }

  /**
   * Only "call" messages are handled. The result is sent only when a callback id exists and
   * `handleCall` asked for it, and the clipboard and download side effects likewise run only when
   * a callback id is present.
   */
  private void handleJsMessage(JsMessage jsMessage) throws JSONException {
    if ("call".equals(jsMessage.type)) {
      JSONObject result = new JSONObject();
      boolean shouldCallback = handleCall(jsMessage, result);
      if (!StringUtils.isEmpty(jsMessage.callbackId)) {
        if (shouldCallback) {
          sendCallback(jsMessage.callbackId, result);
        }

        if ("copyToClipboard".equals(jsMessage.func)) {
          copyToClipboard(jsMessage.params);
        } else if ("download_app".equals(jsMessage.func)) {
          String appName = jsMessage.params.optString("app_name");
          AppUtil.download(jsMessage.params.optString("download_url"), appName, contextRef.get(), true);
        }
      }
    }
  }

  /**
   * Wraps the result in the envelope the page expects, with type "callback" and the originating
   * id. `__params` is omitted for null params, and JSON errors are swallowed.
   */
  private void sendCallback(String callbackId, JSONObject params) {
    try {
      JSONObject message = new JSONObject();
      message.put("__msg_type", "callback");
      message.put("__callback_id", callbackId);

      if (params != null) {
        message.put("__params", params);
      }

      sendMessageToJs(message);
    } catch (Exception ignored) {
    }
  }

  /**
   * These five names form the "supportList" reported by "appInfo", and each matches a branch in
   * `handleCall`.
   */
  private void addSupportedApis(List<String> list) {
    list.add("isAppInstalled");
    list.add("appInfo");

    list.add("open");
    list.add("close");

    list.add("gallery");
  }

  private void sendMessageToJs(JSONObject message) {
    if (message != null) {
      WebView webView = getWebView();
      if (webView != null) {
        // The JSON text is inlined as an object-literal argument, and `loadUrl` runs it inside the
        // page.
        String js = "javascript:ToutiaoJSBridge._handleMessageFromToutiao(" + message.toString() + ")";
        webView.loadUrl(js);
        if (Logger.isDebug()) {
          Logger.v(logTag, "js_msg " + js);
        }
      }
    }
  }

  /**
   * API level 17 is Jelly Bean MR1. `handleLegacyUri` only acts below it.
   */
  static boolean isJellyBeanMr1OrLater() {
    return Build.VERSION.SDK_INT >= 17;
  }

  /**
   * Returns whether a callback should be sent. "close" and any unknown func return false, and an
   * unknown func leaves `oRet` untouched.
   */
  private boolean handleCall(JsMessage jsMessage, JSONObject oRet) throws JSONException {

    boolean shouldCallback = false;
    String func = jsMessage.func;
    JSONObject params = jsMessage.params;
    if ("isAppInstalled".equals(func)) {
      shouldCallback = checkAppInstalled(params, oRet);
    } else if ("appInfo".equals(func)) {
      shouldCallback = fillAppInfo(oRet);
    } else if ("close".equals(func)) {
      Context context = contextRef != null ? contextRef.get() : null;
      if (context instanceof BrowserActivity) {
        ((BrowserActivity) context).finish();
      }
    } else if ("open".equals(func)) {
      // "code" is 1 whether or not a page was opened, because `openSchemeUrl` returns nothing and
      // swallows its own errors.
      openSchemeUrl(jsMessage.params);
      oRet.put("code", 1);
      shouldCallback = true;
    } else if ("gallery".equals(func)) {
      oRet.put("code", 1);
      shouldCallback = true;
      // "code" is set first, so the reply is the same whether or not a popup appears.
      showImageList(params, oRet);
    }
    return shouldCallback;
  }

  // "installed": 1 = yes, 0 = no, -1 = unknown.
  private boolean checkAppInstalled(JSONObject params, JSONObject oRet) throws JSONException {

    // Always asks for a callback. For example, an empty "pkg_name" with a resolvable "open_url"
    // gives 1, and an uninstalled "pkg_name" with no "open_url" gives 0.
    if (params == null) {
      oRet.put("installed", -1);
    } else {
      String pkgName = params.optString("pkg_name");
      String openUrl = params.optString("open_url");

      int installed;
      Context context = contextRef != null ? contextRef.get() : null;

      if (context == null) {
        installed = -1;
      } else {
        if (!StringUtils.isEmpty(pkgName)) {
          installed = ReflectHelper.isAppInstalled(context, pkgName) ? 1 : 0;
        } else {
          installed = -1;
        }

        // The open-URL check runs only when the package check did not already prove installation,
        // and it can turn -1 into 0 or 1.
        if (installed != 1 && !StringUtils.isEmpty(openUrl)) {
          Intent intent = new Intent("android.intent.action.VIEW");
          intent.setData(Uri.parse(openUrl));
          installed = ReflectHelper.canResolveIntent(context, intent) ? 1 : 0;
        }
      }

      oRet.put("installed", installed);
    }
    return true;
  }

  private void copyToClipboard(JSONObject params) {
    // The toast is shown before the copy, and neither happens when the "content" key is absent.
    if (params.has("content")) {
      ToastUtils.show(contextRef.get(), ResourceHelper.getInstance().getResourceId("string", "game_record_clipboard"));
      ClipboardUtils.copyToClipboard(contextRef.get(), "copyToClipboard", params.optString("content"));
    }
  }

  private void showImageList(JSONObject params, JSONObject oRet) {
    try {
      // A listener set through `setImageListener` wins, and the context is used only as a fallback
      // when it implements `ListPresenter`.
      ListPresenter imageListener = imageListenerRef != null ? imageListenerRef.get() : null;
      if (imageListener == null) {
        Context context = contextRef != null ? contextRef.get() : null;
        if (context instanceof ListPresenter) {
          imageListener = (ListPresenter) context;
        }
      }

      if (imageListener != null) {
        int index = params.optInt("index", 0);

        List<ImageHelper> images = new ArrayList<>();

        JSONArray imageArray = params.optJSONArray("image_list");
        if (imageArray != null) {
          if (imageArray.length() > 0) {
            int length = imageArray.length();
            for (int i = 0; i < length; i++) {
              ImageHelper imageItem = ImageHelper.fromJson(imageArray.getJSONObject(i), false);
              // Entries that `ImageHelper` reports as invalid are dropped rather than failing the
              // whole list.
              if (imageItem.isValid()) {
                images.add(imageItem);
              }
            }
          }
        }

        // Plain URL list is used only when "image_list" gave nothing.
        if (images.isEmpty()) {
          imageArray = params.optJSONArray("images");
        } else {
          imageArray = null;
        }

        if (imageArray != null) {
          if (imageArray.length() > 0) {
            int length = imageArray.length();
            for (int i = 0; i < length; i++) {
              String url = imageArray.getString(i);
              // Only URLs that `AppUtil.isHttpUrl` accepts are kept, and they carry no second
              // value.
              if (AppUtil.isHttpUrl(url)) {
                images.add(new ImageHelper(url, null));
              }
            }
          }
        }

        // An out-of-range index falls back to 0. For example, index 5 with three images becomes 0,
        // as does -1.
        if (index < 0 || index >= images.size()) {
          index = 0;
        }

        if (!images.isEmpty()) {
          imageListener.showPopup(images, index);
        }
      }
    }
    catch (Exception ignored) {
    }
  }

  /**
   * The queue is NO_WRAP Base64 of a JSON array, decoded with the platform default charset. A
   * missing "__msg_type" throws and stops the loop, but items already posted still run.
   */
  private void parseMessageQueue(String messageQueue) {
    try {
      String decoded = new String(Base64.decode(messageQueue, Base64.NO_WRAP));
      if (Logger.isDebug()) {
        Logger.d(logTag, decoded);
      }

      JSONArray queue = new JSONArray(decoded);
      int length = queue.length();
      for (int i = 0; i < length; i++) {
        JSONObject item = queue.getJSONObject(i);
        JsMessage jsMessage = new JsMessage();
        jsMessage.type = item.getString("__msg_type");
        jsMessage.callbackId = item.optString("__callback_id", null);
        jsMessage.func = item.optString("func");
        jsMessage.params = item.optJSONObject("params");
        // Items without a type or func are skipped silently instead of being posted.
        if (!StringUtils.isEmpty(jsMessage.type) && !StringUtils.isEmpty(jsMessage.func)) {
          // Posted as message 11 so `handleJsMessage` runs on the main thread through `handleMsg`.
          Message message = handler.obtainMessage(11);
          message.obj = jsMessage;
          handler.sendMessage(message);
        }
      }
    }
    catch (Exception e) {
      if (Logger.isDebug()) {
        Logger.w(logTag, "failed to parse jsbridge msg queue " + messageQueue);
      } else {
        Logger.w(logTag, "failed to parse jsbridge msg queue");
      }
    }
  }

  private boolean fillAppInfo(JSONObject oRet) throws JSONException {
    // The flag is set before filling, so the list is built at most once per instance even if a put
    // fails.
    if (!supportListInitialized) {
      supportListInitialized = true;

      List<String> list = new ArrayList<>();
      addSupportedApis(list);
      try {
        for (String item : list) {
          supportList.put(item);
        }
      } catch (Exception ignored) {
      }
    }

    SdkCallback sdkCallback = appConfig.getSdkCallback();

    String appName = getAppName();

    // `getAppName` here yields null, so the name comes from the SDK callback.
    oRet.put("appName", StringUtils.isEmpty(appName) ? sdkCallback.getAppName() : appName);
    oRet.put("appVersion", sdkCallback.getVersionName());
    oRet.put("versionCode", sdkCallback.getVersionCode());
    oRet.put("netType", NetworkClient.getNetworkTypeName(sdkCallback.getContext()));
    oRet.put("supportList", supportList);
    return true;
  }

  /**
   * Needs the context to be an `Activity`. A `MobClickActivity` that is not active is skipped.
   */
  private void openSchemeUrl(JSONObject params) {
    try
    {
      Activity activity = null;
      Context context = contextRef != null ? contextRef.get() : null;
      if (context instanceof Activity) {
        activity = (Activity) context;
      }

      if (activity == null) {
        return;
      }
      if (activity instanceof MobClickActivity) {
        if (!((MobClickActivity) activity).isActive()) {
          return;
        }
      }

      String type = params.optString("type");
      // Only bare page types are accepted; anything carrying its own scheme is rejected.
      if (!StringUtils.isEmpty(type) && type.indexOf(':') < 0) {
        // Builds the target from the "type" value, then appends each "args" entry as a parameter.
        UrlRequestBuilder urlBuilder = new UrlRequestBuilder("sslocal://" + type);
        JSONObject args = params.optJSONObject("args");
        if (args != null) {
          if (args.length() > 0) {
            Iterator<String> iterator = args.keys();
            while (iterator.hasNext()) {
              String key = iterator.next();
              Object value = args.get(key);
              // Only Integer, Long, Double and String values are added. Booleans, nested objects,
              // arrays and nulls are skipped.
              if (value instanceof Integer) {
                urlBuilder.addParam(key, ((Integer) value).intValue());
              } else if (value instanceof Long) {
                urlBuilder.addParam(key, ((Long) value).longValue());
              } else if (value instanceof Double) {
                urlBuilder.addParam(key, ((Double) value).doubleValue());
              } else if (value instanceof String) {
                urlBuilder.addParam(key, (String) value);
              }
            }
          }
        }
        String url = urlBuilder.toString();
        if (Logger.isDebug()) {
          Logger.v(logTag, "js open: " + url);
        }
        // Hands the built URL to `IntentNavigator` with `BrowserActivity` as the target class.
        IntentNavigator.openIntent(activity, url, null, BrowserActivity.class);
      }
    }
    catch (Exception ignored) {
    }
  }

  private WebView getWebView() {
    return webViewRef != null ? webViewRef.get() : null;
  }

  /**
   * Returns null when the context is gone or is not an `Activity`.
   */
  private Activity getActivity() {
    Activity result = null;
    Context contextWrapper = contextRef != null ? contextRef.get() : null;
    if (contextWrapper != null) {
      result = contextWrapper instanceof Activity ? (Activity) contextWrapper : null;
    }
    return result;
  }

  private String getAppName() {
    return null;
  }

  /**
   * Entry point for bridge URLs. It returns true only when `appConfig` is set and the URL passes
   * `isBridgeUri`, and it defers the work to the main thread as message 10.
   */
  @JavascriptInterface
  private boolean reportLocalEvent(String eventUrl) {
    Logger.d(logTag, "reportLocalEvent: " + eventUrl);
    boolean reported = false;
    if (appConfig != null) {
      if (!StringUtils.isEmpty(eventUrl)) {
        try {
          Uri uri = Uri.parse(eventUrl);
          if (isBridgeUri(uri)) {
            reported = true;
            Message message = handler.obtainMessage(10);
            message.obj = uri;
            handler.sendMessage(message);
          }
        } catch (Exception ignored) {
        }
      }
    }
    return reported;
  }

  /**
   * Must be called before page callbacks or queue fetches can work. Until then `getWebView`
   * returns null and those calls do nothing.
   */
  void setWebView(WebView view) {
    webViewRef = new WeakReference<>(view);
  }

  void setImageListener(ListPresenter listener) {
    // Cleared first, so passing null removes any earlier listener.
    imageListenerRef = null;
    if (listener != null) {
      imageListenerRef = new WeakReference<>(listener);
    }
  }

  void handleLegacyUri(String url) {
    // Below API 17, URLs with the bridge scheme are fed straight into `reportLocalEvent`, and from
    // 17 on this call does nothing.
    if (!isJellyBeanMr1OrLater() && url != null && url.startsWith("bytedance://")) {
      reportLocalEvent(url);
    }
  }

  /**
   * Dismisses a dialog still showing from an earlier call before building a new one, so at most
   * one tracked dialog is visible. It needs an origin, a callback and a live `Activity`.
   */
  void showGeoPermissionDialog(final String origin, final GeolocationPermissions.Callback cb) {
    if (!StringUtils.isEmpty(origin)) {
      if (cb != null) {
        Activity activity = getActivity();
        if (activity != null) {

          AlertDialog dialog;
          if (geoDialogRef != null) {
            dialog = geoDialogRef.get();
          } else {
            dialog = null;
          }
          if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
          }
          AlertDialog.Builder builder = appConfig.createDialogBuilder(activity);
          builder.setTitle(ResourceHelper.getInstance().getResourceId("string", "geo_dlg_title"));
          builder.setMessage(activity.getString(ResourceHelper.getInstance().getResourceId("string", "geo_dlg_message"), origin));
          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              if (which == DialogInterface.BUTTON_NEGATIVE) {
                // The arguments are origin, allow and retain: denial is not remembered, while
                // "allow" grants and retains.
                cb.invoke(origin, false, false);
                dialogInterface.dismiss();
              } else if (which == DialogInterface.BUTTON_POSITIVE) {
                cb.invoke(origin, true, true);
                dialogInterface.dismiss();
              }
            }
          };
          builder.setNegativeButton(ResourceHelper.getInstance().getResourceId("string", "geo_dlg_disallow"), listener);
          builder.setPositiveButton(ResourceHelper.getInstance().getResourceId("string", "geo_dlg_allow"), listener);
          // Not cancelable, so the callback is invoked only through one of the two buttons.
          builder.setCancelable(false);
          AlertDialog geoDialog = builder.show();
          geoDialogRef = new WeakReference<>(geoDialog);
        }
      }
    }
  }

  /**
   * True only for the exact bridge scheme and a whitelisted host. A null host makes the
   * `ConcurrentHashMap` lookup throw, which is caught and gives false.
   */
  boolean isBridgeUri(Uri uri) {
    boolean result = false;
    if (uri != null) {
      try {
        String scheme = "bytedance".equals(uri.getScheme()) ? uri.getScheme() : null;
        if (scheme != null) {
          String host = uri.getHost();
          if (bridgeHosts.containsKey(host)) {
            result = true;
          }
        }
      } catch (Exception ignored) {
      }
    }
    return result;
  }

  public void onResume() {
  }

  /**
   * Reached from message 10 on the main thread, and any exception from a branch is logged and
   * swallowed.
   */
  void handleUri(Uri uri) {
    try {
      String host = uri.getHost();
      if ("log_event".equals(host)) {
        String category = uri.getQueryParameter("category");
        String tag = uri.getQueryParameter("tag");
        String label = uri.getQueryParameter("label");
        try {
          Long.parseLong(uri.getQueryParameter("value"));
        } catch (Exception ignored) {
        }
        try {
          Long.parseLong(uri.getQueryParameter("ext_value"));
        } catch (Exception ignored) {
        }
      } else if ("download_app".equals(host)) {
        String appName = uri.getQueryParameter("app_name");
        String downloadUrl = uri.getQueryParameter("download_url");
        // The download target and name come straight from the query parameters.
        AppUtil.download(downloadUrl, appName, contextRef.get(), true);
      } else if ("disable_swipe".equals(host)) {
        Context context = contextRef != null ? contextRef.get() : null;
        // Only contexts implementing `SwipeBackControl` are affected.
        if (context instanceof SwipeBackControl) {
          ((SwipeBackControl) context).disableSwipeBack();
        }
      } else if ("view_image_list".equals(host)) {
        try {
          ListPresenter imageListener = imageListenerRef != null ? imageListenerRef.get() : null;
          if (imageListener == null) {
            Context context = contextRef != null ? contextRef.get() : null;
            if (context instanceof ListPresenter) {
              imageListener = (ListPresenter) context;
            }
          }

          if (imageListener != null) {
            List<ImageHelper> images = new ArrayList<>();
            // `loadImageList` fills the list from the compressed "data" parameter and returns the
            // start index.
            int index = this.loadImageList(uri, images);

            if (!images.isEmpty()) {
              imageListener.showPopup(images, index);
            }
          }
        }
        catch (Exception ignored) {
        }
      } else if ("close_current_page".equals(host)) {
        Context context = contextRef.get();
        if (context != null && context instanceof Activity) {
          ((Activity) context).finish();
        }
      } else if ("private".equals(host) || "dispatch_message".equals(host)) {
        // The full URL is passed so `handleBridgeMessage` can match its prefixes.
        String url = uri.toString();
        handleBridgeMessage(url);
      }
    } catch (Exception e) {
      Logger.w(logTag, "handleUri exception: " + e);
    }
  }

  // "dispatch_message" asks the page for its queue; the page answers with
  // "private/setresult/SCENE_FETCHQUEUE&<base64 queue>".
  void handleBridgeMessage(String url) {
    // The fetch request is matched exactly, including the trailing slash, and any other path under
    // the scheme besides setresult is ignored.
    if (url != null && url.startsWith("bytedance://")) {
      try {
        if (url.equals("bytedance://dispatch_message/")) {
          WebView webView = getWebView();
          if (webView != null) {
            webView.loadUrl("javascript:ToutiaoJSBridge._fetchQueue()");
          }
        } else if (url.startsWith("bytedance://private/setresult/")) {
          int offset = "bytedance://private/setresult/".length();
          // The first '&' after the prefix splits scene from payload. For example,
          // ".../setresult/SCENE_FETCHQUEUE&abc" gives scene SCENE_FETCHQUEUE and queue "abc".
          int schemeEnd = url.indexOf('&', offset);
          // `indexOf` returns -1 when there is no '&', so such URLs are ignored.
          if (schemeEnd > 0) {
            String scene = url.substring(offset, schemeEnd);
            String messageQueue = url.substring(schemeEnd + 1);
            if (scene.equals("SCENE_FETCHQUEUE")) {
              // An empty payload after the '&' is skipped rather than parsed.
              if (messageQueue.length() > 0) {
                parseMessageQueue(messageQueue);
              }
            }
          }
        }
      }
      catch (Exception ignored) {
      }
    }
  }

  public void onPause() {
  }

  public void onDestroy() {
  }

  /**
   * Safe to call repeatedly: a collected, missing or already hidden dialog is left alone.
   */
  void dismissGeoDialog() {
    AlertDialog dialog;
    if (geoDialogRef != null) {
      dialog = geoDialogRef.get();
    } else {
      dialog = null;
    }

    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  // 10: bridge Uri from the page, 11: parsed JsMessage from the queue.
  @Override
  public void handleMsg(Message msg) {
    // Null messages and unknown codes are ignored, and each case swallows its own exceptions so
    // one bad message does not stop later ones.
    if (msg != null) {
      switch (msg.what) {
        case 10: {
          try {
            Uri uri = null;
            if (msg.obj instanceof Uri) {
              uri = (Uri) msg.obj;
            }
            if (uri != null) {
              handleUri(uri);
            }
          } catch (Exception ignored) {
          }
          break;
        }
        case 11: {
          if (msg.obj instanceof JsMessage) {
            try {
              handleJsMessage((JsMessage) msg.obj);
            } catch (Exception ignored) {
            }
          }
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Holds one queue item: `type` from "__msg_type", `callbackId` from "__callback_id" (null when
   * absent), and `func` and `params` from the same-named keys.
   */
  protected static class JsMessage {
    String callbackId;
    String func;
    public JSONObject params;
    public String type;
  }
}
