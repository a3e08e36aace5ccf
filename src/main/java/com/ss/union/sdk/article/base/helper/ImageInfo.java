package com.ss.union.sdk.article.base.helper;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/** One way to download an image: its URL and the request headers to send. */
public class ImageInfo {

    public String url;
    public List<BasicNameValuePair> options;

    public ImageInfo(String url, List<BasicNameValuePair> options) {
        this.url = url;
        this.options = options;
    }
}
