/*
 * Sends HTTP GET and POST requests and file downloads through Apache HttpClient, and reports the
 * device's network state. Each request entry point runs its URL through the optional urlRewriter
 * and adds a shared set of device and app parameters built by addCommonParams. It then gets a
 * client from createClient: either one pooled, cookie-aware client trimmed by an
 * IdleConnectionMonitor thread, or a throwaway client that the caller shuts down. Bodies go
 * through readResponseBody, timings go to statsListener, and toErrorCode turns thrown exceptions
 * into small numeric codes.
 */
package com.ss.union.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ss.union.sdk.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.HeaderGroup;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NetworkClient {
	/**
	 * Error codes returned by toErrorCode. They stay below 100, so they never collide with the
	 * HTTP status codes that toErrorCode passes through for HttpResponseException. Codes 32 to 37
	 * describe local file-system failures parsed from IOException messages.
	 */
	private static final int SC_INTERNAL_ERROR = 1;
	private static final int SC_CONNECT_TIMEOUT = 2;
	private static final int SC_SO_TIMEOUT = 3;
	private static final int SC_IO_EXCEPTION = 4;
	private static final int SC_SOCKET_EXCEPTION = 5;
	private static final int SC_SOCKET_RESET = 6;
	private static final int SC_BIND_EXCEPTION = 7;
	private static final int SC_CONNECT_EXCEPTION = 8;
	private static final int SC_NO_ROUTE_TO_HOST = 9;
	private static final int SC_PORT_UNREACH = 10;
	private static final int SC_UNKNOWN_HOST = 11;
	private static final int SC_CONNECTION_RESET = 12;
	private static final int SC_CONNECTION_REFUSED = 13;
	private static final int SC_UNREACHABLE = 14;
	private static final int SC_NETUNREACHABLE = 15;
	private static final int SC_ADDRNOTAVAILABLE = 16;
	private static final int SC_ADDRINUSE = 17;
	private static final int SC_NO_HTTP_RESPONSE = 18;
	private static final int SC_CLIENT_PROTOCOL = 19;
	private static final int SC_RESPONSE_LENGTH_OVER_LIMIT = 20;
	private static final int SC_LOW_STORAGE = 32;
	private static final int SC_FILE_NOT_FOUND = 33;
	private static final int SC_QUOTA = 34;
	private static final int SC_ROFS = 35;
	private static final int SC_PERMISSION = 36;
	private static final int SC_EIO = 37;

	public enum CompressType {
		NONE(0), GZIP(1), DEFLATER(2);

		final int code;
		CompressType(int value) {
			code = value;
		}
	}

	/**
	 * Pool limits for the shared client: at most 4 live connections to any one route and 20 across
	 * all routes, applied in createSharedClient through maxConnPerRoute.
	 */
	private static final int CLIENT_CONNECTIONS_PER_ROUTE = 4;
	private static final int CLIENT_CONNECTIONS_MAX_COUNT = 20;

	/**
	 * Static configuration set by the host app. appInfo gates every common-parameter step: while
	 * it is null, buildUrl and appendParams leave URLs unchanged and addCommonParams adds nothing.
	 */
	private static AppInfo appInfo;
	/**
	 * Each one-time delay flag is written under its lock and read again inside it, so only the
	 * first caller through each lock sleeps.
	 */
	private static volatile boolean cookieInitDone = false;
	private static final Object cookieLock = new Object();
	private static volatile boolean threadInitDone = false;
	private static final Object threadLock = new Object();
	private static String userAgent = null;
	/**
	 * sharedClient and idleMonitor are created and replaced together under the NetworkClient class
	 * lock in createClient, so idleMonitor is non-null whenever sharedClient is.
	 */
	private static PooledHttpClient sharedClient = null;
	private static IdleConnectionMonitor idleMonitor = null;
	private static ResponseListener responseListener;
	/**
	 * When false, every request uses a throwaway client whose connection manager is shut down
	 * afterwards, whatever the caller asked for.
	 */
	private static volatile boolean keepAliveEnabled = true;
	/**
	 * Set once a shared client has been built for the custom-SSL retry, so later retries reuse it
	 * instead of rebuilding the pool each time.
	 */
	private static volatile boolean sharedClientForced = false;

	private static RequestStatsListener statsListener = null;

	private static AliyunUuidProvider uuidProvider;

	private static DeviceIdMapper deviceIdMapper = null;

	private static NetworkMarker marker = null;

	private static UrlRewriter urlRewriter;

	public interface UrlRewriter {
		String rewrite(String url);
	}

	public interface NetworkMarker {
	}

	public interface DeviceIdMapper {
		void fillDeviceIds(Context context, Map<String, String> idMap);
	}

	/**
	 * Fixed per-route limit handed to ConnManagerParams; the route argument is ignored, so every
	 * host gets the same cap of 4.
	 */
	private static final ConnPerRoute maxConnPerRoute = new ConnPerRoute() {

		public int getMaxForRoute(HttpRoute route) {
			return CLIENT_CONNECTIONS_PER_ROUTE;
		}
	};

	/**
	 * Maps a request failure to a code. HttpResponseException yields its HTTP status, other known
	 * exceptions yield the SC_ constants above, and anything unrecognised, or null, yields
	 * SC_INTERNAL_ERROR. When the message reveals the peer address it is written to
	 * inetAddrRef[0]; passing null swaps in a local array, so the address is then dropped.
	 */
	public static int toErrorCode(Throwable exception, String[] inetAddrRef) {
		int errCode = SC_INTERNAL_ERROR;

		if (exception == null) {
			errCode = SC_INTERNAL_ERROR;
		} else {
			if (inetAddrRef == null) {
				inetAddrRef = new String[1];
			}
			// The order of these checks matters because subclasses must come before their parents.
			// HttpResponseException precedes ClientProtocolException, BindException through
			// PortUnreachableException precede SocketException, and the specific IOExceptions
			// precede the IOException catch-all.
			if (exception instanceof HttpResponseException) {
				HttpResponseException error = (HttpResponseException) exception;
				errCode = error.getStatusCode();
			} else if (exception instanceof LengthLimitException) {
				errCode = SC_RESPONSE_LENGTH_OVER_LIMIT;
			} else if (exception instanceof ConnectTimeoutException) {
				errCode = SC_CONNECT_TIMEOUT;
			} else if (exception instanceof SocketTimeoutException) {
				errCode = SC_SO_TIMEOUT;
			} else if (exception instanceof BindException) {
				errCode = SC_BIND_EXCEPTION;
			} else if (exception instanceof ConnectException) {
				errCode = SC_CONNECT_EXCEPTION;
			} else if (exception instanceof NoRouteToHostException) {
				errCode = SC_NO_ROUTE_TO_HOST;
			} else if (exception instanceof PortUnreachableException) {
				errCode = SC_PORT_UNREACH;
			} else if (exception instanceof SocketException) {
				errCode = SC_SOCKET_EXCEPTION;
				String str = exception.getMessage();
				// A SocketException whose message mentions a reset by peer is split out as
				// SC_SOCKET_RESET (6) instead of 5.
				if (str != null && str.indexOf("reset by peer") >= 0) {
					errCode = SC_SOCKET_RESET;
				}
			} else if (exception instanceof UnknownHostException) {
				errCode = SC_UNKNOWN_HOST;
			} else if (exception instanceof NoHttpResponseException) {
				errCode = SC_NO_HTTP_RESPONSE;
			} else if (exception instanceof ClientProtocolException) {
				errCode = SC_CLIENT_PROTOCOL;
			} else if (exception instanceof IOException) {
				errCode = SC_IO_EXCEPTION;
			}

			if (errCode == SC_CONNECT_TIMEOUT) {
				try {
					String msg = exception.getMessage();
					if (Logger.isDebug()) {
						Logger.d("NetworkUtils",
								"SC_CONNECT_TIMEOUT " + msg);
					}

					// Pulls the address out of a message shaped like 'Connect to host/address:port
					// timed out'. An IPv6 address in brackets lands in group 3 and a dotted IPv4
					// address in group 4. A message that does not match leaves inetAddrRef
					// untouched, and a parse failure such as a null message is swallowed.
					Pattern pattern = Pattern
							.compile("Connect to +([\\w\\.\\-]+)?/(\\[([a-zA-Z0-9:]+)\\]|(\\d{1,3}(\\.\\d{1,3}){3,3})):(\\d+) +timed out");
					Matcher matcher = pattern.matcher(msg);
					if (matcher.matches()) {
						if (matcher.group(3) != null) {
							inetAddrRef[0] = matcher.group(3);
						} else if (matcher.group(4) != null) {
							inetAddrRef[0] = matcher.group(4);
						}
					}
					if (Logger.isDebug()) {
						Logger.d("NetworkUtils",
								"SC_CONNECT_TIMEOUT ip " + inetAddrRef[0]);
					}
				} catch (Exception ex) {
				}
			} else if (errCode == SC_CONNECT_EXCEPTION) {
				try {
					// Only a ConnectException cause carrying the 'failed to connect to' message is
					// parsed; otherwise the code stays SC_CONNECT_EXCEPTION (8).
					Throwable cause = exception.getCause();
					if (cause != null && cause instanceof ConnectException) {
						String msg = cause.getMessage();
						if (Logger.isDebug()) {
							Logger.d("NetworkUtils", "SC_CONNECT_EXCEPTION "
									+ msg);
						}

						// Group 7 captures the errno name after 'failed:'. For example, a message
						// ending in 'connect failed: ECONNREFUSED (Connection refused)' yields
						// ECONNREFUSED, which turns code 8 into SC_CONNECTION_REFUSED (13). An
						// errno not listed below keeps 8.
						Pattern pattern = Pattern
								.compile("failed to connect to +([\\w\\.\\-]+)?/(\\[([a-zA-Z0-9:]+)\\]|(\\d{1,3}(\\.\\d{1,3}){3,3})) \\(port \\d+\\)( +after \\d+ms)?: +\\w+ failed: (E[A-Z]+) .*");
						Matcher matcher = pattern.matcher(msg);
						String errnoName = null;
						if (matcher.matches()) {
							if (matcher.group(3) != null) {
								inetAddrRef[0] = matcher.group(3);
							} else if (matcher.group(4) != null) {
								inetAddrRef[0] = matcher.group(4);
							}
							errnoName = matcher.group(7);

							if (errnoName != null) {
								if ("ECONNRESET".equals(errnoName)) {
									errCode = SC_CONNECTION_RESET;
								} else if ("ECONNREFUSED".equals(errnoName)) {
									errCode = SC_CONNECTION_REFUSED;
								} else if ("EHOSTUNREACH".equals(errnoName)) {
									errCode = SC_UNREACHABLE;
								} else if ("ENETUNREACH".equals(errnoName)) {
									errCode = SC_NETUNREACHABLE;
								} else if ("EADDRNOTAVAIL".equals(errnoName)) {
									errCode = SC_ADDRNOTAVAILABLE;
								} else if ("EADDRINUSE".equals(errnoName)) {
									errCode = SC_ADDRINUSE;
								}
							}
						}
						if (Logger.isDebug()) {
							Logger.d("NetworkUtils",
									"SC_CONNECT_EXCEPTION ip " + inetAddrRef[0]
											+ " " + errnoName);
						}
					}
				} catch (Exception ignored) {
				}
			} else if (errCode == SC_IO_EXCEPTION) {
				try {
					// Refines a generic IOException by the errno text in its message. Each token
					// is searched with surrounding spaces and must sit after position 0. A null
					// message throws inside the try and leaves SC_IO_EXCEPTION (4), even for a
					// FileNotFoundException.
					String str = exception.getMessage();
					if (str.indexOf(" EIO (I/O error)") > 0) {
						errCode = SC_EIO;
					} else if (exception instanceof FileNotFoundException
							|| str.indexOf(" ENOENT ") > 0
							|| str.indexOf("No such file or directory") > 0) {
						errCode = SC_FILE_NOT_FOUND;
					} else if (str.indexOf(" ENOSPC ") > 0
							|| str.indexOf("No space left on device") > 0) {
						errCode = SC_LOW_STORAGE;
					} else if (str.indexOf(" EDQUOT ") > 0) {
						errCode = SC_QUOTA;
					} else if (str.indexOf(" EROFS ") > 0) {
						errCode = SC_ROFS;
					} else if (str.indexOf(" EACCES ") > 0) {
						errCode = SC_PERMISSION;
					}
				} catch (Exception ignored) {
				}
			}
		}

		return errCode;
	}

	/**
	 * get cookie manager
	 */
	private static CookieManager getCookieManager() {
		// The first caller sleeps 1.5 seconds while holding cookieLock, so concurrent callers
		// block until it finishes and none of them sleep afterwards.
		synchronized (cookieLock) {
			if (!cookieInitDone) {
				try {
					Thread.sleep(1500);
				} catch (Exception ignored) {
				}
				cookieInitDone = true;
			}
		}

		// Threads not named ActionReaper pay a second one-time 1.5-second wait under threadLock.
		// Calls from that named thread skip it and do not set threadInitDone.
		if (!"ActionReaper".equals(Thread.currentThread().getName())) {
			synchronized (threadLock) {
				if (!threadInitDone) {
					try {
						Thread.sleep(1500);
					} catch (Exception ignored) {
					}
					threadInitDone = true;
				}
			}
		}

		// Cookie acceptance is switched back on at every call if something turned it off, because
		// the cookie-aware clients are handed this manager.
		final CookieManager cookieManager = CookieManager.getInstance();
		if (!cookieManager.acceptCookie()) {
			cookieManager.setAcceptCookie(true);
		}

		return cookieManager;
	}

	/**
	 * Builds the application-wide pooled client over a ThreadSafeClientConnManager, with plain
	 * HTTP on port 80 and the default SSL factory on 443. Connection limits and the pool wait time
	 * are written into httpParams, the same params object that createClient built for the current
	 * request.
	 */
	private static PooledHttpClient createSharedClient(
			final HttpParams httpParams, CookieManager cookieMng,
			boolean useDefaultSSL) {

		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

		// set thread safe manager
		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		registry.register(new Scheme("https", sslFactory, 443));

		// set the max connection per route and total connections
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, maxConnPerRoute);
		ConnManagerParams.setMaxTotalConnections(httpParams,
				CLIENT_CONNECTIONS_MAX_COUNT);

		// Requests wait at most 15 seconds for a free pooled connection.
		ConnManagerParams.setTimeout(httpParams, 15000);

		ThreadSafeClientConnManager cm = null;
		// In debug builds the manager wraps its connection operator so that every opened
		// connection is logged.
		if (Logger.isDebug()) {
			cm = new DebugConnManager(httpParams, registry);
		} else {
			cm = new ThreadSafeClientConnManager(httpParams, registry);
		}

		PooledHttpClient client = new PooledHttpClient(cm, httpParams,
				cookieMng);

		// Make sure connections can be reused
		client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {

			public long getKeepAliveDuration(HttpResponse response,
					HttpContext context) {
				// Keep-alive time comes from the server's Keep-Alive header. A numeric timeout in
				// seconds is used if it is between 1 and 20, any other number becomes 10, and with
				// no parseable timeout the default of 10000 ms applies. For example, timeout=5
				// gives 5000 ms and timeout=60 gives 10000 ms.
				HeaderElementIterator it = new BasicHeaderElementIterator(
						response.headerIterator(HTTP.CONN_KEEP_ALIVE));

				long maxKeepAlive = 10000; // 10 seconds

				// find the "timeout" Keep-Alive header. If found and is a
				// valid interval, use it
				while (it.hasNext()) {
					HeaderElement header = it.nextElement();
					final String param = header.getName();
					final String value = header.getValue();

					// A timeout value that is not a number is skipped, and the loop keeps looking
					// at later header elements.
					if ((value != null) && param.equalsIgnoreCase("timeout")) {
						try {
							long time = Long.parseLong(value);

							if ((time <= 0) || (time > 20)) {
								time = 10;
							}

							return time * 1000;
						} catch (final NumberFormatException ignore) {
						}
					}
				}

				return maxKeepAlive;
			}

		});

		return client;
	}

	/**
	 * Perform a HTTP GET request and return the contents
	 * 
	 * @param maxLength
	 *            Maximum allowed length of the response data.
	 * @param uri
	 *            URL to get
	 * @return String containing the contents of the HTTP response
	 */
	public static String get(int maxLength, String uri) throws Exception {
		// Shared client and appended common parameters are both turned on for this shortcut.
		return getWithOptions(maxLength, uri, true, true);
	}

	public static String post(int maxLength, String uri,
			List<BasicNameValuePair> params) throws Exception {
		// Passes no request holder, so the caller cannot abort this POST.
		return postForm(maxLength, uri, params, null);
	}

	/**
	 * Sends params as a form POST. The caller's params are put in the URL query string before the
	 * common parameters are added, so they travel in both URL and body, while common parameters go
	 * only in the body. The caller's list is modified in place by addAll. If reqs is non-empty,
	 * reqs[0] receives the HttpPost so another thread can abort it.
	 */
	public static String postForm(int maxLength, String uri,
			List<BasicNameValuePair> params, HttpRequestBase[] reqs) throws Exception {

		// A rewriter that returns null cancels the request: the method returns null without any
		// network call.
		uri = applyUrlRewrite(uri);
		if (uri == null) {
			return null;
		}

		List<BasicNameValuePair> commonValues = new ArrayList<BasicNameValuePair>();
		addCommonParams(commonValues, true, true);

		String url = appendQueryParams(uri, params);

		params.addAll(commonValues);
		try {
			if (Logger.isDebug()) {
				Logger.v("NetworkUtils",
						"POST " + url + " " + Arrays.toString(params.toArray()));
			}
		} catch (Exception ignored) {
		}

		HttpPost post = new HttpPost(url);
		if (reqs != null && reqs.length > 0) {
			reqs[0] = post;
		}

		HttpEntity postEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
		post.setEntity(postEntity);

		return executePost(maxLength, url, post, true);
	}

	/**
	 * On SSLPeerUnverifiedException the same HttpPost is sent once more with forceUseCustomSSL
	 * set, which makes createClient rebuild the shared client the first time. Any exception from
	 * the second attempt propagates.
	 */
	private static String executePost(int maxLength, String url, HttpPost post,
			boolean shared) throws Exception {
		try {
			return executePostWithRetry(maxLength, url, post, shared, false);
		} catch (SSLPeerUnverifiedException e) {
			return executePostWithRetry(maxLength, url, post, shared, true);
		}
	}

	/**
	 * Executes a built POST and returns the body of a 200 response, or null when that response has
	 * no entity. Any other status becomes an HttpResponseException carrying the status and reason
	 * phrase. Every exception is reported to statsListener with the elapsed time and then
	 * rethrown.
	 */
	private static String executePostWithRetry(int maxLength, String url,
			HttpPost post, boolean shared, boolean forceUseCustomSSL) throws Exception {
		final long startAt = System.currentTimeMillis();
		shared = keepAliveEnabled && shared;
		DefaultHttpClient client = newClient(shared, forceUseCustomSSL);
		try {
			// Redirects are disabled for POST, so a 3xx reply surfaces as an
			// HttpResponseException.
			HttpClientParams.setRedirecting(post.getParams(), false);
			post.addHeader("Accept-Encoding", "gzip");
			HttpResponse httpResponse = client.execute(post);

			// An abort through the reqs holder of postForm becomes an InterruptedException, so the
			// caller can tell cancellation from failure.
			if (post.isAborted()) {
				throw new InterruptedException();
			}

			if (responseListener != null) {
				responseListener.onResponse(httpResponse);
			}

			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				HttpEntity responseEntity = httpResponse.getEntity();

				if (responseEntity != null) {
					String content = readResponseBody(maxLength, responseEntity);
					reportSuccess(url, System.currentTimeMillis() - startAt);
					return content;
				}
			} else {
				String errmsg = httpResponse.getStatusLine().getReasonPhrase();
				Logger.d("NetworkUtils", "post error: " + code + " " + url);
				throw new HttpResponseException(code, errmsg);
			}
		} catch (Exception e) {
			reportFailure(url, e, System.currentTimeMillis() - startAt);
			throw e;
		} finally {
			// Only throwaway clients are shut down; the shared client's pool stays open for reuse
			// and is trimmed by the IdleConnectionMonitor.
			if (!shared) {
				try {
					client.getConnectionManager().shutdown();
				} catch (Exception ignored) {
				}
			}
		}
		return null;
	}

	public static String getWithOptions(int maxLength, String url,
			boolean shared, boolean checkParam) throws Exception {
		return getWithHeaders(maxLength, url, shared, checkParam, null, null,
				true);
	}

	/**
	 * Performs a GET and returns the 200 body as a string. checkParam appends the common
	 * parameters with ssmix set, and preferShareConn decides whether the cookie-aware client may
	 * be used. requestHeaders are added after the gzip Accept-Encoding header, and headerGroupOut,
	 * when given, receives the response's caching headers. Returns null on a rewrite to null or on
	 * a 200 response without entity.
	 */
	public static String getWithHeaders(int maxLength, String url,
			boolean shared, boolean checkParam, List<Header> requestHeaders,
			HeaderGroup headerGroupOut, boolean preferShareConn) throws Exception {

		url = applyUrlRewrite(url);
		if (url == null) {
			return null;
		}

		if (checkParam) {
			url = buildUrl(url, true, false);
		}

		shared = keepAliveEnabled && shared;
		if (Logger.isDebug()) {
			Logger.v("NetworkUtils", "GET " + shared + " " + url);
		}

		DefaultHttpClient httpClient = createClient(shared, preferShareConn,
				false);

		final long startAt = System.currentTimeMillis();
		try {
			HttpGet httpGet = new HttpGet(url);
			// Unlike POST, GET follows redirects.
			HttpClientParams.setRedirecting(httpGet.getParams(), true);

			httpGet.addHeader("Accept-Encoding", "gzip");
			if (requestHeaders != null) {
				for (Header header : requestHeaders) {
					String name = header.getName();
					String value = header.getValue();
					// Headers with a null or empty name are skipped.
					if (name != null && name.length() > 0) {
						httpGet.addHeader(name, value);
					}
				}
			}

			HttpResponse httpResponse = httpClient.execute(httpGet);

			if (responseListener != null) {
				responseListener.onResponse(httpResponse);
			}

			HeaderGroup headerGroup = headerGroupOut;
			if (headerGroup != null) {
				for (HeaderIterator it = httpResponse.headerIterator(); it
						.hasNext();) {
					Header header = it.nextHeader();
					if (header != null) {
						String name = header.getName();
						// Only ETag, Last-Modified and Cache-Control are copied, matched
						// case-insensitively.
						if ("ETag".equalsIgnoreCase(name)
								|| "Last-Modified".equalsIgnoreCase(name)
								|| "Cache-Control".equalsIgnoreCase(name)) {
							headerGroup.addHeader(header);
						}
					}
				}
			}

			int code = httpResponse.getStatusLine().getStatusCode();
			if (code == HttpStatus.SC_OK) {
				HttpEntity responseEntity = httpResponse.getEntity();

				if (responseEntity != null) {
					String content = readResponseBody(maxLength, responseEntity);
					reportSuccess(url, System.currentTimeMillis() - startAt);
					return content;
				}
			} else {
				String errmsg = httpResponse.getStatusLine().getReasonPhrase();
				throw new HttpResponseException(code, errmsg);
			}
		} catch (Exception e) {
			reportFailure(url, e, System.currentTimeMillis() - startAt);
			throw e;
		} finally {
			if (!shared) {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Exception ignore) {
				}
			}
		}
		return null;
	}

	/**
	 * Method to do a HTTP POST request
	 * 
	 * @param maxLength
	 *            Maximum length of data
	 * @param url
	 *            URL to post to
	 * @return the result String
	 */
	public static String postBytes(int maxLength, String url, byte[] data,
			CompressType compressionType, String mime) throws Exception {
		// The body is always sent with shared set to false, so a throwaway client is built and
		// shut down on every call. A rewrite to null returns null, and a null data array is sent
		// as an empty body.
		url = applyUrlRewrite(url);
		if (url == null) {
			return null;
		}

		if (data == null) {
			data = new byte[0];
		}

		int orgLen = data.length;
		String encodingMode = null;

		// Bodies of 128 bytes or less are never compressed, whatever compressionType says. For
		// example, a 100-byte body with GZIP is sent as is and without Content-Encoding.
		if (CompressType.GZIP == compressionType && orgLen > 128) {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream(8192);
			GZIPOutputStream gzOut = new GZIPOutputStream(bOut);

			try {
				// If writing into the gzip stream fails, the method returns null without sending.
				// The finally block closes the stream, which writes the gzip trailer before
				// toByteArray reads the result.
				gzOut.write(data);
			} catch (Throwable ex) {
				Logger.w("NetworkUtils", "compress with gzip exception: " + ex);
				return null;
			} finally {
				gzOut.close();
			}
			data = bOut.toByteArray();
			encodingMode = "gzip";
		} else if (CompressType.DEFLATER == compressionType && orgLen > 128) {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream(8192);
			Deflater deflater = new Deflater();
			deflater.setInput(data);
			deflater.finish();

			byte[] buf = new byte[8192];
			// deflate is called until the deflater reports finished, draining output 8192 bytes at
			// a time; end then releases its native memory.
			while (!deflater.finished()) {
				int n = deflater.deflate(buf);
				bOut.write(buf, 0, n);
			}
			deflater.end();
			data = bOut.toByteArray();
			encodingMode = "deflate";
		}

		HttpPost post = new HttpPost(url);

		// The Content-Encoding header is set only when one of the compression branches actually
		// ran.
		if (null != encodingMode) {
			post.setHeader("Content-Encoding", encodingMode);
		}

		if (mime != null && mime.length() > 0) {
			post.setHeader("Content-Type", mime);
		}

		post.setEntity(new ByteArrayEntity(data));
		return executePost(maxLength, url, post, false);
	}

	/**
	 * Reads a response entity into a string. It decompresses gzip according to Content-Encoding,
	 * applies xor decoding when isSsmixContent accepts the Content-Type, and uses the entity's
	 * charset or UTF-8. An entity declaring a length above Integer.MAX_VALUE returns null without
	 * reading, and the content stream is closed in every case.
	 */
	private static String readResponseBody(int maxLength, HttpEntity entity) throws Exception {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream inputstream = entity.getContent();
		boolean gzipped = false;
		Header contentEncoding = entity.getContentEncoding();
		if (contentEncoding != null
				&& "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
			gzipped = true;
		} else {
			if (Logger.isDebug()) {
				Logger.v("NetworkUtils", "get non-gzip response");
			}
		}

		Header contentType = entity.getContentType();
		// The ssmix decision is made from the Content-Type before reading. A missing header is
		// treated as an empty type, which never matches.
		boolean ssmixed = isSsmixContent(contentType != null ? contentType
				.getValue() : "");
		try {
			if (entity.getContentLength() > Integer.MAX_VALUE) {
				Logger.w("NetworkUtils", "HTTP entity too large to be buffered in memory");
				return null;
			}

			String charset = EntityUtils.getContentCharSet(entity);
			if (charset == null) {
				charset = HTTP.UTF_8;
			}

			return readStream(gzipped, ssmixed, maxLength, inputstream,
					charset);
		} finally {
			closeQuietly(inputstream);
		}
	}

	/**
	 * NONE maps to an empty string, which addCommonParams treats as absent and so omits the ac
	 * parameter. A null type throws inside the switch and also yields the empty string.
	 */
	private static String networkTypeName(NetworkType networkType) {
		String typeName = "";
		try {
			switch (networkType) {
			case WIFI:
				typeName = "wifi";
				break;
			case MOBILE_2G:
				typeName = "2g";
				break;
			case MOBILE_3G:
				typeName = "3g";
				break;
			case MOBILE_4G:
				typeName = "4g";
				break;
			case MOBILE:
				typeName = "mobile";
				break;
			}
		} catch (Exception ignored) {
		}
		return typeName;
	}

	/**
	 * Appends params URL-encoded in UTF-8, joined with '?' when the URL has no query yet and '&'
	 * otherwise. An empty URL or an empty list returns the URL unchanged.
	 */
	private static String appendQueryParams(String url,
			List<BasicNameValuePair> params) {
		if (!StringUtils.isEmpty(url)) {
			if (params != null && !params.isEmpty()) {
				StringBuilder s = new StringBuilder(url);
				if (url.indexOf('?') < 0) {
					s.append("?");
				} else {
					s.append("&");
				}
				s.append(URLEncodedUtils.format(params, "UTF-8"));
				return s.toString();
			}
		}
		return url;
	}

	/**
	 * Returns the URL with the common parameters appended, where ssmix adds ssmix=a and appver is
	 * passed on to appInfo. The URL comes back unchanged when it is empty or appInfo is not set.
	 */
	public static String buildUrl(String url, boolean ssmix, boolean appver) {
		AppInfo appInfo = NetworkClient.appInfo;
		if (!StringUtils.isEmpty(url) && appInfo != null) {
			StringBuilder s = new StringBuilder(url);
			appendParams(s, ssmix, appver);
			return s.toString();
		}
		return url;
	}

	/**
	 * Reads the whole stream into a growing byte array and decodes it. maxLength is clamped first:
	 * zero or less becomes 5 MiB, and anything below 1 MiB is raised to 1 MiB, so 200000 is
	 * treated as 1048576. Exceeding the limit returns null, and so does an empty body.
	 */
	private static String readStream(boolean gzipped, boolean xorEncoded,
			int maxLength, InputStream inputstream, String charset) throws Exception {
		if (maxLength <= 0) {
			maxLength = 5 * 1024 * 1024;
		}
		if (maxLength < 1024 * 1024) {
			maxLength = 1024 * 1024;
		}

		if (inputstream != null) {
			try {
				if (charset == null) {
					charset = HTTP.UTF_8;
				}

				if (gzipped) {
					inputstream = new GZIPInputStream(inputstream);
				}

				int lengthCount = 0;
				byte[] buffer = new byte[8192];

				while (true) {
					try {
						// Keeps at least 4096 free bytes before each read by doubling the buffer.
						// Starting at 8192, the first two reads fit; once lengthCount reaches
						// 8192, the array grows to 16384.
						if ((lengthCount + 4096) > buffer.length) {
							byte[] newBuf = new byte[buffer.length * 2];
							System.arraycopy(buffer, 0, newBuf, 0, lengthCount);

							buffer = newBuf;
						}
						int readlen = inputstream.read(buffer, lengthCount,
								4096);
						if (readlen > 0) {
							lengthCount += readlen;
							// After the clamp above, maxLength is always at least 1 MiB, so this
							// limit check always runs.
							if (maxLength > 0 && lengthCount > maxLength) {
								Logger.w("NetworkUtils",
										"entity length did exceed given maxLength");
								return null;
							}
						} else {
							break;
						}
					} catch (EOFException ex) {
						// A truncated gzip stream is tolerated once some data has arrived, and the
						// bytes read so far are returned. An EOF before any data, or on a plain
						// stream, is rethrown.
						if (gzipped && lengthCount > 0) {
							Logger.w("NetworkUtils", "ungzip got exception " + ex);
						} else {
							throw ex;
						}
						break;
					} catch (IOException ex) {
						String msg = ex.getMessage();
						// In the same way, a gzip trailer check failure, matched by its exact CRC
						// or size mismatch message, keeps the data already decompressed.
						if (gzipped && lengthCount > 0
								&& ("CRC mismatch".equals(msg) || "Size mismatch"
										.equals(msg))) {
							Logger.w("NetworkUtils", "ungzip got exception " + ex);
						} else {
							throw ex;
						}
						break;
					}
				}

				if (lengthCount > 0) {
					if (xorEncoded) {
						return xorDecodeToString(buffer, lengthCount, charset);
					} else {
						return new String(buffer, 0, lengthCount, charset);
					}
				}
			} finally {
				closeQuietly(inputstream);
			}
		}

		return null;
	}

	/**
	 * Decodes the first len bytes of sourceData in place with a repeating
	 * 4-byte xor key and returns them as a string.
	 */
	private static String xorDecodeToString(byte[] sourceData, int len,
			String charSet) throws UnsupportedEncodingException {
		// The buffer is changed in place: byte i is xored with key byte i mod 4, so bytes 0, 4 and
		// 8 share the first key byte. Null data or a zero length returns null.
		if (sourceData != null && len > 0) {
			// xor key
			byte[] xorKeyBuf = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
					(byte) 0x00 };

			// xor core
			for (int i = 0; i < len; ++i) {
				int index = i % 4;
				sourceData[i] ^= xorKeyBuf[index];
			}
			return new String(sourceData, 0, len, charSet);
		}
		return null;
	}

	/**
	 * Create the HTTP client if necessary
	 * 
	 * @param supportSharedClient
	 *            whether or not you persist your HTTP client
	 * @return DefaultHttpClient
	 */
	private static DefaultHttpClient newClient(boolean supportSharedClient,
			boolean forceUseCustomSSL) {
		// preferShareConn is fixed to true, so the cookie-aware client is always allowed when the
		// process qualifies.
		return createClient(supportSharedClient, true, forceUseCustomSSL);
	}

	/**
	 * Picks a client by process. In the push process the registered clientFactory builds it. In
	 * the main process with preferShareConn set, clients get the cookie manager: the shared
	 * singleton when supportShareConn is set, otherwise a new PooledHttpClient. All other cases,
	 * including an unset appInfo, get a new CustomHttpClient. Every call builds fresh params with
	 * a 10 s read timeout, a 3 s connect timeout and an 8 KiB socket buffer.
	 */
	private static DefaultHttpClient createClient(boolean supportShareConn,
			boolean preferShareConn, boolean forceUseCustomSSL) {
		final HttpParams httpParams = new BasicHttpParams();

		// set read time out
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		applyUserAgent(httpParams);

		DefaultHttpClient httpClient = null;

		Context context = null;
		if (appInfo != null) {
			context = appInfo.getContext();
		}

		boolean isPushProcess = context != null
				&& ReflectHelper.isPushProcess(context);
		if (!isPushProcess) {
			boolean isMainProcess = context != null
					&& ReflectHelper.isMainProcess(context);
			// only the main process with share preference uses the cookie-aware clients
			boolean useCookieClient = preferShareConn && context != null
					&& isMainProcess;
			if (useCookieClient) {
				// getCookieManager may sleep on first use, so the first cookie-aware request in
				// the process can be delayed.
				CookieManager cookieMng = getCookieManager();

				if (supportShareConn) {
					// use single client instance for the whole application
					synchronized (NetworkClient.class) {
						if (sharedClient == null
								|| (forceUseCustomSSL && !sharedClientForced)) {
							if (forceUseCustomSSL) {
								sharedClientForced = true;
							}
							sharedClient = createSharedClient(httpParams, cookieMng,
									forceUseCustomSSL);
							idleMonitor = new IdleConnectionMonitor(
									sharedClient.getConnectionManager());
							idleMonitor.start();
						} else {
							// Reusing the shared client restarts the idle monitor's six-round
							// countdown and wakes it if it had gone to sleep.
							idleMonitor.resetCountdown();
						}
						httpClient = sharedClient;
					}
				} else {
					httpClient = new PooledHttpClient(httpParams, cookieMng);
				}
			} else {
				httpClient = new CustomHttpClient(httpParams);
			}
		} else {
			if (clientFactory == null) {
				throw new IllegalArgumentException(
						"not regist message http client worker");
			}
			httpClient = clientFactory.createClient(context, httpParams, supportShareConn);
		}
		return httpClient;
	}

	public static void setAppInfo(AppInfo appInfo) {
		NetworkClient.appInfo = appInfo;
	}

	public static void setStatsListener(RequestStatsListener statsListener) {
		NetworkClient.statsListener = statsListener;
	}

	public static void setUrlRewriter(UrlRewriter urlRewriter) {
		NetworkClient.urlRewriter = urlRewriter;
	}

	/**
	 * Closes without logging, since closeWithLog logs only when a text is given.
	 */
	private static void closeQuietly(Closeable closeable) {
		closeWithLog(closeable, null);
	}

	/**
	 * Swallows any close failure, logging it only in debug builds and only when text is non-null;
	 * a null closeable is ignored.
	 */
	private static void closeWithLog(Closeable closeable, String text) {
		if (null != closeable) {
			try {
				closeable.close();
			} catch (Exception ignored) {
				if (Logger.isDebug() && null != text) {
					Logger.d("NetworkUtils", text + " " + ignored);
				}
			}
		}
	}

	/**
	 * A cost of 0 ms is not reported as success, while failures are reported whatever the elapsed
	 * time.
	 */
	private static void reportSuccess(String url, long costTime) {
		RequestStatsListener statsListener = NetworkClient.statsListener;
		if (!StringUtils.isEmpty(url) && costTime > 0 && statsListener != null) {
			statsListener.onRequestFinished(true, url, costTime, null);
		}
	}

	private static void reportFailure(String url, Throwable ex, long costTime) {
		RequestStatsListener statsListener = NetworkClient.statsListener;
		if (!StringUtils.isEmpty(url) && ex != null && statsListener != null) {
			statsListener.onRequestFinished(false, url, costTime, ex);
		}
	}

	/**
	 * Receives one callback per completed GET or POST with the success flag, URL, elapsed
	 * milliseconds and, on failure, the exception. Outside the push process, fillIds supplies
	 * install_id, device_id and openudid.
	 */
	public interface RequestStatsListener {
		void onRequestFinished(boolean success, String url, long costTime,
				Throwable ex);

		void fillIds(Map<String, String> idMap);
	}

	public interface ResponseListener {
		void onResponse(HttpResponse response);
	}

	/**
	 * Appends the common parameters to a URL the caller is building, with ssmix and appver both
	 * off.
	 */
	public static void appendCommonParams(StringBuilder sb) {
		appendParams(sb, false, false);
	}

	/**
	 * Chooses '?' or '&' by whether the builder already holds a query, then appends the encoded
	 * common parameters. With no appInfo or a null builder it does nothing.
	 */
	private static void appendParams(StringBuilder sb, boolean ssmix,
			boolean appver) {
		AppInfo appInfo = NetworkClient.appInfo;
		if (appInfo != null && sb != null) {
			StringBuilder s = sb;
			String str = s.toString();
			if (str.indexOf('?') < 0) {
				s.append("?");
			} else {
				s.append("&");
			}
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			addCommonParams(params, ssmix, appver);
			s.append(URLEncodedUtils.format(params, "UTF-8"));
		}
	}

	/**
	 * Builds the common request parameters in a fixed order from the id map, network state,
	 * appInfo and Build. Ids come from deviceIdMapper in the push process and from statsListener
	 * elsewhere. A failure while filling them is swallowed and leaves the id parameters out.
	 */
	private static void addCommonParams(List<BasicNameValuePair> params,
			boolean ssmix, boolean appver) {
		AppInfo appInfo = NetworkClient.appInfo;
		if (params != null && appInfo != null) {
			Map<String, String> idMap = new HashMap<String, String>();
			try {
				if (ReflectHelper.isPushProcess(appInfo.getContext())) {
					if (deviceIdMapper != null) {
						deviceIdMapper.fillDeviceIds(appInfo.getContext(), idMap);
					}

					if (Logger.isDebug()) {
						Logger.d("PushService",
								"idmap = " + StringUtils.mapToJson(idMap));
					}
				} else {
					RequestStatsListener statsListener = NetworkClient.statsListener;
					if (statsListener != null) {
						statsListener.fillIds(idMap);
					}
				}
			} catch (Exception ignored) {
			}

			// install id
			String iid = idMap.get("install_id");
			// Each id is added only when present and non-empty, so a missing provider simply drops
			// iid, device_id or openudid.
			if (!StringUtils.isEmpty(iid)) {
				BasicNameValuePair item = new BasicNameValuePair("iid", iid);
				params.add(item);
			}

			// device id
			String did = idMap.get("device_id");
			if (!StringUtils.isEmpty(did)) {
				BasicNameValuePair item = new BasicNameValuePair("device_id",
						did);
				params.add(item);
			}

			Context context = appInfo.getContext();
			if (context != null) {
				// network type
				String ac = getNetworkTypeName(context);
				if (!StringUtils.isEmpty(ac)) {
					BasicNameValuePair item = new BasicNameValuePair("ac", ac);
					params.add(item);
				}
			}

			// utm campaign
			BasicNameValuePair campaignItem = new BasicNameValuePair(
					"utm_campaign", "open");
			params.add(campaignItem);

			// utm medium
			BasicNameValuePair mediumItem = new BasicNameValuePair(
					"utm_medium", "sdk");
			params.add(mediumItem);

			// appInfo adds its own parameters here, depending on the appver flag, between the
			// fixed utm values and app_name.
			appInfo.addCommonParams(params, appver);

			// app name
			String appName = appInfo.getAppName();
			if(appName != null) {
				BasicNameValuePair nameItem = new BasicNameValuePair(
						"app_name", appName);
				params.add(nameItem);
			}

			// version code
			BasicNameValuePair versionCodeItem = new BasicNameValuePair(
					"version_code", String.valueOf(appInfo.getVersionCode()));
			params.add(versionCodeItem);

			// version name
			BasicNameValuePair versionNameItem = new BasicNameValuePair(
					"version_name", appInfo.getVersionName());
			params.add(versionNameItem);

			// device platform
			BasicNameValuePair devicePlatformItem = new BasicNameValuePair(
					"device_platform", "android");
			params.add(devicePlatformItem);

			// ssmix
			if (ssmix) {
				BasicNameValuePair ssmixItem = new BasicNameValuePair("ssmix",
						"a");
				params.add(ssmixItem);
			}

			// device type
			BasicNameValuePair deviceTypeItem = new BasicNameValuePair(
					"device_type", Build.MODEL);
			params.add(deviceTypeItem);

			// os api
			BasicNameValuePair apiItem = new BasicNameValuePair("os_api",
					String.valueOf(Build.VERSION.SDK_INT));
			params.add(apiItem);

			// os version
			try {
				String osVersion = Build.VERSION.RELEASE;
				// The OS release string is cut to 10 characters; for example, a 12-character
				// release keeps only its first 10.
				if (osVersion != null && osVersion.length() > 10) {
					osVersion = osVersion.substring(0, 10);
				}
				BasicNameValuePair osVersionItem = new BasicNameValuePair(
						"os_version", osVersion);
				params.add(osVersionItem);
			} catch (Exception ignored) {
			}

			// uuid
			String uuid = appInfo.getUuid();
			// uuid is sent only when isInvalidId finds it non-empty, not 'unknown' and not all
			// zeros.
			if (!isInvalidId(uuid)) {
				BasicNameValuePair uuidItem = new BasicNameValuePair("uuid", uuid);
				params.add(uuidItem);
			}

			// open udid
			String odid = idMap.get("openudid");
			if (!StringUtils.isEmpty(odid)) {
				BasicNameValuePair odidItem = new BasicNameValuePair("openudid",
						odid);
				params.add(odidItem);
			}

			// The provider's uuid is added last, and only when it is non-empty.
			if(uuidProvider != null) {
				String aliyunUuid = uuidProvider.getUuid();
				if(!TextUtils.isEmpty(aliyunUuid)) {
					BasicNameValuePair aliyunUuidItem = new BasicNameValuePair("aliyun_uuid", aliyunUuid);
					params.add(aliyunUuidItem);
				}
			}
		}
	}

	private static volatile boolean debugEnabled = false;

	private static HttpClientFactory clientFactory;

	/**
	 * Sets the User-Agent only when userAgent is non-empty; otherwise HttpClient's default is
	 * kept.
	 */
	private static void applyUserAgent(HttpParams params) {
		String userAgent = NetworkClient.userAgent;
		if (!StringUtils.isEmpty(userAgent)) {
			HttpProtocolParams.setUserAgent(params, userAgent);
		}
	}

	/**
	 * Background thread that trims the shared pool. It wakes every 5 seconds to close expired
	 * connections and those idle for over 30 seconds. After six rounds without a resetCountdown,
	 * about 30 seconds, it waits indefinitely until resetCountdown wakes it. An interrupt ends the
	 * thread.
	 */
	static class IdleConnectionMonitor extends Thread {

		private final ClientConnectionManager connManager;
		private volatile boolean stopped;
		private int idleCountdown = 6;

		IdleConnectionMonitor(ClientConnectionManager connManager) {
			super("IdleConnectionMonitor");
			this.connManager = connManager;
		}

		/**
		 * Called from createClient whenever the shared client is reused. notifyAll also cuts short
		 * the current 5-second wait, so a cleanup pass runs right away.
		 */
		void resetCountdown() {
			synchronized (this) {
				idleCountdown = 6;
				notifyAll();
			}
		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					synchronized (this) {
						// Close expired connections
						wait(5000);
						connManager.closeExpiredConnections();

						// Optionally, close connections
						// that have been idle longer than 30 sec
						connManager.closeIdleConnections(30, TimeUnit.SECONDS);

						idleCountdown--;

						// With the countdown spent, the thread sleeps without a timeout, so no
						// cleanup happens until the next shared request resets it.
						if (idleCountdown <= 0) {
							wait();
						}
					}
				}
			} catch (InterruptedException ex) {
				// terminate
			}
		}

	}

	public static void setKeepAliveEnabled(boolean keepAliveEnabled) {
		NetworkClient.keepAliveEnabled = keepAliveEnabled;
	}

	/**
	 * code gives each network type a fixed integer that does not depend on declaration order.
	 */
	public enum NetworkType {
		NONE(0), MOBILE(1), MOBILE_2G(
				2), MOBILE_3G(3), WIFI(4), MOBILE_4G(5);
		final int code;

		NetworkType(int s) {
			code = s;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Copies the remote address string stored in the HTTP context, if any. A value that is not a
	 * String, or an empty output array, leaves inetAddr unchanged.
	 */
	private static void captureRemoteAddress(String[] inetAddr, HttpContext context) {
		if (inetAddr != null && inetAddr.length != 0 && context != null) {
			Object addr = context.getAttribute("x-snssdk.remoteaddr");
			if (addr instanceof String) {
				inetAddr[0] = (String) addr;
			}
		}
	}

	/**
	 * Perform a HTTP download request and save the content to a file
	 * 
	 * @param maxLength
	 *            Maximum allowed length of the response data.
	 * @param url
	 *            URL to get
	 * @return true if download success, false otherwise
	 */
	public static boolean downloadUrl(int maxLength, String url,
			String dir, String fallbackDir, String filename,
			IndexedConsumer<String> progressCallback, String progressKey,
			Cancellable cancelled, List<BasicNameValuePair> headers,
			String[] remoteAddr, int[] contentLength) throws Exception {
		// Downloads with a fresh CustomHttpClient that is shut down afterwards, following
		// redirects with a 10 s read timeout and a 3 s connect timeout. A cancellation seen right
		// after the response arrives returns false. A non-200 status throws HttpResponseException,
		// and a 200 response without entity returns false.
		final HttpParams params = new BasicHttpParams();

		HttpConnectionParams.setSoTimeout(params, 10000);
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpClientParams.setRedirecting(params, true);

		BasicHttpContext httpContext = new BasicHttpContext();

		DefaultHttpClient client = new CustomHttpClient(params);
		applyUserAgent(params);
		try {
			HttpGet getRequest = new HttpGet(url);
			if (headers != null) {
				for (BasicNameValuePair header : headers) {
					getRequest.addHeader(header.getName(), header.getValue());
				}
			}
			HttpResponse getResponse = client.execute(getRequest, httpContext);

			if (cancelled != null && cancelled.isFlag()) {
				return false;
			}

			int code = getResponse.getStatusLine().getStatusCode();
			if (code == 200) {
				HttpEntity getResponseEntity = getResponse.getEntity();

				if (getResponseEntity != null) {
					long entityLength = getResponseEntity.getContentLength();
					// contentLength[0] receives the declared length, or 0 when it exceeds int
					// range; an unknown length of -1 is passed through as -1.
					if (contentLength != null && contentLength.length > 0) {
						contentLength[0] = 0;
						if (entityLength <= Integer.MAX_VALUE) {
							contentLength[0] = (int) entityLength;
						}
					}
					return downloadEntity(getRequest, maxLength,
							getResponseEntity, dir, fallbackDir, filename,
							progressCallback, progressKey, cancelled);
				}
			} else {
				String errmsg = getResponse.getStatusLine().getReasonPhrase();
				throw new HttpResponseException(code, errmsg);
			}
		} finally {
			// The remote address is captured in finally, so it is reported even when the request
			// failed.
			if (remoteAddr != null) {
				captureRemoteAddress(remoteAddr, httpContext);
			}

			try {
				client.getConnectionManager().shutdown();
			} catch (Throwable ignored) {
			}
		}
		return false;
	}

	/**
	 * True only when the active network is available and of Wi-Fi type; any exception, such as one
	 * from a null context, gives false.
	 */
	public static boolean isWifi(Context context) {
		boolean isWifi = false;
		try {
			ConnectivityManager connectivityMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityMgr.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				isWifi = (ConnectivityManager.TYPE_WIFI == activeNetInfo
						.getType());
			}
		} catch (Exception e) {
			// eat exception
		}
		return isWifi;
	}

	/**
	 * Streams the entity into a temporary file, then copies it to dir/filename and returns true;
	 * cancellation aborts the request and returns false. A declared length above maxLength, or
	 * more bytes read than maxLength, throws LengthLimitException. A maxLength of zero or less
	 * disables the check.
	 */
	private static boolean downloadEntity(HttpRequestBase request,
			int maxLength, HttpEntity entity, String dir, String fallbackDir,
			String filename, IndexedConsumer<String> progressCallback,
			String progressKey, Cancellable cancelled) throws Exception {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream inputstream = entity.getContent();
		if (inputstream == null) {
			return false;
		}

		Header contentEncoding = entity.getContentEncoding();
		if (contentEncoding != null
				&& "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
			inputstream = new GZIPInputStream(inputstream);
			if (Logger.isDebug()) {
				Logger.v("NetworkUtils", "get gzip response for file download");
			}
		}

		FileOutputStream fileoutputstream = null;
		RandomAccessFile file = null;
		File tempFile = null;
		try {
			long csize = entity.getContentLength();
			if (csize > Integer.MAX_VALUE) {
				Logger.w("NetworkUtils", "HTTP entity too large");
				throw new LengthLimitException(maxLength, Integer.MAX_VALUE);
			}
			int contentLength = (int) entity.getContentLength();

			// An unknown length of -1 becomes 4096, so the progress division below has a non-zero
			// denominator.
			if (contentLength < 0) {
				contentLength = 4096;
			} else if (maxLength > 0 && contentLength > maxLength) {
				Logger.w("NetworkUtils", "entity length exceed given maxLength");
				throw new LengthLimitException(maxLength, contentLength);
			}

			File realParent = new File(dir);
			if (!realParent.exists()) {
				realParent.mkdirs();
			}
			// If the temp file cannot be created in dir, fallbackDir is tried when it is set and differs.
			// dir is then switched to fallbackDir, so the final file lands beside the temp file.
			try {
				tempFile = File.createTempFile("tempimage", ".tmp",
						new File(dir));
			} catch (IOException ex) {
				if (StringUtils.isEmpty(fallbackDir) || fallbackDir.equals(dir)) {
					throw ex;
				} else {
					File backupParent = new File(fallbackDir);
					if (!backupParent.exists()) {
						backupParent.mkdirs();
					}
					tempFile = File.createTempFile("tempimage", ".tmp",
							new File(fallbackDir));
					dir = fallbackDir;
				}
			}

			file = new RandomAccessFile(tempFile, "rw");
			file.setLength(0);

			byte[] buf = new byte[4096];
			int lengthCount = 0;

			int readlen = -1;

			long readAt = 0;

			while ((readlen = inputstream.read(buf)) != -1) {
				// check if we are canceled
				if (cancelled != null && cancelled.isFlag()) {
					URI uri = null;
					if (request != null) {
						uri = request.getURI();
						request.abort();
					}

					Logger.v("NetworkUtils", "download file canceled " + uri);
					return false;
				}

				lengthCount += readlen;
				if (maxLength > 0 && lengthCount > maxLength) {
					Logger.w("NetworkUtils",
							"entity length did exceed given maxLength");
					throw new LengthLimitException(maxLength, contentLength);
				}
				file.write(buf, 0, readlen);

				if (progressCallback != null && progressKey != null) {
					final long nowAt = System.currentTimeMillis();
					// Progress is reported at most every 500 ms, and because readAt starts at 0
					// the first read always reports. For example, 50000 of 200000 bytes gives 25.
					// When more bytes arrive than declared, as with an unknown length, it reports
					// 80. The value is capped at 99.
					if (nowAt - readAt >= 500) {
						int progress = 0;
						if (contentLength >= lengthCount) {
							progress = (int) (((long) lengthCount * 100) / contentLength);
						} else {
							progress = 80;
						}
						if (progress >= 99) {
							progress = 99;
						}
						progressCallback.insert(progress, progressKey);
						readAt = nowAt;
					}
				}
			}

			inputstream.close();
			inputstream = null;

			// An empty body writes no target file but still returns true.
			if (lengthCount > 0) {
				file.seek(0);
				File targetFile = new File(dir, filename);
				fileoutputstream = new FileOutputStream(targetFile);
				while ((readlen = file.read(buf)) != -1) {
					fileoutputstream.write(buf, 0, readlen);
				}
				fileoutputstream.close();
			}

			fileoutputstream = null;
			file.close();
			file = null;

			// The temp file is deleted here on success and again in finally for the failure paths;
			// a second delete of a missing file just returns false.
			tempFile.delete();

			return true;
		} finally {
			closeWithLog(inputstream, "close instream exception ");
			closeWithLog(fileoutputstream, "close outstream exception ");
			closeWithLog(file, "close random file exception ");

			if (tempFile != null) {
				try {
					tempFile.delete();
				} catch (Exception ex) {
					Logger.d("NetworkUtils", "delete temp file exception " + ex);
				}
			}
		}
	}

	/**
	 * Pool manager used only in debug builds; it wraps the standard connection operator in
	 * LoggingConnectionOperator.
	 */
	static class DebugConnManager extends ThreadSafeClientConnManager {

		DebugConnManager(HttpParams params, SchemeRegistry schreg) {
			super(params, schreg);
		}

		@Override
		protected ClientConnectionOperator createConnectionOperator(
				SchemeRegistry sr) {
			ClientConnectionOperator op = super.createConnectionOperator(sr);
			if (Logger.isDebug() && op != null) {
				return new LoggingConnectionOperator(op);
			}
			return op;
		}
	}

	/**
	 * Delegates every call unchanged and logs the target URI after a connection opens
	 * successfully; a failure while logging is ignored.
	 */
	static class LoggingConnectionOperator implements ClientConnectionOperator {

		private final ClientConnectionOperator delegate;

		LoggingConnectionOperator(ClientConnectionOperator op) {
			this.delegate = op;
		}

		@Override
		public OperatedClientConnection createConnection() {
			return delegate.createConnection();
		}

		@Override
		public void openConnection(OperatedClientConnection conn,
				HttpHost target, InetAddress local, HttpContext context,
				HttpParams httpParams) throws IOException {
			delegate.openConnection(conn, target, local, context, httpParams);
			try {
				Logger.d("NetworkUtils", "openConnection: " + target.toURI());
			} catch (Exception ex) {
			}
		}

		@Override
		public void updateSecureConnection(OperatedClientConnection conn,
				HttpHost target, HttpContext context, HttpParams httpParams)
				throws IOException {
			delegate.updateSecureConnection(conn, target, context, httpParams);
		}
	}

	/**
	 * True when an active network exists and reports itself available; exceptions give false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean nti = false;
		try {
			ConnectivityManager connectivityMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityMgr.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				return true;
			}
		} catch (Exception e) {
			// eat exception
		}
		return nti;
	}

	/**
	 * True for an empty id, for 'unknown' in any case, or for an id made only of '0' characters.
	 * The loop returns false at the first other character.
	 */
	private static boolean isInvalidId(String id) {
		boolean ret = false;
		if (!StringUtils.isEmpty(id) && !id.equalsIgnoreCase("unknown")) {
			for (int i = 0; i < id.length(); i++) {
				char ch = id.charAt(i);
				if (ch != '0') {
					return ret;
				}
			}
		} else {
			return true;
		}
		return true;
	}

	/**
	 * True when the Content-Type contains application/octet-stream followed somewhere later by
	 * 'ssmix='. For example, in 'application/octet-stream; ssmix=a' it is found at index 26. A
	 * missing MIME type leaves startPos at -1 and gives false.
	 */
	private static boolean isSsmixContent(String contentType) {
		boolean result = false;
		if (contentType != null) {
			final String MIME_STREAM = "application/octet-stream";
			final String SSMIX_PARAMS = "ssmix=";
			int startPos = contentType.indexOf(MIME_STREAM);
			if (startPos >= 0) {
				startPos = contentType.indexOf(SSMIX_PARAMS, startPos
						+ MIME_STREAM.length());
			}
			result = startPos > 0;
		}
		return result;
	}

	/**
	 * Classifies the active network. Wi-Fi is WIFI, the UMTS, EVDO, HSPA and eHRPD subtypes are
	 * 3G, and LTE is 4G. Other mobile subtypes and any type that is neither Wi-Fi nor mobile give
	 * MOBILE. No active or available network gives NONE, and any exception gives MOBILE.
	 */
	public static NetworkType getNetworkType(Context context) {
		NetworkType type = NetworkType.NONE;
		try {
			ConnectivityManager connectivityMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityMgr.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				int netType = activeNetInfo.getType();
				if (netType == ConnectivityManager.TYPE_WIFI) {
					// wifi
					type = NetworkType.WIFI;
				} else if (netType == ConnectivityManager.TYPE_MOBILE) {
					int subtype = ((TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getNetworkType();

					switch (subtype) {
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						// 3G
						type = NetworkType.MOBILE_3G;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						// 4G
						type = NetworkType.MOBILE_4G;
						break;
					default:
						type = NetworkType.MOBILE;
						break;
					}
				} else {
					// other network
					type = NetworkType.MOBILE;
				}
			}
		} catch (Throwable e) {
			// eat exception
			type = NetworkType.MOBILE;
		}
		return type;
	}

	/**
	 * Returns the short name used for the ac parameter, such as wifi or 4g, or an empty string
	 * when there is no network.
	 */
	public static String getNetworkTypeName(Context context) {
		NetworkType type = getNetworkType(context);
		String ret = networkTypeName(type);
		return ret;
	}

	/**
	 * On API 23 and later it first reads the wlan0 hardware address from the network interfaces,
	 * falling back to WifiManager when that yields nothing. Any failure returns null.
	 */
	public static String getMacAddress(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= 23) { // 6.0以上
				String ret = getWlanMacAddress(context);
				if (!StringUtils.isEmpty(ret)) {
					return ret;
				}
			}
			WifiManager wifiMgr = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiMgr.getConnectionInfo();
			if (info != null) {
				return info.getMacAddress();
			}
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Formats each interface's hardware address as uppercase hex pairs joined by colons, so bytes
	 * 0x0A and 0x1B give 0A:1B. The result is returned only for the interface named wlan0;
	 * otherwise the method returns null.
	 */
	private static String getWlanMacAddress(Context context) {
		String macSerial = null;
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface
					.getNetworkInterfaces();
			while (nets.hasMoreElements()) {
				NetworkInterface netInterface = nets.nextElement();
				byte[] addr = netInterface.getHardwareAddress();
				if (addr == null || addr.length == 0) {
					continue;
				}
				StringBuilder buf = new StringBuilder();
				for (byte b : addr) {
					buf.append(String.format("%02X:", b));
				}
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				String mac = buf.toString();
				if (netInterface.getName().equals("wlan0")) {
					return mac;
				}
			}
		} catch (SocketException e) {
		}
		return macSerial;
	}

	public interface AliyunUuidProvider {
		String getUuid();
	}

	/**
	 * The rewriter sees only non-empty URLs. Its result, possibly null, replaces the URL, and a
	 * null result makes the GET and POST entry points return null.
	 */
	private static String applyUrlRewrite(String url) {
		UrlRewriter rewriter = urlRewriter;
		if (!StringUtils.isEmpty(url) && rewriter != null) {
			return rewriter.rewrite(url);
		}
		return url;
	}
	
	/**
	 * Required in the push process: createClient throws IllegalArgumentException when it is unset
	 * there.
	 */
	public interface HttpClientFactory {
		DefaultHttpClient createClient(Context context, HttpParams params,
				boolean shared);
	}
}
