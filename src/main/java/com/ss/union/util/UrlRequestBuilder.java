package com.ss.union.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Collects request parameters for a URL: toString gives the URL with them as its query, and
 * getHeaders the same parameters as a list for a form POST.
 */
public class UrlRequestBuilder {

    private final String url;
    private final List<BasicNameValuePair> params = new ArrayList<>();

    public UrlRequestBuilder(String url) {
        this.url = url;
    }

    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    public void addParam(String name, int value) {
        addParam(name, String.valueOf(value));
    }

    public void addParam(String name, long value) {
        addParam(name, String.valueOf(value));
    }

    public void addParam(String name, double value) {
        addParam(name, String.valueOf(value));
    }

    public List<BasicNameValuePair> getHeaders() {
        return params;
    }

    @Override
    public String toString() {
        if (params.isEmpty()) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? '?' : '&') + URLEncodedUtils.format(params, "UTF-8");
    }
}
