package com.ss.union.sdk.article.base.helper;

import com.ss.union.core.util.HashUtils;
import com.ss.union.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/** One picture of the gallery: its URL, the page it came from, and its cache key (the hash of the URL). */
public class ImageHelper {

    public String url;
    public String baseUrl;
    public String key;

    public ImageHelper(String url, String baseUrl) {
        this.url = url;
        this.baseUrl = baseUrl;
        this.key = HashUtils.hash(url);
    }

    /** Reads {"url", "base_url"}; the page URL only when withBaseUrl is set. */
    public static ImageHelper fromJson(JSONObject json, boolean withBaseUrl) {
        return new ImageHelper(json.optString("url", null), withBaseUrl ? json.optString("base_url", null) : null);
    }

    public boolean isValid() {
        return !StringUtils.isEmpty(url);
    }

    /** The ways to download url: one, sending the page it came from as the Referer when there is one. */
    public static List<ImageInfo> parseImageInfos(String url, String baseUrl) {
        List<BasicNameValuePair> headers = new ArrayList<>();
        if (!StringUtils.isEmpty(baseUrl)) {
            headers.add(new BasicNameValuePair("Referer", baseUrl));
        }
        List<ImageInfo> infos = new ArrayList<>();
        infos.add(new ImageInfo(url, headers));
        return infos;
    }
}
