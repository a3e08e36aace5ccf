/*
 * An Apache HttpClient whose cookie store is the WebView CookieManager. A request interceptor adds
 * the manager's cookies for the request's URL, and a response interceptor writes each Set-Cookie
 * back under that same URL. Both constructors install the interceptors only after the manager
 * field is set. With a null manager no interceptors are added, and the client handles cookies as a
 * DefaultHttpClient does.
 */
package com.ss.union.util;

import android.webkit.CookieManager;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * A client whose cookies live in the WebView's CookieManager: each request carries the cookies
 * that the CookieManager holds for its URL, and each Set-Cookie of a response is stored there, so
 * the SDK's requests and its web pages share one session.
 */
public class PooledHttpClient extends DefaultHttpClient {

    private final CookieManager cookieManager;

    public PooledHttpClient(ClientConnectionManager cm, HttpParams params, CookieManager cookieManager) {
        super(cm, params);
        this.cookieManager = cookieManager;
        // Runs only after cookieManager is assigned, because a null field here means no
        // interceptors are installed.
        bridgeCookies();
    }

    public PooledHttpClient(HttpParams params, CookieManager cookieManager) {
        super(params);
        this.cookieManager = cookieManager;
        bridgeCookies();
    }

    private static String urlOf(HttpRequest request, HttpContext context) {
        String uri = request.getRequestLine().getUri();
        HttpHost host = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        // A request line may hold only a path. The target host from the context then supplies
        // scheme and host, e.g. path /login on host h gives h's URI followed by /login. An
        // absolute URI, or a missing host, leaves the URI as it is.
        return uri.startsWith("/") && host != null ? host.toURI() + uri : uri;
    }

    private void bridgeCookies() {
        if (cookieManager == null) {
            return;
        }
        addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) {
                // A null or empty cookie string adds no header.
                String cookie = cookieManager.getCookie(urlOf(request, context));
                if (!StringUtils.isEmpty(cookie)) {
                    request.addHeader("Cookie", cookie);
                }
            }
        });
        addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) {
                // The response interceptor gets no request, so the request is read back from the
                // context. Without it no URL is known and the cookies are not stored.
                HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                if (request == null) {
                    return;
                }
                String url = urlOf(request, context);
                // Each Set-Cookie header is stored on its own.
                for (Header header : response.getHeaders("Set-Cookie")) {
                    cookieManager.setCookie(url, header.getValue());
                }
            }
        });
    }
}
