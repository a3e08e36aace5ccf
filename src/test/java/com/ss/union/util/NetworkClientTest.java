package com.ss.union.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ss.union.sdk.AppInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes "METHOD query|body"; a path ending in /missing answers 404.
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
                    + "|" + body.toString("UTF-8")).getBytes("UTF-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        final String local = "http://127.0.0.1:" + server.getAddress().getPort();
        NetworkClient.setUrlRewriter(url -> url.replace("https://api.example", local));
    }

    @After
    public void tearDown() {
        NetworkClient.setAppInfo(null);
        NetworkClient.setUrlRewriter(null);
        server.stop(0);
    }

    private static AppInfo appInfo() {
        return new AppInfo() {
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public void addCommonParams(List<BasicNameValuePair> params, boolean post) {
                params.add(new BasicNameValuePair("method", post ? "post" : "get"));
            }
            public String getAppName() { return "game"; }
            public int getVersionCode() { return 7; }
            public String getVersionName() { return "1.7"; }
            public String getUuid() { return "abc123"; }
        };
    }

    @Test
    public void getAddsCommonParamsOnlyWhileAppInfoIsSet() throws Exception {
        assertEquals("GET q=1|", NetworkClient.get(1024, "https://api.example/x?q=1"));

        NetworkClient.setAppInfo(appInfo());
        String reply = NetworkClient.get(1024, "https://api.example/x?q=1");
        assertTrue(reply, reply.startsWith("GET q=1&"));
        assertTrue(reply, reply.contains("method=get"));
        assertTrue(reply, reply.contains("app_name=game&version_code=7&version_name=1.7"));
        assertTrue(reply, reply.contains("uuid=abc123"));
    }

    @Test
    public void postSendsCallerParamsInQueryAndBodyAndCommonParamsInBodyOnly() throws Exception {
        NetworkClient.setAppInfo(appInfo());
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("name", "a b"));
        String reply = NetworkClient.post(1024, "https://api.example/y", params);
        String query = reply.substring(0, reply.indexOf('|'));
        String body = reply.substring(reply.indexOf('|') + 1);
        assertEquals("POST name=a+b", query);
        assertTrue(body, body.startsWith("name=a+b&"));
        assertTrue(body, body.contains("method=post"));
    }

    @Test
    public void rewriterToNullCancelsAndNon200BecomesItsErrorCode() throws Exception {
        NetworkClient.setUrlRewriter(url -> null);
        assertEquals(null, NetworkClient.get(1024, "https://api.example/x"));
        setUp();
        try {
            NetworkClient.get(1024, "https://api.example/missing");
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, NetworkClient.toErrorCode(e, null));
        }
    }

    @Test
    public void listenerListToleratesRemovalWhileIteratingAndIgnoresDuplicates() {
        ListenerList<String> list = new ListenerList<>();
        list.add("a");
        list.add("b");
        list.add("a");
        List<String> seen = new ArrayList<>();
        for (String s : list) {
            seen.add(s);
            list.remove("b");
        }
        assertEquals(List.of("a", "b"), seen);
        List<String> left = new ArrayList<>();
        list.forEach(left::add);
        assertEquals(List.of("a"), left);
    }

    @Test
    public void requestEncodingRules() {
        UrlRequestBuilder builder = new UrlRequestBuilder("https://api.example/z?a=1");
        builder.addParam("n", 3);
        builder.addParam("s", "x&y z");
        assertEquals("https://api.example/z?a=1&n=3&s=x%26y+z", builder.toString());
        assertEquals("s", builder.getHeaders().get(1).getName());
        assertEquals("https://api.example/z", new UrlRequestBuilder("https://api.example/z").toString());

        String mixed = StringUtils.encodeString("13800000000");
        assertFalse(mixed.contains("138"));
        assertEquals(22, mixed.length());
        assertEquals("", StringUtils.encodeString(null));
        assertTrue(StringUtils.equal(null, null));
        assertFalse(StringUtils.equal("a", null));
    }
}
